/*
 * Creates each pool thread as a plain new Thread around the given task, with the default name and
 * the settings Thread inherits from the calling thread.
 */
package threads;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of the task runner's pool (CallbackAdapter kind 5).
 */
public class NamedThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
