/*
 * Collects plugin descriptions from a bundled JSON asset and from the plugin_v5 folder under the
 * app's files directory, makes sure each is installed, and answers lookups about them. loadPlugins
 * fills the shared plugins list, builtin entries first and directory entries after. initPlugins
 * then compares each entry with the installed APK, reinstalls it from its stream when missing or
 * outdated, and drops entries that cannot be used. queryBinder, getPackageName and the has* checks
 * read that list, so they find nothing until loadPlugins has run.
 */
package com.qihoo.plugin;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.pm.PluginInstaller;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.dralerio.droidplugin.pm.ProviderInfoWrapper;
import com.dralerio.helper.FileTypeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import magic.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginLoader {

    /**
     * Shared by every lookup, filled by loadPlugins and shrunk when an entry fails. Duplicate
     * names are kept, and lookups return the first match, which is the builtin entry when both
     * sources list a plugin.
     */
    private List<PluginInfo> plugins = new ArrayList<>();

    private static PluginLoader instance;

    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    private PluginLoader() {
    }

    /**
     * synchronized so two loads cannot interleave on the list. An exception is printed and the
     * list keeps whatever was added so far; each call appends both sources again.
     */
    public synchronized void loadPlugins() {
        try {
            initPlugins();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPlugins() {
        Log.i("PluginLoader", "start init");
        PluginApplication app = PluginApplication.getAppContext();
        loadBuiltinPlugins(app);
        scanPluginDir(app);
        // Walks backwards so that plugins.remove(i) only shifts entries that were already handled.
        for (int i = plugins.size() - 1; i >= 0; i--) {
            PluginInfo item = plugins.get(i);
            Log.i("PluginLoader", "init " + item.name);
            boolean needInstall = true;
            // The stub folder under the plugin base dir marks an earlier install; if it or its APK
            // is missing, the entry is installed.
            File stub = new File(PluginDirHelper.getBaseDir(app), item.packageName);
            if (stub.exists()) {
                File target = new File(PluginDirHelper.getApkPath(app, item.packageName));
                if (target.exists()) {
                    // Only an APK whose FileTypeHelper type is 3 is compared; any other type
                    // removes the entry without installing it.
                    if (FileTypeHelper.check(target).type == 3) {
                        File cache = new File(PluginDirHelper.getApkPath(app, item.packageName));
                        if (cache.exists()) {
                            PluginInfo cacheInfo = PluginInfo.parseFromPath(cache.getAbsolutePath());
                            // Reinstalls when the cached APK cannot be parsed or shouldUpdate says
                            // the entry is newer. Otherwise the entry takes its details from the
                            // cached copy via updateFrom. Either way apkPath points at the
                            // installed location.
                            if (cacheInfo == null || shouldUpdate(cacheInfo, item)) {
                                needInstall = true;
                            } else {
                                needInstall = false;
                                item.updateFrom(cacheInfo);
                            }
                            item.apkPath = cache.getAbsolutePath();
                        }
                    } else {
                        plugins.remove(i);
                        needInstall = false;
                    }
                }
            }
            if (needInstall) {
                Log.i("PluginLoader", "install " + item.name);
                // A failed install drops the entry, so lookups no longer see that plugin.
                if (!installPlugin(app, item, stub)) {
                    Log.e("PluginLoader", "install fail " + item.name);
                    plugins.remove(i);
                }
            }
        }
    }

    /**
     * Copies the plugin's stream to cacheDir/<packageName>.apk, removes any installed package of
     * that name, and installs the copy; only a result of 1 counts as success. Both streams are
     * closed and the temp file deleted in every case, and any exception yields false.
     */
    private boolean installPlugin(Context context, PluginInfo info, File output) {
        FileOutputStream fos = null;
        InputStream in = null;
        File tempFile = new File(context.getCacheDir(), info.packageName + ".apk");
        try {
            fos = new FileOutputStream(tempFile);
            in = info.openStream();
            FileUtils.copyStream(in, fos);
            PluginPackageManagerImpl.getInstance().removePackage(info.packageName);
            int r = PluginInstaller.install(tempFile.getAbsolutePath(), 0, null, 3);
            Log.i("PluginLoader", "install plugin result: " + r);
            if (r == 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(in);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        return false;
    }

    /**
     * Each file in the folder is offered to PluginInfo.parseFromFile, and the ones it rejects are
     * skipped. A missing folder adds nothing.
     */
    private void scanPluginDir(Context context) {
        File[] files = new File(context.getFilesDir(), "plugin_v5").listFiles();
        if (files == null) return;
        for (File file : files) {
            PluginInfo info = PluginInfo.parseFromFile(file);
            if (info != null) {
                plugins.add(info);
            }
        }
    }

    /**
     * Example: cached version 5 with versionString "12" against asset version 5 with "13" gives 12
     * < 13, so true. With "13" on both sides it is true only if the signatures differ. A
     * non-integer versionString counts as -1, so "abc" against "0" also updates. A higher cached
     * version never updates.
     */
    private boolean shouldUpdate(PluginInfo cacheInfo, PluginInfo asset) {
        if (!TextUtils.equals(cacheInfo.packageName, asset.packageName)) {
            return true;
        }
        if (cacheInfo.version < asset.version) {
            return true;
        }
        if (cacheInfo.version == asset.version) {
            int version2 = StringUtils.parseIntOrDefault(cacheInfo.versionString, -1);
            int version3 = StringUtils.parseIntOrDefault(asset.versionString, -1);
            if (version2 < version3 ||
                    version2 == version3 && !TextUtils.equals(cacheInfo.getSignature(), asset.getSignature())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing asset is ignored silently. Malformed JSON or any other error is logged and ends
     * the loop, keeping entries already added. Empty content adds nothing.
     */
    private void loadBuiltinPlugins(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open("plugins-buildin.json");
            String content = StringUtils.readStream(in);
            if (TextUtils.isEmpty(content)) {
                return;
            }
            JSONArray array = new JSONArray(content);
            final int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject json = array.getJSONObject(i);
                PluginInfo item = PluginInfo.parseFromJson(json);
                if (item != null) {
                    plugins.add(item);
                }
            }
        } catch (FileNotFoundException e) {
            //igorne
        } catch (Exception e) {
            Log.d("PluginLoader", e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(in);
        }
    }


    /**
     * The first entry whose plugin name matches wins; returns null when none does.
     */
    public String getPackageName(String pluginName) {
        for (PluginInfo info : plugins) {
            if (TextUtils.equals(pluginName, info.name)) {
                return info.packageName;
            }
        }
        return null;
    }

    /**
     * pkg is a plugin name, not a package: getPackageName maps it first. The provider authority is
     * that package plus ".lanrovex.plugin.i". It is resolved to the real provider, which is
     * queried with TargetAuthority in the URI and {name, key} as the projection. An empty pkg or
     * name, an unknown plugin, an unresolved provider or any exception yields null.
     */
    public IBinder queryBinder(String pkg, String name, String key) {
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(name)) {
            PluginApplication app = PluginApplication.getAppContext();
            String pluginPackageName = getPackageName(pkg);
            if (TextUtils.isEmpty(pluginPackageName)) return null;
            IBinder binder = null;
            String uniqueAuthority = pluginPackageName + ".lanrovex.plugin.i";
            try {
                ProviderInfo ri = PluginPackageManagerImpl.getInstance().getProviderInfo(-2, uniqueAuthority, 0);
                if (ri != null) {
                    ProviderInfo p = PluginPackageManagerImpl.getInstance().resolveProvider(new ProviderInfoWrapper(ri), uniqueAuthority);
                    if (p != null) {
                        Uri uri = Uri.parse("content://" + p.authority + "?TargetAuthority=" + uniqueAuthority);
                        Cursor cursor = app.getContentResolver().query(
                                uri,
                                new String[]{name, key},
                                null, null, null);
                        if (cursor != null) {
                            // The binder is read out before the cursor is closed.
                            binder = PluginBinderCursor.getBinder(cursor);
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                binder = null;
            }
            return binder;
        }
        return null;
    }

    /**
     * Requires the file to sit directly in filesDir/plugin_v5. File.equals compares path strings,
     * so a differently spelled path to the same folder does not match.
     */
    public static boolean isPluginFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (new File(PluginApplication.getAppContext().getFilesDir(), "plugin_v5").equals(parent)) {
            if (PluginInfo.isValidFile(file)) {
                return true;
            }
        }
        return false;
    }

    public void onPluginUninstalled(String packageName) {

    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null argument matches an entry whose name
     * is null; the same holds for hasPluginPackage.
     */
    public boolean hasPluginName(String pluginName) {
        for (PluginInfo info : plugins) {
            if (TextUtils.equals(pluginName, info.name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPluginPackage(String packageName) {
        for (PluginInfo info : plugins) {
            if (TextUtils.equals(packageName, info.packageName)) {
                return true;
            }
        }
        return false;
    }

}
