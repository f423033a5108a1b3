/*
 * Bridges the ad SDK's external-ad callbacks for the DOTTING_ICON source to an Apull app request.
 * loadExtAd fetches a template list, keeps the first TemplateApullApp and its single app item in
 * fields, and reports success or failure to the caller on the UI thread. Later show and click
 * callbacks act only when the item they carry has the stored unique_id, so they depend on an
 * earlier successful load. Exposure and click reports go out once per loaded template through its
 * pv_reported and click_reported flags, and a 500 ms debounce guards repeated download clicks.
 */
package com.qihoo.magic.ad;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.xposek.R;
import com.qihoo.msadsdk.comm.i.MSEXTI;
import com.qihoo.msadsdk.comm.source.MSSource;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.UiThreadUtils;
import com.qihoo360.newssdk.apull.protocol.ApullReportManager;
import com.qihoo360.newssdk.apull.protocol.ApullRequestManager;
import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;
import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.apull.view.action.ApullActionJump;
import com.qihoo360.newssdk.apull.view.utils.ApullDownloadUtil;
import com.qihoo360.newssdk.export.request.RequestExport;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import java.util.List;

import magic.AdSwitch;
import magic.ApullAppAdManager;
import magic.StatisticsReporter;

class DjIconAdHandler implements MSEXTI.ExtAdRequest {

    /**
     * Template and item from the most recent response. Both are cleared at the start of each
     * response, and appItem is set only when the template holds exactly one app.
     */
    private TemplateApullApp apullApp;
    private ApullAppItem appItem;
    /**
     * Uptime of the last accepted download click, read and updated by isDoubleClick.
     */
    private long lastClickTime;

    @Override
    public void loadExtAd(MSSource source, Object param, Object currentId, final MSEXTI.ExtAdResponse response) {
        if (source == MSSource.DOTTING_ICON) {
            // For this source, param and currentId are cast to int, so they must be Integers.
            // Other sources are ignored and never get a response.
            requestAd((int) param, (int) currentId, response);
        }
    }

    @Override
    public void onExtAdClicked(MSSource source, MSEXTI.ExtAdItem adItem) {
        if (source == MSSource.DOTTING_ICON) {
            handleAdClick(DockerApplication.getAppContext(), adItem);
        }
    }

    @Override
    public void onExtAdShow(MSSource source, MSEXTI.ExtAdItem item) {
        // Unlike load and click, exposure handling is not filtered by source.
        reportExposure(item);
    }



