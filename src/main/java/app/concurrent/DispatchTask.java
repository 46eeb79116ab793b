package app.concurrent;

/**
 * A queue of the task runner; only its identity is used (in log lines).
 */
public final class DispatchTask {
}
