package lanrovex;

import android.os.Build;

/**
 * Mirror of the content provider holder: android.app.ContentProviderHolder from O, before that
 * android.app.IActivityManager$ContentProviderHolder.
 */
public final class ProviderHolderRef {
    public static final class Holder {
        public static final Class<?> Class = Ref.type(Build.VERSION.SDK_INT >= 26
                ? "android.app.ContentProviderHolder" : "android.app.IActivityManager$ContentProviderHolder");
        public static final Ref info = Ref.field(Class, "info");
        public static final Ref provider = Ref.field(Class, "provider");
    }
}
