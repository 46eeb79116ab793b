/*
 * Turns a constructor into readable text, with its generic parameters, for use in messages.
 */
package reflection;

import java.lang.reflect.Constructor;

/** Reflection helpers (Gson's ReflectionHelper). */
public final class ReflectionUtils {
    public static String describeConstructor(Constructor<?> constructor) {
        return constructor.toGenericString();
    }
}
