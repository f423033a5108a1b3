package magic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.magic.DockerApplication;
import com.qihoo.msdocker.report.MSReporter;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.TimeZone;

/**
 * The app's statistics calls; each forwards to MSReporter. An event reported with a value carries
 * the value as the event's label.
 */
public class StatisticsReporter {

    public static final String ADD_PACKAGE_EVENT = "main_add_package";

    private static final String PREF_DAILY_PREFIX = "stat_daily_";

    private static Context context() {
        return DockerApplication.getAppContext();
    }

    private static void event(String eventId) {
        MSReporter.onEvent(context(), eventId);
    }

    private static void event(String eventId, String value) {
        MSReporter.onEvent(context(), value, eventId, 1);
    }

    public static void reportSimpleEvent(String eventId) {
        event(eventId);
    }

    public static void reportMagicEventPrefixed(String eventId) {
        event("magic_" + eventId);
    }

    public static void reportEventShown(String eventId) {
        event(eventId + "_show");
    }

    public static void reportEventConfirm(String eventId) {
        event(eventId + "_confirm");
    }

    public static void reportStatusEvent(String category, int value) {
        MSReporter.onStatusEvent(context(), category, value);
    }

    public static void reportEvent(String eventId, String value) {
        event(eventId, value);
    }

    /** Reports the event at most once per calendar day. */
    public static void reportDailyLimited(String eventId) {
        SharedPreferences prefs = Pref.getDefaultSharedPreferences();
        long now = System.currentTimeMillis();
        long today = (now + TimeZone.getDefault().getOffset(now)) / (24 * 60 * 60 * 1000L);
        if (prefs.getLong(PREF_DAILY_PREFIX + eventId, -1) == today) {
            return;
        }
        prefs.edit().putLong(PREF_DAILY_PREFIX + eventId, today).apply();
        event(eventId);
    }

    public static void reportBannerItemClick(String key) {
        event("banner_item_click", key);
    }

    public static void reportBannerItemView(String key) {
        event("banner_item_view", key);
    }

    public static void reportSleep() {
        event("main_speed_up");
    }

    public static void reportUserMemInfo(int totalMemGb, int appMemMb) {
        MSReporter.onStatusEvent(context(), "user_mem_info", "total_gb", totalMemGb);
        MSReporter.onStatusEvent(context(), "user_mem_info", "app_mb", appMemMb);
    }

    public static void reportShowWechatAccount(String account) {
        event("wechat_account_show", account);
    }

    public static void reportFollowWechatAccount(String account) {
        event("wechat_account_follow", account);
    }

    public static void reportClickWechatAccount(String account) {
        event("wechat_account_click", account);
    }

    public static void reportMainPopupwin() {
        event("main_popupwin_show");
    }

    public static void reportRemovePackageFromPopupwin(String packageName) {
        event("main_popupwin_remove_package", packageName);
    }

    public static void reportClickCloseAd() {
        event("ad_click_close");
    }

    public static void reportClickMissClose() {
        event("ad_click_miss_close");
    }

    public static void reportClickDoCloseAd() {
        event("ad_click_do_close");
    }

    public static void reportPluginColdStartTime(String packageName, int elapsedMs) {
        MSReporter.onStatusEvent(context(), "plugin_cold_start_time", packageName, elapsedMs);
    }

    public static void reportLaunchPackageFromShortcut(String packageName) {
        event("launch_package_from_shortcut", packageName);
    }

    public static void reportLaunchPackageFromMain(String packageName) {
        event("launch_package_from_main", packageName);
    }

    public static void reportMainActivityException(String detail) {
        event("main_activity_exception", detail);
    }

    public static void reportRecommendInstallAdd() {
        event("recommend_install_add");
    }

    public static void reportRecommendInstallCount(int count) {
        MSReporter.onStatusEvent(context(), "recommend_install_count", count);
    }

    public static void reportAddPackageListEmptyShown() {
        event("add_package_list_empty_show");
    }

    public static void reportAddPackageListEmptyConfirm() {
        event("add_package_list_empty_confirm");
    }

    public static void reportAddWhiteListPackage(String packageName) {
        event("clean_white_list_add", packageName);
    }

    public static void reportForceStopPackage(String packageName) {
        event("task_force_stop", packageName);
    }

    public static void reportGuideAuthorityConfirm(int guideType) {
        event("guide_authority_confirm", String.valueOf(guideType));
    }

    public static void reportActivityGuideInstallV2(String action) {
        event("guide_install_v2", action);
    }

    public static void reportBuildVersionFromSetting() {
        event("build_version_from_setting");
    }

    public static void reportLaunchActivity(Activity activity) {
        event("launch_activity", activity.getClass().getSimpleName());
    }

    public static void onActivityResume(Activity activity) {
        MSReporter.onResume(activity);
    }

    public static void onActivityPause(Activity activity) {
        MSReporter.onPause(activity);
    }
}
