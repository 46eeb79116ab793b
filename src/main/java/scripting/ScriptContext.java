package scripting;

/** Completes the future of LicenceApi.evaluate (CallbackToFutureAdapter.Completer). */
public final class ScriptContext {
    /** Completed when the future is cancelled. */
    public ScriptScope scope;
    public ScriptRuntime runtime;
    public Object tag;

    public boolean set(Object value) {
        return runtime.delegate.set(value);
    }

    public boolean setException(Throwable t) {
        return runtime.delegate.setException(t);
    }
}
