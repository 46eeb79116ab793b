/*
 * Activity result contract whose behaviour is set by the kind given at construction. Both
 * directions switch on it, and only kind 8 is handled.
 */
package app.licence;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import result.ActivityResult;

/**
 * Activity result contracts, chosen by kind. Kind 8 starts the given Intent as it is and answers
 * with an ActivityResult of the code and data that came back.
 */
public final class ResultContract extends ActivityResultContract<Object, Object> {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // The input is cast to Intent, so kind 8 needs an Intent or throws ClassCastException; any
        // other kind throws IllegalStateException.
        switch (kind) {
            case 8:
                return (Intent) input;
            default:
                throw new IllegalStateException("contract " + kind);
        }
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        switch (kind) {
            case 8:
                // Wraps whatever intent came back, possibly null, together with the result code.
                return new ActivityResult(intent, resultCode);
            default:
                throw new IllegalStateException("contract " + kind);
        }
    }
}
