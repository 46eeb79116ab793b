/*
 * Offers a single shared dispatcher. Tasks run only through runTask, synchronously on the caller's
 * thread.
 */
package app.concurrent;

import app.base64url.CallbackAdapter;

import java.util.logging.Logger;

/**
 * Task runner (OkHttp TaskRunner): MultiTaskRunnable kind 3 drains its ready tasks on the
 * backend's pool. This one keeps no queue, so no task is ever ready.
 */
public final class TaskDispatcher {
    public static final Logger logger = Logger.getLogger(TaskDispatcher.class.getName());
    public static final TaskDispatcher shared = new TaskDispatcher();
    public CallbackAdapter backend;

    public ScheduledTask nextTask() {
        return null;
    }

    public static void runTask(TaskDispatcher dispatcher, ScheduledTask task) {
        // The dispatcher argument is not used: the task runs at once, and its exceptions reach the
        // caller.
        task.run();
    }
}
