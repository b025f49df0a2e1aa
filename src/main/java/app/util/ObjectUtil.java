/*
 * Null-safe equality (two nulls are equal) and the factory for ToStringBuilder, whose constructor
 * is package-private.
 */
package app.util;

public abstract class ObjectUtil {

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static ToStringBuilder toStringBuilder(Object instance) {
        return new ToStringBuilder(instance);
    }
}
