package app.async;

import scripting.ScriptScope;

/** A future that is done from the start with the given value. */
public final class ImmediateFuture extends ScriptScope {
    public static final ImmediateFuture NULL_FUTURE = new ImmediateFuture(0, null);
    public final int kind;

    public ImmediateFuture(int kind, Object value) {
        this.kind = kind;
        set(value);
    }
}
