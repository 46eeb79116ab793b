/*
 * Builds, but never throws, the exception for a registered listener that cannot be told of a
 * change; the caller throws it.
 */
package dispatch;

import java.util.Iterator;

/**
 * Stands where LicenceManager tells its listeners of a changed decision. No LicenceListener
 * implementation exists, so a registered listener cannot be told: the failure for it is returned
 * for the caller to throw.
 */
public final class ListenerDispatch {
    private ListenerDispatch() {
    }

    /**
     * The iterator must have an element left: the next one goes into the message by its string
     * form, and the iterator moves past it.
     */
    public static RuntimeException failure(Iterator<?> listeners) {
        return new IllegalStateException("licence listener cannot be notified: " + listeners.next());
    }
}
