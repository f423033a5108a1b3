/*
 * Watches which app is in the foreground and, when the user leaves a configured trigger package,
 * launches an activity that suggests installing an app or acting on a keep-alive target.
 * onStartCommand reads two JSON configurations on a worker thread into three concurrent maps keyed
 * by trigger package. Back on the main thread, it decides whether to subscribe to
 * foreground-activity changes and screen-on events. Each activity change runs the first-variant
 * check, then the download check, then the keep-alive check, and stops at the first one that shows
 * a guide. Show counts and last-show timestamps live in shared preferences, so the limits persist
 * across restarts.
 */
package com.qihoo.magic;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.qihoo.magic.ui.GuideInstallPackageV2Activity;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import magic.ActivityChangeListeners;
import magic.ActivityChangeMonitor;
import magic.AppDownloadInfo;
import magic.AppUtils;
import magic.FileUtils;
import magic.HomeComponentChecker;
import magic.HttpUtil;
import magic.KeepLiveHelper;
import magic.KeepLiveInfo;
import magic.PackageUtil;
import magic.ScreenStateMonitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives foreground-activity changes and screen-on events; both subscriptions are made only
 * after the configuration has finished loading.
 */
public class GuideInstallPackageService extends Service implements ActivityChangeListeners.ActivityChangeListener, ScreenStateMonitor.ScreenOnListener {
    /**
     * Verbose logging is tied to the release configuration flag, so every debug branch below is
     * off unless that flag is set.
     */
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private static final String TAG = DEBUG ? "GuideInstallPackageService" : GuideInstallPackageService.class
            .getSimpleName();

    /**
     * Indexed by the number of first-variant guides already shown. At count 0 the gap must exceed
     * 2 days, at count 1 it must exceed 3 days, and at count 2 or more no guide is shown.
     */
    private static final long[] V1_INTERVALS = new long[]{DateUtils.DAY_IN_MILLIS * 2, DateUtils.DAY_IN_MILLIS * 3};
    /**
     * 弹窗间隔参数，下载、保活两类不同的动力弹窗间隔
     */
    private static final long[] V2_DOWNLOAD_INTERVALS = new long[]{0, DateUtils.DAY_IN_MILLIS * 3};
    /**
     * Keep-alive guides need more than three days since the last second-variant guide of either
     * mode, because both modes write one shared timestamp.
     */
    private static final long V2_KEEP_LIVE_INTERVAL = DateUtils.DAY_IN_MILLIS * 3;
    /**
     * Once the keep-alive counter reaches 2, keep-alive guides stop until a configuration with a
     * higher keep_alive_id clears the counter.
     */
    private static final int V2_KEEP_LIVE_CONTINUOUS_TIMES = 2;

    /**
     * Holds the package reported by the previous activity change; the checks compare it with the
     * new package to detect leaving a trigger. It is null until the first event.
     */
    private String currentTopPackage = null;

