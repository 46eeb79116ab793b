/*
 * Runnable that delivers a surface request to a provider when run, so the caller picks the thread
 * by where it posts this task.
 */
package tasks;

import surface.SurfaceProviderCallback;
import surface.SurfaceRequestData;

/** Task chosen by kind; kind 6 hands a surface request to its provider on this thread. */
public final class SurfaceTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public SurfaceTask(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        // Every kind, not just 6, takes this path; target must be a provider and arg a request, or
        // a ClassCastException is thrown.
        switch (kind) {
            case 6:
            default:
                ((SurfaceProviderCallback) target).onSurfaceRequested((SurfaceRequestData) arg);
                return;
        }
    }
}
