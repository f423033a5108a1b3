package magic;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUtils3 {
    private static final String TAG = FileUtils3.class.getSimpleName();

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
                    String contents = new String(buf);
                    return contents;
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
                JSONArray root = new JSONArray(content);
                return root;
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
                JSONObject root = new JSONObject(content);
                return root;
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
}
