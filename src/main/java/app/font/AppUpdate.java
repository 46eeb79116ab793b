package app.font;

/**
 * Self-update: update check, manifest, install. R8 merged static helpers of other classes into it.
 */
public final class AppUpdate {
    /**
     * Logs one step of a task-runner task at FINE, as "queue task: message" (MultiTaskRunnable kind 3).
     */
    public static void logEntry(app.concurrent.ScheduledTask task, app.concurrent.DispatchTask queue, String message) {
        app.concurrent.TaskDispatcher.logger.fine(queue + " " + task + ": " + message);
    }

    /**
     * Nanoseconds as whole milliseconds, right-aligned: 1_500_000 gives "     2 ms".
     */
    public static String formatDuration(long nanos) {
        return String.format("%6d ms", (nanos + 500_000L) / 1_000_000L);
    }
}
