package colors;

import java.util.Locale;

/**
 * Colours in the form style JSON takes (MapLibre's ColorUtils).
 */
public final class ColorFormat {
    /** An ARGB int as "rgba(r, g, b, a)", alpha from 0 to 1. */
    public static String toRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)", (color >> 16) & 0xFF, (color >> 8) & 0xFF,
                color & 0xFF, ((color >>> 24) & 0xFF) / 255.0f);
    }
}
