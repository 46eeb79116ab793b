/*
 * Registering this shadow replaces LicenceManager.decision for the whole test class, so start()
 * reaches the gated UI with no real licence check. controller is static, and each start()
 * overwrites it, so it always refers to the latest activity.
 */
package com.garvitro.monoeye;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.garvitro.monoeye.licence.LicenceDecision;
import com.garvitro.monoeye.licence.LicenceManager;
import com.garvitro.monoeye.licence.LicenceState;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests of the jobs behind the licence gate begin behind it, and only tests: this shadow of
 * LicenceManager.decision answers VALID, in a test class configured with
 * {@code @Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")}.
 * start() then starts MainActivity from its manifest, with every permission it asks for granted,
 * and lets the app's own start build the full UI (app.base64url.MultiTaskRunnable kind 6).
 */
@Implements(LicenceManager.class)
public class BehindGate {
    /** The started activity's lifecycle, e.g. for a pause and resume. */
    public static ActivityController<MainActivity> controller;

    @Implementation
    public LicenceDecision decision(Context context) {
        // The decision is fixed whatever the context: VALID, with a fixed id and Long.MAX_VALUE
        // and 0L in its last two fields.
        return new LicenceDecision(LicenceState.VALID, "TEST-ID", "", Long.MAX_VALUE, 0L);
    }

    /** Starts the app, waits for the full UI, and runs the tasks that its build posts (splash, DVR mode). */
    public static MainActivity start() {
        // Permissions are granted before setup so the activity's first permission checks already
        // see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Waits until fullUiEnabled turns true, with 15000 passed to Screen.idleUntil as its
        // limit.
        Screen.idleUntil(() -> a.fullUiEnabled, 15000);
        // 4800 ms of looper time lets the delayed tasks posted during the build run. Tests that
        // need later timers must idle further themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4800));
        return a;
    }
}
