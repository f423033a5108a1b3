package lanrovex;

import android.content.pm.ApplicationInfo;

/**
 * Mirror of the hidden path fields of android.content.pm.ApplicationInfo.
 */
public final class ApplicationInfoMirror {
    public static final Ref scanSourceDir = Ref.field(ApplicationInfo.class, "scanSourceDir");
    public static final Ref scanPublicSourceDir = Ref.field(ApplicationInfo.class, "scanPublicSourceDir");
    public static final Ref splitSourceDirs = Ref.field(ApplicationInfo.class, "splitSourceDirs");
    public static final Ref splitPublicSourceDirs = Ref.field(ApplicationInfo.class, "splitPublicSourceDirs");
}
