package reflection;

import app.licence.LicenceApi;

import java.lang.reflect.Constructor;

/** Reflection helpers (Gson's ReflectionHelper). */
public final class ReflectionUtils {
    /** Record support; none is set here. */
    public static LicenceApi helper;

    public static String describeConstructor(Constructor<?> constructor) {
        StringBuilder sb = new StringBuilder(constructor.getDeclaringClass().getName()).append("#")
                .append(constructor.getDeclaringClass().getSimpleName()).append("(");
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) sb.append(i > 0 ? ", " : "").append(types[i].getSimpleName());
        return sb.append(")").toString();
    }
}
