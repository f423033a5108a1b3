package com.qihoo.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import magic.AppEntry;

/**
 * Actions on the home screen: adding apps, related and recommended apps, the app
 * long-press menu, the toolbox, the launch overlay, disguise and shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void addScreenListsPhoneAppsNotInTheSpaceAndReturnsThePickedOne() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        installPhoneApp("com.example.music", "Music");
        UserPluginHelper.installPlugin(app, "com.example.music", null);

        ActivityController<AddAnimationActivity> add = Robolectric.buildActivity(AddAnimationActivity.class).setup();
        settle();
        ListView list = add.get().findViewById(R.id.package_list);
        List<String> labels = new ArrayList<>();
        View notesAdd = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.img_app_name);
            if (name != null) {
                labels.add(name.getText().toString());
                if ("Notes".contentEquals(name.getText())) {
                    notesAdd = list.getChildAt(i).findViewById(R.id.btn_add);
                }
            }
        }
        assertTrue(labels.toString(), labels.contains("Notes"));
        assertFalse("already in the space", labels.contains("Music"));

        notesAdd.performClick();
        ShadowActivity shadow = shadowOf(add.get());
        assertTrue(add.get().isFinishing());
        assertEquals(1, shadow.getResultCode());
        Bundle picked = shadow.getResultIntent().getBundleExtra("packageInfoBundle");
        assertEquals("com.example.notes", ((PackageInfo) picked.getParcelable("packageInfo")).packageName);
        assertEquals("Notes", picked.getString("appName"));
    }

    @Test
    public void addScreenPutsRecommendedAppsFirstAndFoldsTheOthers() throws Exception {
        installPhoneApp("com.sina.weibo", "Weibo");
        installPhoneApp("com.example.notes", "Notes");
        installPhoneApp("com.tencent.mm", "Chat");
        installPhoneApp("com.example.blocked", "Blocked");
        write(new File(app.getFilesDir(), "black_list.dat"), "com.example.blocked\n");
        Activity add = Robolectric.buildActivity(AddAnimationActivity.class).setup().get();
        settle();
        ListView list = add.findViewById(R.id.package_list);
        assertEquals(Arrays.asList("Chat", "Weibo", app.getString(R.string.add_shrink), "Notes"), rows(list));

        for (int i = 0; i < list.getChildCount(); i++) {
            View fold = list.getChildAt(i).findViewById(R.id.expand_layout);
            if (fold != null) {
                fold.performClick();
            }
        }
        settle();
        assertEquals(Arrays.asList("Chat", "Weibo", app.getString(R.string.add_expand)), rows(list));
    }

    /** Texts of the add list's rows: app names and the fold row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.img_app_name);
            TextView fold = list.getChildAt(i).findViewById(R.id.expand_text);
            if (name != null || fold != null) {
                rows.add((name != null ? name : fold).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void relatedAppsAreOfferedOnlyWhenInstalledOnThePhoneAndNotInTheSpace() throws Exception {
        installPhoneApp("com.example.mail", "Mail", "shared.mail");
        Intent intent = new Intent(app, RelevantInstallActivity.class).setData(Uri.parse("package:com.example.mail"));
        Activity none = Robolectric.buildActivity(RelevantInstallActivity.class, intent).setup().get();
        assertTrue("nothing related: no UI", none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        installPhoneApp("com.example.mail.sync", "Mail sync", "shared.mail");
        Activity ask = Robolectric.buildActivity(RelevantInstallActivity.class, intent).setup().get();
        assertFalse(ask.isFinishing());
        assertTrue(((TextView) ask.findViewById(R.id.relevence_tips)).getText().toString().contains("Mail"));
        ask.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertEquals(Arrays.asList("com.example.mail.sync"),
                Arrays.asList(RelevantInstallActivity.getRelevantPackages2(shadowOf(ask).getResultIntent())));
    }

    @Test
    public void addedAppGetsAShortcutAndItsChosenRelatedAppsAreAddedToo() throws Exception {
        installPhoneApp("com.example.mail", "Mail", "shared.mail");
        installPhoneApp("com.example.mail.sync", "Mail sync", "shared.mail");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.btn_main_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        Bundle picked = new Bundle();
        picked.putParcelable("packageInfo", app.getPackageManager().getPackageInfo("com.example.mail", 0));
        shadowOf(main).receiveResult(add.intent, 1, new Intent().putExtra("packageInfoBundle", picked));
        settle();
        magic.ShortcutProducer producer = magic.ShortcutProducerFactory.createProducer(app);
        assertTrue(producer.isShortcutAdded("com.example.mail"));
        View tip = (View) popupContent().findViewById(R.id.hint_txt).getParent();
        tip.performClick();
        assertFalse("first-start tip shown once", Pref.getSharedPreferences(null).getBoolean("show_start_first_guide", true));
        assertTrue(UserPluginHelper.getPluginState(app, "com.example.mail") != 0);

        ShadowActivity.IntentForResult related = shadowOf(main).getNextStartedActivityForResult();
        while (related != null && !RelevantInstallActivity.class.getName().equals(related.intent.getComponent().getClassName())) {
            related = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals("package:com.example.mail", related.intent.getDataString());
        shadowOf(main).receiveResult(related.intent, Activity.RESULT_OK,
                new Intent().putExtra("relevant_packages", new String[]{"com.example.mail.sync"}));
        settle();
        assertTrue(UserPluginHelper.getPluginState(app, "com.example.mail.sync") != 0);
        assertTrue(producer.isShortcutAdded("com.example.mail.sync"));
    }

    @Test
    public void firstRunRecommendsInstalledPopularAppsAndAddsTheTickedOnes() throws Exception {
        installPhoneApp("com.tencent.mm", "Chat");
        installPhoneApp("com.sina.weibo", "Weibo");
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(RecommendInstallActivity.showIfNeeded(splash));
        Intent shown = shadowOf(splash).getNextStartedActivity();
        assertEquals(RecommendInstallActivity.class.getName(), shown.getComponent().getClassName());

        Activity recommend = Robolectric.buildActivity(RecommendInstallActivity.class, shown).setup().get();
        GridView grid = recommend.findViewById(R.id.grid_recommend);
        assertEquals(2, grid.getChildCount());
        View button = recommend.findViewById(R.id.btn_one_key_add);
        grid.getChildAt(0).findViewById(R.id.chkbox).performClick();
        assertTrue(button.isEnabled());
        grid.getChildAt(1).findViewById(R.id.chkbox).performClick();
        assertFalse("nothing ticked", button.isEnabled());
        grid.getChildAt(1).findViewById(R.id.chkbox).performClick();
        button.performClick();

        assertEquals(0, UserPluginHelper.getPluginState(app, "com.tencent.mm"));
        assertTrue(UserPluginHelper.getPluginState(app, "com.sina.weibo") != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(recommend).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Pref.getDefaultSharedPreferences().getBoolean("recommend_install_enabled", true));
        assertFalse("shown once", RecommendInstallActivity.showIfNeeded(splash));
    }

    @Test
    public void longPressMenuRemovesTheAppFromTheSpaceAndTheGrid() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        longPress(appCell(main, "com.example.notes")).findViewById(R.id.create_shortcut).performClick();
        assertTrue(magic.ShortcutProducerFactory.createProducer(app).isShortcutAdded("com.example.notes"));
        longPress(appCell(main, "com.example.notes")).findViewById(R.id.go_disguise).performClick();
        Intent disguise = shadowOf(main).getNextStartedActivity();
        assertEquals(com.qihoo.magic.ui.DisguiseIconActivity.class.getName(), disguise.getComponent().getClassName());
        assertTrue(disguise.getStringArrayListExtra("addedDataList").contains("com.example.notes"));

        longPress(appCell(main, "com.example.notes")).findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dopen_uninstall_hit),
                ((TextView) confirm.findViewById(R.id.txt_confirm_tips)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        settle();

        assertEquals(0, UserPluginHelper.getPluginState(app, "com.example.notes"));
        assertNull(appCell(main, "com.example.notes"));
    }

    @Test
    public void toolboxOffersAConfiguredToolAndDeletesItOnRequest() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        File dir = configureScannerTool();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View panel = openToolbox(main);
        assertEquals(View.VISIBLE, panel.getVisibility());
        GridView tools = panel.findViewById(R.id.big_grid_view);
        assertEquals(1, tools.getChildCount());
        assertEquals("Scanner", ((TextView) tools.getChildAt(0).findViewById(R.id.txt)).getText().toString());

        tools.performItemClick(tools.getChildAt(0), 0, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Scanner", ((TextView) offer.findViewById(R.id.txt_confirm_title)).getText().toString());
        assertEquals(app.getString(R.string.newssdk_app_download), ((TextView) offer.findViewById(R.id.btn_confirm)).getText().toString());
        offer.dismiss();

        tools.getOnItemLongClickListener().onItemLongClick(tools, tools.getChildAt(0), 0, 0);
        popupContent().findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals(0, tools.getChildCount());
        assertTrue(new File(dir, "del_tb.json").exists() || new File(app.getFilesDir(), "del_tb.json").exists());

        main.findViewById(R.id.toolbox_bg).performClick();
        settle();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull("grid reloaded without the tool", toolboxCell(main));
    }

    @Test
    public void aToolInstalledOnThePhoneLeavesTheToolbox() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        configureScannerTool();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        GridView tools = openToolbox(main).findViewById(R.id.big_grid_view);
        assertEquals(1, tools.getChildCount());

        installPhoneApp("com.example.scan", "Scanner");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.scan")));
        settle();
        assertEquals(0, tools.getChildCount());
    }

    @Test
    public void launchOverlayShowsTheAppAndRemovesItselfWhenTheAppIsUp() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        Intent launch = new Intent().setComponent(new ComponentName("com.example.notes", "com.example.notes.MainActivity"));
        com.qihoo.magic.ui.LaunchingFloatView overlay = UserPluginHelper.createLaunchWindow(app, launch, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isAttachedToWindow());
        assertEquals("Notes", ((TextView) overlay.findViewById(R.id.txt_plugin_label)).getText().toString());
        assertTrue(((TextView) overlay.findViewById(R.id.txt_launching_float_win_tips)).getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("held while the app starts", overlay.isAttachedToWindow());
        overlay.stopLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isAttachedToWindow());

        com.qihoo.magic.ui.LaunchingFloatView stuck = UserPluginHelper.createLaunchWindow(app, launch, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stuck.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("gives up after 30 s", stuck.isAttachedToWindow());
    }

    @Test
    public void disguiseGivesAnAppAnotherNameAndIconOnTheGridAndResetTakesItBack() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        Intent intent = new Intent(app, com.qihoo.magic.ui.DisguiseIconActivity.class)
                .putStringArrayListExtra("addedDataList", new ArrayList<>(Arrays.asList("com.example.notes")));
        ActivityController<com.qihoo.magic.ui.DisguiseIconActivity> disguise =
                Robolectric.buildActivity(com.qihoo.magic.ui.DisguiseIconActivity.class, intent).setup();
        ListView list = disguise.get().findViewById(R.id.installed_packages_list);
        assertEquals(app.getString(R.string.not_disguise),
                ((TextView) list.getChildAt(0).findViewById(R.id.name_disguise)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View popup = popupContent();
        popup.findViewById(R.id.confirm_button).performClick();
        assertEquals("no icon picked", app.getString(R.string.disguise_edit_confirm),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        GridView icons = popup.findViewById(R.id.disguise_gridview);
        icons.getChildAt(2).findViewById(R.id.picture).performClick();
        android.widget.EditText name = popup.findViewById(R.id.disguise_edit);
        name.setText("Calculator app");
        popup.findViewById(R.id.confirm_button).performClick();
        assertNull("name too long", Pref.getSharedPreferences("disguise_list").getString("com.example.notes", null));
        name.setText("Calc");
        popup.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Calc,disguise_icon_3", Pref.getSharedPreferences("disguise_list").getString("com.example.notes", null));
        assertEquals("Calc", ((TextView) list.getChildAt(0).findViewById(R.id.name_disguise)).getText().toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("Calc", ((TextView) appCell(main, "com.example.notes").findViewById(com.qihoo360.newssdk.R.id.text)).getText().toString());

        disguise.get().findViewById(R.id.disguise_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(disguise.get()).getResultCode());
        assertTrue(shadowOf(disguise.get()).getResultIntent().getBooleanExtra("isChanged", false));

        list.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popupContent().findViewById(R.id.disguise_reset_button).performClick();
        assertNull(Pref.getSharedPreferences("disguise_list").getString("com.example.notes", null));
    }

    @Test
    public void shortcutOpensTheAppThroughTheBridgeAndListsItOnThePrivateScreen() throws Exception {
        installPhoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        magic.ShortcutProducer producer = magic.ShortcutProducerFactory.createProducer(app);
        producer.addShortcutChecked("com.example.notes", null, null, 1, false);
        assertTrue(producer.isShortcutAdded("com.example.notes"));
        android.content.pm.ShortcutManager sm = app.getSystemService(android.content.pm.ShortcutManager.class);
        android.content.pm.ShortcutInfo pinned = sm.getPinnedShortcuts().get(0);
        assertEquals("Notes", pinned.getShortLabel().toString());
        Intent target = pinned.getIntent();
        assertEquals(JumpBridge.class.getName(), target.getComponent().getClassName());
        assertEquals("com.example.notes/com.example.notes.MainActivity",
                target.getStringExtra("com.dralerio.droidplugin.target.ComponentName"));

        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals("second launcher entry off by default", 1, app.getPackageManager().queryIntentActivities(launchers, 0).size());
        magic.PackageUtil.setShortcutEnabled(app, true);
        assertEquals(1, magic.PackageUtil.getShortcutEnabledState(app));
        assertEquals(2, app.getPackageManager().queryIntentActivities(launchers, 0).size());
        ActivityController<ShortcutEntryActivity> entry = Robolectric.buildActivity(ShortcutEntryActivity.class).setup();
        settle();
        GridView grid = entry.get().findViewById(R.id.grid_shortcut);
        assertEquals(1, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent opened = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(target.getStringExtra("com.dralerio.droidplugin.target.ComponentName"),
                opened.getStringExtra("com.dralerio.droidplugin.target.ComponentName"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.item_remove).getVisibility());
        entry.get().findViewById(R.id.activity_shortcut_entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tap outside leaves edit mode", grid.getChildAt(0).findViewById(R.id.item_remove).getVisibility() != View.VISIBLE);
        entry.get().findViewById(R.id.shortcut_entry_btn_settings).performClick();
        assertEquals(com.qihoo.magic.activity.OtherActivity.class.getName(),
                shadowOf(entry.get()).getNextStartedActivity().getComponent().getClassName());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.item_remove).performClick();
        settle();
        assertFalse(producer.isShortcutAdded("com.example.notes"));
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void mainTilesOpenTheirScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clearNextStartedActivities();
        Object[][] tiles = {
                {R.id.dopen_set, SetActivity.class},
                {R.id.layout_main_search_box, com.qihoo.magic.activity.SecuritySearchActivity.class},
                {R.id.btn_main_speed_up, com.qihoo.magic.clean.CleanAnimationActivity.class},
                {R.id.btn_main_benefit_zone, com.qihoo.magic.ui.TaskManageActivity.class},
                {R.id.btn_main_news, com.qihoo.magic.ui.StorageManagementActivity.class},
                {R.id.btn_main_lock, LockEntryActivity.class},
        };
        for (Object[] tile : tiles) {
            main.findViewById((Integer) tile[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), started.getComponent().getClassName());
            if (tile[1] == com.qihoo.magic.clean.CleanAnimationActivity.class) {
                assertTrue(started.hasExtra("dialog_type"));
            } else if (tile[1] == LockEntryActivity.class) {
                assertEquals("no password yet: set one up", 0, started.getIntExtra("from", -1));
            }
        }
    }

    @Test
    public void resumeShowsASavedHotWordAndTheSettingsRedDotForANewVersion() throws Exception {
        magic.HotWordRepository.saveHotWords("[{\"title\": \"weather\"}]");
        com.qihoo360.mobilesafe.update.UpdatePrefs.setVersionCode(Integer.MAX_VALUE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals("weather", ((TextView) main.findViewById(R.id.txt_main_search_box)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.redhot).getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    private void installPhoneApp(String pkg, String label) {
        installPhoneApp(pkg, label, null);
    }

    private void installPhoneApp(String pkg, String label, String sharedUserId) {
        PackageEngineTest.phoneApp(app.getPackageManager(), pkg, label).sharedUserId = sharedUserId;
    }

    /** The grid cell of a space app on the home screen, or null. */
    private static View appCell(MainActivity main, String pkg) {
        ViewGroup pager = main.findViewById(R.id.pager_pkg);
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView grid = pager.getChildAt(p).findViewById(R.id.gridview);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                Object tag = grid.getChildAt(i).getTag();
                if (tag instanceof AppEntry && pkg.equals(((AppEntry) tag).packageInfo.packageName)) {
                    return grid.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** A configured tool, as a config update leaves it: toolbox.json and its icon in tb_icon. */
    private File configureScannerTool() throws Exception {
        File dir = new File(app.getFilesDir(), "tb_icon");
        dir.mkdirs();
        write(new File(dir, "toolbox.json"), "{\"tb\": [{\"id\": 1, \"pkg\": \"com.example.scan\", \"name\": \"Scanner\","
                + " \"msg\": \"Scan documents\", \"apk\": \"http://example.com/scan.apk\", \"md5\": \"00\","
                + " \"icon\": \"http://example.com/scan.png\"}]}");
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "com.example.scan.png"))) {
            icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return dir;
    }

    /** Taps the toolbox cell of the home grid; returns the panel. */
    private static View openToolbox(MainActivity main) throws Exception {
        View toolboxCell = toolboxCell(main);
        GridView grid = (GridView) toolboxCell.getParent();
        grid.performItemClick(toolboxCell, grid.indexOfChild(toolboxCell), 0);
        settle();
        return main.findViewById(R.id.toolbox);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The toolbox cell on the home grid, or null. */
    private static View toolboxCell(MainActivity main) {
        ViewGroup pager = main.findViewById(R.id.pager_pkg);
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView grid = pager.getChildAt(p).findViewById(R.id.gridview);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).getTag() instanceof com.qihoo.magic.toolbox.ToolboxManager) {
                    return grid.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Long-presses a grid cell; returns the menu that pops up. */
    private static View longPress(View cell) throws Exception {
        GridView grid = (GridView) cell.getParent();
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, grid.indexOfChild(cell), 0);
        return popupContent();
    }

    /** Content of the newest popup window on screen. */
    @SuppressWarnings("unchecked")
    private static View popupContent() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        List<View> views = (List<View>) field.get(global);
        ViewGroup decor = (ViewGroup) views.get(views.size() - 1);
        return decor.getChildAt(0);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
