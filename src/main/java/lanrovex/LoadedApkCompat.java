package lanrovex;

/**
 * Mirror of the compatibility holder of android.app.LoadedApk (before API 19).
 */
public final class LoadedApkCompat {
    public static final Ref mCompatibilityInfo = Ref.field(LoadedApkMirror.Class, "mCompatibilityInfo");
}
