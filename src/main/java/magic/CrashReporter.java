/*
 * Hooks the app into the crash-report manager. One process-wide instance registers a callback, and
 * that callback decides for each process name and crash type whether a crash is reported and
 * whether the collector runs shown or hidden. It makes those choices with counters and timestamps
 * kept in the "crash_config" preferences. Limits are read from CrashConfig JSON under the key
 * "<process>_<ctype>" and are reloaded on every uncaught exception. initBreakpad prepares the
 * native dump directory and, only in the core service process, listens for network-connect and
 * upgrade-alert broadcasts that start pending uploads.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.hook.HookFactory;
import com.qihoo.breakpad.Breakpad;
import com.qihoo.magic.DockerApplication;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashReporter {
    private static final String TAG = CrashReporter.class.getSimpleName();

    private static CrashReporter instance;

    /**
     * Preference file that holds the per-key report counters, popup counters and last-report
     * timestamps that shouldReport and getCollectorMode share.
     */
    private final String prefName = "crash_config";
    private final Context context;
    /**
     * Replaced in the constructor by PluginApplication.getProcessName(). It prefixes every config
     * and counter key, so each process counts its crashes separately.
     */
    private String processName = "unknow";

    /**
     * maxCount is the number of reports allowed per window, intervalMillis is the window length
     * (default 24*60*60*1000 = 86,400,000), and popMaxCount is the number of times the collector
     * is shown before it switches to hidden.
     */
    private class CrashLimits {
        public CrashLimits() {
        }

        public long maxCount = 5;
        public long intervalMillis = 24 * 60 * 60 * 1000;
        public long popMaxCount = 5; // 弹窗次数上限
    }

    /**
     * One mutable set of limits for all crash types. Each call to loadLimits overwrites it, and
     * the callback methods read whatever was loaded last.
     */
    private final CrashLimits limits = new CrashLimits();

    private CrashReporter(Context context) {
        this.context = context;
        DockerApplication.getAppContext();
        processName = PluginApplication.getProcessName();
    }

    /**
     * Holding the class lock makes construction and callback registration happen exactly once per
     * process. Only the application context is kept.
     */
    public static CrashReporter getInstance(Context context) {
        synchronized (CrashReporter.class) {
            if (instance == null) {
                instance = new CrashReporter(context.getApplicationContext());
                // Field initializers run before the constructor body, so callback is already
                // non-null when it is registered here.
                CrashReportManager.getInstance(context.getApplicationContext()).registerCallback(instance.callback);
            }
            return instance;
        }
    }

    public void initBreakpad() {
        try {
            String breakpadDir = CrashReportManager.getInstance(context).getBreakpadDir();

            // Breakpad is started only when the manager returns a non-empty directory, and that
            // directory is created first. Any exception is swallowed, so a failure here also skips
            // the receiver registration.
            if (!TextUtils.isEmpty(breakpadDir)) {
                new File(breakpadDir).mkdirs();
                Breakpad.init(CrashReportManager.getInstance(context).getBreakpadDir());
            }
            // The receiver is registered only in the core service process, so a network change
            // starts one upload, not one per process.
            if (ProcessType.isCoreServiceProcess()) {
                registerNetworkReceiver();
            }
        } catch (Exception e) {
        }
    }

    public int sendReport(Map<String, String> custom, boolean synchronous) {
        return CrashReportManager.getInstance(context).sendReport(custom, synchronous);
    }

    public static int reportEvent(String key, String value) {
        return CrashReportManager.getInstance(DockerApplication.getAppContext()).reportEvent(key, value);
    }

    /**
     * The JSON needs all three keys "max", "interval" and "popmax", for example
     * {"max":3,"interval":3600000,"popmax":1}. getLong throws when a key is missing or not
     * numeric. The code then falls through to the defaults below, which also replace any fields
     * that were already set.
     */
    private void loadLimits(int ctype) {
        try {
            CrashConfig crashConfig = new CrashConfig(context);
            String value = crashConfig.getConfigValue(processName + "_" + ctype);
            if (!TextUtils.isEmpty(value)) {
                JSONObject jsonObject = new JSONObject(value);
                limits.maxCount = jsonObject.getLong("max");
                limits.intervalMillis = jsonObject.getLong("interval");
                limits.popMaxCount = jsonObject.getLong("popmax");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        limits.maxCount = 5;
        limits.popMaxCount = 5;
        limits.intervalMillis = 24 * 60 * 60 * 1000;
    }

    /**
     * Prints each throwable in the cause chain in turn. The loop stops at a null cause or when a
     * cause points back to the original object. A non-empty String payload is logged as is, and
     * any other type prints only the banner lines.
     */
    private void printCrash(Object ex) {
        Log.e(TAG, "----------Crash Handler Print Begin----------");
        if (ex != null && ex instanceof Throwable) {
            Throwable e = (Throwable) ex;
            if (e.getStackTrace() != null) {
                try{
                    do {
                        e.printStackTrace();
                        e = e.getCause();
                    } while (e != null && e != ex);
                }catch (Exception e1){
                    Log.e(TAG, "stack trace exception:" , e1);
                }
            }
        } else if (ex != null && ex instanceof String && !TextUtils.isEmpty((String) ex)) {
            Log.e("CrashHandler",(String) ex);
        }
        Log.e(TAG, "----------Crash Handler Print End----------");
    }

    private final CrashCallback callback = new CrashCallback() {
        @Override
        public String getVersion() {
            return "1.0.0.1016";
        }

        @Override
        public String getProductName() {
            return "msdockerx";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public Map<String, String> getExtraParams(int ctype, Thread thread, Object ex) {
            Map<String, String> params = new HashMap<>();
            try {
                if (DockerApplication.isPluginProcess()) {
                    String packageName = DockerApplication.getPluginDefaultPackageName();
                    PackageInfo packageInfo = LanroVex.pluginManager().getPackageInfo(packageName, 0);
                    if (packageInfo != null) {
                        params.put("plugin_ver", packageInfo.versionName + "->" + packageInfo.versionCode);
                        params.put("InsType", String.valueOf(LanroVex.pluginManager().getInstallType(packageName)));
                    } else {
                        params.put("plugin_Ver", "null");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }

        @Override
        public Map<String, String> getCustomInfo(int ctype, Thread thread, Object ex) {
            return new HashMap<>();
        }

        @Override
        public void onUncaughtException(int ctype, Thread thread, Object ex) {
            StatisticsReporter.reportSimpleEvent("uncaught_exception");
            loadLimits(ctype);
            printCrash(ex);
        }

        @Override
        public void onCrashCollected(int ctype, String path, CollectorMode mode, Thread thread, Object ex) {
            Intent intent = new Intent("com.qihoo.magic.xposed.PACKAGE_EXCEPTION");
            intent.setData(Uri.parse("package:" + DockerApplication.getPluginDefaultPackageName()));
            HookFactory.getInstance().setHookEnable(false);
            context.sendBroadcast(intent);
        }

        @Override
        public void onStatistics(int[] year, int[] month, int[] day) {

        }

        @Override
        public boolean shouldReport(int ctype, Thread thread, Object ex) {
            boolean bRes = false;
            String maxCountName = String.format("%s_maxcount", processName + "_" + ctype);
            String timeName = String.format("%s_timestamp", processName + "_" + ctype);
            String popMaxCountName = String.format("%s_popcount", processName + "_" + ctype);

            long count = Pref.getSharedPreferences(prefName).getLong(maxCountName, 0);
            long lastTimestamp = Pref.getSharedPreferences(prefName).getLong(timeName, System.currentTimeMillis());
            long currentTimestamp = System.currentTimeMillis();

            // When the window has passed, the popup counter is cleared and count is treated as 0.
            // This crash is then stored as 1 and reported. Example: intervalMillis=86,400,000 and
            // the last report was 25 hours ago gives a reset.
            if (Math.abs(currentTimestamp - lastTimestamp) >= limits.intervalMillis) {
                // reset counts
                Pref.getSharedPreferences(prefName).edit().putLong(popMaxCountName, 0).commit();
                count = 0;
            }

            // The counter rises even for refused reports. With maxCount=5, calls that see counts 0
            // to 4 return true, and the sixth and later return false until the window passes.
            Pref.getSharedPreferences(prefName).edit().putLong(maxCountName, count + 1).commit();
            if (count < limits.maxCount) {
                bRes = true;
                // The timestamp is updated only on an allowed report, so the window is measured
                // from the last report that went through.
                Pref.getSharedPreferences(prefName).edit().putLong(timeName, System.currentTimeMillis()).commit();
            }
            return bRes;
        }

        @Override
        public CollectorMode getCollectorMode(int ctype, Thread thread, Object ex) {
            String popMaxCountName = String.format("%s_popcount", processName + "_" + ctype);
            long count = Pref.getSharedPreferences(prefName).getLong(popMaxCountName, 0);
            Pref.getSharedPreferences(prefName).edit().putLong(popMaxCountName, (count + 1)).commit();
            if (count >= limits.popMaxCount) {
                return CollectorMode.emHideCollector;
            } else {
                return CollectorMode.emCollector;
            }
        }

        @Override
        public String getCrashFilePath(int ctype, Thread thread, Object ex) {
            // The file name is the current time in milliseconds. ctype 1 goes under the dump
            // directory and every other type under the log directory.
            String fileName = String.valueOf(System.currentTimeMillis());
            if (ctype == 1) {
                return CrashReportManager.getInstance(context).getDumpDir() + fileName;
            } else {
                return CrashReportManager.getInstance(context).getLogDir() + fileName;
            }
        }
    };

    /**
     * Set on the receiver thread and cleared by the upload worker or by the catch blocks. volatile
     * makes the change visible across those threads, and the flag stops a second connect event
     * from starting an overlapping upload.
     */
    private volatile boolean uploadInProgress = false; // 是否处于上传过程了

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The upgrade-alert action carries this package's name as a suffix. onReceive matches it
        // by prefix.
        filter.addAction("ACTION_APP_UPGRADE_ALERT_" + context.getPackageName());
        context.registerReceiver(networkReceiver, filter);
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.startsWith("ACTION_APP_UPGRADE_ALERT_")) {
                    // Upgrade alerts are handled by AlertUploader with the reporter's own stored
                    // context and the shared callback, not by the network path.
                    AlertUploader uploader = new AlertUploader(CrashReporter.this.context, intent, callback);
                    uploader.upload();
                } else {
                    NetworkInfo net = null;
                    Parcelable obj = IntentExtras.getParcelableExtraSafe(intent, "networkInfo");
                    if (obj != null) {
                        net = (NetworkInfo) obj;
                    }
                    // An upload starts only when the networkInfo extra is present and its state is
                    // CONNECTED.
                    if (null != net && NetworkInfo.State.CONNECTED == net.getState()) {
                        if (!uploadInProgress) {
                            try {
                                uploadInProgress = true;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The worker waits 5 seconds after the connect event
                                            // before sending. An interrupted sleep is logged and
                                            // the upload still goes ahead.
                                            Thread.sleep(5 * 1000);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // A synchronous send on the worker thread, so the flag
                                            // is cleared only once the upload call has returned or
                                            // thrown.
                                            CrashReporter.getInstance(DockerApplication.getAppContext()).sendReport(null, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        uploadInProgress = false;
                                    }
                                }).start();
                            } catch (Exception e) {
                                // If the thread cannot be started, the flag is cleared so a later
                                // connect event can try again.
                                uploadInProgress = false;
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                uploadInProgress = false;
                e.printStackTrace();
            }
        }
    };
}
