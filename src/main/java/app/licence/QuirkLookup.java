/*
 * Wraps a list of quirk objects and finds them by type.
 */
package app.licence;

import java.util.List;

/** The camera quirks found on a device, looked up by class (CameraX's Quirks). */
public final class QuirkLookup {
    public final List quirks;

    public QuirkLookup(List quirks) {
        this.quirks = quirks;
    }

    public boolean contains(Class type) {
        return get(type) != null;
    }

    public <T> T get(Class<T> type) {
        // Returns the first element that is an instance of the class, subclasses included, or null
        // when none matches; contains is true for any match.
        for (Object quirk : quirks) {
            if (type.isInstance(quirk)) return type.cast(quirk);
        }
        return null;
    }
}
