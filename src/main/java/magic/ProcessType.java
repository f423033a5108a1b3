/*
 * Classifies the current process by its name and caches the result in processType, which is
 * computed lazily on the first query. The main process is the one whose name equals the app
 * package, and the others are told apart by a name suffix or a contained marker. If the name is
 * empty or matches nothing, processType stays -1, so every later query retries the lookup.
 */
package magic;

import android.text.TextUtils;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;

public final class ProcessType {
    private static final String TAG = ProcessType.class.getSimpleName();

    private static int processType = -1;

    private static void initProcessType() {
        String processName = AppProcessInfo.getCurrentProcessName();
        if (!TextUtils.isEmpty(processName)) {
            if (processName.equals(DockerApplication.getAppContext().getPackageName())) {
                processType = 0;  // main process
            } else if (processName.endsWith(":CoreService")) {
                processType = 2;
            } else if (processName.endsWith(":Update")) {
                processType = 3;
            } else if (processName.endsWith(":message")) {
                processType = 4;
            } else if (processName.endsWith(":daemon")) {
                processType = 1;
            } else if (processName.endsWith(":exdevice")) {
                processType = 5;
            } else if (processName.contains(":Plugin")) {
                processType = 6;
            } else if (processName.contains(":FloatWindow")) {
                processType = 7;
            } else {
                Log.e(TAG, "Process need type:" + processName);
            }
            // Logged whenever a name was read, including the unmatched case where the value is
            // still -1.
            android.util.Log.i(TAG, processName + ":pt:" + processType);
        }
    }

    public static boolean isCoreServiceProcess() {
        if (processType == -1) {
            initProcessType();
        }
        return processType == 2;
    }

    public static boolean isMainProcess() {
        if (processType == -1) {
            initProcessType();
        }
        return processType == 0;
    }
}
