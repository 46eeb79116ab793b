/*
 * Builds a ResolvableFuture that is already resolved by the time its constructor returns.
 */
package app.async;

import scripting.ResolvableFuture;

/** A future that is done from the start with the given value. */
public final class ImmediateFuture extends ResolvableFuture {
    /**
     * Holds kind 0 and value null, and is shared by every user of the constant.
     */
    public static final ImmediateFuture NULL_FUTURE = new ImmediateFuture(0, null);
    public final int kind;

    public ImmediateFuture(int kind, Object value) {
        this.kind = kind;
        set(value);
    }
}
