/*
 * Adds to Runnable only the queue reference, which stays null until someone assigns it.
 */
package app.concurrent;

/**
 * A task of the task runner, with the queue it belongs to.
 */
public abstract class ScheduledTask implements Runnable {
    public DispatchTask queue;
}
