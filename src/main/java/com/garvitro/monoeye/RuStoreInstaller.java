/*
 * Fetches the APK of package PKG from a store backend and installs it. openOrInstall either
 * launches the installed package or, if no download is running, sets installing and hands work to
 * a background thread. The data steps chain by type: resolveApkUrl turns two JSON calls into a
 * URL, downloadApk turns that URL into a cache File, and verifyPackage and installApk take that
 * File. Every HTTP request goes through openConnection, which sets timeouts and headers and
 * follows redirects itself. Progress and errors reach the screen through postMessage and
 * notifyState, which post a MusicScreenRefresh to the UI thread and do nothing when cb is null.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.async.TaskRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Загрузка и установка APK «Яндекс Музыка» через RuStore backapi / PackageInstaller. */
public abstract class RuStoreInstaller {

    private static final String PKG = "ru.yandex.music";
    private static final String API_OVERALL =
            "https://backapi.rustore.ru/applicationData/overallInfo/" + PKG;
    private static final String API_DOWNLOAD =
            "https://backapi.rustore.ru/v3/showcase/apps/download-link";
    /**
     * Sent unchanged as the ruStoreVerCode header on every connection.
     */
    private static final int RUSTORE_VER = 1105002;
    private static final int CONNECT_MS = 20_000;
    /**
     * The read timeout of 900,000 ms is 15 minutes per blocking read; the connect timeout is 20
     * seconds.
     */
    private static final int READ_MS = 900_000;
    private static final int BUF = 64 * 1024;
    /**
     * Progress is posted after at least 1,048,576 more bytes, plus once when the byte count
     * reaches a known total.
     */
    private static final long PROGRESS_STEP = 1024L * 1024L;

    /**
     * Thrown by installApk when the platform does not let this app request package installs; it
     * asks the user to grant that and retry.
     */
    private static final String GUIDE = "разрешите установку из этого приложения и повторите";
    /**
     * Broadcast action for install session results; the status intent is limited to this app's own
     * package.
     */
    private static final String ACTION_INSTALL =
            "com.monoeye.app.YANDEX_MUSIC_INSTALL_STATUS";

    /**
     * Lets only one download start at a time; openOrInstall sets it through compareAndSet.
     */
    public static final AtomicBoolean installing = new AtomicBoolean(false);

    /**
     * Returns without posting when cb is null. Otherwise runOnUiThread delivers the text to the UI
     * thread, so worker threads can call this.
     */
    public static void postMessage(Activity a, ActivityCallbacks cb, String text) {
        if (cb == null) return;
        a.runOnUiThread(new MusicScreenRefresh(cb, text));
    }

    /**
     * Works like postMessage, but hands MusicScreenRefresh the forceMessage flag instead of text.
     */
    public static void notifyState(MainActivity a, ActivityCallbacks cb, boolean forceMessage) {
        if (cb == null) return;
        a.runOnUiThread(new MusicScreenRefresh(cb, forceMessage));
    }

    public static void openOrInstall(MainActivity a, ActivityCallbacks cb) {
        // An installed package is launched in a new task rather than downloaded again. A missing
        // launch intent or a failing startActivity each end with a message instead of an
        // exception.
        if (isInstalled(a)) {
            Intent i = a.getPackageManager().getLaunchIntentForPackage(PKG);
            if (i == null) {
                postMessage(a, cb, "Я.Музыка: нет launcher activity");
                return;
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                a.startActivity(i);
                postMessage(a, cb, "Я.Музыка");
            } catch (Throwable t) {
                Log.w("YandexMusic", "launch failed", t);
                postMessage(a, cb, "Я.Музыка: не удалось открыть");
            }
            return;
        }
        // compareAndSet lets exactly one caller move installing from false to true. A second tap
        // while it is set only gets the already-downloading message.
        if (!installing.compareAndSet(false, true)) {
            postMessage(a, cb, "Я.Музыка уже скачивается…");
            return;
        }
        // The screen is refreshed first, then the work continues on a separate named thread built
        // from a TaskRunnable.
        notifyState(a, cb, false);
        Thread t = new Thread(new TaskRunnable(a, 17, cb), "yandex-music-install");
        t.start();
    }

    /**
     * Makes two requests. A GET of the overall info yields body.appId, then a POST of appId with
     * firstInstall true to the download endpoint returns downloadUrls, of which only the first url
     * is used. A trailing .zip is swapped for .apk, so a/x.zip becomes a/x.apk; other URLs pass
     * unchanged. A missing body, a missing or empty list, and an empty url each throw
     * IllegalStateException.
     */
    public static String resolveApkUrl() throws IOException, JSONException {
        JSONObject overall = requestJson(API_OVERALL, null);
        JSONObject body = overall.optJSONObject("body");
        if (body == null) throw new IllegalStateException("RuStore: нет body");
        long appId = body.getLong("appId");
        JSONObject reqBody = new JSONObject()
                .put("appId", appId)
                .put("firstInstall", true);
        JSONObject download = requestJson(API_DOWNLOAD, reqBody.toString());
        JSONArray urls = download.optJSONArray("downloadUrls");
        if (urls == null || urls.length() == 0) {
            throw new IllegalStateException("RuStore: нет ссылки на APK");
        }
        String raw = urls.getJSONObject(0).optString("url", "");
        if (raw.isEmpty()) throw new IllegalStateException("RuStore: пустой url");
        return raw.endsWith(".zip") ? raw.substring(0, raw.length() - 4) + ".apk" : raw;
    }

