package androidx.activity.result;

/**
 * Stand-in for androidx.activity.result.ActivityResultCallback: receives the parsed result of an
 * activity launched through the result registry (androidx.activity.l_2).
 */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
