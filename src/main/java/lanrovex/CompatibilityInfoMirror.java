package lanrovex;

import android.content.pm.ApplicationInfo;

/**
 * Mirror of android.content.res.CompatibilityInfo.
 */
public final class CompatibilityInfoMirror {
    public static final Ref ctor = Ref.ctor(Ref.type("android.content.res.CompatibilityInfo"),
            ApplicationInfo.class, int.class, int.class, boolean.class);
}
