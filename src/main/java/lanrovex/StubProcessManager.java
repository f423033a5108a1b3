/*
 * Maps the process names of hosted components onto a fixed pool of stub processes declared in the
 * host's own manifest. init must run first, because it sets context, builds one ProcessSlot per
 * stub index from VirtualPid.fromProcessName and loads stubCache. acquireProcess binds a free slot
 * to a requested name and saves the index-to-name choice in the static_stub_cache preferences and
 * in stubCache, so the same name tends to get the same stub later. restoreTasks re-binds slots
 * from the base intents of the app's existing tasks, and gcStubs frees touched slots before
 * calling it.
 */
package lanrovex;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralerio.helper.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StubProcessManager {
    private static final String TAG = StubProcessManager.class.getSimpleName();
    /**
     * A slot's position in the list is its stub index. 60 is only the starting capacity, not a
     * size, and slots are created only by addActivity.
     */
    private ArrayList<ProcessSlot> processes=new ArrayList<>(60);
    private Context context;
    /**
     * Maps a stub index, as a decimal string, to the process name last bound there. It is null
     * until restoreTasks loads it, and saveStub needs it set.
     */
    private Map<String, String> stubCache = null;

    @NonNull
    private ProcessSlot getProcessItem(int index) {
        // An index outside the slots built by init throws instead of returning null, so callers
        // never receive a null slot.
        if (index < 0 || index >= processes.size()) {
            throw new RuntimeException("process error virtualPid:" + index);
        }
        return processes.get(index);
    }

    @NonNull
    ProcessSlot addDirtyProcess(int index, @NonNull String processName) {
        Log.i(TAG,"add Dirty process:"+processName);
        ProcessSlot slot = getProcessItem(index);
        // Only an unbound slot takes the name; a slot already bound to another name keeps it, and
        // the clash is only logged.
        if (slot.processName==null) {
            slot.processName = processName;
            saveStub(index, processName);
        } else if (!slot.processName.equals(processName)){
            Log.e(TAG,"dirty no match:"+slot.processName+"/"+processName+":"+slot.label);
        }
        return slot;
    }

    void touchProcess(int index, @NonNull String processName) {
        // A positive lastUsed marks the slot as in use, which is what later lets gcStubs unbind
        // it.
        addDirtyProcess(index, processName).lastUsed = System.currentTimeMillis();
    }

    void onProcessAlive(int index, @NonNull String processName) {
        Log.i(TAG,"onProcessAlive: "+processName+"/Stub"+index);
        ProcessSlot slot = getProcessItem(index);
        // Unlike addDirtyProcess, the name reported by the live process always replaces the stored
        // one.
        if (!processName.equals(slot.processName)){
            Log.i(TAG,"update static stub:"+index+"/"+processName+"->"+slot.processName);
            slot.processName = processName;
            saveStub(index, processName);
        }
        // Zero makes isInUse false, so gcStubs leaves a slot bound once its process has reported
        // alive.
        slot.lastUsed = 0;
    }

    private void restoreTasks(){
        // The cache is loaded from preferences only on the first call; later calls, such as the
        // one from gcStubs, reuse the in-memory map.
        if (stubCache == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("static_stub_cache", Context.MODE_PRIVATE);
            //noinspection unchecked
            try {
                stubCache = (Map<String, String>) sharedPreferences.getAll();
            } catch (Exception ignore) {
                // On failure the stored entries are wiped, and stubCache falls through to the
                // empty map created below.
                sharedPreferences.edit().clear().apply();
            }
            if (stubCache == null) {
                stubCache = new HashMap<>();
            }
        }
        try {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getAppTasks lists only this app's own tasks, so no package filter is needed
                // here, unlike in the older branch.
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                for (ActivityManager.AppTask task : tasks) {
                    addTaskFromIntent(task.getTaskInfo().baseIntent, task.getTaskInfo().id);
                }
            } else {
                //noinspection deprecation
                List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(60, 0/*any flags*/);
                String packageName = context.getPackageName();
                for (ActivityManager.RecentTaskInfo task : tasks) {
                    ComponentName componentName;
                    //noinspection deprecation
                    if ((componentName = task.baseIntent.getComponent()) != null && packageName.equalsIgnoreCase(componentName.getPackageName())) {
                        //noinspection deprecation
                        addTaskFromIntent(task.baseIntent, task.id);
                    } else {
                        Log.e(TAG,"no handle TASK: " + task.id + "," + String.valueOf(task.baseIntent.getComponent()));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading tasks is logged and swallowed, and slots bound before the
            // failure stay bound.
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
    }

    private void addTaskFromIntent(@NonNull Intent intent, int id) {
        ComponentName componentName = intent.getComponent();
        // The real process name comes from one of two places. When the intent carries the
        // OldIntent extra, it is taken from the target_info ActivityInfo; otherwise it is the part
        // after the slash in the MIME type. For example, type "a/pkg:remote" gives "pkg:remote",
        // while a type with no slash or with two slashes gives nothing.
        String dirtyProcName = null;
        Intent oldIntent = intent.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        if (oldIntent != null) {
            ActivityInfo activityInfo = intent.getParcelableExtra("target_info");
            if (activityInfo != null) {
                dirtyProcName = activityInfo.processName;
            }
        } else if (intent.getType() != null) {
            String type = intent.getType();
            String[] split = type.split("/");
            if (split.length == 2) {
                dirtyProcName = split[1];
            }
        }
        if (dirtyProcName != null) {
            // The stub activity is found by class name across all slots, and its own process name
            // picks the slot that the recovered name is pinned to.
            ActivityInfo activityInfo = findActivityInfo(null, componentName.getClassName());
            if (activityInfo != null && activityInfo.processName != null) {
                int index = VirtualPid.fromProcessName(activityInfo.processName);
                addDirtyProcess(index, dirtyProcName);
                Log.e(TAG,"add TASK: " + id + "," + activityInfo.processName + "->" + dirtyProcName);
            } else {
                Log.e(TAG,"no handle TASK: " + id + "," + componentName.toString());
            }
        }
    }

    static class ProcessSlot {
        /**
         * Name of the process currently bound to this stub; null means the slot is free for
         * selectProcessItem.
         */
        protected String processName;
        /**
         * The stub's own process name from the manifest, fixed at creation, unlike processName.
         */
        final protected String label;
        /**
         * Holds -1 at creation, a timestamp after touchProcess and 0 after onProcessAlive; only a
         * positive value counts as in use.
         */
        long lastUsed = -1;
        /**
         * Each stub holds at most two activities, and getActivityInfoByTheme tells them apart by
         * dialog theme; a third activity is dropped with a log entry.
         */
        final ActivityInfo[] activities=new ActivityInfo[2];
        protected ServiceInfo serviceInfo;
        ActivityInfo receiverInfo;
        protected ProviderInfo providerInfo;

        ProcessSlot(String label) {
            this.label = label;
        }

        public boolean isInUse() {
            return lastUsed > 0;
        }

        private void addActivity(ActivityInfo ai) {
            if (activities[0] == null) {
                activities[0] = ai;
            } else if (activities[1] == null) {
                activities[1] = ai;
            } else {
                Log.e(TAG, "addActivityInfo fail!!!");
            }
        }

        private void addService(ServiceInfo si) {
            if (serviceInfo == null) {
                serviceInfo = si;
            } else {
                Log.e(TAG, "addServiceInfo fail!!!");
            }
        }

        private void addProvider(ProviderInfo pi) {
            if (providerInfo == null) {
                providerInfo = pi;
            } else {
                Log.e(TAG, "addProviderInfo fail!!!");
            }
        }

        private void addReceiver(ActivityInfo pi) {
            if (receiverInfo == null) {
                receiverInfo = pi;
            } else {
                Log.e(TAG, "addReceiverInfo fail!!!");
            }
        }

        public ActivityInfo findActivity(String className) {
            for (ActivityInfo aa : activities) {
                if (aa != null && aa.name.equals(className)) {
                    return aa;
                }
            }
            return null;
        }

        @NonNull
        ActivityInfo getActivityInfoByTheme(boolean flag) {
            for (ActivityInfo aa : activities) {
                // With flag true the first dialog-themed activity wins, and with flag false the
                // first non-dialog one; if none fits, the first stored activity is returned.
                if (aa != null && (flag && aa.theme == android.R.style.Theme_DeviceDefault_Dialog
                        || (!flag && aa.theme != android.R.style.Theme_DeviceDefault_Dialog))) {
                    return aa;
                }
            }
            Log.e(TAG, "getActivityInfoForProcessName error!");
            return activities[0];
        }

        @NonNull
        ActivityInfo getReceiverInfo() {
            return receiverInfo;
        }

        @NonNull
        public ProviderInfo getProviderInfo() {
            return providerInfo;
        }
    }

    /**
     * Registers only components whose process ends in ":Plugin" plus one or two digits, e.g.
     * "pkg:Plugin7"; a component without a process name runs in the package's own process.
     * Activities go first because only addActivity creates slots; the service,
     * receiver and provider steps throw for a slot that does not exist yet. restoreTasks runs last
     * because it needs the slots.
     */
    void init(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        PackageManager pm = this.context.getPackageManager();
        PackageInfo pi;
        //activities
        pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo ai : pi.activities) {
            // The pattern must match the whole name, so "pkg:Plugin7" and "pkg:Plugin42" qualify
            // but "pkg:Plugin123" does not.
            if (ai.processName != null && ai.processName.matches("(.*):Plugin[0-9]{1,2}")) {
                addActivity(ai);
            }
        }
        //services
        pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo si : pi.services) {
            if (si.processName != null && si.processName.matches("(.*):Plugin[0-9]{1,2}")) {
                addService(si);
            }
        }
        //receivers
        pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_RECEIVERS);
        for (ActivityInfo ai : pi.receivers) {
            if (ai.processName != null && ai.processName.matches("(.*):Plugin[0-9]{1,2}")) {
                addReceiver(ai);
            }
        }
        //providers
        pi = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo pi_ : pi.providers) {
            if (pi_.processName != null && pi_.processName.matches("(.*):Plugin[0-9]{1,2}")) {
                addProvider(pi_);
            }
        }
        restoreTasks();
    }

    private void addActivity(ActivityInfo ai) {
        if (TextUtils.isEmpty(ai.processName)) {
            ai.processName = ai.packageName;
        }

        int index = VirtualPid.fromProcessName(ai.processName);

        ProcessSlot slot = null;
        if (index >= 0 && index < processes.size()) {
            slot = processes.get(index);
        }

        // The index must lie between 0 and the current size. An existing index reuses its slot, an
        // index equal to the size appends a new slot, and a larger or negative index makes add
        // throw. For example, indices 0, 0, 1 in manifest order give slot 0 with two activities,
        // then slot 1.
        if (slot == null) {
            slot = new ProcessSlot(ai.processName);
            processes.add(index, slot);
        }
        slot.addActivity(ai);
    }

    private void addReceiver(ActivityInfo ai) {
        if (TextUtils.isEmpty(ai.processName)) {
            ai.processName = ai.packageName;
        }
        int index = VirtualPid.fromProcessName(ai.processName);
        getProcessItem(index).addReceiver(ai);
    }

    ActivityInfo findActivityInfo(String processName, String className) {
        // With no process name, every slot is searched in index order and the first class-name
        // match wins. With a process name, only that slot is searched, and an unmapped name makes
        // getProcessItem throw.
        if (TextUtils.isEmpty(processName)) {
            for (ProcessSlot si : processes) {
                ActivityInfo ai;
                if ((ai = si.findActivity(className)) != null) {
                    return ai;
                }
            }
            return null;
        } else {
            int index = VirtualPid.fromProcessName(processName);
            ProcessSlot si;
            ActivityInfo ai;
            if ((si = getProcessItem(index)) != null) {
                if ((ai = si.findActivity(className)) != null) {
                    return ai;
                }
            }
            return null;
        }
    }

    private void addService(ServiceInfo si) {
        if (TextUtils.isEmpty(si.processName)) {
            si.processName = si.packageName;
        }

        int index = VirtualPid.fromProcessName(si.processName);
        getProcessItem(index).addService(si);
    }

    private void addProvider(ProviderInfo pi) {
        if (TextUtils.isEmpty(pi.processName)) {
            pi.processName = pi.packageName;
        }

        int index = VirtualPid.fromProcessName(pi.processName);
        getProcessItem(index).addProvider(pi);
    }

    ProcessSlot acquireProcess(String processName) {
        // If no slot is already bound to the name or free, the touched slots are released and the
        // search runs once more; the result can still be null.
        ProcessSlot slot = selectProcessItem(processName);
        if (slot == null) {
            gcStubs();
            slot = selectProcessItem(processName);
        }
        return slot;
    }

    private ProcessSlot selectProcessItem(String processName) {
        int firstAvailable = -1;
        ProcessSlot found = null;

        // Scans from the highest index down, so without a cache hit the highest free slot is
        // chosen. A slot already bound to the same name is returned at once, without rewriting the
        // cache.
        for(int index = processes.size()-1; index>=0; --index){
            ProcessSlot slot = processes.get(index);
            if (processName.equals(slot.processName)) {
                return slot;
            } else if ((found == null) && (slot.processName == null)) {
                found = slot;
                firstAvailable = index;
            }
        }

        if (found != null) {
            // A cached index is preferred only if that slot is still free. For example, free slots
            // 3 and 1 with a cache entry "1" for this name give slot 1 rather than slot 3.
            int stubIndex = findCachedStub(processName);
            if (stubIndex >= 0 && stubIndex < processes.size()) {
                ProcessSlot slot = processes.get(stubIndex);
                if (slot.processName == null) {
                    Log.i(TAG,"use cache stub:"+processName+"->"+stubIndex);
                    firstAvailable = stubIndex;
                    found = slot;
                }
            }

            found.processName = processName;
            saveStub(firstAvailable, processName);
            Log.i(TAG,"selectProcessItem:"+found.label+"/"+processName);
        } else {
            Log.e(TAG,"selectProcessItem: null");
        }
        return found;
    }

    private void saveStub(int index, String processName) {
        // Writes both the preferences and the in-memory map, so findCachedStub sees the choice
        // without reloading.
        context.getSharedPreferences("static_stub_cache", Context.MODE_PRIVATE)
                .edit()
                .putString(String.valueOf(index), processName)
                .apply();
        stubCache.put(String.valueOf(index), processName);
    }

    private int findCachedStub(String processName) {
        for (Map.Entry<String, String> item : stubCache.entrySet()) {
            // Takes the first entry whose value matches; when several indices hold the same name,
            // map order decides which one.
            if (processName.equals(item.getValue())) {
                try {
                    return Integer.parseInt(item.getKey());
                } catch (Exception ex) {
                    // A non-numeric key is dropped from both stores. The break right after ends
                    // the iteration, so the removal never disturbs the loop, and -1 is returned.
                    stubCache.remove(item.getKey());
                    context.getSharedPreferences("static_stub_cache", Context.MODE_PRIVATE)
                            .edit()
                            .remove(item.getKey())
                            .apply();
                }
                break;
            }
        }
        return -1;
    }

    private void gcStubs() {
        Log.i(TAG,"gcStub");
        for (int i = processes.size()-1; i >= 0; i--) {
            ProcessSlot slot = processes.get(i);
            // Only slots stamped by touchProcess and not since reported alive are unbound;
            // restoreTasks then rebinds the ones still behind an existing task.
            if (slot.isInUse() && !TextUtils.isEmpty(slot.processName)) {
                slot.processName = null;
            }
        }
        restoreTasks();
    }
}
