/*
 * Reads per-app storage sizes from the plugin manager and asks it to clear an app's data or cache.
 * Bundle results are copied into RecordInfo objects whose general-purpose fields carry the sizes.
 * One shared instance is created lazily and handed out by getInstance.
 */
package magic;

import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用空间管理
 */
public class AppStorageManager {
    private static AppStorageManager instance;

    private AppStorageManager() {
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot create two instances.
     */
    public static synchronized AppStorageManager getInstance() {
        if (instance == null) {
            instance = new AppStorageManager();
        }
        return instance;
    }

    /**
     * 获取Docker的应用数据目录大小
     */
    public long getDataSize() {
        return LanroVex.pluginManager().getDockerDataSize();
    }

    /**
     * 获取应用数据
     */
    public RecordInfo getAppStorage(String packageName) {
        // Returns null when no bundle comes back or its name is empty. RecordInfo fields are
        // reused: title holds the package, summary the app name, timestamp the app size, startTime
        // the data size and endTime the cache size. Missing sizes default to 0.
        RecordInfo recordInfo = null;
        Bundle bundle = LanroVex.pluginManager().getAppStorageInfo(packageName);
        if (bundle != null) {
            String name = bundle.getString("name");
            long app = bundle.getLong("app", 0);
            long data = bundle.getLong("data", 0);
            long cache = bundle.getLong("cache", 0);
            if (!TextUtils.isEmpty(name)) {
                recordInfo = new RecordInfo();
                recordInfo.title = packageName;
                recordInfo.summary = name;
                recordInfo.timestamp = app;
                recordInfo.startTime = data;
                recordInfo.endTime = cache;
            }
        }
        return recordInfo;
    }

    /**
     * 获取所有应用数据
     */
    public List<RecordInfo> getAllAppStorage() {
        List<RecordInfo> dataList = null;
        Bundle bundle = LanroVex.pluginManager().getAllAppStorageInfo();
        if (bundle != null) {
            List<String> packageNameList = bundle.getStringArrayList("package");
            List<String> nameList = bundle.getStringArrayList("name");
            long[] appList = bundle.getLongArray("app");
            long[] dataArray = bundle.getLongArray("data");
            long[] cacheList = bundle.getLongArray("cache");
            // All five arrays must be present, or the result is null; an empty package list gives
            // an empty list.
            if (packageNameList != null && nameList != null
                    && appList != null && dataArray != null && cacheList != null) {
                dataList = new ArrayList<>();
                int size = packageNameList.size();
                // Index i in every array must describe the same package, so each array needs at
                // least as many entries as the package list. Fields are mapped the same way as in
                // getAppStorage.
                for (int i = 0; i < size; i++) {
                    String packageName = packageNameList.get(i);
                    RecordInfo recordInfo = new RecordInfo();
                    recordInfo.title = packageName;
                    recordInfo.summary = nameList.get(i);
                    recordInfo.timestamp = appList[i];
                    recordInfo.startTime = dataArray[i];
                    recordInfo.endTime = cacheList[i];
                    dataList.add(recordInfo);
                }
            }
        }
        return dataList;
    }

    /**
     * 清除指定应用的数据文件
     */
    public boolean clearData(String packageName) {
        return LanroVex.pluginManager().clearDataStorage(packageName);
    }

    /**
     * 清除指定应用的缓存文件
     */
    public boolean clearCache(String packageName) {
        return LanroVex.pluginManager().clearCacheStorage(packageName);
    }
}
