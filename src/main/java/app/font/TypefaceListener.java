/*
 * Callback interface whose single method takes a Typeface.
 */
package app.font;

import android.graphics.Typeface;

/**
 * Receives a loaded typeface (TaskRunnable kind 4).
 */
public interface TypefaceListener {
    void onTypeface(Typeface typeface);
}
