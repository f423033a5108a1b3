package lanrovex;

/**
 * Mirror of android.view.DisplayAdjustments.
 */
public final class DisplayAdjustmentsMirror {
    public static final Ref setCompatibilityInfo = Ref.method(Ref.type("android.view.DisplayAdjustments"), "setCompatibilityInfo");
}
