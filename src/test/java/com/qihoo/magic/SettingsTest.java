package com.qihoo.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.activity.AboutActivity;
import com.qihoo.magic.activity.AboutThanksActivity;
import com.qihoo.magic.activity.ManagerActivity;
import com.qihoo.magic.activity.OtherActivity;
import com.qihoo.magic.clean.WhiteListManager;
import com.qihoo.magic.ui.CleanWhiteListActivity;
import com.qihoo.magic.ui.DisguiseIconActivity;
import com.qihoo.magic.ui.NotifyManagementActivity;
import com.qihoo.magic.ui.StorageManagementActivity;
import com.qihoo.magic.ui.StorageManagementDetailActivity;
import com.qihoo.magic.ui.TaskManageActivity;
import com.qihoo.magic.view.CommonWebViewActivity;
import com.qihoo.magic.view.HelpActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;
import com.qihoo360.mobilesafe.update.UpdateScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import magic.LogcatManager;

/**
 * Settings and the management screens, run against the in-JVM space engine; apps are added to the
 * space the way the add screen does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostActivityManager.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        addSpaceApp("com.example.notes", "Notes");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(ManagerActivity.class.getName(), tap(set, R.id.set_manage).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), tap(set, R.id.set_help).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), tap(set, R.id.set_advise).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), tap(set, R.id.set_about).getComponent().getClassName());
        assertEquals(OtherActivity.class.getName(), tap(set, R.id.set_other).getComponent().getClassName());
        Intent disguise = tap(set, R.id.set_disguise_icon);
        assertEquals(DisguiseIconActivity.class.getName(), disguise.getComponent().getClassName());
        assertTrue(disguise.getStringArrayListExtra("addedDataList").contains("com.example.notes"));

        assertTrue(Pref.getDefaultSharedPreferences().getBoolean("share_activity_new", true));
        tap(set, R.id.share_prize_gallery);
        assertFalse(Pref.getDefaultSharedPreferences().getBoolean("share_activity_new", true));
        assertFalse("no-ad service off", set.findViewById(R.id.set_no_ad).isShown());
        assertFalse(set.findViewById(R.id.set_log_switch).isShown());
        set.findViewById(R.id.set_back).performClick();
        assertTrue(set.isFinishing());
    }

    @Test
    public void managerHubOpensTheFourScreens() {
        ManagerActivity hub = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        assertEquals(StorageManagementActivity.class.getName(), tap(hub, R.id.storage_manage).getComponent().getClassName());
        assertEquals(TaskManageActivity.class.getName(), tap(hub, R.id.task_manage).getComponent().getClassName());
        assertEquals(NotifyManagementActivity.class.getName(), tap(hub, R.id.notify_manage).getComponent().getClassName());
        assertEquals(CleanWhiteListActivity.class.getName(), tap(hub, R.id.clean_white_list).getComponent().getClassName());
    }

    @Test
    public void storageListsSpaceAppsAndClearsTheirData() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
        addSpaceApp("com.example.notes", "Notes");
        addSpaceApp("com.google.android.gms", "Google services");
        File data = new File(com.dralerio.droidplugin.core.PluginDirHelper.getPluginDataDir(app, "com.example.notes"));
        write(new File(data, "files/a.txt"), 3000);
        write(new File(data, "cache/c.tmp"), 1000);

        StorageManagementActivity storage = Robolectric.buildActivity(StorageManagementActivity.class).setup().get();
        settle();
        ListView list = storage.findViewById(R.id.list_storage_management);
        List<String> names = texts(list, R.id.app_name);
        assertTrue(names.contains("Notes"));
        assertFalse("Google packages are left out", names.contains("Google services"));
        assertTrue(texts(list, R.id.app_memory).contains("3.91 KB"));

        View notes = list.getChildAt(names.indexOf("Notes"));
        list.performItemClick(notes, list.getPositionForView(notes), 0);
        Intent detailIntent = shadowOf(storage).getNextStartedActivity();
        assertEquals("package:com.example.notes", detailIntent.getDataString());
        StorageManagementDetailActivity detail = Robolectric.buildActivity(StorageManagementDetailActivity.class, detailIntent).setup().get();
        settle();
        assertTrue(detail.findViewById(R.id.btn_clear_cache).isEnabled());
        detail.findViewById(R.id.btn_clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        settle();
        assertFalse(new File(data, "cache/c.tmp").exists());
        assertFalse(detail.findViewById(R.id.btn_clear_cache).isEnabled());
        assertTrue(detail.findViewById(R.id.btn_clear_data).isEnabled());
        detail.findViewById(R.id.btn_clear_data).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        settle();
        assertFalse(new File(data, "files/a.txt").exists());
        assertFalse(detail.findViewById(R.id.btn_clear_data).isEnabled());
    }

    @Test
    public void taskManagerShowsMemoryAndThisAppFirst() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        addSpaceApp("com.example.chat", "Chat");
        runSpaceApp("com.example.chat");
        TaskManageActivity tasks = Robolectric.buildActivity(TaskManageActivity.class).setup().get();
        settle();
        android.widget.ProgressBar bar = tasks.findViewById(R.id.mem_progressbar);
        assertEquals(4096, bar.getMax());
        assertEquals(3072, bar.getProgress());
        ListView list = tasks.findViewById(R.id.task_list);
        View first = list.getChildAt(1);   // after the header
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertFalse("no stop button for this app", first.findViewById(R.id.forcestop).isShown());
        assertEquals("Chat", label(list, 2));

        list.getChildAt(2).findViewById(R.id.forcestop).performClick();
        settle();
        assertTrue(LanroVex.pluginManager().isForceKillApp("com.example.chat"));
        assertFalse(texts(list, R.id.app_name).contains("Chat"));
    }

    @Test
    public void notificationMenuForbidsAndAllowsAnApp() throws Exception {
        addSpaceApp("com.example.chat", "Chat");
        NotifyManagementActivity notify = Robolectric.buildActivity(NotifyManagementActivity.class).setup().get();
        settle();
        ListView list = notify.findViewById(R.id.notify_plugin_list_item);
        list.getChildAt(0).findViewById(R.id.task_manage_pop_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.forbid_notify));
        assertEquals(1, LanroVex.pluginManager().getNotificationInterceptState("com.example.chat"));
        assertTrue(LanroVex.pluginManager().getAllNotificationInterceptApp().contains("com.example.chat"));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.allow_notify));
        assertEquals(0, LanroVex.pluginManager().getNotificationInterceptState("com.example.chat"));
    }

    @Test
    public void whiteListSectionsFollowTheStoreAndTheCheckBox() throws Exception {
        addSpaceApp("com.example.a", "A");
        addSpaceApp("com.example.b", "B");
        WhiteListManager.getInstance().addPackage("com.example.b");
        // A stored package that has left the space must not shift the second header.
        WhiteListManager.getInstance().addPackage("com.example.gone");
        ActivityController<CleanWhiteListActivity> controller = Robolectric.buildActivity(CleanWhiteListActivity.class).setup();
        settle();
        ListView list = controller.get().findViewById(R.id.white_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("B", label(list, 1));
        assertEquals("A", label(list, 3));

        ((CheckBox) list.getChildAt(3).findViewById(R.id.in_white_list)).performClick();
        settle();
        assertTrue(WhiteListManager.getInstance().getPackages().contains("com.example.a"));
        assertEquals("A", label(list, 1));    // both white-listed now, in the space's order
        ((CheckBox) list.getChildAt(2).findViewById(R.id.in_white_list)).performClick();
        settle();
        assertFalse(WhiteListManager.getInstance().getPackages().contains("com.example.b"));
        assertEquals("B", label(list, 3));
    }

    @Test
    public void otherSettingsInstallsTheGoogleFrameworkAfterConfirm() throws Exception {
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.google.android.gsf", "Google framework");
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.google.android.gms", "Google services");
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.google.android.gsf.login", "Google sign-in");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        CommonListRowSwitcher google = other.findViewById(R.id.google_account);
        assertTrue(google.isShown());
        assertFalse(google.isChecked());
        google.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("only the buttons close it", shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(google.isChecked());
        settle();
        assertEquals(1, LanroVex.pluginManager().getCurrentGoogleFrameworkState());
    }

    @Test
    public void aboutBallTurnsTheDebugLogOnAndItsSwitchOff() throws Exception {
        LogcatManager.init();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0.0 (build 1016, release)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        View logRow = about.findViewById(R.id.about_log_switch);
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.main_about_ball).performClick();
        }
        assertFalse(logRow.isShown());
        about.findViewById(R.id.main_about_ball).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logRow.isShown());
        assertTrue(ReleaseConfig.forceInternational);
        assertEquals(app.getString(R.string.logcat_has_opened), ShadowToast.getTextOfLatestToast());

        logRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logRow.isShown());
        assertFalse(ReleaseConfig.forceInternational);

        Intent statement = tap(about, R.id.statement);
        assertEquals(CommonWebViewActivity.class.getName(), statement.getComponent().getClassName());
        assertEquals("file:///android_asset/statement/statement.html#####statement/css/style.css", statement.getStringExtra("url"));
        assertEquals(UpdateScreen.class.getName(), tap(about, R.id.version_update).getComponent().getClassName());
        assertEquals(AboutThanksActivity.class.getName(), tap(about, R.id.thanks).getComponent().getClassName());
    }

    @Test
    public void debugLogEndsAfterADay() {
        Pref.getDefaultSharedPreferences().edit().putBoolean("logcat_open_state", true)
                .putLong("logcat_open_time", System.currentTimeMillis() - 25L * 3600 * 1000).commit();
        LogcatManager.init();
        assertFalse(Pref.getDefaultSharedPreferences().getBoolean("logcat_open_state", true));
        LogcatManager.release();

        Pref.getDefaultSharedPreferences().edit().putBoolean("logcat_open_state", true)
                .putLong("logcat_open_time", System.currentTimeMillis() - 3600 * 1000).commit();
        LogcatManager.init();
        assertTrue(ReleaseConfig.forceInternational);
        LogcatManager.disableLogcat();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReleaseConfig.forceInternational);
        LogcatManager.release();
    }

    @Test
    public void helpShowsTheBundledPageAndBackCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(app.getString(R.string.help), ((TextView) help.findViewById(R.id.title)).getText().toString());
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) help.findViewById(R.id.helpMainFragment)).getChildAt(0);
        assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
        help.findViewById(R.id.set_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void feedbackIsSentSignedToTheConfiguredHost() throws Exception {
        final List<String> queries = new ArrayList<>();
        final String[] reply = {"{\"errno\":1,\"errmsg\":\"busy\"}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            byte[] body = reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Pref.getDefaultSharedPreferences().edit().putString("feedback_host", "127.0.0.1:" + server.getAddress().getPort()).commit();
            FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
            form = (ViewGroup) form.getChildAt(0);
            ((CheckBox) form.getChildAt(2)).setChecked(true);
            ((TextView) form.getChildAt(5)).setText("It stops");
            ((TextView) form.getChildAt(6)).setText("me@example.com");
            View send = form.getChildAt(7);

            send.performClick();
            settle();
            assertEquals("Sending failed, please try again", ShadowToast.getTextOfLatestToast());
            assertFalse(feedback.isFinishing());

            reply[0] = "{\"errno\":0}";
            send.performClick();
            settle();
            assertEquals("Feedback sent, thank you", ShadowToast.getTextOfLatestToast());
            assertTrue(feedback.isFinishing());
            String query = queries.get(1);
            assertTrue(query, query.contains("umsg=App crashes"));
            assertTrue(query, query.contains("contact=me@example.com"));
            assertTrue(query, query.contains("\"content\":\"It stops\""));
            assertTrue(query, query.contains("verify="));
        } finally {
            server.stop(0);
        }
    }

    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String label(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.app_name)).getText().toString();
    }

    /** The texts of that view in each row, by row; "" for a row without one. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            texts.add(text != null ? text.getText().toString() : "");
        }
        return texts;
    }

    /** A phone app added to the space, as the add screen does it. */
    private void addSpaceApp(String pkg, String label) throws Exception {
        PackageEngineTest.phoneApp(app.getPackageManager(), pkg, label);
        assertTrue(UserPluginHelper.installPlugin(app, pkg, null));
        settle();
        assertNotNull(LanroVex.pluginManager().getPackageInfo(pkg, 0));
    }

    /** Launches a space app; the host runs the stub activity the engine starts for it. */
    private void runSpaceApp(String pkg) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, pkg + ".MainActivity");
        LanroVex.pluginManager().startMainActivityByService(launch, null, -1, null, null);
        settle();
        Intent stub = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(stub.getComponent().getClassName()).asSubclass(Activity.class), stub).setup();
        settle();
    }

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** Lets the app's worker threads finish and runs the main looper over its timers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
