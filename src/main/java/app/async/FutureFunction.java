/*
 * Declares the one step that turns a finished value into a further future.
 */
package app.async;

import app.future.CancelableFuture;

/** Maps a value to a future of the result (Guava's AsyncFunction). */
public interface FutureFunction {
    CancelableFuture apply(Object input);
}
