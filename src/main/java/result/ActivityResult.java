/*
 * Immutable pair of the Intent an activity returned and its result code.
 */
package result;

import android.content.Intent;

/**
 * androidx.activity's ActivityResult: the answer of an activity started for a result, its result
 * code and the Intent it returned.
 */
public class ActivityResult {
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent data, int resultCode) {
        this.data = data;
        this.resultCode = resultCode;
    }
}
