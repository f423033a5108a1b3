package magic;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.ad.AdPolicy;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.newssdk.apull.protocol.ApullReportManager;
import com.qihoo360.newssdk.apull.protocol.ApullRequestManager;
import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;
import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.apull.view.action.ApullActionJump;
import com.qihoo360.newssdk.apull.view.utils.ApullDownloadUtil;
import com.qihoo360.newssdk.export.request.RequestExport;
import com.qihoo360.newssdk.protocol.model.TemplateBase;
import com.qihoo360.newssdk.support.cache.TemplateCacheUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fetches one app ad from the Apull SDK, loads its image, and handles the ad's clicks, page-view
 * reports and no-ad periods.
 */
public class ApullAppAdManager implements ImageLoadingListener {
    public interface ResultCallback {
        void onDrawableReady(@NonNull AdViewData ad);
    }

    private final static String TAG = ApullAppAdManager.class.getSimpleName();

    /**
     * volatile is required for the double-checked locking in getInstance.
     */
    private volatile static ApullAppAdManager instance;

    private final static long clickIntervalMs = 500;
    /**
     * 14 days = 1,209,600,000 ms.
     */
    private final static long RECENTLY_DOWNLOADED_PERIOD = 14 * AlarmManager.INTERVAL_DAY;
    private long lastClickTime;
    private boolean enabled = true;

    private TemplateApullApp appData;
    private ApullAppItem appItem;
    private List<TemplateBase> templates;
    private WeakReference<ResultCallback> listener;
    private String extraData = null;
    private boolean playAnimation;

