/*
 * Keeps per-category counts of how many installed packages appear in bundled package-name lists,
 * and stores each count in the default preferences. The singleton constructor builds three
 * InstalledAppCounter entries, each pairing a list file with a preference key, and each entry
 * queues a background count right away. A count reads the list into a set, asks the package
 * manager for installed packages, counts the matches and applies the result to its key. The
 * getters only read those keys, so they return 0 until the first count is stored and keep the last
 * stored value when a later count stops early.
 */
package magic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地保存应用数量
 */
public class AppCountCache {
    private static final String TAG = AppCountCache.class.getSimpleName();
    private static volatile AppCountCache instance;
    /**
     * Fixed at three entries in the constructor; refresh scans it, so a new category needs an
     * entry here and a getter that reads the same key.
     */
    private List<InstalledAppCounter> caches;

    /**
     * 重新统计指定列表文件对应的应用数量
     *
     * @param parseFileName 列表文件名
     */
    public void refresh(String parseFileName) {
        // Matches by exact file name, so an unknown name does nothing. Each matching counter
        // recounts asynchronously, so the getters change only after the background task stores its
        // result.
        int size = caches.size();
        for (int i = 0; i < size; i++) {
            final InstalledAppCounter counter = caches.get(i);
            if (parseFileName.equals(counter.fileName)) {
                counter.load();
            }
        }
    }

    public int getGamesCount() {
        // The key must equal the one given to the games counter in the constructor; 0 is returned
        // while nothing is stored.
        return Pref.getDefaultSharedPreferences().getInt("cache_games_cnt", 0);
    }

    public int getSocialCount() {
        return Pref.getDefaultSharedPreferences().getInt("cache_social_cnt", 0);
    }

    public int getEcCount() {
        return Pref.getDefaultSharedPreferences().getInt("cache_ec_cnt", 0);
    }

    public static AppCountCache getInstance() {
        // Locks on every call, so concurrent first callers all get the one instance created here
        // and the counters start only once.
        synchronized (AppCountCache.class) {
            if (instance == null) {
                instance = new AppCountCache();
            }
        }
        return instance;
    }

    private AppCountCache() {
        caches = new ArrayList<>();
        caches.add(new InstalledAppCounter("top_games_list", "cache_games_cnt"));
        caches.add(new InstalledAppCounter("top_social_list", "cache_social_cnt"));
        caches.add(new InstalledAppCounter("top_ec_list", "cache_ec_cnt"));
    }

    private final class InstalledAppCounter {
        final String fileName;
        final String prefKey;

        InstalledAppCounter(String fileName, String key) {
            this.fileName = fileName;
            this.prefKey = key;
            // Loading from the constructor means every counter starts counting as soon as the
            // singleton exists.
            load();
        }

        private void load() {
            if (ReleaseConfig.forceInternational) {
                Log.d(TAG, "load");
            }
            // Counting runs off the caller's thread on the shared background worker, because it
            // reads a file and queries the package manager.
            com.qihoo360.mobilesafe.ipcpref.BackgroundWorker.submit(new Runnable() {
                @Override
                public void run() {
                    countInstalledApps();
                }
            });
        }

        private void countInstalledApps() {
            if (ReleaseConfig.forceInternational) {
                Log.i(TAG, "parseInstalledApps parseFileName:" + fileName);
            }
            List<PackageInfo> packageInfos = null;
            BufferedReader reader = null;
            final Context appContext = DockerApplication.getAppContext();
            // A set, so a package listed twice counts once; lines are compared exactly as read,
            // without trimming.
            Set<String> pkgList = new HashSet<>();
            try {
                InputStream inputStream = StreamSelector.openPreferredStream(appContext, fileName);
                // When no stream is found the set stays empty, and the count below becomes 0
                // instead of stopping early.
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        pkgList.add(line);
                    }

                }
            } catch (IOException e) {
                // A read failure returns before anything is stored, so the previously saved count
                // stays.
                return;
            } finally {
                FileUtils.closeQuietly(reader);
            }
            try {
                packageInfos = appContext.getPackageManager().getInstalledPackages(0);
            } catch (Exception e) {
                if (ReleaseConfig.forceInternational) {
                    Log.i(TAG, e.toString(), e.getCause());
                }
            }
            // When the installed-package list is null or empty, nothing is stored and the old
            // count remains.
            if (packageInfos == null || packageInfos.size() <= 0) {
                return;
            }
            int cntApps = 0;
            for (PackageInfo packageInfo : packageInfos) {
                // Example: list {a, b, c} with installed {a, c, d} gives cntApps 2.
                if (!TextUtils.isEmpty(packageInfo.packageName) && pkgList.contains(packageInfo.packageName)) {
                    cntApps++;
                }
            }
            if (ReleaseConfig.forceInternational) {
                Log.i(TAG, "parseFileName:" + fileName + ",cntApps:" + cntApps);
            }
            Pref.getDefaultSharedPreferences()
                    .edit()
                    .putInt(prefKey, cntApps)
                    .apply();
        }
    }
}
