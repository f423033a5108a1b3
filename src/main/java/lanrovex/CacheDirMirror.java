package lanrovex;

import java.io.File;

/**
 * Mirror of android.renderscript.RenderScriptCacheDir (before API 24).
 */
public final class CacheDirMirror {
    public static final Ref setupDiskCache = Ref.method(Ref.type("android.renderscript.RenderScriptCacheDir"), "setupDiskCache", File.class);
}
