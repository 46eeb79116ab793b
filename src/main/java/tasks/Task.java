/*
 * Single void method with no arguments, run by a future's callback.
 */
package tasks;

/** Work that a future callback runs. */
public interface Task {
    void run();
}
