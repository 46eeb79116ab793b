/*
 * Manual runner rather than an asserting test: it builds MainActivity through its full lifecycle,
 * lets the startup update check settle, optionally clicks a view by text and sends keys, then
 * prints the visible texts, any showing dialog's texts and the activities started, and writes a
 * PNG. All input comes from system properties read at the start of start(); with none set, it
 * shows the first screen and writes target/screen.png. Native graphics mode makes Robolectric draw
 * real pixels into the bitmap.
 */
package com.garvitro.monoeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.LocalFileServer;

/**
 * Starts MonoEYE in Robolectric from its manifest, presses the keys given, prints the texts on the
 * screen and writes a PNG of the window. Not part of the test suite; run it as the README says:
 * mvn test -Dtest=StartApp [-Dclick=text] [-Dkeys=DPAD_CENTER,BACK] [-Dpng=target/screen.png] [-Dserve=folder]
 * With -Dserve, a local server serves the folder in place of the update host. -Dclick clicks the
 * view whose text starts with the given text (the gate's button: -Dclick=Проверить) before the keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve");
        // The server URL is set as a system property before the activity is built, so the startup
        // check already sees it.
        LocalFileServer server = serve == null ? null : new LocalFileServer(new File(serve));
        if (server != null) {
            System.setProperty("monoeye.host.update.vendor.example", server.url());
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity main = (MainActivity) activity;
        // The update check runs on its own thread; the start goes on once it hands back.
        Screen.idleUntil(() -> main.statusText == null || !main.statusText.getText().toString().startsWith("проверка"), 15000);
        // A condition that never holds turns this into a 1.5 s wait with the looper running, so
        // work posted after the check is done.
        Screen.idleUntil(() -> false, 1500);
        String click = System.getProperty("click");
        if (click != null) {
            TextView view = Screen.find(activity.getWindow().getDecorView(), click);
            System.out.println(view == null ? "nothing to click: " + click : "click " + view.getText());
            if (view != null) {
                // Snapshot of all visible texts before the click; any change is taken as the
                // click's result, waited for up to 15 s.
                String before = Screen.texts(activity).toString();
                view.performClick();
                // The check runs on its own thread; its result comes back to the screen.
                Screen.idleUntil(() -> !Screen.texts(activity).toString().equals(before), 15000);
            }
        }
        String keys = System.getProperty("keys", "");
        // An empty property splits into one empty name, which is skipped, so no key is sent; each
        // name gets a KEYCODE_ prefix, so DPAD_CENTER becomes KEYCODE_DPAD_CENTER.
        for (String name : keys.split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim());
            // A dialog that is showing (the update dialog) has the keys, as on the device.
            Dialog dialog = ShadowDialog.getLatestDialog();
            Window.Callback target = dialog != null && dialog.isShowing() ? dialog : activity;
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // Half a second of looper time after each key lets its effects settle before the next
            // key.
            Screen.idleUntil(() -> false, 500);
            System.out.println("key " + name);
        }
        System.out.println("screen: " + Screen.texts(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + Screen.texts(dialog.getWindow().getDecorView()));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of started activities and prints each intent once.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        Screen.png(activity, png);
        System.out.println("png: " + png.getAbsolutePath());
        if (server != null) {
            server.close();
        }
    }
}
