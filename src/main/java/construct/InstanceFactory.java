/*
 * Contract for anything that yields a fresh object of one fixed type on each call.
 */
package construct;

/** Makes a new instance of one type (Gson's ObjectConstructor). */
public interface InstanceFactory {
    Object newInstance();
}
