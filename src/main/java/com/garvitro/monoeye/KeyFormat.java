package com.garvitro.monoeye;

/**
 * Preference key builders.
 */
public final class KeyFormat {

    /** Keys of the numbered stack and scale slots, such as "stack0.width". */
    public static final class StackKeys {
        public static String keyFor(int index, String prefix, String suffix) {
            return prefix + index + suffix;
        }

        public static String join(String first, String second) {
            return first + second;
        }
    }
}
