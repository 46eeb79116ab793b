package com.garvitro.monoeye;

import android.widget.FrameLayout;
import android.widget.TextView;

import app.ble.DeviceConnector;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests of the jobs behind the licence gate begin behind it: the app starts as usual (it shows the
 * gate, since no licence can be had here), then the test builds the core parts of the full UI and
 * sets MainActivity's public fields as app.base64url.MultiTaskRunnable kind 6 does. Parts that
 * only one job needs (map panel, camera preview) are built by that job's test.
 */
public final class BehindGate {
    private BehindGate() {
    }

    /** The started activity's lifecycle, e.g. for a pause and resume behind the gate. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        Screen.idleUntil(() -> Screen.texts(a).contains("Проверить обновление"), 15000);
        a.fullUiEnabled = true;
        a.settings = new OverlaySettings(a);
        a.wheelController = new DeviceConnector(a, a.dialogState, a);
        a.locationTracker = new LocationCallback(a, a.dialogState, new MainActivityTask(a, 1),
                new MainActivityTask(a, 2));
        FrameLayout root = new FrameLayout(a);
        root.addView(a.previewContainer = new FrameLayout(a));
        root.addView(a.hudView = new HudOverlayView2(a, a.dialogState, a.settings));
        root.addView(a.messageView = new TextView(a));
        root.addView(a.radialMenu = new CenteredScrollView(a));
        root.addView(a.listMenu = new ListOverlayView(a));
        root.addView(a.overlayView = new HudOverlayView(a));
        a.setContentView(root);
        return a;
    }
}
