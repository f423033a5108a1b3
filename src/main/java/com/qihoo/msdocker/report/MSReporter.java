/*
 * Wraps the QHStatAgent statistics SDK behind static methods. init configures QHConfig (storage
 * base path, version name, file naming, report servers), then calls QHStatAgent.init and
 * optionally sends survival feedback. The other methods pass their arguments unchanged to the
 * matching QHStatAgent call. The exceptions are onResume and onPause, which record lifecycle
 * events under the application context with the component's simple class name as the label. Config
 * groups the SDK's logging and channel switches.
 */
package com.qihoo.msdocker.report;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.utils.ReportUtils;
import com.dralerio.helper.Log;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.QHStatAgent.SamplingPlan;
import com.qihoo.sdk.report.ReportServerAddress;

import java.io.File;
import java.util.HashMap;

public class MSReporter {

    /**
     * synchronized on the class, so concurrent callers configure and initialize one at a time.
     * Every Throwable, including errors from the SDK, is logged and swallowed, so init never
     * throws.
     */
    public synchronized static void init(Context context) {
        try {
            // The SDK base path moves to the origin_sdcard folder under external storage only in a
            // process that DockerClient reports as having a virtual pid, and only when external
            // storage is mounted. Otherwise the SDK's default base path stays.
            if (DockerClient.hasVirtualPid()) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File sdRoot = Environment.getExternalStorageDirectory();
                    if (sdRoot != null) {
                        QHConfig.setBasePath(Environment.getExternalStorageDirectory() + "/origin_sdcard");
                    }
                }
            }
            QHConfig.setVersionName(LanroVex.appVersionName);
            QHConfig.setFileNameUseAppkey(true);
            QHConfig.setReportServer(new ReportServerAddress(
                    "http://g.stats.example",
                    "http://gf.stats.example",
                    "http://gc.stats.example"
            ));

            // All QHConfig settings above are applied before this call.
            QHStatAgent.init(context);
            // Survival feedback is sent only after init, and only when
            // ReportUtils.shouldReportSurvival allows it.
            if (ReportUtils.shouldReportSurvival()) {
                QHStatAgent.survivalFeedback(context);
            }
        } catch (Throwable ex) {
            Log.e("MSReporter", "", ex);
        }
    }

    /**
     * Records one activity_on_resume event labelled with the activity's simple class name, e.g.
     * "MainActivity", with count 1, upload level L9 and sampling plan A. The activity supplies
     * only the label; the event is sent with PluginApplication's context. A null activity throws
     * NullPointerException.
     */
    public static void onResume(Activity activity) {
        QHStatAgent.onEvent(PluginApplication.getAppContext(), "activity_on_resume", activity.getClass().getSimpleName(), 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
    }

    /**
     * Mirrors onResume for activity_on_pause, taking the label from whatever Context is passed in.
     */
    public static void onPause(Context context) {
        QHStatAgent.onEvent(PluginApplication.getAppContext(), "activity_on_pause", context.getClass().getSimpleName(), 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.A);
    }

    // Event
    public static void onEvent(Context context, String eventID) {
        QHStatAgent.onEvent(context, eventID);
    }

    public static void onEvent(Context context, String eventID, HashMap<String, String> map) {
        QHStatAgent.onEvent(context, eventID, map);
    }

    public static void onEvent(Context context, String eventID, HashMap<String, String> map, int du) {
        QHStatAgent.onEvent(context, eventID, map, du);
    }

    public static void onEvent(Context context, String eventID, HashMap<String, String> map, int du,
                               DataUploadLevel level, SamplingPlan plan) {
        QHStatAgent.onEvent(context, eventID, map, du, level, plan);
    }

    /**
     * This is the full form, adding tab information and an A/B test tag; the shorter overloads
     * above pass fewer of these values through.
     */
    public static void onEvent(Context context, String eventID,
                               HashMap<String, String> map, int du, DataUploadLevel level,
                               SamplingPlan plan, String tabInfo, AbTestTag abTestTags) {
        QHStatAgent.onEvent(context, eventID, map, du, level, plan, tabInfo, abTestTags);
    }


    // Count Event
    public static void onEvent(Context context, String eventID, int du) {
        QHStatAgent.onEvent(context, eventID, du);
    }

    /**
     * In these count overloads tabInfo comes before eventID. So (context, "x", 2) resolves to the
     * (eventID, du) form, while (context, "t", "x", 2) treats "t" as tabInfo.
     */
    public static void onEvent(Context context, String tabInfo, String eventID,
                               int du) {
        QHStatAgent.onEvent(context, tabInfo, eventID, du);
    }

    public static void onEvent(Context context, String tabInfo, String eventID,
                               int du, DataUploadLevel level, SamplingPlan plan) {
        QHStatAgent.onEvent(context, tabInfo, eventID, du, level, plan);
    }

    // Status Event
    public static void onStatusEvent(Context context, String category, int value) {
        // Status events carry an integer value under a category, optionally under a key within it.
        QHStatAgent.onStatusEvent(context, category, value);
    }

    public static void onStatusEvent(Context context, String category, String key, int value) {
        QHStatAgent.onStatusEvent(context, category, key, value);
    }

    public static void onStatusEvent(Context context, String category, String key, int value,
                                     SamplingPlan plan, String tags, AbTestTag abTestTag) {
        QHStatAgent.onStatusEvent(context, category, key, value, plan, tags, abTestTag);
    }

    // onError
    public static void onError(Context context) {
        QHStatAgent.onError(context);
    }

    public static void onError(Context context, String error) {
        QHStatAgent.onError(context, error);
    }

    public static void onError(Context context, String errorID, String error) {
        QHStatAgent.onError(context, errorID, error);
    }

    // Config
    public static class Config {
        public static void enableLogging(boolean debugOn) {
            // Switches the SDK's own logging on or off.
            QHStatAgent.setLoggingEnabled(debugOn);
        }

        public static void setChannel(Context context, String channel) {
            QHStatAgent.setChannel(context, channel);
        }


    }

}
