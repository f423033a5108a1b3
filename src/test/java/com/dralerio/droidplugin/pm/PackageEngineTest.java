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
    public void aFileThatIsNoApkIsRefused() throws Exception {
        File file = File.createTempFile("broken", ".apk");
        assertFalse(UserPluginHelper.installPluginWithCallback(app, file.getPath(), callback()));
        assertFalse(LanroVex.pluginManager().isInstallerWorking());
        assertTrue(events.isEmpty());
    }

    // ---- helpers ----

    /** A phone app with a launcher activity, known to the system package manager. */
    private PackageInfo phoneApp(String pkg, String label) {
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

    /** An APK file on disk that the package manager can read. */
    private String apkFile(String pkg, int versionCode) throws Exception {
        File file = File.createTempFile(pkg, ".apk");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pkg.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), info);
        return file.getPath();
    }

    private IPackageInstallCallback callback() {
        return new IPackageInstallCallback.Stub() {
            @Override
            public void onStarted(String packageName) throws RemoteException {
                events.add("started");
            }

            @Override
            public void onProgress(String packageName, int progress) throws RemoteException {
                events.add("progress " + progress);
            }

            @Override
            public void onFinished(String packageName, boolean succeeded) throws RemoteException {
                events.add("finished " + succeeded);
            }
        };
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
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100 && LanroVex.pluginManager().isInstallerWorking(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
