package com.qihoo.magic.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.AddAnimationActivity;
import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.service.FileDownloadService;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The module manager: home cell, statement, list, download, start/stop and upgrade, run against the
 * in-JVM space engine. Module APKs are files whose archive info the test registers; downloads come
 * from a server on this machine named in the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class XposedTest {
    private static final String SIGN = "0a0b0c0d";
    private static final String MODULE = "com.example.module";
    private static final String TARGET = "com.example.target";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void freshManager() throws Exception {
        // XposedManager reads its catalogue once per process; each test writes its own.
        Field instance = XposedManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void homeCellOpensTheStatementUntilAcceptedThenTheList() throws Exception {
        catalogue("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent statementIntent = tapModuleCell(main);
        assertEquals(XposedStatementActivity.class.getName(), statementIntent.getComponent().getClassName());

        assertFalse("no update, no badge", moduleCell(main).findViewById(R.id.img_red_hot_2).isShown());
        XposedStatementActivity statement = Robolectric.buildActivity(XposedStatementActivity.class, statementIntent).setup().get();
        Button confirm = statement.findViewById(R.id.xposed_state_confirm_btn);
        assertFalse(confirm.isEnabled());
        statement.findViewById(R.id.xposed_state_checkbox).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertFalse(Pref.getSharedPreferences(null).getBoolean("p_k_s_x_s", true));
        assertEquals(XPosedListActivity.class.getName(), shadowOf(statement).getNextStartedActivity().getComponent().getClassName());
        assertTrue(statement.isFinishing());

        Intent listIntent = tapModuleCell(main);
        assertEquals(XPosedListActivity.class.getName(), listIntent.getComponent().getClassName());
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class, listIntent).setup().get();
        settle();
        row(list, 0).performClick();    // the footer: no module in the catalogue
        assertEquals(list.getString(R.string.xposed_site_url), shadowOf(list).getNextStartedActivity().getDataString());
        list.findViewById(R.id.xposed_statement).performClick();
        Intent readOnly = shadowOf(list).getNextStartedActivity();
        XposedStatementActivity shown = Robolectric.buildActivity(XposedStatementActivity.class, readOnly).setup().get();
        assertFalse(shown.findViewById(R.id.xposed_state_checkbox).isShown());
        assertFalse(shown.findViewById(R.id.xposed_state_confirm_btn).isShown());
    }

    @Test
    public void startAndStopAnInstalledModule() throws Exception {
        catalogue(module(MODULE, 1, "[\"" + TARGET + "\"]", "http://127.0.0.1:9/m.apk")
                + "," + module("com.example.all", 1, "[\"*\"]", "http://127.0.0.1:9/a.apk"));
        installModule(MODULE, 1);
        installModule("com.example.all", 1);
        for (String pkg : new String[]{TARGET, "com.example.notes"}) {
            addSystemApp(pkg);
            assertTrue(com.qihoo.magic.UserPluginHelper.installPlugin(app, pkg, null));
        }
        settle();

        ActivityController<XPosedListActivity> list = Robolectric.buildActivity(XPosedListActivity.class).setup();
        settle();
        assertEquals("Start", button(list.get(), 0).getText().toString());
        button(list.get(), 0).performClick();
        settle();
        assertTrue(XposedManager.getInstance().getInstalledPlugins().get(0).enabled);
        assertTrue(LanroVex.pluginManager().isForceKillApp(TARGET));
        assertFalse(LanroVex.pluginManager().isForceKillApp("com.example.notes"));
        assertEquals("Stop", button(list.get(), 0).getText().toString());
        // "*" works on every app: it kills each phone app in the space, not the modules.
        button(list.get(), 1).performClick();
        settle();
        assertTrue(LanroVex.pluginManager().isForceKillApp("com.example.notes"));
        assertFalse(LanroVex.pluginManager().isForceKillApp("com.example.all"));

        // Stopping asks once per module, then stops at once.
        button(list.get(), 0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm).performClick();
        confirm.dismiss();
        settle();
        assertFalse(XposedManager.getInstance().getInstalledPlugins().get(0).enabled);
        assertTrue(LanroVex.pluginManager().isForceKillApp(MODULE));
        assertEquals("Start", button(list.get(), 0).getText().toString());
        assertFalse(Pref.getDefaultSharedPreferences().getBoolean("p_s_t_p_f_t_" + MODULE, true));
        button(list.get(), 0).performClick();
        settle();
        button(list.get(), 0).performClick();
        settle();
        assertFalse(XposedManager.getInstance().getInstalledPlugins().get(0).enabled);
    }

    @Test
    public void enabledModuleRowRelaunchesTheModuleApp() throws Exception {
        catalogue(module(MODULE, 1, "[\"*\"]", ""));
        installModule(MODULE, 1);
        // The module's app is on the phone too, so its launcher entry comes from the phone.
        launchableApp(MODULE);
        XposedManager.getInstance().setPluginEnabled(MODULE, true);
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class).setup().get();
        settle();
        assertEquals("Stop", button(list, 0).getText().toString());
        row(list, 0).performClick();
        settle();
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertNotNull(stub);
        assertTrue(stub.getComponent().getClassName(), stub.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.ActivityStub"));
    }

    @Test
    public void startWithoutTargetInTheSpaceOffersToAddIt() throws Exception {
        catalogue(module(MODULE, 1, "[\"" + TARGET + "\"]", "http://127.0.0.1:9/m.apk")
                + "," + module("com.example.other", 1, "[\"com.example.absent\"]", "http://127.0.0.1:9/o.apk"));
        installModule(MODULE, 1);
        installModule("com.example.other", 1);
        addSystemApp(TARGET);
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class).setup().get();
        settle();

        button(list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("This module works on Target. Add it to the space first.",
                ((TextView) dialog.findViewById(R.id.txt_confirm_tips)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals(2, com.qihoo.magic.UserPluginHelper.getPluginState(app, TARGET));
        assertTrue(XposedManager.getInstance().getInstalledPlugins().get(0).enabled);
        assertEquals("Module added", ShadowToast.getTextOfLatestToast());

        // A target that the phone lacks cannot be added.
        button(list, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals("Failed to add the module", ShadowToast.getTextOfLatestToast());
        assertFalse(XposedManager.getInstance().getInstalledPlugins().get(1).enabled);
    }

    @Test
    public void detailPageDownloadInstallsTheModule() throws Exception {
        serve();
        catalogue(module(MODULE, 1, "[\"*\"]", url("/module.apk")));
        wifi(true);
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class).setup().get();
        settle();
        assertEquals(View.INVISIBLE, button(list, 0).getVisibility());

        row(list, 0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertTrue(detail.intent.getBooleanExtra("display_download_button", false));
        // The host's part: the detail page binds the download service, which Android would create.
        Intent service = new Intent(app, FileDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
                Robolectric.buildService(FileDownloadService.class).create().get().onBind(service));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, detail.intent).setup().get();
        browser.findViewById(R.id.btn_download).performClick();
        // The downloaded file is a module APK with the catalogue's signature.
        archive(PluginActions.getPluginApkPath(MODULE), MODULE, 1);
        shadowOf(list).receiveResult(detail.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        list.onResume();
        settle();
        for (int i = 0; i < 10 && !"Start".equals(button(list, 0).getText().toString()); i++) {
            settle();   // the install runs on the engine's thread, slower on a busy machine
        }

        assertEquals(1, requests.size());
        assertEquals(2, LanroVex.pluginManager().getInstallType(MODULE));
        assertEquals("Start", button(list, 0).getText().toString());
        assertFalse(new File(PluginActions.getPluginApkPath(MODULE)).exists());
    }

    @Test
    public void downloadFailsOfflineOrOnAMissingFile() throws Exception {
        serve();
        catalogue(module(MODULE, 1, "[\"*\"]", url("/missing.apk")));
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class).setup().get();
        settle();
        XposedManager.PluginInfo info = XposedManager.getInstance().getInstalledPlugins().get(0);

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PluginActions.downloadPlugin(list, info, adapter(list));
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals("Network settings", ((TextView) offline.findViewById(R.id.btn_confirm)).getText().toString());
        offline.findViewById(R.id.btn_confirm).performClick();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());

        wifi(true);
        PluginActions.downloadPlugin(list, info, adapter(list));
        settle();
        assertEquals(1, requests.size());
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(info.reserved1);
        assertEquals(View.INVISIBLE, button(list, 0).getVisibility());
        assertEquals(0, LanroVex.pluginManager().getInstallType(MODULE));
    }

    @Test
    public void upgradeDialogDownloadsTheCheckedModules() throws Exception {
        serve();
        catalogue(module(MODULE, 2, "[\"*\"]", url("/module.apk")));
        installModule(MODULE, 1);
        XposedManager.PluginInfo info = XposedManager.getInstance().getUpdatablePlugins().get(0);
        assertTrue(info.needsUpdate);
        wifi(true);
        archive(PluginActions.getPluginApkPath(MODULE), MODULE, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        TextView badge = moduleCell(main).findViewById(R.id.img_red_hot_2);
        assertTrue(badge.isShown());
        assertEquals("New", badge.getText().toString());

        Robolectric.buildActivity(XPosedListActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = findGrid(dialog.getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertTrue(((CheckBox) cell.findViewById(R.id.chkbox)).isChecked());
        dialog.findViewById(R.id.btn_confirm).performClick();
        settle();

        assertEquals(1, requests.size());
        assertEquals(2, LanroVex.pluginManager().getPackageInfo(MODULE, 0).versionCode);
        assertFalse(XposedManager.getInstance().hasPluginUpdate());
    }

    @Test
    public void installedModulesAreNotOfferedForAdding() throws Exception {
        catalogue(module(MODULE, 1, "[\"*\"]", ""));
        installModule(MODULE, 1);
        launchableApp(MODULE);
        launchableApp("com.example.notes");
        AddAnimationActivity add = Robolectric.buildActivity(AddAnimationActivity.class).setup().get();
        settle();
        ListView packages = add.findViewById(R.id.package_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < packages.getChildCount(); i++) {
            TextView name = packages.getChildAt(i).findViewById(R.id.img_app_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        assertTrue(names.toString(), names.contains("com.example.notes"));
        assertFalse(names.contains(MODULE));
    }

    @Test
    public void catalogueStateRules() throws Exception {
        // No catalogue: no module, no update.
        assertTrue(XposedManager.getInstance().getInstalledPlugins().isEmpty());
        assertFalse(XposedManager.getInstance().hasPluginUpdate());

        freshManager();
        catalogue(module(MODULE, 3, "[]", "") + "," + module("com.example.same", 1, "[]", ""));
        installModule(MODULE, 3);
        installModule("com.example.same", 1);
        XposedManager.getInstance().installPlugin(new File(app.getFilesDir(), "none.apk").getPath());
        List<XposedManager.PluginInfo> plugins = XposedManager.getInstance().getInstalledPlugins();
        XposedManager.PluginInfo first = plugins.get(0);
        assertTrue(first.installed);
        assertNotNull(first.sourcePath);
        assertFalse("same version: no update", XposedManager.getInstance().hasPluginUpdate());

        // The objects are refreshed in place, so a running download's flag survives a reload.
        first.reserved1 = true;
        assertTrue(XposedManager.getInstance().getInstalledPlugins().get(0).reserved1);
    }

    @Test
    public void downloadingRowTapDoesNothing() throws Exception {
        catalogue(module(MODULE, 1, "[\"*\"]", "") + "," + module("com.example.other", 1, "[]", ""));
        XPosedListActivity list = Robolectric.buildActivity(XPosedListActivity.class).setup().get();
        settle();
        List<XposedManager.PluginInfo> plugins = XposedManager.getInstance().getInstalledPlugins();
        plugins.get(0).reserved1 = true;
        plugins.get(1).reserved2 = true;
        adapter(list).notifyDataSetChanged();
        settle();
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertFalse(button(list, 1).isEnabled());
        assertEquals(null, shadowOf(list).getNextStartedActivityForResult());
    }

    /** The home grid's first cell (the module manager's). */
    private static View moduleCell(MainActivity main) {
        android.view.ViewGroup pager = main.findViewById(R.id.pager_pkg);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridview);
        return grid.getChildAt(0);
    }

    private static Intent tapModuleCell(MainActivity main) throws Exception {
        View cell = moduleCell(main);
        ((GridView) cell.getParent()).performItemClick(cell, 0, 0);
        settle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static PluginListAdapter adapter(XPosedListActivity list) {
        ListView view = list.findViewById(R.id.xposed_plugin_list);
        return (PluginListAdapter) ((android.widget.HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    private static View row(XPosedListActivity list, int position) {
        ListView view = list.findViewById(R.id.xposed_plugin_list);
        return view.getChildAt(position);
    }

    private static Button button(XPosedListActivity list, int position) {
        return row(list, position).findViewById(R.id.plugin_btn);
    }

    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView grid = findGrid(group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    private static String module(String pkg, int versionCode, String dest, String apkUrl) {
        return "{\"packageName\":\"" + pkg + "\",\"appName\":\"" + pkg + "\",\"author\":\"me\",\"description\":\"d\","
                + "\"detailWebPage\":\"http://127.0.0.1:9/" + pkg + "\",\"apkName\":\"" + apkUrl + "\",\"sign\":\"" + SIGN + "\","
                + "\"destPackageNames\":" + dest + ",\"destAppNames\":[\"Target\"],\"versionCode\":" + versionCode + "}";
    }

    private void catalogue(String entries) throws Exception {
        write(new File(app.getFilesDir(), "xposed_plugins.json"), ("[" + entries + "]").getBytes("UTF-8"));
    }

    /** A module APK file known to the package parser, installed into the space as a downloaded one. */
    private void installModule(String pkg, int versionCode) throws Exception {
        String path = new File(app.getFilesDir(), pkg + "-" + versionCode + ".apk").getPath();
        archive(path, pkg, versionCode);
        XposedManager.getInstance().installPlugin(path);
        settle();
    }

    private void archive(String path, String pkg, int versionCode) throws Exception {
        write(new File(path), new byte[]{1, 2, 3});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.signatures = new Signature[]{new Signature(SIGN)};
        android.content.pm.ActivityInfo main = new android.content.pm.ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.applicationInfo = info.applicationInfo;
        info.activities = new android.content.pm.ActivityInfo[]{main};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    private void addSystemApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A phone app with a launcher activity; its label is its package name. */
    private void launchableApp(String pkg) {
        addSystemApp(pkg);
        android.content.ComponentName launcher = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Serves /module.apk (three bytes); any other path is 404. */
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = {1, 2, 3};
            boolean found = "/module.apk".equals(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Lets the core's and the downloads' worker threads finish and runs the main looper over its timers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
