package lanrovex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import magic.FileUtils3;

/**
 * Version recorded beside a backup APK, read from a properties file (versionCode, versionName).
 */
public class ApkInfo {
    public int versionCode;
    public String versionName;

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
            FileUtils3.closeQuietly(in);
        }
    }
}
