/*
 * Tests the HUD view's drawing and the settings pages that change it, and holds helpers the other
 * screen tests share. press sends each key as a down-up pair and idles the main looper, idle moves
 * the looper clock on, and drawHud lays the view out at a fixed size and records every string
 * drawn. Assertions compare those recorded texts or count coloured pixels in the drawn bitmap.
 * Saved settings are checked by building a new OverlaySettings on the activity. freshWheelData
 * fills the telemetry with known values and a current timestamp before drawing.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The HUD view, the settings pages that change it, and its CPU and battery rows (issue 5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BehindGate.class, instrumentedPackages = "com.garvitro.monoeye.licence")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudViewTest {
    /**
     * After each down-up pair every task due on the main looper runs, so the next key sees the
     * state the previous one left, posted work included.
     */
    static void press(MainActivity a, int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the paused main looper's clock on by the given time and runs each task that falls due.
     * idle(0) runs only what is already due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays the HUD view out at 1280×720, draws it into the bitmap and returns the texts drawn. */
    static List<String> drawHud(MainActivity a, Bitmap bitmap) {
        List<String> texts = new ArrayList<>();
        View hud = a.hudView;
        // Exact 1280×720 specs keep positions in the bitmap fixed, so pixel boxes in the tests
        // mean the same screen areas every time.
        hud.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        hud.layout(0, 0, 1280, 720);
        // Clearing first means a reused bitmap holds only the latest frame.
        bitmap.eraseColor(Color.TRANSPARENT);
        // The anonymous Canvas records text passed to drawText(String, float, float, Paint) and
        // still draws it. Text drawn through another overload is not recorded.
        hud.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    static List<String> hudTexts(MainActivity a) {
        // A new 1280×720 bitmap on every call; only the texts are kept.
        return drawHud(a, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
    }

    /**
     * Counts pixels in the half-open box [left, right) × [top, bottom) that are not fully
     * transparent and pass the test. For example, (0, 0, 1280, 50) covers the top 50 rows.
     */
    static int count(Bitmap b, int left, int top, int right, int bottom, IntPredicate colour) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = b.getPixel(x, y);
                // Alpha 0 marks pixels nothing was drawn on, since drawHud erases to transparent
                // first.
                if (Color.alpha(c) > 0 && colour.test(c)) {
                    n++;
                }
            }
        }
        return n;
    }

    static void freshWheelData(MainActivity a) {
        a.telemetry.wheelSpeed = 42.4f;
        a.telemetry.battery = 77;
        a.telemetry.pwm = 80;
        // With the current time as the last data time the wheel data is fresh, so 42.4 and 77 are
        // drawn as texts.
        a.telemetry.lastDataTime = System.currentTimeMillis();
    }

    @Test
    public void hudDrawsTheTelemetryAndTheStatusThatTheAppsBroadcastsSet() {
        MainActivity a = BehindGate.start();
        freshWheelData(a);
        List<String> texts = hudTexts(a);
        assertTrue(texts.toString(), texts.contains("42.4") && texts.contains("77")
                && texts.contains("Фара выкл"));
        // Before the status broadcasts arrive, neither the recording tag nor the cast tag is
        // drawn.
        assertFalse(texts.contains("REC") || texts.contains("CAST"));

        a.sendBroadcast(new Intent("com.monoeye.app.DVR_STATUS").putExtra("recording", true));
        a.sendBroadcast(new Intent("com.monoeye.app.SCREENCAST_STATUS").putExtra("recording", true));
        a.sendBroadcast(new Intent("com.monoeye.app.VOSK_ASR_STATUS").putExtra("listening", true));
        // Broadcasts are delivered on the main looper, so idle(0) runs the receivers before the
        // next draw.
        idle(0);
        texts = hudTexts(a);
        assertTrue(texts.toString(), texts.contains("REC") && texts.contains("CAST")
                && texts.contains("Jarvis: слушаю…"));

        // A voice session's end clears its text from the HUD 2 s later (MainActivityTask 9).
        a.sendBroadcast(new Intent("com.monoeye.app.VOSK_ASR_STATUS")
                .putExtra("partial", "вперёд").putExtra("sessionEnd", true).putExtra("cancelled", true));
        idle(0);
        assertTrue(hudTexts(a).contains("вперёд"));
        // After 2 s of looper time the voice text is gone.
        idle(2000);
        texts = hudTexts(a);
        assertFalse(texts.toString(), texts.contains("вперёд") || texts.contains("Jarvis: слушаю…"));

        // DOWN shows the music row; with no player running, its one button opens Я.Музыка.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN on the camera screen adds the music row; BACK removes it again.
        assertTrue(hudTexts(a).contains("Я.Музыка"));
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(hudTexts(a).contains("Я.Музыка"));
    }

    @Test
    public void barsPageSavesEachChangeAndTheBarsTakeTheirColourAndEdge() {
        MainActivity a = BehindGate.start();
        freshWheelData(a);
        // LEFT opens the menu, its second row is SETTINGS, the fifth row of the root page BARS.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Root rows count from 0, so four DOWNs from the first row reach the fifth, BARS.
        for (int i = 0; i < 4; i++) {
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // CENTER opens BARS on its switch row, and the next CENTER turns the bars on.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.texts(a).toString(), Screen.texts(a).contains("Bars: Off"));
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Seven DOWNs bring the cursor to the colour row, where each CENTER moves one colour on.
        for (int i = 0; i < 7; i++) {
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        // Bar 1 (top, PWM) from yellow to cyan to magenta.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> rows = Screen.texts(a);
        assertTrue(rows.toString(), rows.contains("Bars: On") && rows.contains("Bar: Top · PWM")
                && rows.contains("Color: Magenta"));
        // A fresh OverlaySettings reads what was stored, so these checks prove each change was
        // saved and not only shown.
        OverlaySettings saved = new OverlaySettings(a);
        assertTrue(saved.scalesEnabled);
        assertEquals(7, saved.scaleConfigs[0].index);

        Bitmap b = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        // drawHud erases the bitmap each time, so only the last of the 40 frames is counted.
        for (int frame = 0; frame < 40; frame++) {
            drawHud(a, b);
        }
        // Thresholds per channel rather than exact colours, so any shade of the hue counts.
        IntPredicate magenta = c -> Color.red(c) > 150 && Color.blue(c) > 150 && Color.green(c) < 90;
        IntPredicate green = c -> Color.green(c) > 150 && Color.red(c) < 90 && Color.blue(c) < 90;
        // The top bar in its colour across the top edge, the battery bar green on the left edge.
        assertTrue(count(b, 0, 0, 1280, 50, magenta) > 500);
        assertEquals(0, count(b, 0, 60, 1280, 720, magenta));
        assertTrue(count(b, 0, 60, 64, 660, green) > 500);
        assertEquals(0, count(b, 64, 0, 1280, 720, green));
    }

    @Test
    public void rootAndStacksPagesSaveTheirChangesAndTheHudFollows() {
        MainActivity a = BehindGate.start();
        freshWheelData(a);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // DVR mode to the next one, PWM beep 90 % to 95 %, speed beep off to 50 %.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Trace: the first CENTER changed the DVR row in place. Five DOWNs reach the PWM beep row,
        // where CENTER raises 90 % to 95 %. Two more DOWNs reach the speed beep row, where CENTER
        // takes it from off to 50 %.
        for (int i = 0; i < 5; i++) {
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        List<String> rows = Screen.texts(a);
        // The DVR row shows the label of PipLayout's third value, the same value the saved mode
        // must equal.
        assertTrue(rows.toString(), rows.contains("DVR: " + PipLayout.values()[2].label)
                && rows.contains("Beep PWM: 95%") && rows.contains("Beep Speed: 50% (75 km/h)"));
        OverlaySettings saved = new OverlaySettings(a);
        assertEquals(PipLayout.values()[2], saved.dvrMode);
        assertEquals(95, saved.beepPwmPercent);
        assertEquals(50, saved.beepSpeedPercent);

        // STACKS: the first stack from wheel speed to GPS speed, which has no fix yet.
        for (int i = 0; i < 4; i++) {
            // From the speed beep row (7), four UPs reach row 3, STACKS.
            press(a, KeyEvent.KEYCODE_DPAD_UP);
        }
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(hudTexts(a).contains("42.4"));
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.texts(a).contains("Shows: GPS speed"));
        assertEquals(TelemetryField.GPS_SPEED, new OverlaySettings(a).stackSlots[0].metric);
        // With GPS speed shown and no fix yet, 42.4 is no longer drawn.
        assertFalse(hudTexts(a).contains("42.4"));
        // BACK returns to the root page on the row that opened STACKS, then to the menu.
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(Screen.texts(a).contains("Stacks ›"));
        // The cursor is back on row 3, the row that opened STACKS.
        assertEquals(3, a.settingsCursor);
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(ScreenMode.RADIAL, a.currentScreen);
    }

    @Test
    public void cpuAndBatteryRowsFollowTheSamplerAndTheBatteryBroadcast() throws Exception {
        // The battery state as the system keeps it: the HUD reads it as it registers at the start.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 84).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Level 84 on a scale of 200 gives 84 × 100 / 200 = 42 %, and the USB plug extra sets
        // charging.
        MainActivity a = BehindGate.start();
        assertTrue(hudTexts(a).contains("42%") && a.hudView.state.charging);
        // The load since the last sample reaches the HUD once a second (MainActivityTask 11).
        int cpu = 0;
        // Each round moves both real time (a 100 ms sleep) and looper time (1 s), for up to 50
        // rounds. The loop stops once a "CPU n%" row shows a non-zero n; no such row gives -1,
        // which ends it too.
        for (int i = 0; i < 50 && cpu == 0; i++) {
            Thread.sleep(100);
            idle(1000);
            cpu = hudTexts(a).stream().filter(t -> t.matches("CPU \\d+%"))
                    .mapToInt(t -> Integer.parseInt(t.replaceAll("\\D", ""))).findFirst().orElse(-1);
        }
        assertTrue(cpu > 0);

        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Level 9 of 100 shows as 9 %, and with no plug extra charging is off.
        idle(0);
        assertTrue(hudTexts(a).contains("9%"));
        assertFalse(a.hudView.state.charging);
        // No level: the row leaves the HUD.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle(0);
        assertFalse(hudTexts(a).contains("9%"));

        // The settings row switches the CPU row off, and saves it.
        press(a, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Trace: menu, SETTINGS, then two DOWNs on the root page to the CPU row, where CENTER
        // turns it off. The 2 s of looper time covers the once-a-second refresh.
        idle(2000);
        assertTrue(Screen.texts(a).contains("CPU: Off"));
        assertFalse(new OverlaySettings(a).cpuHudEnabled);
        assertFalse(hudTexts(a).toString(), hudTexts(a).toString().contains("CPU"));
        // Paused, the battery receiver is let go.
        BehindGate.controller.pause();
        assertFalse(a.batteryReceiver.registered);
    }
}
