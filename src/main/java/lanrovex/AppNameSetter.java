package lanrovex;

/**
 * Mirror of android.ddm.DdmHandleAppName.setAppName(String, int) (API 17 and up).
 */
public final class AppNameSetter {
    public static final Ref setAppName = Ref.method(Ref.type("android.ddm.DdmHandleAppName"), "setAppName", String.class, int.class);
}
