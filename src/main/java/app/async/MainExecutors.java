/*
 * Returns the executor that runs tasks on the context's main thread; Context.getMainExecutor needs
 * API 28 or later.
 */
package app.async;

import android.content.Context;

import java.util.concurrent.Executor;

/** The main-thread executor of a context (ContextCompat.getMainExecutor). */
public final class MainExecutors {
    public static Executor get(Context context) {
        return context.getMainExecutor();
    }
}
