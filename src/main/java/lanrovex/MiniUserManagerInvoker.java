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
}
