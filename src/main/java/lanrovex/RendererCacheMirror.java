package lanrovex;

import java.io.File;

/**
 * Mirror of the shader disk cache of android.view.ThreadedRenderer (API 23 and up).
 */
public final class RendererCacheMirror {
    public static final Ref setupDiskCache = Ref.method(Ref.type("android.view.ThreadedRenderer"), "setupDiskCache", File.class);
}
