/*
 * Immutable pair of the task dispatcher a pool shares and the time unit in which its keep-alive is
 * measured.
 */
package pool;

import app.concurrent.TaskDispatcher;

import java.util.concurrent.TimeUnit;

/**
 * Connection pool fragment (OkHttp): built by CallbackAdapter kind 3 with the shared task runner and
 * its keep-alive unit.
 */
public final class ConnectionPool {
    public final TaskDispatcher dispatcher;
    public final TimeUnit timeUnit;

    public ConnectionPool(TaskDispatcher dispatcher, TimeUnit timeUnit) {
        this.dispatcher = dispatcher;
        this.timeUnit = timeUnit;
    }
}
