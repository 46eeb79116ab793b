/*
 * Returns a new builder holding the three strings joined with no separator, so callers can keep
 * appending to it; a null first string throws.
 */
package util;

/**
 * String concatenation helper.
 */
public final class StringConcat {
    private StringConcat() {
    }

    /** A builder holding the three parts, one after the other. */
    public static StringBuilder startBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }
}
