package lanrovex;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import magic.FileUtils;

/**
 * Version recorded beside a backup APK, read from a properties file (versionCode, versionName).
 */
public class ApkInfo {
    public int versionCode;
    public String versionName;

    /** Records the version of the APK just backed up beside it. */
    public static void write(File file, PackageInfo info) throws IOException {
        Properties props = new Properties();
        props.setProperty("versionCode", String.valueOf(info.versionCode));
        props.setProperty("versionName", String.valueOf(info.versionName));
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, null);
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /** Null if the file is absent or incomplete. */
    public static ApkInfo read(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Properties props = new Properties();
            props.load(in);
            ApkInfo info = new ApkInfo();
            info.versionCode = Integer.parseInt(props.getProperty("versionCode"));
            info.versionName = props.getProperty("versionName");
            return info.versionName == null ? null : info;
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
