package lanrovex;

/**
 * Mirror of android.app.ActivityThread and its nested records.
 */
public final class ActivityThreadHolder {
    public static final Class<?> Class = Ref.type("android.app.ActivityThread");
    public static final Ref currentActivityThread = Ref.method(Class, "currentActivityThread");
    public static final Ref mBoundApplication = Ref.field(Class, "mBoundApplication");
    public static final Ref mInitialApplication = Ref.field(Class, "mInitialApplication");
    public static final Ref mInstrumentation = Ref.field(Class, "mInstrumentation");
    public static final Ref mPackages = Ref.field(Class, "mPackages");
    public static final Ref mProviderMap = Ref.field(Class, "mProviderMap");

    public static final class AppBindData {
        public static final Class<?> Class = Ref.type("android.app.ActivityThread$AppBindData");
        public static final Ref appInfo = Ref.field(Class, "appInfo");
        public static final Ref info = Ref.field(Class, "info");
        public static final Ref providers = Ref.field(Class, "providers");
    }

    /** The bound application record (AppBindData) seen through its process name. */
    public static final class BoundApplication {
        public static final Ref processName = Ref.field(AppBindData.Class, "processName");
    }

    /** Provider record before Jelly Bean. */
    public static final class ProviderClientRecord {
        public static final Class<?> Class = Ref.type("android.app.ActivityThread$ProviderClientRecord");
        public static final Ref mName = Ref.field(Class, "mName");
        public static final Ref mProvider = Ref.field(Class, "mProvider");
    }

    /** Provider record from Jelly Bean. */
    public static final class ProviderClientRecordJB {
        public static final Ref mProvider = ProviderClientRecord.mProvider;
        public static final Ref mHolder = Ref.field(ProviderClientRecord.Class, "mHolder");
    }

    /** Provider record from O, whose holder is android.app.ContentProviderHolder. */
    public static final class ProviderClientRecordO {
        public static final Ref mProvider = ProviderClientRecord.mProvider;
        public static final Ref mHolder = ProviderClientRecordJB.mHolder;
    }
}
