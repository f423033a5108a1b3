package lanrovex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a method by name on an object whose class is only known at run time.
 */
public class MiniUserManagerInvoker {

    /**
     * The method is looked up with exactly the given parameter types, public ones first, then the
     * ones declared along the class chain.
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = null;
        try {
            method = target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = target.getClass(); c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(name, types);
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (method == null) {
                throw e;
            }
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** The method of that name whose parameters take the given values. */
    public static Object invokeMethod(Object target, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invoke(target, name, args);
    }

    public static Object invoke(Object target, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        int count = args == null ? 0 : args.length;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == count && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeMethodWithTypes(Object target, String name, Class<?>[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(target, name, types, args);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
