/*
 * Joins the prefix and the number with no separator between them; a null prefix gives the text
 * null before the number.
 */
package text;

/**
 * String concatenation helper.
 */
public final class Concat {
    private Concat() {
    }

    /** The prefix followed by the number, e.g. "status -1". */
    public static String prefixed(int value, String prefix) {
        return prefix + value;
    }
}
