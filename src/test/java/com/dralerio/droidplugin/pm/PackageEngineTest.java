package com.dralerio.droidplugin.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.RemoteException;

import com.dralerio.droidplugin.core.PluginDirHelper;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.lanrovex.MSPluginManager;
import com.qihoo.magic.UserPluginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The space's package side, reached as the app reaches it: UserPluginHelper and
 * LanroVex.pluginManager() over PackageManagerHolder, which gets the core through CoreProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageEngineTest {
    private Application app;
    private PackageManager pm;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    @Test
    public void addingAPhoneAppClonesItAndRemovingItDropsIt() throws Exception {
        PackageInfo phoneApp = phoneApp("com.example.notes", "Notes");
        List<String> broadcasts = listen(MSPluginManager.ACTION_PACKAGE_ADDED, MSPluginManager.ACTION_PACKAGE_REMOVED);

        assertTrue(UserPluginHelper.installPlugin(app, phoneApp.packageName, callback()));
        settle();

        assertEquals("[started, progress 100, finished true]", events.toString());
        assertEquals("[" + MSPluginManager.ACTION_PACKAGE_ADDED + " com.example.notes]", broadcasts.toString());
        assertEquals(MSPluginManager.APP_FROM_INSTALLED, LanroVex.pluginManager().getInstallType("com.example.notes"));
        assertEquals(2, UserPluginHelper.getPluginState(app, "com.example.notes"));
        assertEquals("com.example.notes", UserPluginHelper.getLaunchablePackages(app).get(0).packageName);
        Intent launch = LanroVex.pluginManager().getLaunchIntentForPackage("com.example.notes");
        assertEquals("com.example.notes.MainActivity", launch.getComponent().getClassName());
        assertTrue(new File(PluginDirHelper.getPluginDataDir(app, "com.example.notes")).isDirectory());

        events.clear();
        broadcasts.clear();
        UserPluginHelper.removePlugin(app, "com.example.notes", callback());
        settle();

        assertEquals("[finished true]", events.toString());
        assertEquals("[" + MSPluginManager.ACTION_PACKAGE_REMOVED + " com.example.notes]", broadcasts.toString());
        assertEquals(0, UserPluginHelper.getPluginState(app, "com.example.notes"));
        assertTrue(UserPluginHelper.getInstalledPackages(app).isEmpty());
        assertFalse(new File(PluginDirHelper.getBaseDir(app), "com.example.notes").exists());
    }

    @Test
    public void anApkFileIsCopiedIntoTheSpace() throws Exception {
        String apk = apkFile("com.example.game", 7);
        List<String> broadcasts = listen(MSPluginManager.ACTION_PACKAGE_ADDED);

        assertTrue(UserPluginHelper.installPluginWithCallback(app, apk, callback()));
        settle();

        assertEquals("[started, progress 100, finished true]", events.toString());
        assertEquals("[" + MSPluginManager.ACTION_PACKAGE_ADDED + " com.example.game]", broadcasts.toString());
        assertEquals(MSPluginManager.APP_FROM_DOWNLOAD, LanroVex.pluginManager().getInstallType("com.example.game"));
        String copy = PluginDirHelper.getApkPath(app, "com.example.game");
        assertTrue(new File(copy).isFile());
        PackageInfo info = UserPluginHelper.getInstalledPackages(app).get(0);
        assertEquals(7, info.versionCode);
        assertEquals(copy, info.applicationInfo.sourceDir);
        assertEquals(PluginDirHelper.getPluginDataDir(app, "com.example.game"), info.applicationInfo.dataDir);
    }

    @Test
    public void aRealApksLauncherAndReceiversComeFromItsIntentFilters() throws Exception {
        UserPluginHelper.installPluginWithCallback(app, gameApk(), null);
        settle();

        assertEquals("com.example.game", UserPluginHelper.getLaunchablePackages(app).get(0).packageName);
        Intent launch = LanroVex.pluginManager().getLaunchIntentForPackage("com.example.game");
        assertEquals("com.example.game.MainActivity", launch.getComponent().getClassName());
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = "com.example.game";
        receiver.name = "com.example.game.BootReceiver";
        assertTrue(LanroVex.pluginManager().getReceiverIntentFilter(receiver).get(0).hasAction(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void aFileThatIsNoApkIsRefused() throws Exception {
        File file = File.createTempFile("broken", ".apk");
        assertFalse(UserPluginHelper.installPluginWithCallback(app, file.getPath(), callback()));
        assertFalse(LanroVex.pluginManager().isInstallerWorking());
        assertTrue(events.isEmpty());
    }

    @Test
    public void relatedPackagesAreThoseSharingTheUserId() {
        phoneApp("com.example.mail", "Mail").sharedUserId = "com.example.suite";
        phoneApp("com.example.calendar", "Calendar").sharedUserId = "com.example.suite";
        phoneApp("com.example.other", "Other");
        reinstall("com.example.mail", "com.example.calendar");

        assertArrayEquals(new String[]{"com.example.calendar"}, LanroVex.pluginManager().getRelevantPackages("com.example.mail"));
        assertEquals(0, LanroVex.pluginManager().getRelevantPackages("com.example.other").length);
    }

    @Test
    public void storageSizesCountTheAppsDirsAndClearingEmptiesThem() throws Exception {
        phoneApp("com.example.notes", "Notes");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        settle();
        File data = new File(PluginDirHelper.getPluginDataDir(app, "com.example.notes"));
        write(new File(data, "files/a.txt"), 300);
        write(new File(data, "cache/c.tmp"), 50);
        MSPluginManager manager = LanroVex.pluginManager();

        android.os.Bundle all = manager.getAllAppStorageInfo();
        assertEquals("[com.example.notes]", all.getStringArrayList("package").toString());
        assertEquals("[Notes]", all.getStringArrayList("name").toString());
        assertEquals(300, all.getLongArray("data")[0]);
        assertEquals(50, all.getLongArray("cache")[0]);

        assertTrue(manager.clearCacheStorage("com.example.notes"));
        assertEquals(0, manager.getAppStorageInfo("com.example.notes").getLong("cache"));
        assertEquals(300, manager.getAppStorageInfo("com.example.notes").getLong("data"));
        assertTrue(manager.clearDataStorage("com.example.notes"));
        assertEquals(0, manager.getAppStorageInfo("com.example.notes").getLong("data"));
        assertNull(manager.getAppStorageInfo("com.example.absent"));
        assertTrue(manager.getDockerDataSize() > 0);
        assertEquals("the host's own row", app.getPackageName(), manager.getPackageInfo(app.getPackageName(), 0).packageName);
    }

    @Test
    public void builtInPluginsInstallAsType3AndStayHidden() throws Exception {
        File dir = new File(app.getFilesDir(), "plugin_v5");
        dir.mkdirs();
        File plugin = new File(dir, "helper.apk");
        write(plugin, 10);
        PackageInfo info = archiveInfo("com.example.helper", 3);
        shadowOf(pm).setPackageArchiveInfo(plugin.getPath(), info);
        // The loader installs through a temporary copy in the cache dir.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "com.example.helper.apk").getPath(), info);

        MSPluginManager manager = LanroVex.pluginManager();   // the core prepares and loads the plugins

        assertEquals(MSPluginManager.APP_FROM_PLUGIUN, manager.getInstallType("com.example.helper"));
        assertTrue(manager.isPluginApp("com.example.helper"));
        assertTrue(manager.checkPluginExistsByPluginPackage("com.example.helper"));
        assertFalse(manager.checkPluginExistsByPluginPackage("com.example.absent"));
        assertTrue(manager.isV5PluginPath(plugin.getPath()));
        File added = new File(dir, "extra.apk");
        write(added, 10);
        PackageInfo extra = archiveInfo("com.example.extra", 3);
        shadowOf(pm).setPackageArchiveInfo(added.getPath(), extra);
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "com.example.extra.apk").getPath(), extra);
        manager.newV5Plugin(added.getPath());
        assertTrue("a plugin file that arrives later is loaded", manager.checkPluginExistsByPluginPackage("com.example.extra"));
        UserPluginHelper.installPlugin(app, phoneApp("com.example.notes", "Notes").packageName, null);
        settle();
        assertEquals("only the user's app is listed", "com.example.notes",
                UserPluginHelper.getInstalledPackages(app).get(0).packageName);
        assertEquals(1, UserPluginHelper.getInstalledPackages(app).size());
    }

    @Test
    public void googleFrameworkIsClonedAndRemovedAsAWhole() throws Exception {
        MSPluginManager manager = LanroVex.pluginManager();
        phoneApp("com.google.android.gsf", "Services Framework");
        phoneApp("com.google.android.gms", "Play services");
        assertEquals(0, manager.getCurrentGoogleFrameworkState());

        manager.manualInstallGoogleFramework();
        settle();
        assertEquals("two of the three core packages", 0, manager.getCurrentGoogleFrameworkState());

        phoneApp("com.google.android.gsf.login", "Google login");
        manager.manualInstallGoogleFramework();
        settle();
        assertEquals(1, manager.getCurrentGoogleFrameworkState());
        assertEquals(MSPluginManager.APP_FROM_INSTALLED, manager.getInstallType("com.google.android.gms"));

        manager.unInstallGoogleFramework(true);
        settle();
        assertEquals(0, manager.getCurrentGoogleFrameworkState());
        assertEquals(MSPluginManager.APP_FROM_UNKNOWN, manager.getInstallType("com.google.android.gsf"));
    }

    @Test
    public void externalAppsComingBackAreReimportedOnlyIfInTheSpace() throws Exception {
        phoneApp("com.example.notes", "Notes");
        phoneApp("com.example.other", "Other");
        UserPluginHelper.installPlugin(app, "com.example.notes", null);
        settle();
        List<String> broadcasts = listen(MSPluginManager.ACTION_PACKAGE_ADDED);

        app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE).putExtra(
                Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[]{"com.example.notes", "com.example.other", "com.example.absent"}));
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        assertEquals("[" + MSPluginManager.ACTION_PACKAGE_ADDED + " com.example.notes]", broadcasts.toString());
        assertEquals(MSPluginManager.APP_FROM_UNKNOWN, LanroVex.pluginManager().getInstallType("com.example.other"));
    }

    @Test
    public void badInputIsRefusedBeforeTheWorker() throws Exception {
        PluginPackageManagerImpl core = PluginPackageManagerImpl.getInstance();
        assertEquals(-1, core.installPackageFromSys(null, callback()));
        assertEquals(-1, core.installPackage((String) null, 0, callback()));
        assertEquals(-1, core.installPackage(phoneApp("com.example.notes", "Notes"), callback(), true));
        assertFalse(core.isInstallerWorking());
        assertTrue(events.isEmpty());
        assertNull(LanroVex.pluginManager().getPackageInfo("com.example.notes", 0));
        assertNull(LanroVex.pluginManager().getLaunchIntentForPackage("com.example.notes"));
    }

    // ---- helpers ----

    private PackageInfo phoneApp(String pkg, String label) {
        return phoneApp(pm, pkg, label);
    }

    /** A phone app with a launcher activity, known to the system package manager. */
    public static PackageInfo phoneApp(PackageManager pm, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        return info;
    }

    /** Makes the system package manager see changes made to installed PackageInfos. */
    private void reinstall(String... packages) {
        for (String pkg : packages) {
            try {
                shadowOf(pm).installPackage(pm.getPackageInfo(pkg, 0));
            } catch (PackageManager.NameNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    private static PackageInfo archiveInfo(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    /** An APK file on disk that the package manager can read. */
    private String apkFile(String pkg, int versionCode) throws Exception {
        File file = File.createTempFile(pkg, ".apk");
        write(file, pkg.length());
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archiveInfo(pkg, versionCode));
        return file.getPath();
    }

    /** game.apk: a manifest-only APK (aapt) with a launcher activity, a boot receiver and a service. */
    public static String gameApk() throws Exception {
        File apk = File.createTempFile("game", ".apk");
        try (InputStream in = PackageEngineTest.class.getResourceAsStream("game.apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return apk.getPath();
    }

    private IPackageInstallCallback callback() {
        return new IPackageInstallCallback.Stub() {
            @Override
            public void onStarted(String packageName) throws RemoteException {
                events.add("started" + busy());
            }

            @Override
            public void onProgress(String packageName, int progress) throws RemoteException {
                events.add("progress " + progress);
            }

            @Override
            public void onFinished(String packageName, boolean succeeded) throws RemoteException {
                events.add("finished " + succeeded + busy());
            }
        };
    }

    /** The installer counts as working until its callbacks and broadcast are done. */
    private static String busy() {
        return PluginPackageManagerImpl.getInstance().isInstallerWorking() ? "" : " while idle";
    }

    /** Records "action package" of each broadcast with one of the actions. */
    private List<String> listen(String... actions) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addDataScheme("package");
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getData().getSchemeSpecificPart());
            }
        }, filter);
        return received;
    }

    /** Waits for the core's worker, then delivers what it posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && LanroVex.pluginManager().isInstallerWorking(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