    /**
     * A non-null postJson makes this a UTF-8 JSON POST whose body is written before the status is
     * read. The connection is disconnected on every path, including JSON parse errors.
     */
    public static JSONObject requestJson(String urlStr, String postJson) throws IOException, JSONException {
        HttpURLConnection c = openConnection(urlStr, postJson != null);
        try {
            if (postJson != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(postJson.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // For non-2xx codes the error stream is read to the end before throwing.
            // getErrorStream can be null, which readStream turns into an empty string.
            InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            String text = readStream(in);
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("RuStore HTTP " + code);
            }
            return new JSONObject(text);
        } finally {
            c.disconnect();
        }
    }

    public static File downloadApk(MainActivity a, String urlStr, ActivityCallbacks cb) throws IOException {
        // The result is always this one cache path; any earlier file there is deleted before the
        // request.
        File out = new File(a.getCacheDir(), "yandex-music.apk");
        if (out.exists()) out.delete();

        HttpURLConnection c = openConnection(urlStr, false);
        long total;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            // getContentLengthLong returns -1 when no length is sent. In that case only megabytes
            // are shown and the completeness check is skipped.
            total = c.getContentLengthLong();
            in = c.getInputStream();
            fos = new FileOutputStream(out);
            byte[] buf = new byte[BUF];
            long downloaded = 0, lastReport = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                fos.write(buf, 0, n);
                downloaded += n;
                if (downloaded - lastReport >= PROGRESS_STEP
                        || (total > 0 && downloaded >= total)) {
                    lastReport = downloaded;
                    final String line;
                    if (total > 0) {
                        // The percent is capped at 99 even when all bytes are in. With a 10 MiB
                        // total and 3.5 MiB read it shows 35; at 10 of 10 it shows 99.
                        int pct = (int) Math.min(99, (downloaded * 100) / total);
                        line = String.format(Locale.US, "Я.Музыка %d%% (%.0f / %.0f МБ)",
                                pct, downloaded / 1048576.0, total / 1048576.0);
                    } else {
                        line = String.format(Locale.US, "Я.Музыка %.0f МБ…", downloaded / 1048576.0);
                    }
                    postMessage(a, cb, line);
                }
            }
            fos.flush();
            // An empty body throws, and so does a count below a known Content-Length.
            if (downloaded <= 0) throw new IllegalStateException("пустой файл");
            if (total > 0 && downloaded < total) {
                throw new IllegalStateException("скачано не полностью (" + downloaded + "/" + total + ")");
            }
        } finally {
            // Close failures are swallowed, so a close error never replaces the exception from the
            // read loop.
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            c.disconnect();
        }
        return out;
    }

    /**
     * postJson only chooses POST over GET. A GET is connected at once. Codes 301, 302, 303, 307
     * and 308 are followed by disconnecting and recursing on the Location header, so the returned
     * connection already holds its final status. A redirect without Location throws. A POST stays
     * unconnected so requestJson can still write the body.
     */
    public static HttpURLConnection openConnection(String urlStr, boolean postJson) throws IOException {
        HttpURLConnection c = (HttpURLConnection) MapDownloadManager.localUrl(urlStr).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setUseCaches(false);
        c.setDefaultUseCaches(false);
        c.setConnectTimeout(CONNECT_MS);
        c.setReadTimeout(READ_MS);
        c.setRequestMethod(postJson ? "POST" : "GET");
        c.setRequestProperty("User-Agent", "MonoEYE");
        c.setRequestProperty("Accept", "application/json, */*");
        c.setRequestProperty("ruStoreVerCode", String.valueOf(RUSTORE_VER));
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("Pragma", "no-cache");
        if (!postJson) c.connect();
        if (!postJson) {
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.isEmpty()) throw new IllegalStateException("redirect without Location");
                return openConnection(loc, false);
            }
        }
        return c;
    }

    public static void verifyPackage(MainActivity a, File apk) {
        // getPackageArchiveInfo yields null for a file it cannot parse. A parsable archive whose
        // package is not PKG is rejected too.
        PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi == null || pi.packageName == null) {
            throw new IllegalStateException("скачанный APK повреждён");
        }
        if (!PKG.equals(pi.packageName)) {
            throw new IllegalStateException("чужой package: " + pi.packageName);
        }
    }

    public static void installApk(MainActivity a, File apk, ActivityCallbacks cb) throws Exception {
        // On API 26 and above, without the install-unknown-apps grant, MultiTaskRunnable 7 runs on
        // the UI thread and is waited for. GUIDE is then thrown and no install is tried.
        if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
            runOnUiThreadAndWait(a, new app.base64url.MultiTaskRunnable(7, a));
            throw new IllegalStateException(GUIDE);
        }
        // Any throwable from the session install falls through to the intent path below. Its
        // 10-minute wait running out does not count, because that returns normally.
        try {
            installWithPackageInstaller(a, apk, cb);
            return;
        } catch (Throwable t) {
            Log.w("YandexMusic", "PackageInstaller failed, fallback VIEW", t);
            postMessage(a, cb, "Я.Музыка: fallback установка…");
        }
        final String auth = a.getPackageName() + ".fileprovider";
        // content://<auth>/cache/<имя файла> — путь, который раздаёт UpdateFileProvider
        Uri uri = new Uri.Builder().scheme("content").authority(auth).appendPath("cache")
                .appendPath(apk.getName()).build();
        // Read access is granted to two installer package names, and a failing grant is ignored.
        // TaskRunnable 19 then gets the URI on the UI thread, and this path returns without
        // waiting for an install result.
        try { a.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
        try { a.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
        runOnUiThreadAndWait(a, new TaskRunnable(uri, 19, a));
        postMessage(a, cb, "Я.Музыка: подтвердите установку");
    }

    /** Установка через PackageInstaller; результат ждём до 10 минут, иначе просим подтвердить на экране. */
    public static void installWithPackageInstaller(MainActivity a, File apk, ActivityCallbacks cb)
            throws IOException, InterruptedException {
        Context ctx = a.getApplicationContext();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binding the session to PKG makes the platform fail an APK with another package name. On
        // API 34 and above this app is also named as the installer.
        params.setAppPackageName(PKG);
        if (Build.VERSION.SDK_INT >= 34) {
            params.setInstallerPackageName(a.getPackageName());
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // The APK is written as one split named base.apk with its exact length declared. fsync
            // persists the bytes before commit.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buf = new byte[BUF];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                session.fsync(out);
            }

            // The receiver is registered before commit, so an early status broadcast cannot arrive
            // unheard. It is handed err and the latch, which this method later reads and awaits.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<String> err = new AtomicReference<>();
            InstallStatusReceiver recv = new InstallStatusReceiver(a, cb, err, latch, 1);
            IntentFilter ifl = new IntentFilter(ACTION_INSTALL);
            if (Build.VERSION.SDK_INT >= 33) {
                PlatformCompat.registerReceiverCompat(ctx, recv, ifl);
            } else {
                ctx.registerReceiver(recv, ifl);
            }
            Intent statusIntent = new Intent(ACTION_INSTALL).setPackage(a.getPackageName());
            // Using sessionId as the request code keeps the PendingIntents of different sessions
            // apart. FLAG_MUTABLE on API 31 and above lets the installer add its status extras to
            // the broadcast.
            PendingIntent pending = PendingIntent.getBroadcast(
                    ctx, sessionId, statusIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            try {
                session.commit(pending.getIntentSender());
            } finally {
                session.close();
            }

            // Waits up to 10 minutes. An error text throws. Otherwise the method returns normally,
            // after posting a confirm-on-screen message if the wait timed out.
            boolean done = latch.await(10, TimeUnit.MINUTES);
            try { ctx.unregisterReceiver(recv); } catch (Throwable ignored) {}
            if (err.get() != null) throw new IllegalStateException(err.get());
            if (!done) {
                postMessage(a, cb, "Я.Музыка: подтвердите установку на экране");
            }
        } catch (Throwable t) {
            try { session.abandon(); } catch (Throwable ignored) {}
            try { session.close(); } catch (Throwable ignored) {}
            throw t;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    public static boolean isInstalled(Activity a) {
        try {
            a.getPackageManager().getPackageInfo(PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        // A null stream yields an empty string. Otherwise the whole stream is decoded as UTF-8 in
        // 4096-char chunks, and the reader is closed even on error.
        if (in == null) return "";
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            char[] b = new char[4096];
            int n;
            while ((n = r.read(b)) != -1) sb.append(b, 0, n);
            return sb.toString();
        } finally {
            r.close();
        }
    }

    /**
     * Runs action on the UI thread and blocks the caller until it finishes. On the main thread it
     * runs inline, because waiting there on a posted task would block the very thread that must
     * run it. Elsewhere a CountdownRunnable carrying err and the latch is posted. If nothing
     * finishes within 15 seconds, UI timeout is thrown. A recorded Exception is rethrown as is,
     * and any other throwable is wrapped in IllegalStateException.
     */
    public static void runOnUiThreadAndWait(final MainActivity a, final Runnable action) throws Exception {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            action.run();
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Throwable> err = new AtomicReference<>();
        a.runOnUiThread(new CountdownRunnable(action, err, latch, 1));
        if (!latch.await(15, TimeUnit.SECONDS)) {
            throw new IllegalStateException("UI timeout");
        }
        if (err.get() != null) {
            Throwable t = err.get();
            if (t instanceof Exception) throw (Exception) t;
            throw new IllegalStateException(t);
        }
    }
}
