package result;

import android.content.Intent;

/**
 * androidx.activity's ActivityResult, as R8 moved it into the app: a result code and its data. Only
 * its parcel creator, which nothing in the app uses, builds one.
 */
public class ActivityResult {
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent data, int resultCode) {
        this.data = data;
        this.resultCode = resultCode;
    }
}
