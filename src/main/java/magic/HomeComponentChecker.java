package magic;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;

import java.util.ArrayList;
import java.util.List;

final public class HomeComponentChecker {

    private static final String TAG = HomeComponentChecker.class.getSimpleName();

    /**
     * Shared static state, rebuilt on every check under the class lock. After a rebuild it holds
     * at least the fixed entry with an empty class name.
     */
    private static List<ComponentName> homeComponents = new ArrayList<ComponentName>(5);

    /**
     * A null top component yields false.
     */
    public static boolean isHomeOnTop(final Context context) {
        ComponentName topComponent = TopActivityFinder.getTopComponent(context);
        return isHomeComponent(context, topComponent);
    }

    /**
     * <p>判断特定组件是否HOME（launcher）组件</p>
     *
     * @param context   应用程序上下文
     * @param component 要测试的组件
     * @return 是否匹配HOME（launcher）特征的布尔值
     */
    public static boolean isHomeComponent(Context context, ComponentName component) {
        return component != null
                && matchesHomeComponent(context, component.getPackageName(), component.getClassName());
    }

    /**
     * Returns false for a null context. Components of this app with one of the listed class names
     * count as home, whatever the launcher list says.
     */
    private static boolean matchesHomeComponent(Context context, String pkg, String className) {
        if (context == null) {
            return false;
        }

        // 本应用内的特定Activity也视为HOME
        if (DockerApplication.getAppContext().getPackageName().equals(pkg)) {
            // 无className参数传入，且sdk为21及以上版本，则尝试获取该信息
            if (TextUtils.isEmpty(className)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getAppTasks lists only this app's own tasks, so this can only fill in class
                // names inside this app.
                className = getTopActivityClassName(context);
            }
            if (!TextUtils.isEmpty(className)) {
                if ("com.qihoo360.mobilesafe.floatwin.ui.switcher.ChangeBrightness".equals(className) ||
                        "com.qihoo360.mobilesafe.floatwin.biz.ledlight.LedLightCameraActivity".equals(className) ||
                        "com.qihoo360.mobilesafe.notification.NotificationEnterActivity".equals(className)) {
                    return true;
                }
            }
        }

        // The lock covers both the rebuild and the scan, so another thread cannot clear the list
        // mid-scan.
        synchronized (HomeComponentChecker.class) {
            loadHomeComponents(context);

            // Android5.0以下且有类名时按包名和类名匹配，否则只按包名匹配
            if (Build.VERSION.SDK_INT < 21 && !TextUtils.isEmpty(className)) {
                if (homeComponents == null || homeComponents.size() <= 0) {
                    return false;
                }

                for (ComponentName homeComponent : homeComponents) {
                    if (className.equals(homeComponent.getClassName())
                            && pkg.equals(homeComponent.getPackageName())) {
                        return true;
                    }
                }

                return false;
            } else {
                // A null or empty package never matches.
                if (TextUtils.isEmpty(pkg)
                        ||
                        homeComponents == null || homeComponents.size() <= 0) {
                    return false;
                }

                for (ComponentName homeComponent : homeComponents) {
                    if (pkg.equals(homeComponent.getPackageName())) {
                        return true;
                    }
                }

                return false;
            }

        }
    }

    /**
     * Returns the base intent class of the first own task that has one. Returns "" below API 21,
     * when nothing is found, or when reflection fails; failures are logged and swallowed.
     */
    private static String getTopActivityClassName(Context context) {
        if (context == null) {
            return "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                //noinspection ConstantConditions
                List tmpAppTasks = (List) ReflectHelper.invokeMethod(
                        "android.app.ActivityManager", "getAppTasks", am, null);
                if (tmpAppTasks != null && tmpAppTasks.size() > 0) {
                    for (Object tmpAppTask : tmpAppTasks) {
                        Object taskInfo = ReflectHelper.invokeMethod("android.app.ActivityManager$AppTask", "getTaskInfo", tmpAppTask, null);

                        if (taskInfo != null) {
                            //noinspection ConstantConditions
                            Intent launchIntent = (Intent) ReflectHelper.getFieldValue("android.app.ActivityManager$RecentTaskInfo", taskInfo, "baseIntent");
                            if (launchIntent != null) {
                                ComponentName cName = launchIntent.getComponent();
                                if (cName != null) {
                                    return cName.getClassName();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        return "";
    }

    /*
     * 动态加载Home组件列表
     */
    private static void loadHomeComponents(Context context) {
        // Cleared first, so a launcher from an earlier call that no longer resolves is not kept.
        homeComponents.clear();

        if (context == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = null;

        try {
            resolveInfos = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            // If the query fails, only the fixed entry below is kept.
            resolveInfos = new ArrayList<>(1);
        }

        // 增加谷歌now launcher的特例
        homeComponents.add(new ComponentName("com.google.android.googlequicksearchbox", ""));

        if (resolveInfos != null && resolveInfos.size() > 0) {
            String itemPackage;
            String itemActivityName;

            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo != null) {
                    itemActivityName = resolveInfo.activityInfo.name;
                    itemPackage = resolveInfo.activityInfo.packageName;

                    // Entries missing a package or activity name are skipped. The settings package
                    // is excluded even if it resolves the home intent.
                    if (TextUtils.isEmpty(itemPackage) || TextUtils.isEmpty(itemActivityName)
                            || "com.android.settings".equalsIgnoreCase(itemPackage)) {
                        continue;
                    }

                    homeComponents.add(new ComponentName(itemPackage,
                            itemActivityName));
                }
            }
        }
    }
}
