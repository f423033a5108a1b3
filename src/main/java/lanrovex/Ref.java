package lanrovex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * One reflective handle on a hidden framework member: a field, a method or a constructor. A member
 * absent on this release gives a handle whose calls answer null and change nothing.
 */
public final class Ref {
    private final Field field;
    private final Method method;
    private final Constructor<?> ctor;

    private Ref(Field field, Method method, Constructor<?> ctor) {
        this.field = field;
        this.method = method;
        this.ctor = ctor;
    }

    public static Class<?> type(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Ref field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return new Ref(f, null, null);
            } catch (Throwable e) {
                // not declared here; look in the superclass
            }
        }
        return new Ref(null, null, null);
    }

    /**
     * Without types, the first method of that name is taken.
     */
    public static Ref method(Class<?> clazz, String name, Class<?>... types) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method found = null;
                if (types.length > 0) {
                    found = c.getDeclaredMethod(name, types);
                } else {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getName().equals(name)) {
                            found = m;
                            break;
                        }
                    }
                }
                if (found != null) {
                    found.setAccessible(true);
                    return new Ref(null, found, null);
                }
            } catch (Throwable e) {
                // not declared here; look in the superclass
            }
        }
        return new Ref(null, null, null);
    }

    public static Ref ctor(Class<?> clazz, Class<?>... types) {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor(types);
            c.setAccessible(true);
            return new Ref(null, null, c);
        } catch (Throwable e) {
            return new Ref(null, null, null);
        }
    }

    /** Static field value. */
    public Object get() {
        return get(null);
    }

    public Object get(Object target) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Sets a static field. */
    public void set(Object value) {
        set(null, value);
    }

    public void set(Object target, Object value) {
        if (field == null) {
            return;
        }
        try {
            field.set(target, value);
        } catch (Throwable e) {
            // a final or mismatched field stays as it is
        }
    }

    /**
     * A static method takes the arguments as given; an instance method takes its receiver first.
     */
    public Object invoke(Object... args) {
        if (method == null) {
            return null;
        }
        try {
            if (Modifier.isStatic(method.getModifiers())) {
                return method.invoke(null, args);
            }
            return method.invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable e) {
            return null;
        }
    }

    public Object newInstance(Object... args) {
        if (ctor == null) {
            return null;
        }
        try {
            return ctor.newInstance(args);
        } catch (Throwable e) {
            return null;
        }
    }
}
