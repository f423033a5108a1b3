package lanrovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.qihoo.plugin.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage used by the space's apps: APK, data (without cache) and cache, in bytes.
 */
public class StorageUtils {

    /** Size of the host's own data, without the space's Plugin dir. */
    public static long getDataSize() {
        Context context = PluginApplication.getAppContext();
        File base = PluginDirHelper.getBaseDir(context);
        File[] children = new File(context.getApplicationInfo().dataDir).listFiles();
        long size = 0;
        if (children != null) {
            for (File child : children) {
                if (!child.equals(base)) {
                    size += sizeOf(child);
                }
            }
        }
        return size;
    }

    public static Bundle getStorageInfo(String packageName) {
        ApplicationInfo info = PackageManagerHolder.getInstance().getApplicationInfo(packageName, 0);
        if (info == null) {
            return null;
        }
        long[] sizes = sizes(info);
        Bundle bundle = new Bundle();
        bundle.putString("name", label(info));
        bundle.putLong("app", sizes[0]);
        bundle.putLong("data", sizes[1]);
        bundle.putLong("cache", sizes[2]);
        return bundle;
    }

    public static Bundle getAllStorageInfo() {
        List<PackageInfo> packages = PackageManagerHolder.getInstance().getInstalledPackages(0);
        ArrayList<String> packageNames = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        long[] app = new long[packages.size()];
        long[] data = new long[packages.size()];
        long[] cache = new long[packages.size()];
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo info = packages.get(i).applicationInfo;
            long[] sizes = sizes(info);
            packageNames.add(packages.get(i).packageName);
            names.add(label(info));
            app[i] = sizes[0];
            data[i] = sizes[1];
            cache[i] = sizes[2];
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("package", packageNames);
        bundle.putStringArrayList("name", names);
        bundle.putLongArray("app", app);
        bundle.putLongArray("data", data);
        bundle.putLongArray("cache", cache);
        return bundle;
    }

    public static boolean clearData(String packageName) {
        PackageManagerHolder.getInstance().forceKillApps(packageName);
        return clearDir(dataDir(packageName));
    }

    public static boolean clearCache(String packageName) {
        PackageManagerHolder.getInstance().forceKillApps(packageName);
        return clearDir(new File(dataDir(packageName), "cache"));
    }

    private static File dataDir(String packageName) {
        return new File(PluginDirHelper.getPluginDataDir(PluginApplication.getAppContext(), packageName));
    }

    private static String label(ApplicationInfo info) {
        return String.valueOf(info.loadLabel(PluginApplication.getAppContext().getPackageManager()));
    }

    /** {apk, data without cache, cache} */
    private static long[] sizes(ApplicationInfo info) {
        File data = dataDir(info.packageName);
        long cache = sizeOf(new File(data, "cache"));
        long apk = info.sourceDir == null ? 0 : new File(info.sourceDir).length();
        return new long[]{apk, sizeOf(data) - cache, cache};
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static boolean clearDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                StringUtils.deletePath(child.getPath());
            }
        }
        children = dir.listFiles();
        return children == null || children.length == 0;
    }
}
