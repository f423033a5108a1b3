package lanrovex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.dralerio.droidplugin.pm.PluginComponentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The space processes the core knows, one item per stub process, keyed by its pid. A process whose
 * client binder is no longer alive has died and leaves the registry. Components attached to a stub
 * before its process registers are kept by stub process name until it does.
 */
class ProcessRegistry {
    private final Map<Integer, ProcessItem> items = new LinkedHashMap<>();
    private final Map<String, List<String>> pendingTargets = new HashMap<>();

    void init(Context context) {
    }

    synchronized ProcessItem registerProcess(int pid, String stubProcess, String targetProcess, String packageName, IBinder client, int vuid) {
        ProcessItem item = items.get(pid);
        if (item == null || item.client != client) {
            item = new ProcessItem(pid, stubProcess, vuid);
            items.put(pid, item);
        }
        item.processName = targetProcess;
        item.packageName = packageName;
        item.client = client;
        item.addPackage(packageName);
        List<String> pending = pendingTargets.remove(stubProcess);
        if (pending != null) {
            for (String pkg : pending) {
                item.addPackage(pkg);
            }
        }
        return item;
    }

    private void prune() {
        Iterator<ProcessItem> it = items.values().iterator();
        while (it.hasNext()) {
            ProcessItem item = it.next();
            if (item.client != null && !item.client.isBinderAlive()) {
                it.remove();
            }
        }
    }

    synchronized ProcessItem findProcess(int pid, int vuid) {
        ProcessItem item = items.get(pid);
        return item != null && item.vuid == vuid ? item : null;
    }

    synchronized ProcessItem findProcessByPid(int pid) {
        prune();
        return items.get(pid);
    }

    /** The live process running the given target process name. */
    synchronized ProcessItem findProcessByName(String processName) {
        prune();
        for (ProcessItem item : items.values()) {
            if (processName != null && processName.equals(item.processName)) {
                return item;
            }
        }
        return null;
    }

    synchronized List<ProcessItem> findSameTarget(ProcessItem target) {
        List<ProcessItem> result = new ArrayList<>();
        for (ProcessItem item : getAllProcesses()) {
            if (item != target && item.processName != null && item.processName.equals(target.processName)) {
                result.add(item);
            }
        }
        return result;
    }

