package magic;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers: quiet closing, stream and file copy, move and delete, text and JSON files read from
 * app files (copied from the same-named asset first), and those of the download code: file MD5,
 * network speed class and the text timestamps kept next to config files ("name.timestamp", a
 * decimal number on one line).
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /** Lower-case hex MD5 of the file, or null when it cannot be read. */
    public static String computeMd5(String path) {
        byte[] digest = HashUtil.digestFile("MD5", new File(path));
        return digest != null ? HashUtil.toHex(digest) : null;
    }

    /** Wi-Fi, or a mobile network of 3G speed or better. */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }

    /** Reads a timestamp written by {@link #writeTimestamp}; 0 when absent or unreadable. */
    public static long readLong(InputStream in) {
        try {
            String line = new BufferedReader(new InputStreamReader(in)).readLine();
            return line != null ? Long.parseLong(line.trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Writes files/&lt;path&gt;.timestamp. */
    public static void writeTimestamp(Context context, String path, long timestamp) {
        FileOutputStream out = null;
        try {
            File file = new File(context.getFilesDir(), path + ".timestamp");
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(String.valueOf(timestamp).getBytes());
        } catch (Exception e) {
            Log.w(TAG, "write timestamp failed: " + path, e);
        } finally {
            closeQuietly(out);
        }
    }

    public static void closeCursor(Cursor c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void closeQuietly(Closeable closable) {
        try {
            if (closable != null) {
                closable.close();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        int count;
        // Stops on a read of 0 as well as at end of stream (-1).
        while ((count = is.read(buf)) > 0) {
            os.write(buf, 0, count);
        }
        os.flush();
    }

    @Nullable
    public static String readFileToString(String filename) {
        // Copies the same-named asset into app files first, so a file shipped in assets can be
        // read on first run.
        extractAssetIfMissing(filename);
        Context context = DockerApplication.getAppContext();
        File crashFile = context.getFileStreamPath(filename);
        if (crashFile.exists() && crashFile.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(crashFile);
                int len = fis.available();
                // Empty files and files of 4 * 1024 * 1024 = 4194304 bytes or more give null.
                // available() is taken as the file size here.
                if (len > 0 && len < 4 * 1024 * 1024) {
                    byte[] buf = new byte[len];
                    fis.read(buf);
                    // Decoded with the platform default charset.
                    return new String(buf);
                }
            } catch (IOException ignored) {

            } finally {
                closeQuietly(fis);
            }
        }
        // Also null when the file is absent or reading throws.
        return null;
    }

    @Nullable
    public static JSONArray readJsonArray(String filename) {
        String content = readFileToString(filename);
        if (content != null) {
            try {
                return new JSONArray(content);
            } catch (JSONException e) {
                // Parse errors are logged only when forceInternational is set. The caller gets
                // null either way.
                if (ReleaseConfig.forceInternational) {
                    Log.e(TAG, "", e);
                }
            }
        }
        return null;
    }

    @Nullable
    public static JSONObject readJsonObject(String filename) {
        String content = readFileToString(filename);
        if (content != null) {
            try {
                return new JSONObject(content);
            } catch (JSONException e) {
                if (ReleaseConfig.forceInternational) {
                    Log.e(TAG, "", e);
                }
            }
        }
        return null;
    }

    /**
     * Does nothing when a regular file with this name already exists. A missing asset or a failed
     * copy only logs a warning.
     */
    public static void extractAssetIfMissing(String filename) {
        InputStream is = null;
        OutputStream os = null;
        try {
            File crashFile = PluginApplication.getAppContext().getFileStreamPath(filename);
            if (!crashFile.exists() || !crashFile.isFile()) {
                // Creates the parent directory in case filename contains sub-directories.
                crashFile.getParentFile().mkdirs();
                is = PluginApplication.getAppContext().getAssets().open(filename);
                os = new FileOutputStream(crashFile);
                copyStream(is, os);
            }
        } catch (IOException e) {
            Log.w(TAG, "read release file failed");
        } finally {
            // Both streams are closed even when opening or copying fails part-way.
            closeQuietly(is);
            closeQuietly(os);
        }
    }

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
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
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
