package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for androidx.activity.result.contract.ActivityResultContract: turns a launch input into
 * the Intent to start, and the activity's answer into the result handed to the callback.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    /**
     * There is no getSynchronousResult here, unlike androidx, where it returns null unless
     * overridden.
     */
    public abstract O parseResult(int resultCode, Intent intent);
}
