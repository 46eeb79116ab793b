/*
 * Ties one registry key to a lifecycle owner's start, stop and destroy events. onStart hands the
 * callback and contract to the registry, and onStop takes the callback away again. onDestroy first
 * detaches every observer kept for the key from its lifecycle, then unregisters the key. Registry,
 * key, callback and contract are all fixed at construction.
 */
package app.result;

import androidx.activity.l_2;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;

/**
 * Lifecycle observer of one result registration: while the owner is started its callback receives
 * the results for the key, and when the owner is destroyed the key is unregistered.
 */
public final class ResultObserver implements n_2 {
    public final l_2 registry;
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public ResultObserver(l_2 registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public void onStart(o_2 owner) {
        registry.setCallback(key, callback, contract);
    }

    @Override
    public void onStop(o_2 owner) {
        // Between a stop and the next start no callback is set for the key.
        registry.clearCallback(key);
    }

    @Override
    public void onDestroy(o_2 owner) {
        // Every observer added for the key leaves the lifecycle before the key is dropped.
        LifecycleObservers observers = (LifecycleObservers) registry.c.get(key);
        // registry.c is read as a map from key to LifecycleObservers; a key with no entry skips
        // straight to unregister.
        if (observers != null) {
            for (n_2 observer : observers.observers) {
                // The list is cleared only after the loop, so it is not changed while it is being
                // iterated.
                observers.lifecycle.e(observer);
            }
            observers.observers.clear();
        }
        registry.unregister(key);
    }
}
