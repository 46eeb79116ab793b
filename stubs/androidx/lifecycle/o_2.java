package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle.LifecycleOwner: something with a lifecycle, here
 * the activity base androidx.activity.n_2.
 */
public interface o_2 {
}
