package lanrovex;

/**
 * Mirror of the name-value caches of android.provider.Settings.
 */
public final class SettingsRef {
    public static final class SystemSettings {
        public static final Class<?> Class = Ref.type("android.provider.Settings$System");
        public static final Ref sNameValueCache = Ref.field(Class, "sNameValueCache");
    }

    public static final class SecureSettings {
        public static final Class<?> Class = Ref.type("android.provider.Settings$Secure");
        public static final Ref sNameValueCache = Ref.field(Class, "sNameValueCache");
    }

    public static final class GlobalSettings {
        public static final Class<?> Class = Ref.type("android.provider.Settings$Global");
        public static final Ref sNameValueCache = Ref.field(Class, "sNameValueCache");
    }

    public static final class NameValueCache {
        public static final Class<?> Class = Ref.type("android.provider.Settings$NameValueCache");
        public static final Ref mContentProvider = Ref.field(Class, "mContentProvider");
    }
}
