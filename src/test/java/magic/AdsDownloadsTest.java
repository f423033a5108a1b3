package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.GuideInstallPackageActivity;
import com.qihoo.magic.GuideInstallPackageService;
import com.qihoo.magic.push.PushConfig;
import com.qihoo.magic.push.PushManager;
import com.qihoo.magic.push.PushPolicy;
import com.qihoo.magic.push.PushTransferService;
import com.qihoo.magic.toolbox.ToolboxManager;
import com.qihoo.magic.toolbox.ToolboxLoader;
import com.qihoo.magic.ui.GuideInstallPackageV2Activity;
import com.qihoo.magic.xposek.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import localserver.DownloadServer;

/**
 * Ads, promotions and downloads: the tests run against the download server stand-in,
 * which serves src/test/resources/server under the fixture host dl.magic.example.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsDownloadsTest {
    private static final String HOST = "dl.magic.example";
    private static final String APK_MD5 = "112bfac37e83320245a267cc502561e8";
    private DownloadServer server;

    @Before
    public void startServer() throws Exception {
        server = DownloadServer.start(new File("src/test/resources/server"));
        localserver.NewsFeedServer.start();
    }

    @Test
    public void homeGridShowsTheAppAdWhoseShowAndClickAreReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.qihoo360.mobilesafe.ipcpref.Pref.getSharedPreferences("ad_policy").edit().putBoolean("position_3", true).commit();
        com.qihoo360.mobilesafe.ipcpref.Pref.getDefaultSharedPreferences().edit().putBoolean("ad_switch_enabled", true).commit();
        addToSpace(app, "com.example.notes");

        com.qihoo.magic.MainActivity main = Robolectric.buildActivity(com.qihoo.magic.MainActivity.class).setup().get();
        final android.widget.GridView grid = main.findViewById(R.id.pager_pkg).findViewById(R.id.gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adCell(grid) != null;
            }
        });
        View cell = adCell(grid);
        assertNotNull(((android.widget.ImageView) cell.findViewById(R.id.app_icon)).getDrawable());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return localserver.NewsFeedServer.reports("dj_pv", "app-6513") == 1;
            }
        });

        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        assertEquals(app.getString(R.string.newssdk_app_start_downloading, "App 6513"), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);   // within 500 ms: no second download
        assertEquals(1, ShadowToast.shownToastCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return localserver.NewsFeedServer.reports("dj_click", "app-6513") == 1;
            }
        });
    }

    @Test
    public void downloadResultStartsANoAdPeriodThatClosesTheAdGateAndTheNextPeriodExtendsIt() throws Exception {
        assertTrue(ApullAdConfig.getInstance().canShowAd());

        // The ad plugin reports a finished download (202) through binder transaction 1.
        PendantCallbackStub stub = new PendantCallbackStub();
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
        data.writeInt(202);
        data.writeString("p");
        data.setDataPosition(0);
        stub.transact(1, data, Parcel.obtain(), 0);
        Thread.sleep(2);   // the period's start is exclusive: it begins the next millisecond

        assertFalse(ApullAdConfig.getInstance().canShowAd());
        Parcel ask = Parcel.obtain();
        ask.writeInterfaceToken("com.qihoo360.mobilesafe.apullsdk.IApullAdPluginOperation");
        ask.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        stub.transact(2, ask, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());

        long end = com.qihoo360.mobilesafe.ipcpref.Pref.getDefaultSharedPreferences().getLong("no_ad_end_time", 0);
        ApullAppAdManager.getInstance().addNoAdPeriod(1000);
        assertEquals(end + 1000, com.qihoo360.mobilesafe.ipcpref.Pref.getDefaultSharedPreferences().getLong("no_ad_end_time", 0));
    }

    @Test
    public void adConfigUpdateClosesTheGateForABlacklistedChannelAndForQuietHours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int channel = com.qihoo.magic.ReleaseConfig.getChannel(app);
        try {
            updateAdConfig(app, "{\"enabled\": true, \"cids\": [{\"cid\": " + channel + "}]}", false);
            updateAdConfig(app, "{\"enabled\": true, \"cids\": [{\"cid\": " + (channel + 1) + "}]}", true);
            updateAdConfig(app, "{\"enabled\": true, \"timeZone\": [{\"start\": \"00:00\", \"end\": \"24:00\"}]}", false);
        } finally {
            // The config object lives as long as the process: leave it as shipped.
            updateAdConfig(app, StreamUtils.readString(app.getAssets().open("apull_ad_config.conf")), true);
        }
    }

    @Test
    public void pendantDownloadsItsIconAndApkOnWifiAndThenShows() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        setNetwork(true, true);
        assertFalse(PendantHolder.canShowPendant(app));

        new PendantManager(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PendantHolder.canShowPendant(app);
            }
        });

        assertEquals("Tool", PendantPrefs.getTitle());
        assertEquals(new File(app.getFilesDir(), "pendant_icon").getPath(), PendantPrefs.getIconPath());
        assertEquals(APK_MD5, FileUtils.computeMd5(PendantPrefs.getInstallPath()));
        assertNotNull(PendantManager.getPendantView(app));
    }

    @Test
    public void pendantDownloadsNothingWithoutWifiAndKeepsItsWaitList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(false, true);
        int apks = server.count(HOST, "/apps/tool.apk");

        new PendantManager(app);
        idle(8);

        assertEquals(apks, server.count(HOST, "/apps/tool.apk"));
        assertFalse(PendantHolder.canShowPendant(app));
        // The wait list written at the first start parses again at the next one.
        assertEquals(1, PendantParser.parseWaitList(PendantPrefs.getWaitInstallList(), app).size());
        assertEquals("http://dl.magic.example/apps/tool.apk",
                PendantParser.parseWaitList(PendantPrefs.getWaitInstallList(), app).get(0).getUrl());
    }

    @Test
    public void recommendCardsRotateAndTheAppCardOpensTheDownloadPrompt() throws Exception {
        setNetwork(false, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiFuncManager.getInstance().loadCards();
        idle(1);

        BenefitData card = MultiFuncManager.getInstance().nextCard();
        assertEquals("Space news", card.getName());
        assertTrue(MultiFuncManager.getInstance().hasVisibleCard());
        final File icon = new File(Environment.getExternalStorageDirectory(),
                "360docker/OfficialAccount/dc0c2257e120af0806e75eea8e78687a");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return icon.length() == 115;
            }
        });

        MultiFuncItem appCard = null;
        for (int i = 0; i < 3 && appCard == null; i++) {
            BenefitData next = MultiFuncManager.getInstance().nextCard();
            if (next.getType() == 2) {
                appCard = new MultiFuncItem(next);
            } else {
                Thread.sleep(3100);     // the rotation index is saved at most every 3 s
            }
        }
        MultiFuncManager.getInstance().openItem(activity, appCard);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ConfirmDialog && prompt.isShowing());
    }

    @Test
    public void toolboxItemDownloadsItsApkOnWifiAndAsksTheSpaceToInstallIt() throws Exception {
        setNetwork(true, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolboxManager toolbox = ToolboxLoader.load(activity);
        assertEquals(1, toolbox.size());
        ToolboxManager.ToolboxItem item = toolbox.getItem(0);
        assertEquals("Tool", item.name);
        assertNotNull(item.icon);

        item.download(activity, new android.widget.ArrayAdapter<String>(activity, 0));
        final File apk = new File(Environment.getExternalStorageDirectory(), "appbox/Tool.apk");
        waitFor(new Callable<Boolean>() {   // the space's install toast may follow at once
            public Boolean call() {
                return ShadowToast.showedToast(getString(R.string.toolbox_apk_success));
            }
        });
        assertEquals(APK_MD5, FileUtils.computeMd5(apk.getPath()));
        assertEquals(100, item.progress);
    }

    @Test
    public void downloadPromptTakesNetworkAndFileCheckBranches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File target = new File(activity.getFilesDir(), "dl/tool.apk");

        setNetwork(false, false);
        DownloadDialogs.showDownloadPrompt(activity, info(target, APK_MD5), null, null);
        assertEquals(getString(R.string.clean_dialog_connect_network_failed), ShadowToast.getTextOfLatestToast());

        // Mobile data: ask first; confirming downloads and closes the prompt.
        setNetwork(false, true);
        DownloadDialogs.showDownloadPrompt(activity, info(target, "0123456789abcdef0123456789abcdef"), null, null);
        ConfirmDialog prompt = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.download_notwifi_title),
                ((TextView) prompt.findViewById(R.id.txt_confirm_title)).getText().toString());
        prompt.findViewById(R.id.btn_confirm).performClick();
        assertFalse(prompt.isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return getString(R.string.apk_md5_invalid).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(target.exists());
    }

    @Test
    public void leavingAGuidedAppOpensTheInstallGuideThatAddsItToTheSpace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        ServiceController<GuideInstallPackageService> service =
                Robolectric.buildService(GuideInstallPackageService.class).create();
        service.startCommand(0, 1);
        idle(1);

        service.get().onActivityChanged("com.example.notes", "Main", 0);
        service.get().onActivityChanged("com.android.settings", "Settings", 0);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideInstallPackageActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("com.example.notes", guide.getType());

        // Shown once; the next one waits two days.
        service.get().onActivityChanged("com.example.notes", "Main", 0);
        service.get().onActivityChanged("com.android.settings", "Settings", 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        GuideInstallPackageActivity dialog = Robolectric.buildActivity(GuideInstallPackageActivity.class, guide).setup().get();
        assertEquals("Notes in the space", dialog.titleView.getText().toString());
        dialog.middleButton.performClick();
        assertTrue(dialog.isFinishing());
        waitFor(new Callable<Boolean>() {   // the space installs on its own worker thread
            public Boolean call() {
                return com.qihoo.magic.UserPluginHelper.getPluginState(app, "com.example.notes") == 2;
            }
        });
    }

    @Test
    public void downloadGuideV2ShowsTheAppAndDownloadsIt() throws Exception {
        setNetwork(false, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideInstallPackageV2Activity.class)
                .putExtra("id", 1).putExtra("mode", 0).putExtra("title", "Tool").putExtra("desc", "Get Tool.")
                .putExtra("icon", "http://dl.magic.example/icons/tool.png")
                .putExtra("load_file_info", info(new File("/sdcard/360Docker/tool.apk"), APK_MD5));
        GuideInstallPackageV2Activity activity = Robolectric.buildActivity(GuideInstallPackageV2Activity.class, intent).setup().get();
        assertEquals("Get Tool.", ((TextView) activity.findViewById(R.id.promotion_desc)).getText().toString());

        activity.middleButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keepAliveGuideV2OpensItsAppAndItsBoxStopsFurtherTips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeepLiveInfo keeper = KeepLiveInfo.fromJson(new org.json.JSONObject(
                "{\"package\": \"com.example.keeper\", \"class\": \"com.example.keeper.MainActivity\"}"));
        Intent intent = new Intent(app, GuideInstallPackageV2Activity.class)
                .putExtra("id", 2).putExtra("mode", 1).putExtra("title", "Keep Tool running")
                .putExtra("desc", "Open Tool.").putExtra("keep_live_info", keeper);
        GuideInstallPackageV2Activity activity = Robolectric.buildActivity(GuideInstallPackageV2Activity.class, intent).setup().get();

        ((android.widget.CheckBox) activity.findViewById(R.id.close_tip)).setChecked(true);
        activity.middleButton.performClick();
        assertEquals("com.example.keeper.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(com.qihoo360.mobilesafe.ipcpref.Pref.getDefaultSharedPreferences()
                .getBoolean("guide_install_package_v2_live_close", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushPromotionOpensItsPageAndTheNoticeGoesThroughTheTransferService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        String section = "{\"enabled\": true, \"startTime\": " + (now - 60) + ", \"endTime\": " + (now + 3600)
                + ", \"type\": %d, \"title\": \"Space tips\", \"content\": \"Read the tips\", \"dest\": \"%s\","
                + " \"url\": \"http://dl.magic.example/tips.html\", \"ok\": \"Open\", \"cancel\": \"Later\"}";
        writeFile(app, "push_config.dat", "{\"notify\": " + String.format(section, 1, "com.qihoo.magic.view.HelpActivity")
                + ", \"promotion\": " + String.format(section, 2, "") + "}");
        resetPushConfig();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(PushPolicy.shouldShowPush());
        com.qihoo.magic.dialog.ConfirmCancelDialog dialog =
                (com.qihoo.magic.dialog.ConfirmCancelDialog) new PushManager().showDialog(activity);
        assertFalse(PushPolicy.shouldShowPush());
        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://dl.magic.example/tips.html", page.getDataString());

        new PushManager().showNotify();
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(179912);
        Intent transfer = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(PushTransferService.class.getName(), transfer.getComponent().getClassName());
        PushTransferService service = Robolectric.buildService(PushTransferService.class, transfer).create().get();
        java.lang.reflect.Method handle = PushTransferService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, transfer);
        assertEquals("com.qihoo.magic.view.HelpActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static View adCell(android.widget.GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof AdViewData) {
                TextView name = grid.getChildAt(i).findViewById(R.id.app_name);
                return "App 6513".equals(name.getText().toString()) ? grid.getChildAt(i) : null;
            }
        }
        return null;
    }

    /** An app of the phone, with its launcher screen, added to the space. */
    private static void addToSpace(Application app, String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName launcher = new android.content.ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        com.qihoo.magic.UserPluginHelper.installPlugin(app, pkg, null);
        for (int i = 0; i < 100 && com.qihoo.lanrovex.LanroVex.pluginManager().getPackageInfo(pkg, 0) == null; i++) {
            Thread.sleep(20);
        }
    }

    private static AppDownloadInfo info(File target, String md5) {
        return new AppDownloadInfo("tool.apk", target.getPath(), "http://dl.magic.example/apps/tool.apk", md5,
                3, 545, "1.2", null, "com.example.tool", false);
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void setNetwork(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** A config update as the update service leaves it: the file and a newer timestamp beside it. */
    private static void writeFile(Context context, String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
        FileUtils.writeTimestamp(context, name, System.currentTimeMillis());
    }

    private static long configTime = System.currentTimeMillis();

    /** Delivers a newer ad config, asks the app to check for it, and waits for the gate. */
    private static void updateAdConfig(Context context, String json, final boolean open) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "apull_ad_config.conf"))) {
            out.write(json.getBytes("UTF-8"));
        }
        configTime += 1000;
        FileUtils.writeTimestamp(context, "apull_ad_config.conf", configTime);
        ApullAdConfig.getInstance().checkForUpdate();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ApullAdConfig.getInstance().canShowAd() == open;
            }
        });
    }

    private static void resetPushConfig() throws Exception {
        Field instance = PushConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }
}
