package scripting;

/** Attaches a completer to the work that will complete it (CallbackToFutureAdapter.Resolver). */
public interface ScriptFunction {
    Object attach(ScriptContext completer) throws Exception;
}
