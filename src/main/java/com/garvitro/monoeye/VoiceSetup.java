package com.garvitro.monoeye;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * Runs before a voice session starts. Without the microphone permission no session can run: voice
 * mode is switched off and the app's settings page opens so the permission can be granted.
 */
public final class VoiceSetup {
    public static void prepare(MainActivity activity) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            activity.voiceActive = false;
            activity.openMicSettings();
        }
    }
}
