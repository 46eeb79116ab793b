package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle.DefaultLifecycleObserver: an observer of a
 * LifecycleRegistry (q_2), told of each lifecycle event. Every callback does nothing unless the
 * observer overrides it.
 */
public interface n_2 {
    default void onCreate(o_2 owner) {
    }

    default void onStart(o_2 owner) {
    }

    default void onResume(o_2 owner) {
    }

    default void onPause(o_2 owner) {
    }

    default void onStop(o_2 owner) {
    }

    default void onDestroy(o_2 owner) {
    }
}
