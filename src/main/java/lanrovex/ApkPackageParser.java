package lanrovex;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * The components and intent filters of an APK file, read with the framework's package parser.
 */
public class ApkPackageParser {
    private final PackageParser.Package pkg;

    public ApkPackageParser(File apkFile) throws PackageParser.PackageParserException {
        this.pkg = new PackageParser().parsePackage(apkFile, 0);
    }

    public String getPackageName() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return pkg.packageName;
    }

    private static List<ActivityInfo> activityInfos(List<PackageParser.Activity> list) {
        List<ActivityInfo> result = new ArrayList<>();
        for (PackageParser.Activity a : list) {
            result.add(a.info);
        }
        return result;
    }

    public List<ActivityInfo> getActivities() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return activityInfos(pkg.activities);
    }

    public List<ActivityInfo> getReceivers() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return activityInfos(pkg.receivers);
    }

    public List<ServiceInfo> getServices() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<ServiceInfo> result = new ArrayList<>();
        for (PackageParser.Service s : pkg.services) {
            result.add(s.info);
        }
        return result;
    }

    public List<ProviderInfo> getProviders() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<ProviderInfo> result = new ArrayList<>();
        for (PackageParser.Provider p : pkg.providers) {
            result.add(p.info);
        }
        return result;
    }

    private static <T extends PackageParser.Component<?>> T find(List<T> list, String className) {
        for (T c : list) {
            if (c.className.equals(className)) {
                return c;
            }
        }
        return null;
    }

    private static List<IntentFilter> filters(PackageParser.Component<?> c) {
        return c == null ? new ArrayList<IntentFilter>() : new ArrayList<IntentFilter>(c.intents);
    }

    public List<IntentFilter> getActivityIntentFilters(ComponentName cn) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return filters(find(pkg.activities, cn.getClassName()));
    }

    public List<IntentFilter> getReceiverIntentFilters(ActivityInfo info) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return filters(find(pkg.receivers, info.name));
    }

    public List<IntentFilter> getServiceIntentFilters(ComponentName cn) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return filters(find(pkg.services, cn.getClassName()));
    }

    public List<IntentFilter> getProviderIntentFilters(ComponentName cn) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return filters(find(pkg.providers, cn.getClassName()));
    }

    public ActivityInfo getActivityInfo(ComponentName cn, int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageParser.Activity a = find(pkg.activities, cn.getClassName());
        return a == null ? null : new ActivityInfo(a.info);
    }

    public ActivityInfo getReceiverInfo(ComponentName cn, int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageParser.Activity a = find(pkg.receivers, cn.getClassName());
        return a == null ? null : new ActivityInfo(a.info);
    }

    public ServiceInfo getServiceInfo(ComponentName cn, int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageParser.Service s = find(pkg.services, cn.getClassName());
        return s == null ? null : new ServiceInfo(s.info);
    }

    public ProviderInfo getProviderInfo(ComponentName cn, int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        PackageParser.Provider p = find(pkg.providers, cn.getClassName());
        return p == null ? null : new ProviderInfo(p.info);
    }
}
