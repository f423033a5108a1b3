package magic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy of the download code.
 */
public class FileUtils4 {

    /** Copies src over dst (creating dst's folder); false when it fails. */
    public static boolean copyFile(File src, File dst) {
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return src.exists();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File dir = dst.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            FileUtils3.copyStream(in, out);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils3.closeQuietly(in);
            FileUtils3.closeQuietly(out);
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void delete(String path) {
        com.qihoo.plugin.StringUtils.deletePath(path);
    }

    /** Moves src to dst: a rename, else a copy and delete; false when it fails. */
    public static boolean move(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        if (src.isFile() && copyFile(src, dst)) {
            return src.delete();
        }
        return false;
    }
}
