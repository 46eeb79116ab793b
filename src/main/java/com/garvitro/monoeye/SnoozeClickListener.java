/*
 * Handles the update dialog's negative button by saving the offered remote version name as
 * snoozedRemoteVersion in the monoeye_update preferences. UpdateChecker compares against this
 * value so that it does not offer the same version again.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class SnoozeClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final UpdateManifest update;

    public SnoozeClickListener(Activity dialogActivity, UpdateManifest manifest) {
        this.activity = dialogActivity;
        this.update = manifest;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = this.activity.getApplicationContext()
                .getSharedPreferences("monoeye_update", Context.MODE_PRIVATE);
        String remoteVersion = this.update.versionName;
        // A null name is stored as empty and any other name is trimmed, matching the trim
        // UpdateChecker applies when it reads the value back; apply() writes asynchronously.
        prefs.edit().putString("snoozedRemoteVersion",
                remoteVersion == null ? "" : remoteVersion.trim()).apply();
    }
}
