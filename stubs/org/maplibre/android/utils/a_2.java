package org.maplibre.android.utils;

/**
 * Stand-in for MapLibre's FontUtils: a(...) picks the font family for local glyph
 * rendering, the first name given that is not empty.
 */
public final class a_2 {
    public static String a(String... fontNames) {
        if (fontNames == null) {
            return null;
        }
        for (String name : fontNames) {
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return null;
    }
}
