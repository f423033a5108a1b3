package lanrovex;

/**
 * Mirror of the hidden fields of android.location.LocationRequest.
 */
public final class ProviderRequestFields {
    public static final Class<?> Class = Ref.type("android.location.LocationRequest");
    public static final Ref mProvider = Ref.field(Class, "mProvider");
    public static final Ref mWorkSource = Ref.field(Class, "mWorkSource");
    public static final Ref mHideFromAppOps = Ref.field(Class, "mHideFromAppOps");
}
