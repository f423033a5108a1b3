package lanrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.lanrovex.MSBadgeManager;
import com.qihoo.lanrovex.MSPluginManager;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Badge counts, upgrade control and patch alerts of the space's apps.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBadgeAlertTest {
    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    @Test
    public void aLauncherBadgeIntentShowsOnTheAppsHomeCell() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        PackageEngineTest.phoneApp(pm, "com.example.chat", "Chat");
        UserPluginHelper.installPlugin(app, "com.example.chat", null);
        PackageEngineTest.settle();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageEngineTest.settle();
        final List<String> announced = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("package_name") + "=" + intent.getIntExtra("target_count", -1));
            }
        }, dataFilter("com.qihoo.lanrovex.badge_change"));
        assertEquals(-1, MSBadgeManager.getInstance().queryBadgeCount("com.example.chat"));

        assertTrue(BadgeManager.getInstance().handleBroadcast(badge("com.example.chat", 3)));
        assertTrue(BadgeManager.getInstance().handleBroadcast(badge("com.example.chat", 5)));
        assertFalse(BadgeManager.getInstance().handleBroadcast(new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, MSBadgeManager.getInstance().queryBadgeCount("com.example.chat"));
        assertEquals("[com.example.chat=3, com.example.chat=5]", announced.toString());
        PackageEngineTest.settle();
        TextView badge = cell(home, "Chat").findViewById(R.id.img_red_hot_1);
        assertTrue(badge.isShown());
        assertEquals("5", badge.getText().toString());
    }

    /** The home grid cell labelled so. */
    private static View cell(MainActivity home, String label) {
        ViewGroup pager = home.findViewById(R.id.pager_pkg);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(com.qihoo360.newssdk.R.id.text);
            if (text != null && label.contentEquals(text.getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell " + label);
    }

    @Test
    public void anAppAtTheConfiguredHighestVersionGetsABackupAndANewerOneRunsFromIt() throws Exception {
        String chat = "com.example.chat";
        MSPluginManager manager = LanroVex.pluginManager();
        String config = "{\"default\":{\"data\":[{\"pkgname\":\"" + chat + "\",\"highest_vercode\":5,\"highest_vername\":\"5.0\"}]}}";
        manager.setPluginUpgradeControlConfigData(config);
        assertEquals(config, new String(Files.readAllBytes(new File(app.getFilesDir(), "plugin_upgrade_control_config.json").toPath())));
        PackageInfo v5 = systemApp(chat, 5, "system-v5");

        UserPluginHelper.installPlugin(app, chat, null);
        PackageEngineTest.settle();
        File backup = new File(PluginDirHelper.getBackupApkPath(app, chat));
        for (int i = 0; i < 100 && backup.length() != "system-v5".length(); i++) {
            Thread.sleep(20);
        }
        assertEquals("the system APK is kept inside", "system-v5", new String(Files.readAllBytes(backup.toPath())));

        // The phone's copy moves past the highest version; the space re-imports it from its backup.
        shadowOf(pm).setPackageArchiveInfo(backup.getPath(), v5);
        PackageInfo v6 = systemApp(chat, 6, "system-v6");
        assertEquals(1, PluginPackageManagerImpl.getInstance().installPackage(v6, null, true));
        PackageEngineTest.settle();

        assertEquals(MSPluginManager.APP_FROM_DOWNLOAD, manager.getInstallType(chat));
        assertEquals(5, manager.getPackageInfo(chat, 0).versionCode);
    }

    @Test
    public void withoutAValidBackupANewerAppIsStillCloned() throws Exception {
        LanroVex.pluginManager().setPluginUpgradeControlConfigData(
                "{\"default\":{\"data\":[{\"pkgname\":\"com.example.chat\",\"highest_vercode\":5}]}}");
        systemApp("com.example.chat", 6, "system-v6");

        UserPluginHelper.installPlugin(app, "com.example.chat", null);
        PackageEngineTest.settle();

        assertEquals(MSPluginManager.APP_FROM_INSTALLED, LanroVex.pluginManager().getInstallType("com.example.chat"));
        assertFalse(new File(PluginDirHelper.getBackupApkPath(app, "com.example.chat")).exists());
    }

    @Test
    public void aBlacklistedPatchBlocksThePatchServiceAndIsReported() throws Exception {
        File patch = File.createTempFile("patch-", ".apk");
        Files.write(patch.toPath(), "patch bytes".getBytes());
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(patch.toPath()))));
        LanroVex.pluginManager().setPluginUpgradeControlConfigData("{\"alert\":\"{\\\"data\\\":[{\\\"pkg\\\":\\\"com.tencent.mm\\\","
                + "\\\"ver_code\\\":800,\\\"patch_name\\\":\\\"" + md5 + "\\\",\\\"length\\\":" + patch.length() + "}]}\"}");
        systemApp("com.tencent.mm", 800, "chat");
        UserPluginHelper.installPlugin(app, "com.tencent.mm", null);
        PackageEngineTest.settle();
        final List<String> reports = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra("pkg") + " " + intent.getStringExtra("md5"));
            }
        }, new IntentFilter("ACTION_APP_UPGRADE_ALERT_" + app.getPackageName()));
        ServiceInfo tinker = new ServiceInfo();
        tinker.packageName = "com.tencent.mm";
        tinker.name = "com.tencent.tinker.lib.service.TinkerPatchService";

        try {
            PluginAlertUtil.checkTinkerService(new Intent().putExtra("patch_path_extra", patch.getPath()), tinker);
            fail("blacklisted patch not blocked");
        } catch (ServiceBlockedException expected) {
            // the service start is refused
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[com.tencent.mm " + md5 + "]", reports.toString());

        Files.write(patch.toPath(), "other bytes".getBytes());
        PluginAlertUtil.checkTinkerService(new Intent().putExtra("patch_path_extra", patch.getPath()), tinker);

        LanroVex.pluginManager().setPluginUpgradeControlConfigData("{\"alert\":\"{\\\"data\\\":[{\\\"pkg\\\":\\\"com.tencent.mm\\\","
                + "\\\"ver_code\\\":800,\\\"patch_name\\\":\\\"" + patch.getName() + "\\\",\\\"length\\\":" + patch.length() + "}]}\"}");
        try {
            PluginAlertUtil.checkTinkerService(new Intent().putExtra("patch_path_extra", patch.getPath()), tinker);
            fail("patch listed by its file name not blocked");
        } catch (ServiceBlockedException expected) {
            // the service start is refused
        }
        // The debug copy of a tinker folder that does not exist copies nothing.
        PluginAlertUtil.copyTinkerToSdcard(app, null, new File(patch.getParentFile(), "tinker-copy"));
    }

    /** A phone app whose APK file holds the given text. */
    private PackageInfo systemApp(String pkg, int versionCode, String apkText) throws Exception {
        PackageInfo info = PackageEngineTest.phoneApp(pm, pkg, pkg);
        File apk = File.createTempFile(pkg, ".apk");
        Files.write(apk.toPath(), apkText.getBytes());
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        return pm.getPackageInfo(pkg, 0);
    }

    private static Intent badge(String pkg, int count) {
        return new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", pkg)
                .putExtra("badge_count_class_name", pkg + ".MainActivity")
                .putExtra("badge_count", count);
    }

    private static IntentFilter dataFilter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme("package");
        return filter;
    }
}
