package com.garvitro.monoeye;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The permission the HUD build does not ask for: on Android 13+, notifications, which the
 * foreground services (voice, DVR, screencast) need to show. It is asked once per process, so a
 * refusal does not bring the dialog back on every resume.
 */
public final class StartupPermissions {
    public static boolean asked;

    public static void request(Activity activity) {
        if (asked || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        asked = true;
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
    }
}
