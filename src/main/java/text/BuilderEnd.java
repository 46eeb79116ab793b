/*
 * Appends value and then suffix to the caller's builder, which keeps both, and returns all of its
 * text, including anything written to it before.
 */
package text;

/**
 * String building helper: appends a value and a suffix and returns the text.
 */
public final class BuilderEnd {
    private BuilderEnd() {
    }

    public static String finish(StringBuilder builder, String value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
