/*
 * Helpers for creating directories and locating the download folder on external storage.
 */
package magic;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {

    /**
     * Returns false for a null or empty path or when mkdirs fails; a path that already exists
     * returns true even when it is a file.
     */
    public static boolean ensureDir(String dir) {
        boolean done;
        if (TextUtils.isEmpty(dir)) {
            done = false;
        } else {
            File folder = new File(dir);
            if (!folder.exists()) {
                done = folder.mkdirs();
            } else {
                done = true;
            }
        }
        return done;
    }

    /**
     * Returns <external root>/ExamplesoftDownload when storage is mounted, and null when it is not
     * or when the check throws.
     */
    public static String getExternalDownloadPath() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                return new File(root, "/ExamplesoftDownload").getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Gives the same result as getExternalDownloadPath.
     */
    public static String getDefaultDownloadPath() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                return new File(root, "/ExamplesoftDownload").getAbsolutePath();
            }
        } catch (Exception e) {
        }
        return null;
    }
}
