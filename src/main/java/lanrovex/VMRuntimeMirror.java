package lanrovex;

/**
 * Mirror of dalvik.system.VMRuntime.
 */
public final class VMRuntimeMirror {
    public static final Class<?> Class = Ref.type("dalvik.system.VMRuntime");
    public static final Ref getRuntime = Ref.method(Class, "getRuntime");
    public static final Ref setTargetSdkVersion = Ref.method(Class, "setTargetSdkVersion", int.class);
}
