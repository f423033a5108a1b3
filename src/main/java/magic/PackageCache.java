package magic;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers every launchable package seen in this process, for ROMs whose package queries hide
 * some apps now and then: a short list is completed with the ones seen before.
 */
public class PackageCache {

    private static PackageCache instance;

    private final Map<String, PackageInfo> packages = new LinkedHashMap<String, PackageInfo>();

    public static synchronized PackageCache getInstance() {
        if (instance == null) {
            instance = new PackageCache();
        }
        return instance;
    }

    public synchronized List<PackageInfo> mergeWithCache(List<PackageInfo> list) {
        for (PackageInfo info : list) {
            packages.put(info.packageName, info);
        }
        return new ArrayList<PackageInfo>(packages.values());
    }
}
