/*
 * A worker is either waiting for tasks or running them; there is no other state.
 */
package app.executor;

/** Worker state of a SequentialExecutor. */
public enum ExecutorState {
    IDLE, RUNNING
}
