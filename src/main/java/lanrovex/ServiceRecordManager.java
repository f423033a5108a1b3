package lanrovex;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Service connection records of the space's processes, by calling pid and package. The uid of a
 * space app is the host's.
 */
class ServiceRecordManager {
    private final Context context;
    private final Map<String, ServiceConnectionInfo> records = new HashMap<>();

    ServiceRecordManager(Context context) {
        this.context = context;
    }

    void init(int vuid, Object config) {
    }

    synchronized ServiceConnectionInfo findServiceRecord(int callingPid, String target, int callingVuid, String icon, int label) {
        return records.get(callingPid + "/" + target);
    }

    synchronized ServiceConnectionInfo findServiceRecordByName(int callingPid, String callingPackage, int callingVuid, String name) {
        return records.get(callingPid + "/" + callingPackage);
    }

    synchronized void releaseServiceRecord(int callingPid, String callingPackage) {
        records.remove(callingPid + "/" + callingPackage);
    }

    synchronized void updateServiceRecord(int callingPid, String callingPackage, int callingVuid, String groupKey) {
        records.put(callingPid + "/" + callingPackage, new ServiceConnectionInfo());
    }

    int getUid(String packageName) {
        return context.getApplicationInfo().uid;
    }
}
