/*
 * Splits an outcome into a value path and a failure path that carries its Throwable.
 */
package app.async;

/** Receives the outcome of a future (Guava's FutureCallback). */
public interface ResultCallback {
    void onSuccess(Object value);

    void onFailure(Throwable t);
}
