package lanrovex;

import java.lang.reflect.Field;

/**
 * Reads fields that the framework hides. A field that is not declared anywhere in the class chain
 * reads as null.
 */
public class ReflectUtils {

    public static Object getFieldValue(Object target, String name) throws IllegalAccessException {
        Field field = findField(target.getClass(), name);
        return field != null ? field.get(target) : null;
    }

    public static Object getStaticField(Class<?> clazz, String name) throws IllegalAccessException {
        Field field = findField(clazz, name);
        return field != null ? field.get(null) : null;
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
