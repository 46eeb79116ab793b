/*
 * Checks a cold start from the manifest: with the update host pointed at a loopback socket that
 * never answers, the first screen shows only the checking status, and after 10 s of looper time
 * the start goes on to the licence gate.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the silent port.
            System.clearProperty("monoeye.host.update.vendor.example");
        }
    }
}
