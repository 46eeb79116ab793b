/*
 * Creates one bold sans-serif typeface lazily and keeps it in a static field that callers read
 * after calling ensureLoaded.
 */
package app.font;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The HUD's one typeface, loaded on first use and shared by every text the HUD draws.
 */
public final class FontManager {
    public static Typeface typeface;

    public static synchronized void ensureLoaded(Context context) {
        // Holding the class lock makes the null check and the assignment one step, so concurrent
        // first calls create it only once.
        if (typeface == null) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
    }
}
