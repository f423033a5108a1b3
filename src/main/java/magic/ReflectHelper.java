package magic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection by class name; every call answers null when the class or member is not found. */
public class ReflectHelper {

    public static Object getFieldValue(String className, Object target, String fieldName) {
        try {
            for (Class<?> c = Class.forName(className); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Object invokeStatic(String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** Calls the method of that name whose parameter count matches args (null = none). */
    public static Object invokeMethod(String className, String methodName, Object target, Object[] args) {
        int count = args == null ? 0 : args.length;
        try {
            for (Class<?> c = Class.forName(className); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(methodName) && method.getParameterTypes().length == count) {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
