package com.garvitro.monoeye;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

import result.ActivityResult;

/**
 * One callback object of MainActivity that serves several roles.
 */
public final class ActivityCallbacks implements StringCallback, ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    /** A map region callback; whether the region was switched off changes nothing it does. */
    public ActivityCallbacks(MainActivity activity, boolean off) {
        this(activity);
    }

    /**
     * A map region was switched off, found complete or downloaded (DownloadTask 0-2): the status
     * clears, the map panel reloads its regions and the maps screen is redrawn when shown.
     */
    public final void onServiceDone(MapRegion region) {
        activity.mapStatusText = "";
        if (activity.mapOverlay != null) {
            activity.mapOverlay.loadStyleAsync();
        }
        activity.hideMessage();
        if (activity.currentScreen == ScreenMode.MAPS) {
            activity.updateMapsList();
        }
    }

    /**
     * Status role: the update check's text goes to the placeholder while it is shown; once the UI
     * or the gate is built, statusText is null and the text is dropped.
     */
    @Override
    public void onResult(String result) {
        final TextView status = activity.statusText;
        if (status != null) {
            status.setText(result);
        }
    }

    /**
     * Screen-capture result role: a granted capture starts the screencast service with the
     * grant. A refusal switches the setting off and saves it, so syncScreencast does not ask again
     * on every resume.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            activity.hideMessage();
            activity.settings.screencastEnabled = false;
            activity.settings.saveScreencast();
            return;
        }
        final Intent intent = new Intent(activity, ScreencastService.class).setAction("start");
        intent.putExtra("resultCode", result.resultCode);
        intent.putExtra("data", result.data);
        if (Build.VERSION.SDK_INT >= 26) {
            PlatformCompat.startForegroundCompat(activity, intent);
        } else {
            activity.startService(intent);
        }
    }
}
