/*
 * Checks on a background thread whether a newer build is offered and, if so, posts the update
 * dialog to the UI thread. It compares version names for legacy manifests or version codes
 * otherwise, then skips a version the user snoozed. Every early exit, including any thrown
 * failure, runs onNoUpdate. Otherwise it cancels the pending dismissTask on handler and posts a
 * mode 1 DeferredAction unless cancelled is set.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import app.font.AppUpdate;
import tasks.UpdateTask;

public final class UpdateChecker implements Runnable {

    public final Activity activity;
    public final StringCallback status;
    public final DeferredAction onNoUpdate;

    public final UpdateTask dismissTask;
    /**
     * Checked here before posting and again by the posted action on the UI thread, so a cancel
     * between the two still prevents the dialog.
     */
    public final AtomicBoolean cancelled;
    public final Handler handler;

    public UpdateChecker(Activity activity, StringCallback status, DeferredAction onNoUpdate, Handler handler, UpdateTask dismissTask, AtomicBoolean cancelled) {
        this.activity = activity;
        this.status = status;
        this.onNoUpdate = onNoUpdate;
        this.handler = handler;
        this.dismissTask = dismissTask;
        this.cancelled = cancelled;
        
    }

    @Override
    public final void run() {
        StringCallback statusCallback = this.status;
        DeferredAction noUpdateTask = this.onNoUpdate;
        Activity activity = this.activity;
        try {
            String rawInstalled = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // A null version name becomes empty and surrounding spaces are trimmed, so both the
            // legacy comparison and the dialog text use the trimmed name.
            String installedVersion = rawInstalled == null ? "" : rawInstalled.trim();
            PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older systems supply the int versionCode
            // field.
            long installedCode = Build.VERSION.SDK_INT >= 28
                    ? pkgInfo.getLongVersionCode() : pkgInfo.versionCode;
            UpdateManifest update = AppUpdate.fetchManifest(activity);
            String remoteVersion = update.versionName;
            Log.i("AppUpdate", "update check local=" + installedCode + " remote=" + update.versionCode
                    + " channel=" + update.channel + " legacy=" + update.legacy);
            if (update.legacy) {
                // Legacy manifests compare the first three numeric parts, and the first differing
                // part decides. For example, remote 1.4.0 against installed 1.3.9 differs at the
                // second part, giving 4 - 3 = 1, so the update is offered. Equal or lower names
                // give cmp <= 0 and no update.
                int[] remoteParts = AppUpdate.parseVersionParts(remoteVersion);
                int[] installedParts = AppUpdate.parseVersionParts(installedVersion);
                int cmp = 0;
                for (int i = 0; i < 3; i++) {
                    if (remoteParts[i] != installedParts[i]) {
                        cmp = remoteParts[i] - installedParts[i];
                        break;
                    }
                }
                if (cmp <= 0) {
                    noUpdateTask.run();
                    return;
                }
            } else if (update.versionCode == installedCode) {
                noUpdateTask.run();
                return;
            } else if (update.versionCode < installedCode) {
                Log.w("AppUpdate", "rejecting downgrade " + update.versionCode + " < " + installedCode);
                AppUpdate.reportStatus(activity, statusCallback, "отклонён downgrade (" + update.versionCode + ")");
                noUpdateTask.run();
                return;
            }
            SharedPreferences prefs = activity.getApplicationContext()
                    .getSharedPreferences("monoeye_update", Context.MODE_PRIVATE);
            String snoozedVersion = prefs.getString("snoozedRemoteVersion", "");
            // A remote name equal to the trimmed snoozed name is skipped, so choosing later hides
            // that exact version until the manifest offers a different name.
            if (remoteVersion.equals(snoozedVersion == null ? "" : snoozedVersion.trim())) {
                Log.i("AppUpdate", "remote " + remoteVersion + " snoozed (Позже)");
                AppUpdate.reportStatus(activity, statusCallback, "обновление " + remoteVersion + " отложено");
                noUpdateTask.run();
                return;
            }
            handler.removeCallbacks(this.dismissTask);
            // If cancelled is set at this point, nothing is posted and this method does not run
            // onNoUpdate.
            if (!cancelled.get()) {
                activity.runOnUiThread(new DeferredAction(this, installedVersion, update, remoteVersion, 1));
            }
        } catch (Throwable t) {
            Log.w("AppUpdate", "version check failed", t);
            AppUpdate.reportStatus(activity, statusCallback, "update: " + t.getClass().getSimpleName());
            noUpdateTask.run();
        }
    }
}
