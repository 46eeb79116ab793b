package androidx.activity;

import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Stand-in for androidx.activity.result.ActivityResultRegistry of a ComponentActivity. The
 * registration itself is done in the app (MainActivity.onCreate fills a, b and c);
 * this class launches for a key and hands each activity result to the callback registered for
 * the key's request code, or keeps it until the callback is there.
 */
public class l_2 {
    /** Request code to key. */
    public final LinkedHashMap<Integer, String> a = new LinkedHashMap<>();
    /** Key to request code. */
    public final LinkedHashMap<String, Integer> b = new LinkedHashMap<>();
    /** Key to the lifecycle observers registered for it. */
    public final LinkedHashMap<String, Object> c = new LinkedHashMap<>();
    /** Keys launched and not yet answered. */
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    private final HashMap<String, ActivityResultCallback> callbacks = new HashMap<>();
    private final HashMap<String, ActivityResultContract> contracts = new HashMap<>();
    /** Results that came while no callback was registered: key to {resultCode, data}. */
    private final HashMap<String, Object[]> pendingResults = new HashMap<>();
    private final n_2 activity;

    public l_2(n_2 activity) {
        this.activity = activity;
    }

    /** Starts the contract's Intent for the request code; the answer comes to dispatchResult. */
    public void onLaunch(int requestCode, ActivityResultContract contract, Object input) {
        // The intent always goes through startActivityForResult. ComponentActivity's registry
        // first returns a synchronous result when the contract gives one, and handles permission
        // requests and IntentSender requests another way.
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }

    /** Registers the callback of a started owner and hands it a result that came meanwhile. */
    public void setCallback(String key, ActivityResultCallback callback, ActivityResultContract contract) {
        callbacks.put(key, callback);
        contracts.put(key, contract);
        Object[] pending = pendingResults.remove(key);
        if (pending != null) {
            callback.onActivityResult(contract.parseResult((Integer) pending[0], (Intent) pending[1]));
        }
    }

    /** Drops the callback of a stopped owner; later results wait in pendingResults. */
    public void clearCallback(String key) {
        callbacks.remove(key);
        contracts.remove(key);
    }

    /** Forgets the key, unless a launch for it is still waiting for its answer. */
    public void unregister(String key) {
        if (!launchedKeys.contains(key)) {
            Integer requestCode = b.remove(key);
            if (requestCode != null) {
                a.remove(requestCode);
            }
        }
        clearCallback(key);
        pendingResults.remove(key);
        c.remove(key);
    }

    /** Returns false when the request code is not one of this registry's. */
    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = a.get(requestCode);
        if (key == null) {
            return false;
        }
        ActivityResultCallback callback = callbacks.get(key);
        if (callback != null && launchedKeys.contains(key)) {
            launchedKeys.remove(key);
            callback.onActivityResult(contracts.get(key).parseResult(resultCode, data));
        } else {
            pendingResults.put(key, new Object[]{resultCode, data});
        }
        return true;
    }
}
