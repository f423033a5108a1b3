package lanrovex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The space's running activities, newest last, keyed by their tokens. Launches add no flags of
 * their own and always start the stub (isSameTask is false).
 */
class ActivityStack {
    private final List<Record> records = new ArrayList<>();

    static class ResultTarget {
        IBinder token;
        int requestCode;
    }

    private static class Record {
        ActivityInfo stubInfo;
        ActivityInfo targetInfo;
        int pid;
        IBinder token;
        ResultTarget resultTarget;
    }

    ActivityStack(ProcessRegistry registry, Context context) {
    }

    int resolveTaskLaunch(ActivityInfo stubInfo, Intent intent, ActivityInfo targetInfo, IBinder token, int launchFlags) {
        return 0;
    }

    int resolveLaunchRecord(Intent intent, ActivityInfo targetInfo, ActivityInfo stubInfo, IBinder token, int launchFlags) {
        return 0;
    }

    boolean isSameTask(Intent intent, ActivityInfo info) {
        return false;
    }

    synchronized void onActivityCreated(ActivityInfo stubInfo, ActivityInfo targetInfo, int pid, IBinder token, int launchFlags) {
        Record record = new Record();
        record.stubInfo = stubInfo;
        record.targetInfo = targetInfo;
        record.pid = pid;
        record.token = token;
        records.add(record);
    }

    synchronized void onActivityFinished(ActivityInfo stubInfo, ActivityInfo targetInfo, int pid, IBinder token) {
        removeActivity(token);
    }

    synchronized void onProcessDied(int pid, int vuid) {
        Iterator<Record> it = records.iterator();
        while (it.hasNext()) {
            if (it.next().pid == pid) {
                it.remove();
            }
        }
    }

    private Record find(IBinder token) {
        for (Record record : records) {
            if (record.token != null && record.token == token) {
                return record;
            }
        }
        return null;
    }

    /** "package/class" of the newest running target activity, or null. */
    synchronized String getTopActivity() {
        if (records.isEmpty()) {
            return null;
        }
        ActivityInfo top = records.get(records.size() - 1).targetInfo;
        return top == null ? null : top.packageName + "/" + top.name;
    }

    IntentTarget translateIntent(IntentTarget src) {
        return src;
    }

    synchronized ComponentName getActivityComponent(IBinder token) {
        Record record = find(token);
        return record == null || record.targetInfo == null ? null
                : new ComponentName(record.targetInfo.packageName, record.targetInfo.name);
    }

    synchronized void removeActivity(IBinder token) {
        Record record = find(token);
        if (record != null) {
            records.remove(record);
        }
    }

    synchronized ResultTarget getResultTarget(IBinder token) {
        Record record = find(token);
        return record == null ? null : record.resultTarget;
    }

    synchronized ActivityInfo getCallingActivityInfo(IBinder token) {
        Record record = find(token);
        return record == null ? null : record.targetInfo;
    }
}
