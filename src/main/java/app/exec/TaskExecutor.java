package app.exec;

import java.util.concurrent.Executor;

/** An executor handed to future listeners. */
public interface TaskExecutor extends Executor {
}
