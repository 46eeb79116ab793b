package reflection;

import app.licence.LicenceApi;

import java.lang.reflect.Constructor;

/** Reflection helpers (Gson's ReflectionHelper). */
public final class ReflectionUtils {
    /** Record support; none is set here. */
    public static LicenceApi helper;

    public static String describeConstructor(Constructor<?> constructor) {
        return constructor.toGenericString();
    }
}
