package com.garvitro.monoeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.LocalFileServer;

/**
 * Starts MonoEYE in Robolectric from its manifest, presses the keys given, prints the texts on the
 * screen and writes a PNG of the window. Not part of the test suite; run it as the README says:
 * mvn test -Dtest=StartApp [-Dkeys=DPAD_CENTER,BACK] [-Dpng=target/screen.png] [-Dserve=folder]
 * With -Dserve, a local server serves the folder in place of the update host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String serve = System.getProperty("serve");
        LocalFileServer server = serve == null ? null : new LocalFileServer(new File(serve));
        if (server != null) {
            System.setProperty("monoeye.host.update.vendor.example", server.url());
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity main = (MainActivity) activity;
        // The update check runs on its own thread; the start goes on once it hands back.
        Screen.idleUntil(() -> main.statusText == null || !main.statusText.getText().toString().startsWith("проверка"), 15000);
        Screen.idleUntil(() -> false, 1500);
        String keys = System.getProperty("keys", "");
        for (String name : keys.split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            Screen.idleUntil(() -> false, 500);
            System.out.println("key " + name);
        }
        System.out.println("screen: " + Screen.texts(activity));
        Application app = RuntimeEnvironment.getApplication();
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
