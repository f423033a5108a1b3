package lanrovex;

/**
 * Mirror of the display adjustments of android.app.ContextImpl (API 19 to 23).
 */
public final class ContextImplDisplay {
    public static final Ref mDisplayAdjustments = Ref.field(BroadcastBuilder.Class, "mDisplayAdjustments");
}
