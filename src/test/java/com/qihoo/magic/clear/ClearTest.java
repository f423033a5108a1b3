package com.qihoo.magic.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.clean.CleanAnimationActivity;
import com.qihoo.magic.xposek.R;

import com.qihoo360.mobilesafe.ipcpref.BackgroundWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The clear-push dialog, its config and built-in plugins, and the scheduled chat-app clean.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearTest {
    private static final String WECHAT = "com.tencent.mm";
    private final Application app = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        ClearPushManager.getInstance().refreshClearNodes();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dialogShowsTheConfiguredNodeAndConfirmOpensItsTarget() {
        ClearPushDialogActivity.start(app, WECHAT);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ClearPushDialogActivity dialog = Robolectric.buildActivity(ClearPushDialogActivity.class, intent).setup().get();
        assertEquals("Clean now", ((TextView) dialog.findViewById(R.id.push_dialog_confirm_button)).getText().toString());
        assertEquals("Chats are kept.", ((TextView) dialog.findViewById(R.id.push_dialog_sub_content)).getText().toString());

        dialog.findViewById(R.id.push_dialog_confirm_button).performClick();
        Intent target = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanAnimationActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
        assertEquals(0, ClearPushRecord.getCount(WECHAT, -1));
    }

    @Test
    public void thirdCancelInARowRemovesTheNodeAndAnUnknownMessageCloses() {
        for (int i = 1; i <= 3; i++) {
            ClearPushDialogActivity dialog = show(WECHAT);
            assertFalse(dialog.isFinishing());
            dialog.findViewById(R.id.push_dialog_cancel_button).performClick();
            assertEquals(i, ClearPushRecord.getCount(WECHAT, 0));
        }
        assertNull(ClearPushManager.getInstance().findClearNode(WECHAT));
        assertTrue(show(WECHAT).isFinishing());
        assertTrue(show("com.example.none").isFinishing());
    }

    @Test
    public void newerConfigIsReloadedAndAddingItsPluginToTheSpaceEnablesItsNode() throws Exception {
        write("clear_push_dialog_config.json", "{\"clearNodes\":[{\"pkgName\":\"" + WECHAT + "\",\"title\":\"t\","
                + "\"content\":\"c\",\"cancelText\":\"no\",\"confirmText\":\"yes\","
                + "\"jumpUrl\":\"com.example.cleaner/com.example.cleaner.Main\"}],"
                + "\"pluginNodes\":[{\"label\":\"Cleaner\",\"apk\":\"cleaner.apk\",\"pkg\":\"com.example.cleaner\",\"sign\":\"ab\"}]}");
        write("clear_push_dialog_config.json.timestamp", String.valueOf(System.currentTimeMillis()));
        ClearPushManager manager = ClearPushManager.getInstance();
        manager.registerPackageReceiver(app);
        manager.checkAndReload();
        BackgroundWorker.submit(() -> { }).get();   // the reload runs on the library's worker
        assertNull(manager.findClearNode(WECHAT));

        PackageInfo cleaner = new PackageInfo();
        cleaner.packageName = "com.example.cleaner";
        cleaner.applicationInfo = new ApplicationInfo();
        cleaner.applicationInfo.packageName = cleaner.packageName;
        shadowOf(app.getPackageManager()).installPackage(cleaner);
        assertTrue(UserPluginHelper.installPlugin(app, cleaner.packageName, null));
        for (int i = 0; i < 50 && manager.findClearNode(WECHAT) == null; i++) {
            Thread.sleep(100); // the core installs on its own thread, then broadcasts
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("com.example.cleaner", manager.findClearNode(WECHAT).jumpTarget);
    }

    @Test
    public void builtInPluginWithoutAValidSignatureIsNotInstalled() throws Exception {
        File apk = new File(app.getFilesDir(), "cleaner.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("not an apk".getBytes("UTF-8"));
        }
        ClearPushManager.PluginPushNode node = parsePluginNode();
        PluginInstaller.installInnerPlugins(java.util.Collections.singletonList(node));
        BackgroundWorker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PluginInstaller.isPackageInstalled(app, "com.example.cleaner"));
        assertTrue(PluginInstaller.isInstallPending("com.example.cleaner"));
    }

    @Test
    public void scheduledCleanIsDueOnlyInTheEveningWindowAfterTheWaitAndWithEnoughJunk() {
        eveningNow();
        CleanTask task = new CleanTask(WECHAT, "com.qihoo.cleaner");
        prefs().edit().putLong("junk_size_" + WECHAT, 600L * 1024 * 1024).commit();
        CleanPrefs.setLastCleanTime(WECHAT, System.currentTimeMillis() - 8 * 86400000L);
        assertTrue(task.isEligible());

        prefs().edit().putInt("silent_mode_" + WECHAT, 1).commit();
        CleanPrefs.setLastCleanTime(WECHAT, System.currentTimeMillis() - 6 * 86400000L);
        assertFalse(task.isEligible());

        prefs().edit().putInt("silent_mode_" + WECHAT, 0).putLong("junk_size_" + WECHAT, 100L).commit();
        CleanPrefs.setLastCleanTime(WECHAT, System.currentTimeMillis() - 8 * 86400000L);
        assertFalse(task.isEligible());
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private ClearPushDialogActivity show(String msg) {
        Intent intent = new Intent(app, ClearPushDialogActivity.class).putExtra("extra_pkg_msg", msg);
        return Robolectric.buildActivity(ClearPushDialogActivity.class, intent).setup().get();
    }

    private static ClearPushManager.PluginPushNode parsePluginNode() throws Exception {
        java.lang.reflect.Method parse = ClearPushManager.PluginPushNode.class.getDeclaredMethod("parse", org.json.JSONObject.class);
        parse.setAccessible(true);
        return (ClearPushManager.PluginPushNode) parse.invoke(null, new org.json.JSONObject(
                "{\"label\":\"Cleaner\",\"apk\":\"cleaner.apk\",\"pkg\":\"com.example.cleaner\",\"sign\":\"3082abcd\"}"));
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("clean_task", Context.MODE_PRIVATE);
    }

    /** Sets the default zone so that local time is now 19:30, inside the 18:00-21:00 window. */
    private static void eveningNow() {
        long day = 86400000L;
        long offset = Math.floorMod(19 * 3600000L + 1800000L - System.currentTimeMillis() % day, day);
        if (offset > day / 2) {
            offset -= day;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Evening"));
    }
}
