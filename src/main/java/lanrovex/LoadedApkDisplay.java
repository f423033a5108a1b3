package lanrovex;

/**
 * Mirror of the display adjustments of android.app.LoadedApk (API 19 and up).
 */
public final class LoadedApkDisplay {
    public static final Ref mDisplayAdjustments = Ref.field(LoadedApkMirror.Class, "mDisplayAdjustments");
}
