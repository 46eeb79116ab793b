/*
 * Single-method callback that takes one untyped value and returns nothing.
 */
package app.func;

/**
 * Accepts one value (androidx.core Consumer).
 */
public interface ValueConsumer {
    void accept(Object value);
}
