package lanrovex;

/**
 * Mirror of android.view.CompatibilityInfoHolder (before API 19).
 */
public final class CompatibilityHolderMirror {
    public static final Ref set = Ref.method(Ref.type("android.view.CompatibilityInfoHolder"), "set");
}
