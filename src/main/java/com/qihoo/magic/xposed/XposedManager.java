package com.qihoo.magic.xposed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.BrowserActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import magic.FileUtils;

/**
 * The module catalogue (asset xposed_plugins.json, a JSON array of PluginInfo fields plus
 * versionCode) joined with the space's install state and the stored enabled flags. One PluginInfo
 * object is kept per module and refreshed in place, so the downloading flag a screen set survives
 * a reload.
 */
public class XposedManager {

    private static final String CATALOGUE = "xposed_plugins.json";
    private static final String PREF_ENABLED = "xposed_modules";

    public static class PluginInfo {
        public String packageName;
        public String appName;
        public String description;
        public String author;
        public String icon;
        public String detailWebPage;
        public String apkName;
        public String sign;
        public String sourcePath;
        public List<String> destPackageNames;
        public List<String> destAppNames;
        public boolean installed;
        public boolean enabled;
        public boolean needsUpdate;
        /** Downloading. */
        public boolean reserved1;
        /** Installing. */
        public boolean reserved2;

        int versionCode;
        int installedVersionCode;
    }

    private static XposedManager instance;

    private final Map<String, PluginInfo> plugins = new LinkedHashMap<String, PluginInfo>();

    public static synchronized XposedManager getInstance() {
        if (instance == null) {
            instance = new XposedManager();
        }
        return instance;
    }

    private XposedManager() {
        JSONArray array = FileUtils.readJsonArray(CATALOGUE);
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null || o.optString("packageName", "").isEmpty()) {
                continue;
            }
            PluginInfo info = new PluginInfo();
            info.packageName = o.optString("packageName");
            info.appName = o.optString("appName");
            info.description = o.optString("description");
            info.author = o.optString("author");
            info.icon = o.optString("icon");
            info.detailWebPage = o.optString("detailWebPage");
            info.apkName = o.optString("apkName");
            info.sign = o.optString("sign");
            info.destPackageNames = toList(o.optJSONArray("destPackageNames"));
            info.destAppNames = toList(o.optJSONArray("destAppNames"));
            info.versionCode = o.optInt("versionCode");
            plugins.put(info.packageName, info);
        }
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    private SharedPreferences enabledPrefs() {
        return Pref.getSharedPreferences(PREF_ENABLED);
    }

    /** Every known module with its current state; never null. A reload ends the installing state. */
    public synchronized List<PluginInfo> getInstalledPlugins() {
        SharedPreferences enabled = enabledPrefs();
        for (PluginInfo info : plugins.values()) {
            PackageInfo pi = LanroVex.pluginManager().getPackageInfo(info.packageName, 0);
            info.installed = pi != null;
            info.installedVersionCode = pi != null ? pi.versionCode : 0;
            ApplicationInfo ai = pi != null ? LanroVex.pluginManager().getApplicationInfo(info.packageName, 0) : null;
            info.sourcePath = ai != null ? ai.sourceDir : null;
            info.enabled = info.installed && enabled.getBoolean(info.packageName, false);
            info.reserved2 = false;
        }
        return new ArrayList<PluginInfo>(plugins.values());
    }

    /** Installed modules whose catalogue version is above the installed one. */
    public synchronized List<PluginInfo> getUpdatablePlugins() {
        List<PluginInfo> list = new ArrayList<PluginInfo>();
        for (PluginInfo info : getInstalledPlugins()) {
            info.needsUpdate = info.installed && info.versionCode > info.installedVersionCode;
            if (info.needsUpdate) {
                list.add(info);
            }
        }
        return list;
    }

    public boolean hasPluginUpdate() {
        return !getUpdatablePlugins().isEmpty();
    }

    /** Installs a downloaded module APK into the space (install type 2); a missing file does nothing. */
    public void installPlugin(String apkPath) {
        if (apkPath != null && new File(apkPath).isFile()) {
            LanroVex.pluginManager().installPackage(apkPath, 0, null);
        }
    }

    public void setPluginEnabled(String pkg, boolean enabled) {
        enabledPrefs().edit().putBoolean(pkg, enabled).apply();
        PluginInfo info;
        synchronized (this) {
            info = plugins.get(pkg);
        }
        if (info != null) {
            info.enabled = enabled;
        }
    }

    public void openBrowser(Activity activity, String title, String url, boolean showDownload, int requestCode, String pkg) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("title_name", title);
        intent.putExtra("display_download_button", showDownload);
        intent.putExtra("pkg_name", pkg);
        activity.startActivityForResult(intent, requestCode);
    }
}