    /**
     * Nothing is requested, and the response is never called, unless ads are allowed, the plugin
     * manager is connected and the ad switch is on.
     */
    private void requestAd(int sceneId, int subSceneId, final MSEXTI.ExtAdResponse response) {

        if (ApullAppAdManager.getInstance().isAdAllowed()
                && LanroVex.pluginManager().isConnected()
                && AdSwitch.getInstance().isEnabled()) {
            StatisticsReporter.reportSimpleEvent("dotting_icon_sp_data_request");

            RequestExport.requestApull(DockerApplication.getAppContext(), sceneId, subSceneId, 0, "youlike", null, new ApullRequestManager.Listener() {
                @Override
                public void onResponse(ApullRequestBase apullRequestBase, List<TemplateBase> modelList, int retCode) {
                    StatisticsReporter.reportStatusEvent("query_dj_icon_apps_data",
                            (modelList != null) ? modelList.size() : 0);

                    // Cleared first so that an empty or failed response leaves no stale item for
                    // later show or click callbacks to match.
                    apullApp = null;
                    appItem = null;
                    if (modelList != null && modelList.size() > 0) {
                        // Only the first TemplateApullApp in the list is kept, and other template
                        // types are skipped.
                        for (TemplateBase model : modelList) {
                            if (model instanceof TemplateApullApp) {
                                apullApp = (TemplateApullApp) model;
                                break;
                            }
                        }
                    }

                    if (apullApp != null) {
                        List<ApullAppItem> apps = apullApp.app_list;
                        // A template with zero or several apps counts as a failure. For example, a
                        // list of two apps falls through to onExtAdLoadFailed with apullApp still
                        // set and appItem still null.
                        if (apps != null && apps.size() == 1) {
                            final ApullAppItem loaded = apps.get(0);
                            appItem = loaded;
                            // Both outcomes are posted through UiThreadUtils, so the response is
                            // called on the UI thread.
                            UiThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    response.onExtAdLoadSuccess(new MSEXTI.ExtAdItem(loaded.unique_id,
                                            loaded.app_name, loaded.image_url,
                                            loaded.short_desc, loaded.long_desc));
                                }
                            });
                            // Returning here skips the failure callback below.
                            return;
                        }
                    }

                    UiThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            response.onExtAdLoadFailed();
                        }
                    });
                }
            });
        }
    }

    private void reportExposure(@NonNull MSEXTI.ExtAdItem item) {

        // This event is recorded for every shown item, even one that doesn't match the stored ad.
        StatisticsReporter.reportEvent("magicapull_report_dj_pv", item.getAppName());

        // The SDK exposure reports need a matching unique_id and are sent once per template.
        // pv_reported is set before reporting, so repeated show callbacks for the same template
        // are ignored.
        if (apullApp != null && appItem != null && !apullApp.pv_reported
                && appItem.unique_id.equals(item.getUniqueId())) {

            apullApp.pv_reported = true;
            ApullReportManager.reportApullSspAppPv(DockerApplication.getAppContext(), apullApp);
            ApullReportManager.reportApullDjAppPv(DockerApplication.getAppContext(), apullApp);
            ApullReportManager.reportApullWifiDjAppPv(DockerApplication.getAppContext(), apullApp);

            StatisticsReporter.reportSimpleEvent("dotting_icon_sp_display");
        }

    }

    private void handleAdClick(Context context, MSEXTI.ExtAdItem adItem) {
        // A click acts only on the currently stored item with form_type 0. Any other click is
        // dropped silently.
        if (apullApp != null && appItem != null
                && appItem.unique_id.equals(adItem.getUniqueId())
                && appItem.form_type == 0) {

            // A banner_click of 2 or 3 opens the app detail page, and any other value starts a
            // download.
            if (appItem.banner_click != 2 && appItem.banner_click != 3) {
                handleDownloadClick(context);
            } else {
                ApullReportManager.reportApullSspAppDetail(context, apullApp);
                ApullActionJump.actionJumpAppDetail(context, apullApp);
            }
        }

    }

    private void handleDownloadClick(Context context) {
        // A click within 500 ms of the last accepted one does nothing.
        if (!isDoubleClick()) {

            // Click reports go out once per template, but each accepted click starts the download
            // again.
            if (!apullApp.click_reported) {
                apullApp.click_reported = true;
                ApullReportManager.reportApullSspAppClick(context, apullApp);
                ApullReportManager.reportApullDjAppClick(context, apullApp);
                ApullReportManager.reportApullWifiDjAppClick(context, apullApp);
                StatisticsReporter.reportSimpleEvent("dotting_icon_sp_download");
            }

            ApullDownloadUtil.startDownloadApp(context, apullApp, appItem);
            // Any Throwable from building or showing the toast is swallowed, so it can't affect
            // the download that has already started.
            try {
                Toast.makeText(context, context.getResources()
                        .getString(R.string.newssdk_app_start_downloading, appItem.app_name), Toast.LENGTH_SHORT).show();
            } catch (Throwable ignore) {
            }
        }
    }

    private boolean isDoubleClick() {
        long curTime = SystemClock.uptimeMillis();
        boolean isDoubleClick;
        // Math.abs also rejects a stored time later than now. lastClickTime moves only on accepted
        // clicks, so with clicks at 0, 300 and 600 ms, the one at 300 is rejected and the one at
        // 600 is accepted, being 600 ms after 0.
        if (Math.abs(curTime - lastClickTime) < 500) {
            isDoubleClick = true;
        } else {
            isDoubleClick = false;
            lastClickTime = curTime;
        }
        return isDoubleClick;
    }

}