    /**
     * These maps are filled on the loader thread and read from callbacks, hence concurrent maps.
     * This one maps a trigger package to its title/desc and is never cleared, so a reload merges
     * into it.
     */
    private Map<String, V1Target> v1Targets = new ConcurrentHashMap<>(0);
    /**
     * Each map goes from a trigger package to its targets in file order; a target listed under
     * several triggers is the same object in each list.
     */
    private Map<String, ArrayList<V2Target>> v2DownloadTargets = new ConcurrentHashMap<>(0);
    private Map<String, ArrayList<V2Target>> v2KeepAliveTargets = new ConcurrentHashMap<>(0);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            Log.d(TAG, "onStartCommand");
        }
        loadTargetsAsync();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * File reading and JSON parsing run off the main thread. The subscription decision waits for
     * onPostExecute so it sees the freshly loaded maps.
     */
    private void loadTargetsAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadV1Targets();
                loadV2Targets();
                return null;
            }

            @Override
            protected void onPostExecute(Void voidParam) {
                // This must follow loading: with empty maps registerOrUnregisterTopMonitor would
                // unsubscribe.
                registerOrUnregisterTopMonitor();
                ScreenStateMonitor.addScreenOnListener(GuideInstallPackageService.this);
            }
        }.execute();
    }

    @WorkerThread
    private void loadV1Targets() {
        // The file is expected to be an array of objects with package, title and desc. Entries
        // missing any of the three are skipped, and a later entry for the same package replaces an
        // earlier one.
        JSONArray objects = FileUtils.readJsonArray("guide_install_package.json");
        if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.optJSONObject(i);
                if (null == object) {
                    continue;
                }
                String packageName = object.optString("package");
                V1Target target = new V1Target();
                target.title = object.optString("title");
                target.desc = object.optString("desc");
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(target.title)
                        && !TextUtils.isEmpty(target.desc)) {
                    v1Targets.put(packageName, target);
                    if (DEBUG) {
                        Log.i(TAG, "guide " + packageName);
                    }
                } else {
                    if (DEBUG) {
                        Log.w(TAG, "wrong json object at " + i);
                    }
                }
            }
        } else {
            if (DEBUG) {
                Log.w(TAG, "wrong v1 json file! ");
            }
        }
    }

    @WorkerThread
    private void loadV2Targets() {
        // The file is expected to be an object holding download_id, keep_alive_id and an items
        // array. Each id acts as a configuration version for its mode.
        JSONObject jsonObject = FileUtils.readJsonObject("guide_install_package_v2.json");
        if (jsonObject != null) {
            SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
            // Example: with 3 stored, a file id of 4 resets the download counter and the shared
            // timestamp, then stores 4. A file id of 2 stops loading and keeps the previous maps.
            // A file id of 3 keeps the counters as they are.
            int downloadId = jsonObject.optInt("download_id", 0);
            if (downloadId > defaultSharedPreferences.getInt("guide_install_package_download_id", 0)) {//如果id比记录的号大，说明有新配置，重置次数和最后弹窗时间
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.remove("guide_install_package_times_v2_download");
                // This timestamp is shared with keep-alive mode, so a new download configuration
                // also restarts the keep-alive interval.
                editor.remove("timestamp_last_guide_install_package_v2");
                editor.putInt("guide_install_package_download_id", downloadId);
                editor.apply();
            } else if (downloadId < defaultSharedPreferences.getInt("guide_install_package_download_id", 0)) {
                if (DEBUG) {
                    Log.d(TAG, "loadV2Targets: downloadId in this file lower than last file, stop loading, return");
                }
                return;
            }
            // This is checked after the download id, so a lowered keep-alive id returns only after
            // any download reset has already been applied.
            int keepAliveId = jsonObject.optInt("keep_alive_id", 0);
            if (keepAliveId > defaultSharedPreferences.getInt("guide_install_package_keep_alive_id", 0)) {//如果id比记录的号大，说明有新配置，重置次数和最后弹窗时间
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.remove("guide_install_package_times_v2_keep_alive_continuous_cancel");
                editor.remove("timestamp_last_guide_install_package_v2");
                editor.putInt("guide_install_package_keep_alive_id", keepAliveId);
                editor.apply();
            } else if (keepAliveId < defaultSharedPreferences.getInt("guide_install_package_keep_alive_id", 0)) {
                if (DEBUG) {
                    Log.d(TAG, "loadV2Targets: downloadId in this file lower than last file, stop loading, return");
                }
                return;
            }
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            // The old targets are discarded only when a non-empty items array is present. A
            // missing or empty array leaves the previously loaded targets in place.
            if (jsonArray != null && jsonArray.length() != 0) {
                v2DownloadTargets.clear();
                v2KeepAliveTargets.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    if (null == object) {
                        if (DEBUG) {
                            Log.w(TAG, "wrong v2 json file! ");
                        }
                        continue;
                    }
                    V2Target target = new V2Target();
                    target.id = object.optInt("id", 0);
                    // A missing mode becomes -1, which fits neither branch and is dropped by the
                    // filter below. A missing wifi flag means Wi-Fi only.
                    target.mode = object.optInt("mode", -1);
                    target.title = object.optString("title");
                    target.desc = object.optString("desc");
                    target.wifiOnly = object.optBoolean("wifi", true);
                    if (target.mode == 0) {
                        target.icon = object.optString("icon");
                        // Download details come from the item's data object, with a target
                        // directory under external storage.
                        target.loadFileInfo = new AppDownloadInfo(object.optJSONObject("data"),
                                Environment.getExternalStorageDirectory() + "/360Docker");
                    } else if (target.mode == 1) {
                        target.keepLiveInfo = KeepLiveInfo.fromJson(object.optJSONObject("data"));
                    }

                    JSONArray jsonArrayTrigger = object.optJSONArray("triggers");
                    // An item is kept only if it has a non-empty triggers array, non-empty title
                    // and desc, and the data for its mode. Mode 0 needs download info plus a
                    // non-empty icon; mode 1 needs keep-alive info. Any other mode is rejected.
                    if ((null == jsonArrayTrigger
                            || !(target.mode == 0 && target.loadFileInfo != null || target.mode == 1 &&
                            target.keepLiveInfo != null) || jsonArrayTrigger.length() <= 0 || !((target.mode == 0 &&
                            !TextUtils
                                    .isEmpty(target
                                            .icon)) || (target.mode == 1))) || TextUtils.isEmpty(target.title) ||
                            TextUtils
                                    .isEmpty(target.desc)) {
                        continue;
                    }

                    // The get-then-put sequence appends to each trigger's list in file order. A
                    // trigger repeated within one item adds the same target twice.
                    if (target.mode == 0) {
                        for (int j = 0; j < jsonArrayTrigger.length(); j++) {
                            ArrayList<V2Target> targetItems = v2DownloadTargets.get(jsonArrayTrigger.optString(j));
                            if (null == targetItems) {
                                targetItems = new ArrayList<>();
                            }
                            targetItems.add(target);
                            v2DownloadTargets.put(jsonArrayTrigger.optString(j), targetItems);
                        }
                    } else if (target.mode == 1) {
                        for (int j = 0; j < jsonArrayTrigger.length(); j++) {
                            ArrayList<V2Target> targetItems = v2KeepAliveTargets.get(jsonArrayTrigger.optString(j));
                            if (null == targetItems) {
                                targetItems = new ArrayList<>();
                            }
                            targetItems.add(target);
                            v2KeepAliveTargets.put(jsonArrayTrigger.optString(j), targetItems);
                        }
                    }
                    if (DEBUG) {
                        if (target.mode == 0) {
                            Log.i(TAG, "guide " + target.loadFileInfo.getName());
                        } else if (target.mode == 1) {
                            Log.i(TAG, "guide " + target.keepLiveInfo.toString());
                        }
                    }

                }

                if (DEBUG) {
                    Log.d(TAG, "loadV2Targets: mV2DownloadModeTargets.size = " + v2DownloadTargets);
                    Log.d(TAG, "loadV2Targets: mV2KeepAliveModeTargets.size = " + v2KeepAliveTargets);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(TAG, "onDestroy");
        }
        ActivityChangeMonitor.unregister(this);
        ScreenStateMonitor.removeScreenOnListener(this);
        super.onDestroy();
    }

    @Override
    public void onScreenOn(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "handleScreenOn: ");
        }
        registerOrUnregisterTopMonitor();
    }

    @Override
    public void onActivityChanged(String packageName, String activityName, int status) {
        if (ReleaseConfig.forceInternational) {
            Log.d(TAG, "handle activity change event, " + packageName + ", " + activityName);
        }
        // stop at the first check that shows a guide
        if (checkExitV1Targets(packageName) || checkExitV2DownloadTargets(packageName)
                || checkExitV2KeepAliveTargets(packageName)) {
        }
        // The new package is recorded only after the checks, because they must compare against the
        // package the user just left.
        currentTopPackage = packageName;
    }

    /**
     * Returns true as soon as the plugin manager lists an installed package that is neither a
     * plugin app nor a Google package name. A null list yields false.
     */
    private boolean hasNonPluginInstalledPackage() {
        List<PackageInfo> packageInfoListAll01 = LanroVex.pluginManager().getInstalledPackages(0);
        List<PackageInfo> packageInfoListAll = LanroVex.pluginManager().getInstalledPackages(0);
        if (packageInfoListAll != null) {
            for (PackageInfo packageInfo : packageInfoListAll) {
                if (!LanroVex.pluginManager().isPluginApp(packageInfo.packageName) && !PackageUtil
                        .isGooglePackageName(packageInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The package is carried as the intent's type, and the strings come from the v1 map. The
     * caller passes only a package that hasV1TargetFor found in that map.
     */
    private void guideInstallPackage(String installPackage) {
        if (DEBUG) {
            Log.d(TAG, "guideInstallPackage: ");
        }
        Intent intent = new Intent(this, GuideInstallPackageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(installPackage);
        V1Target target = v1Targets.get(installPackage);
        intent.putExtra("title", target.title);
        intent.putExtra("desc", target.desc);
        startActivity(intent);
    }

    /**
     * Returns true only when the guide activity was actually started. It returns false for a null
     * target, for Wi-Fi-only targets without Wi-Fi, and for a download whose package is already
     * installed. For keep-alive it also returns false when the package exists, the rely condition
     * fails, the stored state has changed, or any exception occurs, such as an intent without a
     * component.
     */
    private boolean guideInstallPackageV2(V2Target target) {
        if (DEBUG) {
            Log.d(TAG, "guideInstallPackageV2: ");
        }
        boolean permission = false;
        if (null != target && (!target.wifiOnly || (target.wifiOnly && HttpUtil.isWifiConnected(this)))) {
            if (target.mode == 0) {
                boolean installed = PackageUtil.isPackageInstalled(this, target.loadFileInfo.getPackageName());
                if (installed) {
                    if (DEBUG) {
                        Log.d(TAG, "guideInstallPackageV2: target pkg has been installed");
                    }
                    return permission;
                }
            } else if (target.mode == 1) {
                try {
                    if (KeepLiveHelper.isPackageExist(this, target.keepLiveInfo.getIntent().getComponent().getPackageName())
                            || !KeepLiveHelper.matchesRelyCondition(target.keepLiveInfo.getIntent().getComponent().getPackageName(),
                            target.keepLiveInfo.getRelyCondition(), target.keepLiveInfo.getRelyConditionValue())
                            || !KeepLiveHelper.isStateUnchanged(target.keepLiveInfo.getStateKey(), target.keepLiveInfo.getStateValue())) {
                        if (DEBUG) {
                            Log.d(TAG, "guideInstallPackageV2: check rely conditions invalid");
                        }
                        return permission;
                    }
                } catch (Exception e) {
                    return permission;
                }
            }
            // For mode 1 the icon extra is null, because icon is read only for download items.
            Intent intent = new Intent(this, GuideInstallPackageV2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", target.id);
            intent.putExtra("mode", target.mode);
            intent.putExtra("title", target.title);
            intent.putExtra("desc", target.desc);
            intent.putExtra("icon", target.icon);
            if (target.mode == 0) {
                intent.putExtra("load_file_info", target.loadFileInfo);
            } else if (target.mode == 1) {
                intent.putExtra("keep_live_info", target.keepLiveInfo);
            }
            startActivity(intent);
            permission = true;
        }
        return permission;
    }

    /**
     * True when the previous top package is a first-variant trigger and the new package is
     * different and non-empty. Unlike the second variant, the home screen does not need to be on
     * top.
     */
    private boolean hasV1TargetFor(@Nullable String targetPackage) {
        return !TextUtils.isEmpty(currentTopPackage)
                && !TextUtils.isEmpty(targetPackage)
                && !currentTopPackage.equals(targetPackage)
                && v1Targets.containsKey(currentTopPackage);
    }

    /**
     * Uses the same leaving test as the first variant, but returns the download targets only when
     * the home screen is now on top. Otherwise it returns null.
     */
    @Nullable
    private ArrayList<V2Target> getExitV2DownloadModeTargets(@Nullable String targetPackage) {
        if (!TextUtils.isEmpty(currentTopPackage)
                && !TextUtils.isEmpty(targetPackage)
                && !currentTopPackage.equals(targetPackage)
                && v2DownloadTargets.containsKey(currentTopPackage)) {
            if (HomeComponentChecker.isHomeOnTop(this)) {
                return v2DownloadTargets.get(currentTopPackage);
            } else if (DEBUG) {
                Log.d(TAG, "getExitV2DownloadModeTargets: current top package is not launcher, return;");
            }
        }
        return null;
    }

    /**
     * Mirrors the download lookup for keep-alive targets, again requiring the home screen to be on
     * top.
     */
    private ArrayList<V2Target> getExitV2KeepAliveModeTargets(@Nullable String targetPackage) {
        if (!TextUtils.isEmpty(currentTopPackage)
                && !TextUtils.isEmpty(targetPackage)
                && !currentTopPackage.equals(targetPackage)
                && v2KeepAliveTargets.containsKey(currentTopPackage)) {
            if (!HomeComponentChecker.isHomeOnTop(this)) {
                if (DEBUG) {
                    Log.d(TAG, "getExitV2KeepAliveModeTargets: current top package is not launcher, return;");
                }
            } else {
                return v2KeepAliveTargets.get(currentTopPackage);
            }
        }
        return null;
    }

    /**
     * Counts the show and stamps the time before the activity starts, so the next check already
     * sees the new count.
     */
    private static void recordV1Guided() {
        SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
        int times = defaultSharedPreferences.getInt("guide_install_package_times", 0);
        defaultSharedPreferences.edit().putInt("guide_install_package_times", ++times).apply();
        AppUtils.recordCurrentTime("timestamp_last_guide_install_package");
    }

    /**
     * Only the counter for the given mode grows, but the timestamp is shared. Example: a download
     * guide shown now blocks keep-alive guides for 3 days, and a keep-alive guide blocks the
     * second download guide for the same 3 days.
     */
    private static void recordV2Guided(int mode) {
        SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
        int times;
        if (mode == 0) {
            times = defaultSharedPreferences.getInt("guide_install_package_times_v2_download", 0);
            defaultSharedPreferences.edit().putInt("guide_install_package_times_v2_download", ++times).apply();
        } else if (mode == 1) {
            times = defaultSharedPreferences.getInt("guide_install_package_times_v2_keep_alive_continuous_cancel", 0);
            defaultSharedPreferences.edit()
                    .putInt("guide_install_package_times_v2_keep_alive_continuous_cancel", ++times).apply();
        }
        AppUtils.recordCurrentTime("timestamp_last_guide_install_package_v2");
    }

    /**
     * Setting the count to the array length (2) makes times < V1_INTERVALS.length false, so
     * first-variant guides stop until this key changes.
     */
    public static void resetV1GuideTimes() {
        Pref.getDefaultSharedPreferences().edit().putInt("guide_install_package_times", V1_INTERVALS.length).apply();
    }

    /**
     * Example: at count 0 with the last show 50 hours ago, 50 hours exceeds 48 hours, so the guide
     * shows and the count becomes 1. If any non-plugin package is installed, the first variant is
     * switched off instead of showing anything.
     */
    private boolean checkExitV1Targets(String packageName) {
        boolean result = false;
        if (hasV1TargetFor(packageName)) {
            SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
            long lastInstalledAppTime = 0;

            lastInstalledAppTime = AppUtils.getRecordedTime("timestamp_last_guide_install_package");
            int times = defaultSharedPreferences.getInt("guide_install_package_times", 0);
            if (DEBUG) {
                Log.d(TAG, "exitFromTargets: v1 lastTime = " + lastInstalledAppTime);
                Log.d(TAG, "exitFromTargets: v1 times = " + times);
            }

            if (times < V1_INTERVALS.length &&
                    Math.abs(System.currentTimeMillis() - lastInstalledAppTime) > V1_INTERVALS[times]) {
                if (hasNonPluginInstalledPackage()) {
                    resetV1GuideTimes();
                } else {
                    recordV1Guided();
                    guideInstallPackage(currentTopPackage);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Walks the targets in file order and re-checks the limits each time. A target that declines,
     * for example because it is already installed, lets the next one try, and the first guide
     * started is recorded and ends the loop.
     */
    private boolean checkExitV2DownloadTargets(String packageName) {
        boolean result = false;
        ArrayList<V2Target> targetsMode0 = getExitV2DownloadModeTargets(packageName);
        if (null != targetsMode0 && targetsMode0.size() > 0) {
            for (V2Target target : targetsMode0) {
                if (checkDownloadModeTimesAndInterval() && guideInstallPackageV2(target)) {
                    recordV2Guided(target.mode);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Works like the download loop, but under the keep-alive limits, and records into the
     * keep-alive counter.
     */
    private boolean checkExitV2KeepAliveTargets(String packageName) {
        boolean result = false;
        ArrayList<V2Target> targetsMode1 = getExitV2KeepAliveModeTargets(packageName);
        if (null != targetsMode1 && targetsMode1.size() > 0) {
            for (V2Target target : targetsMode1) {
                if (checkKeepAliveModeTimesAndInterval() && guideInstallPackageV2(target)) {
                    recordV2Guided(target.mode);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Subscribes to activity changes only while some second-variant mode has targets and is within
     * its limits; otherwise it unsubscribes. First-variant targets alone never cause a
     * subscription.
     */
    public void registerOrUnregisterTopMonitor() {
        if (DEBUG) {
            Log.d(TAG, "registerOrUnregisterTopMonitor: mV2DownloadModeTargets.size = " + v2DownloadTargets.size()
                    + ", mV2KeepAliveModeTargets.size = " + v2KeepAliveTargets.size());
        }
        if ((null != v2DownloadTargets && v2DownloadTargets.size() > 0 && checkDownloadModeTimesAndInterval()) ||
                (null != v2KeepAliveTargets && v2KeepAliveTargets.size() > 0 && checkKeepAliveModeTimesAndInterval())) {
            if (DEBUG) {
                Log.d(TAG, "registerOrUnregisterTopMonitor: register Top Monitor");
            }
            ActivityChangeMonitor.register(this);
        } else {
            if (DEBUG) {
                Log.d(TAG, "registerOrUnregisterTopMonitor: unregister Top Monitor");
            }
            ActivityChangeMonitor.unregister(this);
        }
    }

    /**
     * The show count indexes V2_DOWNLOAD_INTERVALS. At count 0 any nonzero gap from the stored
     * timestamp passes, at count 1 the gap must exceed 3 days, and at count 2 download guides
     * stop. The debug branch only explains which condition failed.
     */
    private static boolean checkDownloadModeTimesAndInterval() {
        boolean result = false;
        SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
        long time = System.currentTimeMillis();
        long lastTime = AppUtils.getRecordedTime("timestamp_last_guide_install_package_v2");
        int times = defaultSharedPreferences.getInt("guide_install_package_times_v2_download", 0);
        if (DEBUG) {
            Log.d(TAG, "checkDownloadModeTimesAndInterval: v2 lastPopTime = " + lastTime);
            Log.d(TAG, "checkDownloadModeTimesAndInterval: v2 downloadTimes = " + times);
            if (times >= V2_DOWNLOAD_INTERVALS.length) {
                Log.d(TAG, "checkDownloadModeTimesAndInterval: times has reached limited times, invalid");
            } else if (Math.abs(time - lastTime) <= V2_DOWNLOAD_INTERVALS[times]) {
                Log.d(TAG, "checkDownloadModeTimesAndInterval: interval has not reached required interval, invalid");
            }
        }
        if (times < V2_DOWNLOAD_INTERVALS.length && Math.abs(time - lastTime) > V2_DOWNLOAD_INTERVALS[times]) {
            result = true;
        }
        return result;
    }

    /**
     * Fails when the "no more tips" flag is set, the counter has reached 2, or no more than 3 days
     * have passed since the shared second-variant timestamp.
     */
    private static boolean checkKeepAliveModeTimesAndInterval() {
        boolean result = false;
        SharedPreferences defaultSharedPreferences = Pref.getDefaultSharedPreferences();
        long time = System.currentTimeMillis();
        long lastTime = AppUtils.getRecordedTime("timestamp_last_guide_install_package_v2");
        int times = defaultSharedPreferences.getInt("guide_install_package_times_v2_keep_alive_continuous_cancel", 0);
        if (DEBUG) {
            Log.d(TAG, "checkKeepAliveModeTimesAndInterval: v2 lastPopTime = " + lastTime);
            Log.d(TAG, "checkKeepAliveModeTimesAndInterval: v2 keepAliveContinuousTimes = " + times);
            if (defaultSharedPreferences.getBoolean("guide_install_package_v2_live_close", false)) {
                Log.d(TAG, "checkKeepAliveModeTimesAndInterval: you have clicked 'No more tips', invalid");
            } else if (times >= V2_KEEP_LIVE_CONTINUOUS_TIMES) {
                Log.d(TAG, "checkKeepAliveModeTimesAndInterval: you have cancelled this type of dialogs two times " +
                        "continuously, invalid");
            } else if (Math.abs(time - lastTime) <= V2_KEEP_LIVE_INTERVAL) {
                Log.d(TAG, "checkKeepAliveModeTimesAndInterval: interval has not reached required interval, invalid");
            }
        }
        if (!defaultSharedPreferences.getBoolean("guide_install_package_v2_live_close", false)
                && times < V2_KEEP_LIVE_CONTINUOUS_TIMES &&
                Math.abs(time - lastTime) > V2_KEEP_LIVE_INTERVAL) {
            result = true;
        }
        return result;
    }

    /**
     * Holds the text passed to the first-variant guide activity.
     */
    private static class V1Target {
        String title;
        String desc;
    }

    /**
     * Holds one second-variant item. Mode 0 (download) uses icon and loadFileInfo, and mode 1
     * (keep-alive) uses keepLiveInfo. wifiOnly defaults to true when the item omits it.
     */
    private static class V2Target {
        int id;
        int mode;
        String title;
        String desc;
        String icon;
        boolean wifiOnly;
        AppDownloadInfo loadFileInfo;
        KeepLiveInfo keepLiveInfo;
    }
}
