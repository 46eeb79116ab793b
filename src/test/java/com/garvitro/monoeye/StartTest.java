package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsFromItsManifestAndShowsItsFirstScreen() throws Exception {
        // An update host that takes the connection and never answers: the check is still running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("monoeye.host.update.vendor.example", "http://127.0.0.1:" + silent.getLocalPort());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(RuntimeEnvironment.getApplication() instanceof MonoEyeApplication);
            assertEquals(Collections.singletonList("проверка обновлений…"), Screen.texts(activity));
            // After 10 s without an answer the start goes on; no licence here, so it ends on the gate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(Screen.texts(activity).contains("Проверить обновление"));

            // The screen-capture launcher registered in onCreate gets its result from the registry.
            activity.screencastLauncher.launch(new Intent("capture"));
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
            Intent service = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(ScreencastService.class.getName(), service.getComponent().getClassName());
            assertEquals("start", service.getAction());
        } finally {
            System.clearProperty("monoeye.host.update.vendor.example");
        }
    }
}