    synchronized List<ProcessItem> findByPackages(Set<String> packageNames) {
        List<ProcessItem> result = new ArrayList<>();
        for (ProcessItem item : getAllProcesses()) {
            for (String pkg : item.packages) {
                if (packageNames.contains(pkg)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    synchronized List<ProcessItem> getAllProcesses() {
        prune();
        return new ArrayList<>(items.values());
    }

    synchronized List<ProcessItem> getProcessesByName(String processName) {
        List<ProcessItem> result = new ArrayList<>();
        for (ProcessItem item : getAllProcesses()) {
            if (processName.equals(item.processName)) {
                result.add(item);
            }
        }
        return result;
    }

    synchronized int getProcessCount() {
        prune();
        return items.size();
    }

    synchronized Set<String> getPackages(int pid) {
        ProcessItem item = findProcessByPid(pid);
        return item == null ? new HashSet<String>() : new HashSet<>(item.packages);
    }

    synchronized Map<String, List<Integer>> getPidsByPackage() {
        Map<String, List<Integer>> result = new HashMap<>();
        for (ProcessItem item : getAllProcesses()) {
            for (String pkg : item.packages) {
                List<Integer> pids = result.get(pkg);
                if (pids == null) {
                    pids = new ArrayList<>();
                    result.put(pkg, pids);
                }
                pids.add(item.pid);
            }
        }
        return result;
    }

    /** Processes named so, or holding a package of that name. */
    synchronized RunningProcessList<ActivityManager.RunningAppProcessInfo> getRunningProcesses(String name) {
        RunningProcessList<ActivityManager.RunningAppProcessInfo> result = new RunningProcessList<>();
        for (ProcessItem item : getAllProcesses()) {
            if (name == null || name.equals(item.processName) || item.packages.contains(name)) {
                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(item.processName, item.pid, item.getPackageNames().toArray(new String[0]));
                info.importance = item.activities.isEmpty()
                        ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                result.add(info);
            }
        }
        return result;
    }

    /** True when a live process runs in the stub process of that name. */
    synchronized boolean hasRunningLabel(String stubProcess) {
        for (ProcessItem item : getAllProcesses()) {
            if (stubProcess.equals(item.stubProcessName)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void attach(String stubProcess, PluginComponentInfo target) {
        boolean attached = false;
        for (ProcessItem item : getAllProcesses()) {
            if (item.stubProcessName != null && item.stubProcessName.equals(stubProcess)) {
                item.addPackage(target.packageName);
                attached = true;
            }
        }
        if (attached) {
            return;
        }
        List<String> list = pendingTargets.get(stubProcess);
        if (list == null) {
            list = new ArrayList<>();
            pendingTargets.put(stubProcess, list);
        }
        list.add(target.packageName);
    }

    void attachActivity(ActivityInfo stubInfo, PluginComponentInfo target) {
        attach(stubInfo.processName, target);
    }

    void attachService(ServiceInfo stubInfo, PluginComponentInfo target) {
        attach(stubInfo.processName, target);
    }

    void attachProvider(ProviderInfo stubInfo, PluginComponentInfo target) {
        attach(stubInfo.processName, target);
    }

    synchronized void recordActivityCreated(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo) {
        ProcessItem item = items.get(pid);
        if (item != null) {
            item.activities.add(targetInfo.packageName + "/" + targetInfo.name);
            item.addPackage(targetInfo.packageName);
        }
    }

    synchronized void recordActivityFinished(int pid, int vuid, ActivityInfo stubInfo, ActivityInfo targetInfo) {
        ProcessItem item = items.get(pid);
        if (item != null) {
            item.activities.remove(targetInfo.packageName + "/" + targetInfo.name);
        }
    }

    synchronized void recordServiceStarted(int pid, int vuid, String processName, String label, ServiceInfo info) {
        ProcessItem item = items.get(pid);
        if (item != null) {
            item.services.add(info);
            item.addPackage(info.packageName);
        }
    }

    synchronized void recordServiceStopped(int pid, int vuid, ServiceInfo srcInfo, ServiceInfo stubInfo) {
        ProcessItem item = items.get(pid);
        if (item != null) {
            item.services.remove(srcInfo);
        }
    }

    synchronized void recordProviderUpdated(int pid, int vuid, ProviderInfo srcInfo, ProviderInfo stubInfo) {
        ProcessItem item = items.get(pid);
        if (item != null) {
            item.addPackage(srcInfo.packageName);
        }
    }

    /** Client binder of the live process running the component's process. */
    synchronized IBinder findClientBinder(PluginComponentInfo info) {
        ProcessItem item = info == null ? null : findProcessByName(info.processName);
        return item == null ? null : item.client;
    }

    synchronized IBinder findClientBinderForComponent(ActivityInfo info) {
        ProcessItem item = findProcessByName(info.processName);
        return item == null ? null : item.client;
    }

    static class ProcessItem {
        private final int pid;
        private final long createTime = System.currentTimeMillis();
        final String stubProcessName;
        /** The stub slot this process runs in. */
        final int vuid;
        String processName;
        String packageName;
        private IBinder client;
        private final List<String> packages = new ArrayList<>();
        private final List<String> activities = new ArrayList<>();
        private final Set<ServiceInfo> services = new HashSet<>();
        private final Map<IBinder, Intent[]> intentSenders = new HashMap<>();
        private final Map<IBinder, String> senderPackages = new HashMap<>();

        ProcessItem(int pid, String stubProcessName, int vuid) {
            this.pid = pid;
            this.stubProcessName = stubProcessName;
            this.vuid = vuid;
        }

        private void addPackage(String pkg) {
            if (pkg != null && !packages.contains(pkg)) {
                packages.add(pkg);
            }
        }

        boolean isActive() {
            return !activities.isEmpty() || !services.isEmpty();
        }

        long getCreateTime() {
            return createTime;
        }

        List<String> getPackageNames() {
            return new ArrayList<>(packages);
        }

        /** The package the process was started for. */
        String getLaunchPackage() {
            return packageName;
        }

        IBinder getClientBinder() {
            return client;
        }

        int getPid() {
            return pid;
        }

        int getVuid() {
            return vuid;
        }

        String findPackageForToken(IBinder token) {
            return senderPackages.get(token);
        }

        synchronized void addIntentSender(IBinder binder, Intent[] intents, String pkg) {
            intentSenders.put(binder, intents);
            senderPackages.put(binder, pkg);
        }

        int getVuidForBinder(IBinder binder) {
            return -1;
        }

        Set<ServiceInfo> getServices() {
            return services;
        }
    }
}
