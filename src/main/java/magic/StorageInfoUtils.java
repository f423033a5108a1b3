package magic;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the data partition.
 */
public class StorageInfoUtils {

    /** [0] total bytes, [1] free bytes. */
    public static long[] getStorageSizes(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }
}
