package lanrovex;

import android.os.Build;

/**
 * Mirror of the ABI fields of android.os.Build.
 */
public final class BuildMirror {
    public static final Ref CPU_ABI = Ref.field(Build.class, "CPU_ABI");
    public static final Ref CPU_ABI2 = Ref.field(Build.class, "CPU_ABI2");
    public static final Ref SUPPORTED_ABIS = Ref.field(Build.class, "SUPPORTED_ABIS");
    public static final Ref SUPPORTED_64_BIT_ABIS = Ref.field(Build.class, "SUPPORTED_64_BIT_ABIS");
}
