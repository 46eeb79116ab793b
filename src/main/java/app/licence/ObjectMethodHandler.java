/*
 * Base InvocationHandler that looks up Object's toString, hashCode and equals once at class load
 * and exposes them as constants for subclasses; a failed lookup becomes an Error.
 */
package app.licence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class ObjectMethodHandler implements InvocationHandler {

  public static final Method toStringMethod;
  public static final Method hashCodeMethod;
  public static final Method equalsMethod;

  static {
    try {
      toStringMethod = Object.class.getMethod("toString");
      hashCodeMethod = Object.class.getMethod("hashCode");
      equalsMethod = Object.class.getMethod("equals", Object.class);
    } catch (Exception e) {
      throw new Error("Error retrieving Object.toString() method");
    }
  }
}
