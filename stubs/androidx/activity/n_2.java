package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.o_2;
import androidx.lifecycle.q_2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for androidx.activity.ComponentActivity: an Activity that is a lifecycle
 * owner. Its LifecycleRegistry G follows the activity's own callbacks and tells its observers, and
 * activity results go to the callbacks registered in its result registry O.
 */
public class n_2 extends Activity implements o_2 {
    /** The lifecycle registry. */
    public final q_2 G = new q_2(this);
    /** Counter that makes the result registry's keys unique. */
    public final AtomicInteger N = new AtomicInteger();
    /** The activity result registry. */
    public final l_2 O = new l_2(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing is restored from savedInstanceState here; ComponentActivity restores its result
        // registry's keys and pending results from it.
        super.onCreate(savedInstanceState);
        G.moveTo(androidx.lifecycle.l_2.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        G.moveTo(androidx.lifecycle.l_2.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.moveTo(androidx.lifecycle.l_2.RESUMED);
    }

    @Override
    protected void onPause() {
        G.moveTo(androidx.lifecycle.l_2.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        G.moveTo(androidx.lifecycle.l_2.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        G.moveTo(androidx.lifecycle.l_2.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!O.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
