package lanrovex;

import java.io.File;

/**
 * Mirror of the shader disk cache of android.view.HardwareRenderer (API 16 to 22).
 */
public final class ProcessInfo {
    public static final Ref setupDiskCache = Ref.method(Ref.type("android.view.HardwareRenderer"), "setupDiskCache", File.class);
}
