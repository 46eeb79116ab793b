/*
 * Runs one of two self-update steps picked by kind. Kind 2 is the long one: it checks the right to
 * install and downloads the APK into the cache. It then calls install, which streams the file into
 * a PackageInstaller session, registers a receiver for the result broadcast, commits, and blocks
 * until the receiver counts the latch down or ten minutes pass. Every outcome reaches the user
 * through AppUpdate.reportStatus, and a failure inside install leads to opening the file through
 * the app's file provider instead.
 */
package tasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.async.TaskRunnable;
import app.base64url.MultiTaskRunnable;
import app.font.AppUpdate;
import app.model.ModelLocator;

import com.garvitro.monoeye.DeferredAction;
import com.garvitro.monoeye.InstallStatusReceiver;
import com.garvitro.monoeye.PlatformCompat;
import com.garvitro.monoeye.StringCallback;
import com.garvitro.monoeye.UpdateManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Self-update steps, chosen by kind:
 * <ul>
 *   <li>kind 1 — the update check's timeout: owner is the check's cancel flag, payload its
 *       onNoUpdate action; the check is cancelled and the start goes on;</li>
 *   <li>kind 2 — downloads the manifest's APK (owner the Activity, payload the UpdateManifest,
 *       callback the StringCallback for status) and installs it through a PackageInstaller
 *       session; where the session can't be used, the system installer is asked to open it.</li>
 * </ul>
 */
public final class UpdateTask implements Runnable {
    /**
     * Action of the result broadcast; the receiver's filter and the PendingIntent must use the
     * same string, or no result arrives.
     */
    private static final String ACTION_INSTALL = "com.monoeye.app.UPDATE_INSTALL_STATUS";

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object callback;

    /**
     * The fields are untyped and run casts them by kind, so a wrong object for the kind fails with
     * ClassCastException when run.
     */
    public UpdateTask(Object owner, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // The flag is set before the onNoUpdate action runs, so a check that finishes
                // later can see it was cancelled.
                Log.w("AppUpdate", "update check timed out");
                ((AtomicBoolean) owner).set(true);
                ((DeferredAction) payload).run();
                return;
            case 2: {
                // Kind 2 blocks on the download and on up to ten minutes of waiting, so it must
                // run off the main thread; UI work is posted with runOnUiThread.
                final Activity activity = (Activity) owner;
                final StringCallback status = (StringCallback) callback;
                try {
                    // Without the right to install, the settings screen for it opens; the user
                    // starts the update again afterwards.
                    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.runOnUiThread(new MultiTaskRunnable(7, activity));
                        // The status is reported after the screen is posted, and the task ends
                        // without downloading.
                        AppUpdate.reportStatus(activity, status, "разрешите установку и повторите");
                        return;
                    }
                    // A fixed file name in the cache directory, so every update uses the same
                    // path.
                    final File apk = new File(activity.getCacheDir(), "monoeye-update.apk");
                    ModelLocator.download(apk, ((UpdateManifest) payload).apkUrl, null);
                    // A zero-length file counts as a failed download; the IOException reaches the
                    // outer catch, which reports it by its class name.
                    if (apk.length() == 0) {
                        throw new IOException("empty APK");
                    }
                    final String error;
                    // Only a failure thrown inside install leads to the fallback; a failure text
                    // returned normally is handled below.
                    try {
                        error = install(activity, apk, status);
                    } catch (Throwable t) {
                        Log.w("AppUpdate", "PackageInstaller failed, fallback VIEW", t);
                        // content://<package>.fileprovider/cache/<file>, served by UpdateFileProvider.
                        final Uri uri = new Uri.Builder().scheme("content")
                                .authority(activity.getPackageName() + ".fileprovider")
                                .appendPath("cache").appendPath(apk.getName()).build();
                        // The view request is posted to the UI thread, and this task returns
                        // without waiting for the user.
                        activity.runOnUiThread(new TaskRunnable(activity, uri, 7, false));
                        AppUpdate.reportStatus(activity, status, "подтвердите установку");
                        return;
                    }
                    // Null means no failure was recorded, which covers both success and a
                    // ten-minute wait with no result; nothing more is reported here then.
                    if (error != null) {
                        AppUpdate.reportStatus(activity, status, "установка: " + error);
                    }
                } catch (Throwable t) {
                    // Any throwable from the permission check, the download or status reporting
                    // ends here, and the user sees only the exception's simple class name.
                    Log.w("AppUpdate", "update failed", t);
                    AppUpdate.reportStatus(activity, status, "обновление: " + t.getClass().getSimpleName());
                }
                return;
            }
            default:
                // Kinds other than 1 and 2 do nothing.
                return;
        }
    }

    /**
     * Commits the APK to a PackageInstaller session and waits up to 10 minutes for its result,
     * which InstallStatusReceiver kind 0 receives. Returns the failure text, or null.
     */
    public static String install(Activity activity, File apk, StringCallback status)
            throws IOException, InterruptedException {
        // The application context backs the installer and the receiver, so neither is tied to the
        // activity's lifetime.
        final Context context = activity.getApplicationContext();
        final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        final PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package.
        params.setAppPackageName(activity.getPackageName());
        // sessionId is also the PendingIntent request code below, so each session gets its own
        // PendingIntent.
        final int sessionId = installer.createSession(params);
        final PackageInstaller.Session session = installer.openSession(sessionId);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> error = new AtomicReference<>();
        // The receiver shares error and done with this method; error holds the failure text it
        // records.
        final InstallStatusReceiver receiver = new InstallStatusReceiver(activity, status, error, done, 0);
        try {
            // The declared size is the APK's length, so the copy must deliver exactly that many
            // bytes; both streams close before the commit.
            try (OutputStream output = session.openWrite("base.apk", 0, apk.length());
                 InputStream input = new FileInputStream(apk)) {
                // Copies in 64 KiB (65,536-byte) chunks: a 200,000-byte APK takes three full reads
                // and a last read of 3,392 bytes.
                final byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                // fsync makes the written bytes durable before the stream closes and the session
                // is committed.
                session.fsync(output);
            }
            // The receiver is registered before commit, so the result broadcast cannot arrive
            // while nothing is listening.
            final IntentFilter filter = new IntentFilter(ACTION_INSTALL);
            if (Build.VERSION.SDK_INT >= 33) {
                PlatformCompat.registerReceiverCompat(context, receiver, filter);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // setPackage keeps the broadcast inside this app. From API 31 a PendingIntent must
            // state its mutability, and it is mutable so the installer can add the result extras.
            final PendingIntent pending = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(ACTION_INSTALL).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            // commit returns at once; the result comes later as a broadcast.
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // On a write or commit failure the session is abandoned and the receiver removed
            // before the exception goes to run's fallback; unregister copes with a receiver that
            // was never registered.
            session.abandon();
            unregister(context, receiver);
            throw e;
        } finally {
            // Closing releases only this handle; a committed session carries on in the installer.
            session.close();
        }
        // Returns false after ten minutes with no count-down; an interrupt throws
        // InterruptedException to the caller.
        final boolean finished = done.await(10, TimeUnit.MINUTES);
        // The receiver is removed in both cases, so a result that comes after the timeout is not
        // received.
        unregister(context, receiver);
        if (!finished) {
            AppUpdate.reportStatus(activity, status, "подтвердите установку на экране");
        }
        // Whatever the receiver stored, or null.
        return error.get();
    }

    /**
     * Swallows the IllegalArgumentException that unregisterReceiver throws for a receiver that is
     * not registered, so the failure path can call this whether or not registration happened.
     */
    private static void unregister(Context context, InstallStatusReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }
}
