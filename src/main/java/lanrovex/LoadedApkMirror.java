package lanrovex;

import android.app.Instrumentation;

/**
 * Mirror of android.app.LoadedApk.
 */
public final class LoadedApkMirror {
    public static final Class<?> Class = Ref.type("android.app.LoadedApk");
    public static final Ref mApplicationInfo = Ref.field(Class, "mApplicationInfo");
    public static final Ref mClassLoader = Ref.field(Class, "mClassLoader");
    public static final Ref makeApplication = Ref.method(Class, "makeApplication", boolean.class, Instrumentation.class);
}
