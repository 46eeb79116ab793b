/*
 * Creates an instance of a class through reflection on sun.misc.Unsafe, so no constructor runs and
 * every field keeps its default value.
 */
package construct;

import java.lang.reflect.Field;

/** Allocates an object without running a constructor (Gson's UnsafeAllocator). */
public final class ObjectAllocator {
    public static final ObjectAllocator INSTANCE = new ObjectAllocator();

    public Object allocate(Class<?> type) throws Exception {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // A missing class, field or method surfaces as the thrown Exception.
        return unsafeClass.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
    }
}
