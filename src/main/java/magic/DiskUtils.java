package magic;

import android.os.Environment;

public class DiskUtils {

    /** Free bytes on external storage; 0 when it is not mounted. */
    public static long getAvailableSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }
}
