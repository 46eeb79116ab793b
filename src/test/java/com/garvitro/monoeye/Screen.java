/*
 * Static helpers for Robolectric tests that keep the main looper running while other threads
 * finish, walk a view tree for its visible texts, and render a window to a PNG. idleUntil
 * alternates running the main looper's due tasks with short real sleeps, so work that background
 * threads post back to the main thread gets run. texts and find both skip invisible subtrees and
 * visit children in index order, so their results come out in drawing order. png measures and lays
 * out the decor view itself before drawing, so it does not depend on an earlier layout pass.
 */
package com.garvitro.monoeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting for the app's own threads, reading and drawing the screen. */
final class Screen {
    private Screen() {
    }

    /** Runs the main looper's due tasks until the condition holds or the time is up (real time). */
    static boolean idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time; idle() runs only tasks already due and does not advance
        // the looper's clock, so with 15000 the loop polls about every 20 ms for up to 15 s.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so a condition that is already true
            // returns true after one pass, even with millis 0.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Because this check comes after the condition, the condition gets one last look past
            // the deadline, and idleUntil(() -> false, t) becomes a plain wait of about t ms with
            // the looper still running.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it, and reports the wait as
                // failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts of the visible text views under the view, in drawing order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // GONE and INVISIBLE are treated alike, and the whole subtree under such a view is
        // skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing, so the list holds only non-empty strings; Button, being a
        // TextView, counts too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first visible text view under the view whose text starts with the given text, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches by prefix, so a short key finds a longer label; an empty key matches the first
        // visible text view in depth-first order, even an empty one.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first: a match anywhere in an earlier child's subtree wins over later
                // siblings.
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the activity window's own decor view, so views shown in a dialog's separate
     * window are not included.
     */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Lays out the activity's window at 1280×720 and writes it as a PNG. */
    static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 1280×720 whatever size the window had, so every PNG has the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is made absolute first, because a relative path such as target/screen.png can
        // have a null parent; the result of mkdirs is not checked.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
