package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle.Lifecycle.State: the states of a lifecycle, in
 * order.
 */
public enum l_2 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;

    /** Lifecycle.State.isAtLeast: true when this state is the given one or a later one. */
    public boolean a(l_2 state) {
        return compareTo(state) >= 0;
    }
}
