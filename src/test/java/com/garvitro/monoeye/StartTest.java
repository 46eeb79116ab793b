package com.garvitro.monoeye;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsFromItsManifestAndShowsItsFirstScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MonoEyeApplication);
        // No update server and no licence here: the start ends on the licence gate.
        assertTrue(Screen.idleUntil(() -> Screen.texts(activity).contains("Проверить обновление"), 15000));
    }
}
