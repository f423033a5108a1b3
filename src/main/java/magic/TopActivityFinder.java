package magic;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the foreground component. It tries usage stats first, then the foreground process, then
 * the running task list.
 */
final public class TopActivityFinder {

    /**
     * Last result taken from usage stats. It is reused when a query returns no stats, so the
     * answer stays fixed until new stats arrive.
     */
    private static String topPackage = "";
    private static String topClass = "";
    /**
     * Set by the poller to the package that was on top before the current one.
     */
    private static String previousPackage = "";

    /**
     * 获取当前栈顶Activity
     *
     * @param context 应用程序上下文环境
     * @return 栈顶组件，获取不到时为null
     */
    public static ComponentName getTopComponent(Context context) {
        // Below API 21 only the running task list is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getTopActivityFromTasks(context);
        }

        ComponentName result = resolveTopComponent(context);
        // Also falls back when the package is empty, e.g. when the cached usage-stats result has
        // not been filled yet.
        if (result == null || TextUtils.isEmpty(result.getPackageName())) {
            result = getTopActivityFromTasks(context);
        }
        return result;
    }

    /**
     * Returns null when neither source yields a package.
     */
    private static ComponentName resolveTopComponent(Context context) {
        ComponentName result = null;

        // first approach: use usage stats
        if (isUsageAccessSupported(context)) {

            result = getTopComponentFromUsageStats(context);
            if (result != null) {
                return result;
            }
        }

        // second approach: use activity manager
        String topPackage = getTopPackageFromRunningProcesses(context);

        if (!TextUtils.isEmpty(topPackage)) {
            // The class name is empty, so callers get only the package from this source.
            result = new ComponentName(topPackage, "");
        }

        return result;
    }

    /**
     * 根据最近一分钟的使用统计获取栈顶组件，没有统计数据时返回上次记录的结果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ComponentName getTopComponentFromUsageStats(Context context) {
        ComponentName result = null;
        List<UsageStats> statsList = queryUsageStats(context);

        // No stats in the last minute: return the cached component, with "" parts if nothing was
        // recorded yet.
        if (statsList == null || statsList.isEmpty()) {
            result = TopActivityFinder.buildComponent(TopActivityFinder.topPackage,
                    TopActivityFinder.topClass);
        } else {
            HashMap<String, String> packageNames = new HashMap<String, String>();
            // Packages whose latest event in the window is a user interaction are excluded from
            // the candidates.
            Collection<String> recentPackages = getRecentPackages(context, packageNames);

            // remove packages returned by getRecentPackages
            List<UsageStats> removedList = new ArrayList<UsageStats>();
            for (UsageStats usageStats : statsList) {
                if (usageStats != null && recentPackages.contains(usageStats.getPackageName())) {
                    removedList.add(usageStats);
                }
            }

            for (UsageStats removed : removedList) {
                // Removed after the scan; removing inside the for-each would throw
                // ConcurrentModificationException.
                statsList.remove(removed);
            }

            final String topPackage = statsList.isEmpty() ? "" : findMostRecentPackage(statsList);

            if (!TextUtils.isEmpty(topPackage)) {
                TopActivityFinder.topPackage = topPackage;
                // This is the class of that package's last event. It is null if the package had no
                // event in the window, and buildComponent then maps it to "".
                TopActivityFinder.topClass = packageNames.get(topPackage);
                result = TopActivityFinder.buildComponent(topPackage, TopActivityFinder.topClass);
            }

        }

        return result;
    }

    /**
     * 返回最近一分钟内最后一次事件为用户交互事件的包名，并把每个包的最后一个事件类名写入packageClasses
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static Collection<String> getRecentPackages(Context context,
                                                        HashMap<String, String> packageClasses) {
        // Latest timestamp per package, kept separately for user-interaction events and for all
        // other events.
        HashMap<String, Long> insertIndex = new HashMap<String, Long>();
        HashMap<String, Long> interactionIndex = new HashMap<String, Long>();
        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context
                    .getSystemService("usagestats");

            long timeEnd = System.currentTimeMillis();
            // 60 * 1000L = 60000 ms, so the window is the last minute.
            long timeStart = timeEnd - 60 * 1000L;

            UsageEvents usageEvents = usageStatsManager.queryEvents(timeStart, timeEnd);
            UsageEvents.Event event = new UsageEvents.Event();

            if (usageEvents != null) {
                while (usageEvents.getNextEvent(event)) {
                    String packageName = event.getPackageName();
                    if (event.getEventType() == UsageEvents.Event.USER_INTERACTION) {
                        Long timeStamp = interactionIndex.get(packageName);
                        if (timeStamp == null || event.getTimeStamp() > timeStamp) {
                            interactionIndex.put(packageName, event.getTimeStamp());
                        }
                    } else {
                        Long timeStamp = insertIndex.get(packageName);
                        if (timeStamp == null || event.getTimeStamp() > timeStamp) {
                            insertIndex.put(packageName, event.getTimeStamp());
                        }
                    }
                    // Overwritten on each event, so it ends as the class of the package's last
                    // event in query order.
                    packageClasses.put(packageName, event.getClassName());
                }
            }
        } catch (Exception e) {
            // On failure the maps keep whatever was collected before the exception.
            Log.w("top-activity", "getNotificationAppList: " + e.getMessage());
        }

        // A package stays only if its latest interaction is strictly newer than its latest other
        // event. E.g. interaction at 1000 and other at 1200 drops it; interaction at 1300 keeps
        // it. Packages with no other event always stay.
        if (!interactionIndex.isEmpty() && !insertIndex.isEmpty()) {
            ArrayList<String> removed = new ArrayList<String>();
            for (Map.Entry<String, Long> entry : interactionIndex.entrySet()) {
                String key = entry.getKey();
                Long insertTime = insertIndex.get(key);
                Long interactionTime = entry.getValue();
                if (insertTime != null && interactionTime <= insertTime) {
                    removed.add(key);
                }
            }
            for (String remove : removed) {
                interactionIndex.remove(remove);
            }
        }

        return interactionIndex.keySet();
    }

    private static String getTopPackageFromRunningProcesses(Context context) {
        String topApp = "";
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningProcesses) {
                // Takes the first foreground process in the order the system returns them, and
                // that process's first package.
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && runningAppProcessInfo.pkgList != null && runningAppProcessInfo.pkgList.length > 0) {
                    topApp = runningAppProcessInfo.pkgList[0];
                    break;
                }
            }
        }
        return topApp;
    }

    private static ComponentName getTopActivityFromTasks(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is requested. Any failure, including a denied permission, yields
            // null.
            List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
            if (tasksInfo != null && tasksInfo.size() > 0) {
                return tasksInfo.get(0).topActivity;
            }
        } catch (Throwable e) {
        }

        return null;
    }

    @TargetApi(22)
    private static List<UsageStats> queryUsageStats(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        List<UsageStats> statsList = null;

        if (usageStatsManager != null) {
            long timeEnd = System.currentTimeMillis();
            // 60 * 1000L = 60000 ms, the same one-minute window as the event query.
            long timeStart = timeEnd - 60 * 1000L;
            statsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST, timeStart, timeEnd);
        }

        return statsList;
    }

    @TargetApi(21)
    private static String findMostRecentPackage(List<UsageStats> statsList) {
        // The comparator never returns 0. With equal last-used times, the element later in the
        // list wins.
        UsageStats usageStats = Collections.max(statsList, new Comparator<UsageStats>() {
            @Override
            public int compare(UsageStats lhs, UsageStats rhs) {
                return compareByLastUsed(lhs, rhs);
            }

            public int compareByLastUsed(UsageStats lhs, UsageStats rhs) {
                Long leftLastUsed = Long.valueOf(lhs.getLastTimeUsed());
                Long rightLastUsed = Long.valueOf(rhs.getLastTimeUsed());

                return leftLastUsed.longValue() >= rightLastUsed.longValue() ? 1 : -1;
            }
        });

        return usageStats != null ? usageStats.getPackageName() : "";
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isUsageAccessSupported(Context context) {
        // check whether device supports usage check
        Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

        try {
            List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(
                    usageAccessIntent, 0
            );

            if (resolved != null && resolved.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e("top-activity", "checkIfUsageStatusSupported: ", e);
        }

        return false;
    }

    /**
     * Nulls become "", because ComponentName rejects null names.
     */
    private static ComponentName buildComponent(String packageName, String className) {
        if (packageName == null) {
            packageName = "";
        }

        if (className == null) {
            className = "";
        }

        return new ComponentName(packageName, className);
    }

    public static String getPreviousPackage() {
        return TopActivityFinder.previousPackage;
    }

    static void setPreviousPackage(String packageName) {
        TopActivityFinder.previousPackage = packageName;
    }

    /**
     * Compares the top package with this app's package; returns false when no component is found.
     */
    public static boolean isAppInForeground() {
        Context context = DockerApplication.getAppContext();
        ComponentName component = getTopComponent(context);
        return component != null && component.getPackageName().equals(context.getPackageName());
    }
}
