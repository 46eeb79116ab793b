/*
 * Work that receives a completer to finish later and returns an object.
 */
package scripting;

/** Attaches a completer to the work that will complete it (CallbackToFutureAdapter.Resolver). */
public interface Resolver {
    Object attach(Completer completer) throws Exception;
}
