package lanrovex;

/**
 * Mirror of android.ddm.DdmHandleAppName.setAppName(String) (before API 17).
 */
public final class LegacyAppNameSetter {
    public static final Ref setAppName = Ref.method(Ref.type("android.ddm.DdmHandleAppName"), "setAppName", String.class);
}
