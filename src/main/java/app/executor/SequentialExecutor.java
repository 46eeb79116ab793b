/*
 * Keeps a deque, a worker state that starts IDLE, and a long; no methods act on them here.
 */
package app.executor;

import java.util.ArrayDeque;

/** Runs its queued tasks one at a time (CameraX's SequentialExecutor); G is queue and lock. */
public final class SequentialExecutor {
    public final ArrayDeque G = new ArrayDeque();
    public ExecutorState J = ExecutorState.IDLE;
    public long K;
}
