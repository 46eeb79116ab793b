package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for androidx.lifecycle.LifecycleRegistry: holds the owner's current state
 * and moves every observer through the events between its own state and that one, in order, one
 * step at a time. A new observer is brought up to the current state at once.
 */
public class q_2 {
    /** The current state. */
    public l_2 c = l_2.INITIALIZED;
    private final o_2 owner;
    /** Each observer with the state it has been told of, in the order they were added. */
    private final LinkedHashMap<n_2, l_2> observers = new LinkedHashMap<>();

    public q_2(o_2 owner) {
        this.owner = owner;
    }

    /** addObserver. Adding an observer twice has no effect. */
    public void a(n_2 observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, c == l_2.DESTROYED ? l_2.DESTROYED : l_2.INITIALIZED);
        sync(observer);
    }

    /** removeObserver: the observer gets no further events. */
    public void e(n_2 observer) {
        observers.remove(observer);
    }

    /** Moves the lifecycle to the given state and tells every observer. */
    public void moveTo(l_2 state) {
        // Any thread and any jump are taken; LifecycleRegistry requires the main thread and
        // refuses INITIALIZED to DESTROYED.
        c = state;
        // A copy, because an observer may add or remove observers while it is told.
        for (n_2 observer : new ArrayList<>(observers.keySet())) {
            // Observers are told in the order added even when moving down, where LifecycleRegistry
            // goes in reverse order.
            sync(observer);
        }
    }

    private void sync(n_2 observer) {
        l_2 seen;
        while ((seen = observers.get(observer)) != null && seen != c) {
            if (seen == l_2.DESTROYED) {
                return;
            }
            if (seen.compareTo(c) < 0) {
                l_2 next = l_2.values()[seen.ordinal() + 1];
                observers.put(observer, next);
                if (next == l_2.CREATED) {
                    observer.onCreate(owner);
                } else if (next == l_2.STARTED) {
                    observer.onStart(owner);
                } else if (next == l_2.RESUMED) {
                    observer.onResume(owner);
                }
            } else if (seen == l_2.RESUMED) {
                observers.put(observer, l_2.STARTED);
                observer.onPause(owner);
            } else if (seen == l_2.STARTED) {
                observers.put(observer, l_2.CREATED);
                observer.onStop(owner);
            } else if (seen == l_2.CREATED) {
                observers.put(observer, l_2.DESTROYED);
                observer.onDestroy(owner);
            } else {
                // INITIALIZED straight to DESTROYED: the observer never saw onCreate.
                observers.put(observer, l_2.DESTROYED);
            }
        }
    }
}
