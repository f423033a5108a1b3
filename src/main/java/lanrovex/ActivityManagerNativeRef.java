package lanrovex;

/**
 * Mirror of android.app.ActivityManagerNative.
 */
public final class ActivityManagerNativeRef {
    public static final Ref getDefault = Ref.method(Ref.type("android.app.ActivityManagerNative"), "getDefault");
}
