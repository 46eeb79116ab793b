/*
 * Pairs a lifecycle with the list of observers added to it for one key, so ResultObserver can
 * detach them all together on destroy.
 */
package app.result;

import androidx.lifecycle.n_2;
import androidx.lifecycle.q_2;

import java.util.ArrayList;

/**
 * The lifecycle a result registration lives in, with the observers added to it for one key
 * (the registry's LifecycleContainer).
 */
public final class LifecycleObservers {
    public final q_2 lifecycle;
    public final ArrayList<n_2> observers = new ArrayList<>();

    public LifecycleObservers(q_2 lifecycle) {
        this.lifecycle = lifecycle;
    }
}
