package com.qihoo.plugin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import magic.FileUtils;

import org.json.JSONObject;

/**
 * A built-in plugin: an APK shipped in the assets (listed in plugins-buildin.json) or a file in
 * files/plugin_v5.
 */
public class PluginInfo {
    public String name;
    public String packageName;
    public String apkPath;
    public int version;
    public String versionString;
    private String assetPath;
    private String signature;

    /** Reads {"name","packageName","path" (asset),"version","versionString"}; null without a package. */
    public static PluginInfo parseFromJson(JSONObject json) {
        PluginInfo info = new PluginInfo();
        info.name = json.optString("name");
        info.packageName = json.optString("packageName");
        info.assetPath = json.optString("path");
        info.version = json.optInt("version");
        info.versionString = json.optString("versionString");
        return TextUtils.isEmpty(info.packageName) || TextUtils.isEmpty(info.assetPath) ? null : info;
    }

    public static PluginInfo parseFromPath(String path) {
        PackageInfo pi = PluginApplication.getAppContext().getPackageManager()
                .getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (pi == null) {
            return null;
        }
        PluginInfo info = new PluginInfo();
        String fileName = new File(path).getName();
        info.name = fileName.endsWith(".apk") ? fileName.substring(0, fileName.length() - 4) : fileName;
        info.packageName = pi.packageName;
        info.apkPath = path;
        info.version = pi.versionCode;
        info.versionString = pi.versionName;
        info.signature = pi.signatures != null && pi.signatures.length > 0 ? pi.signatures[0].toCharsString() : null;
        return info;
    }

    public static PluginInfo parseFromFile(File file) {
        return isValidFile(file) ? parseFromPath(file.getAbsolutePath()) : null;
    }

    public static boolean isValidFile(File file) {
        return file.isFile() && file.getName().endsWith(".apk");
    }

    public InputStream openStream() throws IOException {
        if (assetPath != null) {
            return PluginApplication.getAppContext().getAssets().open(assetPath);
        }
        return new FileInputStream(apkPath);
    }

    public void updateFrom(PluginInfo other) {
        version = other.version;
        versionString = other.versionString;
        signature = other.signature;
    }

    /** First signature of the APK; an asset APK is read through a temporary copy. */
    public String getSignature() {
        if (signature == null && assetPath != null) {
            File tmp = new File(PluginApplication.getAppContext().getCacheDir(), packageName + ".sig.apk");
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = openStream();
                out = new FileOutputStream(tmp);
                FileUtils.copyStream(in, out);
                PluginInfo parsed = parseFromPath(tmp.getAbsolutePath());
                signature = parsed != null ? parsed.signature : null;
            } catch (IOException e) {
                signature = null;
            } finally {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(out);
                tmp.delete();
            }
        }
        return signature;
    }
}