    private ApullAppAdManager() {
        com.qihoo360.mobilesafe.newssdk.NewsSdkManager.getInstance().init();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static ApullAppAdManager getInstance() {
        if (instance == null) {
            synchronized (ApullAppAdManager.class) {
                if (instance == null) {
                    instance = new ApullAppAdManager();
                }
            }
        }

        return instance;
    }

    public void requestAd() {
        if (!isAdAllowed()) {
            return;
        }

        RequestExport.requestApull(com.qihoo.magic.DockerApplication.getAppContext(), 6513, 0, 0,
                "youlike", null, new ApullRequestManager.Listener() {
                    @Override
                    public void onResponse(ApullRequestBase apullRequest, List<TemplateBase> templateBases, int i) {
                        // appData is only replaced when an app template with a usable item is
                        // found. Any other response keeps the previous appData and appItem.
                        templates = templateBases;
                        TemplateApullApp found = null;
                        StatisticsReporter.reportStatusEvent("query_news_from_apps_data",
                                templateBases != null ? templateBases.size() : 0);
                        if (templates != null && templates.size() > 0) {
                            for (TemplateBase t : templates) {
                                if (t instanceof TemplateApullApp) {
                                    found = (TemplateApullApp) t;
                                    break;
                                }
                            }
                        }

                        if (found == null) {
                            return;
                        }

                        final List<ApullAppItem> appItems = found.app_list;
                        // Only a response with exactly one app item is used.
                        if (appItems == null || appItems.size() != 1) {
                            return;
                        }

                        appData = found;
                        appItem = appItems.get(0);
                        ImageLoaderHelper.getInstance().loadImage(appItem.image_url, ApullAppAdManager.this);
                    }
                });
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (appItem == null) {
            return;
        }

        // The callback is held weakly. The caller must keep its own strong reference, or the
        // result is silently dropped.
        ResultCallback callback = listener != null ? listener.get() : null;
        if (callback != null) {
            AdViewData ad = new AdViewData(appItem.app_name, new BitmapDrawable(null, loadedImage));
            ad.uniqueId = appItem.unique_id;
            playAnimation = true;

            callback.onDrawableReady(ad);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /** True from the arrival of a new ad until a cell has played its icon animation. */
    public boolean shouldPlayAnimation() {
        return playAnimation;
    }

    public void setPlayAnimation(boolean playAnimation) {
        this.playAnimation = playAnimation;
    }

    public void setListener(ResultCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void onAdClicked(Context context, AdViewData ad) {
        // Clicks on an ad other than the current item, or with a non-zero form_type, are ignored.
        if (appData == null || !appItem.unique_id.equals(ad.uniqueId) || appItem.form_type != 0) {
            return;
        }

        // banner_click values 2 and 3 open the detail page directly, with no throttle and no
        // download.
        if (appItem.banner_click == 2 || appItem.banner_click == 3) {
            ApullReportManager.reportApullSspAppDetail(context, appData);
            ApullActionJump.actionJumpAppDetail(context, appData);//直接落详情页
        } else {
            handleClick(context);
        }
    }

    private void handleClick(Context context) {
        if (isClickThrottled()) {
            return;
        }

        // The click reports go out once per appData. The flag is set and the cached template
        // refreshed before reporting, so repeat clicks only restart the download.
        if (!appData.click_reported) {
            appData.click_reported = true;
            TemplateCacheUtil.refresh(appData);

            ApullReportManager.reportApullSspAppClick(context, appData);
            ApullReportManager.reportApullDjAppClick(context, appData);
            ApullReportManager.reportApullWifiDjAppClick(context, appData);
        }

        ApullDownloadUtil.startDownloadApp(context, appData, appItem);
        // A failure to show the toast must not affect the download that has already started.
        try {
            Toast.makeText(context, context.getResources().getString(R.string.newssdk_app_start_downloading, appItem.app_name), Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }

    }

    private boolean isClickThrottled() {
        // uptimeMillis is used because it does not jump when the wall clock is changed. Throttled
        // clicks do not move lastClickTime, so the 500 ms window counts from the last accepted
        // click.
        long curTime = SystemClock.uptimeMillis();
        if (Math.abs(curTime - lastClickTime) < clickIntervalMs) {
            return true;
        } else {
            lastClickTime = curTime;
            return false;
        }
    }

    public boolean isAdAllowed() {
        // The checks short-circuit, so the config singleton is not touched while offline.
        if (!HttpUtil.isNetworkConnected(com.qihoo.magic.DockerApplication.getAppContext())
                || !ApullAdConfig.getInstance().canShowAd()
                || !AdPolicy.isAdEnabled(3)) {
            return false;
        }

        return true;
    }

    public void reportPv(@NonNull AdViewData ad) {
        if (ad.reported) {
            return;
        }

        // The flag is set first, so each AdViewData reports at most once. The SDK reports below
        // only fire when the ad still matches the current item.
        ad.reported = true;
        StatisticsReporter.reportEvent("magicapull_report_dj_pv", ad.buildParams());

        if (appData == null || !appItem.unique_id.equals(ad.uniqueId)) {
            return;
        }

        ApullReportManager.reportApullSspAppPv(com.qihoo.magic.DockerApplication.getAppContext(), appData);
        ApullReportManager.reportApullDjAppPv(com.qihoo.magic.DockerApplication.getAppContext(), appData);
        ApullReportManager.reportApullWifiDjAppPv(com.qihoo.magic.DockerApplication.getAppContext(), appData);
    }

    public void onDownloadResult(int errorCode, String params) {
        if (ReleaseConfig.forceInternational) {
            Log.i(TAG, "download result:" + errorCode);
        }

        switch (errorCode) {
            // Only these two codes start or extend the 14-day no-ad period. Every code is still
            // reported below.
            case 202:
            case 205:
                Pref.getDefaultSharedPreferences().edit()
                        .putLong("no_ad_start_time_by_download", System.currentTimeMillis())
                        .apply();
                addNoAdPeriod(RECENTLY_DOWNLOADED_PERIOD);
                break;
        }

        StatisticsReporter.reportEvent("magic_apull_ad_" + errorCode, params);
    }

    /**
     * 是否最近下载过
     *
     * @return true：最近下载过，否则没下载过
     */
    public static boolean isRecentlyDownloaded() {
        final long curTime = System.currentTimeMillis();
        final long recentlyDownloadTime = Pref.getDefaultSharedPreferences()
                .getLong("no_ad_start_time_by_download", 0);

        // abs() means a stored time up to 14 days in the future also counts as recent. When
        // nothing is stored, the default 0 gives false.
        return Math.abs(curTime - recentlyDownloadTime) < RECENTLY_DOWNLOADED_PERIOD;
    }

    /**
     * 是否在免广告期
     *
     * @return true：在免广告期，否则不在免广告期
     */
    public synchronized boolean isNoAdPeriod() {
        SharedPreferences prefs = Pref.getDefaultSharedPreferences();
        long now = System.currentTimeMillis();
        long start = prefs.getLong("no_ad_start_time", 0);
        long end = prefs.getLong("no_ad_end_time", 0);

        // Both bounds are exclusive. When nothing is stored, both are 0, which always gives false.
        return start < now && now < end;
    }

    /**
     * 添加（设置）免广告期
     *
     * @param period 免广告期，单位：ms
     */
    public synchronized void addNoAdPeriod(long period) {
        SharedPreferences prefs = Pref.getDefaultSharedPreferences();
        // An active period is extended from its current end, so adding 14 days to a period ending
        // at T gives T+14d. Otherwise a new period starts now.
        if (isNoAdPeriod()) {
            long end = prefs.getLong("no_ad_end_time", 0);

            prefs.edit().putLong("no_ad_end_time", end + period).apply();
        } else {
            long now = System.currentTimeMillis();

            prefs.edit().putLong("no_ad_start_time", now)
                    .putLong("no_ad_end_time", now + period).apply();
        }

        Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_ad_service", false).apply();
    }

    public void setSourceId(String ext) {
        extraData = ext;
    }

    public String getExtraData() {
        return extraData;
    }

}
