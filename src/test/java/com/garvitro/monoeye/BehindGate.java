package com.garvitro.monoeye;

import android.widget.FrameLayout;
import android.widget.TextView;

import app.ble.DeviceConnector;

import org.robolectric.Robolectric;

/**
 * Tests of the jobs behind the licence gate begin behind it: the app starts as usual (it shows the
 * gate, since no licence can be had here), then the test builds the core parts of the full UI and
 * sets MainActivity's public fields as app.base64url.MultiTaskRunnable kind 6 does. Parts that
 * only one job needs (map panel, camera preview) are built by that job's test.
 */
public final class BehindGate {
    private BehindGate() {
    }

    public static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idleUntil(() -> Screen.texts(a).contains("Проверить обновление"), 15000);
        a.fullUiEnabled = true;
        a.settings = new OverlaySettings(a);
        a.wheelController = new DeviceConnector(a, a.dialogState, a);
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
