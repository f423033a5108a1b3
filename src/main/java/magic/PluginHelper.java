package magic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers for list rows of the home grid and for downloaded plugin files.
 */
public class PluginHelper {

    /** The view of a list row; rows are drawn like the benefit cards. */
    public static View getView(LayoutInflater inflater, View convertView, ViewGroup parent, ListItem item) {
        if (convertView == null) {
            convertView = MultiFuncViewBinder.inflateView(inflater, parent);
        }
        convertView.setTag(item);
        if (item instanceof MultiFuncItem) {
            MultiFuncViewBinder.bindItem(convertView, (MultiFuncItem) item);
        }
        return convertView;
    }

    /**
     * A downloaded file may wrap the installable APK. If the file at apkPath is no APK itself (no
     * AndroidManifest.xml at its root) but holds an .apk entry, that entry is unpacked to
     * dir/name.apk and its path returned; otherwise (already an APK, or nothing to unpack) null.
     */
    public static String getCachedPlugin(Context context, String apkPath, File dir, String name) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(apkPath);
            if (zip.getEntry("AndroidManifest.xml") != null) {
                return null;
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().endsWith(".apk")) {
                    continue;
                }
                if (!dir.exists() && !dir.mkdirs()) {
                    return null;
                }
                File out = new File(dir, name + ".apk");
                InputStream in = null;
                OutputStream os = null;
                try {
                    in = zip.getInputStream(entry);
                    os = new FileOutputStream(out);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    FileUtils.closeQuietly(in);
                    FileUtils.closeQuietly(os);
                }
                return out.getAbsolutePath();
            }
        } catch (Exception e) {
            // not a readable zip: nothing to unpack
        } finally {
            FileUtils.closeQuietly(zip);
        }
        return null;
    }
}
