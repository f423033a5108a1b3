package lanrovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.dralerio.droidplugin.stub.ActivityStub;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.lanrovex.MSPluginManager;
import com.qihoo.magic.JumpBridge;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import magic.AppEntry;
import magic.RunningAppUtils;

/**
 * The space's run side as the app reaches it: LanroVex.pluginManager() over PackageManagerHolder
 * and the core's PluginActivityManager, with the stub slots of the manifest. The host's part (the
 * system starting the stub activity it was asked for) is played with Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineLaunchTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tappingAnAppOnTheHomeGridStartsItInAStubSlot() throws Exception {
        addToSpace("com.example.notes", "Notes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        GridView grid = ((ViewGroup) main.findViewById(R.id.pager_pkg)).getChildAt(0).findViewById(R.id.gridview);
        int cell = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof AppEntry) {
                cell = i;
            }
        }
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        settle();

        Intent stub = nextStubActivity();
        assertEquals(ActivityStub.P3.class.getName(), stub.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, stub.getFlags());
        Intent target = stub.getParcelableExtra("com.dralerio.droidplugin.OldIntent");
        assertEquals("com.example.notes.MainActivity", target.getComponent().getClassName());
        ActivityInfo info = stub.getParcelableExtra("target_info");
        assertEquals("com.example.notes", info.packageName);
        assertEquals(target.filterHashCode() + "/com.example.notes", stub.getType());
        android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        boolean overlay = false;
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            overlay |= view instanceof com.qihoo.magic.ui.LaunchingFloatView;
        }
        assertTrue("launch overlay shown", overlay);

        runStub(stub);
        assertEquals(1, LanroVex.pluginManager().getRunningAppProcesses("com.example.notes").size());
        assertTrue(RunningAppUtils.getRunningPackageNames().contains("com.example.notes"));
    }

    @Test
    public void launchResultsFollowThePackageState() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.example.absent", "com.example.absent.Main");
        assertEquals(MSPluginManager.LAUNCH_ACTIVITY_PACKAGE_NOT_FOUND, LanroVex.pluginManager().startMainActivityByService(intent, null, -1, null, null));

        addToSpace("com.example.notes", "Notes");
        Intent unknown = new Intent(Intent.ACTION_MAIN).setClassName("com.example.notes", "com.example.notes.Missing");
        assertEquals(MSPluginManager.LAUNCH_ACTIVITY_FAIL, LanroVex.pluginManager().startMainActivityByService(unknown, null, -1, null, null));

        final List<String> calls = new ArrayList<>();
        IActivityCallback callback = new IActivityCallback.Stub() {
            @Override
            public void onColdLaunch(boolean coldLaunch, Intent i) {
                calls.add("cold " + coldLaunch);
            }

            @Override
            public void onActivityCreate() {
                calls.add("created");
            }
        };
        assertEquals(MSPluginManager.LAUNCH_ACTIVITY_SUCCESS, LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, callback));
        settle();
        assertEquals("[cold true]", calls.toString());
        runStub(nextStubActivity());
        assertEquals("[cold true, created]", calls.toString());
    }

    @Test
    public void aLaunchDuringAnInstallSaysInstallingAndAShortcutDuringAReinstallSaysUpgrading() throws Exception {
        PackageInfo notes = PackageEngineTest.phoneApp(app.getPackageManager(), "com.example.notes", "Notes");
        CountDownLatch release = new CountDownLatch(1);
        LanroVex.pluginManager().installPackageFromSys(notes, heldAtStart(release));
        assertEquals(MSPluginManager.LAUNCH_ACTIVITY_PACKAGE_INSTALLING, LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, null));
        release.countDown();
        PackageEngineTest.settle();

        release = new CountDownLatch(1);
        LanroVex.pluginManager().installPackageFromSys(notes, heldAtStart(release));
        Intent shortcut = new Intent("com.qihoo.magic.action.shortcut")
                .putExtra("com.dralerio.droidplugin.target.ComponentName", "com.example.notes/com.example.notes.MainActivity");
        assertTrue(Robolectric.buildActivity(JumpBridge.class, shortcut).setup().get().isFinishing());
        assertEquals(app.getString(R.string.dopen_upgrading_hit), ShadowToast.getTextOfLatestToast());
        release.countDown();
    }

    @Test
    public void eachProcessGetsItsOwnSlotAndKeepsIt() throws Exception {
        addToSpace("com.example.a", "A");
        addToSpace("com.example.b", "B");
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.a"), null, -1, null, null);
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.b"), null, -1, null, null);
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.a"), null, -1, null, null);
        settle();
        assertEquals(ActivityStub.P3.class.getName(), nextStubActivity().getComponent().getClassName());
        assertEquals(ActivityStub.P2.class.getName(), nextStubActivity().getComponent().getClassName());
        assertEquals(ActivityStub.P3.class.getName(), nextStubActivity().getComponent().getClassName());
    }

    @Test
    public void withEverySlotTakenALaunchWaitsForAKilledProcessToFreeOne() throws Exception {
        List<Activity> running = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            addToSpace("com.example.app" + i, "App " + i);
            LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.app" + i), null, -1, null, null);
            settle();
            running.add(runStub(nextStubActivity()));
        }
        addToSpace("com.example.late", "Late");
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.late"), null, -1, null, null);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        LanroVex.pluginManager().forceKillApps("com.example.app1");
        settleKill();
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.late"), null, -1, null, null);
        settle();
        assertEquals(running.get(1).getClass().getName(), nextStubActivity().getComponent().getClassName());
    }

    @Test
    public void forceStopFinishesTheAppAndHoldsItUntilItsNextLaunch() throws Exception {
        addToSpace("com.example.notes", "Notes");
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, null);
        settle();
        Activity running = runStub(nextStubActivity());

        LanroVex.pluginManager().handleForceKill("com.example.notes", true, true);
        settleKill();

        assertTrue(running.isFinishing());
        assertTrue(LanroVex.pluginManager().getRunningAppProcesses("com.example.notes").isEmpty());
        assertTrue(LanroVex.pluginManager().isForceKillApp("com.example.notes"));
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, null);
        assertFalse(LanroVex.pluginManager().isForceKillApp("com.example.notes"));
    }

    @Test
    public void killCountsTheProcessesOfThePackageAndFreezeKeepsIt() throws Exception {
        addToSpace("com.example.notes", "Notes");
        assertEquals(0, LanroVex.pluginManager().forceKillApps("com.example.notes"));
        assertEquals(0, LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, null));
        settle();
        runStub(nextStubActivity());

        LanroVex.pluginManager().doFreezeApp("com.example.notes");
        settleKill();
        assertTrue(LanroVex.pluginManager().isFreezeApp("com.example.notes"));
        assertTrue(RunningAppUtils.getRunningPackageNames().isEmpty());
        assertFalse(LanroVex.pluginManager().handle360OSEvent(new Intent("other")));
        assertTrue(LanroVex.pluginManager().handle360OSEvent(new Intent("com.qihoo.magic.onekeyclean")));
    }

    @Test
    public void theKillerBinderKillsARunningSpaceApp() throws Exception {
        addToSpace("com.example.notes", "Notes");
        LanroVex.pluginManager().startMainActivityByService(launchIntent("com.example.notes"), null, -1, null, null);
        settle();
        runStub(nextStubActivity());
        android.os.Parcel data = android.os.Parcel.obtain();
        data.writeInterfaceToken("magic.IAppKiller");
        data.writeString("com.example.notes");
        data.setDataPosition(0);
        android.os.Parcel reply = android.os.Parcel.obtain();

        assertTrue(new magic.AppKillerStub().transact(android.os.IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());
    }

    @Test
    public void aBroadcastReachesTheStaticReceiversOfRunnableSpaceAppsThroughTheirSlots() throws Exception {
        addToSpace("com.example.mail", "Mail");
        addToSpace("com.example.chat", "Chat");
        addReceiver("com.example.mail", "com.example.mail.Sync", "com.example.SYNC");
        addReceiver("com.example.chat", "com.example.chat.Sync", "com.example.SYNC");
        addReceiver("com.example.other", "com.example.other.Sync", "com.example.SYNC");
        LanroVex.pluginManager().handleForceKill("com.example.chat", true, true);

        LanroVex.pluginManager().broadcastIntent(-2, new Intent("com.example.SYNC"), null, null, null, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = stubBroadcasts();
        assertEquals(1, sent.size());
        Intent stub = sent.get(0);
        assertEquals("com.example.mail.Sync", stub.getStringExtra("com.dralerio.droidplugin.peceiver"));
        assertEquals("com.example.mail", stub.getStringExtra("com.dralerio.droidplugin.target.receiver.packagename"));
        assertEquals("com.example.SYNC", ((Intent) stub.getParcelableExtra("com.dralerio.droidplugin.OldIntent")).getAction());
    }

    @Test
    public void theSpacesOwnBootBroadcastGoesToTwoAppsOnly() throws Exception {
        for (int i = 0; i < 3; i++) {
            addToSpace("com.example.app" + i, "App " + i);
            addReceiver("com.example.app" + i, "com.example.app" + i + ".Boot", Intent.ACTION_BOOT_COMPLETED);
        }
        LanroVex.pluginManager().broadcastIntent(-2, new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("initiative_start", true), null, null, null, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, stubBroadcasts().size());
    }

    @Test
    public void aServiceOfASpaceAppStartsInItsSlotsStubService() {
        addToSpace("com.example.mail", "Mail");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.SyncService"));

        ComponentName started = LanroVex.pluginManager().startServiceByService(new Intent().setClassName("com.example.mail", "com.example.mail.SyncService"));

        assertEquals("com.example.mail.SyncService", started.getClassName());
        Intent stub;
        do {
            stub = shadowOf(app).getNextStartedService();
        } while (!stub.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.ServiceStub$P"));
        assertEquals("com.example.mail.SyncService", ((Intent) stub.getParcelableExtra("com.dralerio.droidplugin.OldIntent")).getComponent().getClassName());
        assertNull(LanroVex.pluginManager().startServiceByService(new Intent().setClassName("com.example.absent", "com.example.absent.S")));
    }

    @Test
    public void anApkInstalledAppGetsItsBroadcastsAndStartsItsService() throws Exception {
        UserPluginHelper.installPluginWithCallback(app, PackageEngineTest.gameApk(), null);
        PackageEngineTest.settle();

        LanroVex.pluginManager().broadcastIntent(-2, new Intent(Intent.ACTION_BOOT_COMPLETED), null, null, null, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.game.BootReceiver", stubBroadcasts().get(0).getStringExtra("com.dralerio.droidplugin.peceiver"));
        ComponentName started = LanroVex.pluginManager().startServiceByService(new Intent().setClassName("com.example.game", "com.example.game.SyncService"));
        assertEquals("com.example.game.SyncService", started.getClassName());
    }

    @Test
    public void aHomeScreenShortcutStartsTheAppAndABrokenOneSaysSo() throws Exception {
        addToSpace("com.example.notes", "Notes");
        Intent shortcut = new Intent("com.qihoo.magic.action.shortcut")
                .putExtra("com.dralerio.droidplugin.target.ComponentName", "com.example.notes/com.example.notes.MainActivity");
        Robolectric.buildActivity(JumpBridge.class, shortcut).setup();
        settle();
        assertEquals(ActivityStub.P3.class.getName(), nextStubActivity().getComponent().getClassName());

        ActivityController<JumpBridge> broken = Robolectric.buildActivity(JumpBridge.class, new Intent("com.qihoo.magic.action.shortcut")).setup();
        assertTrue(broken.get().isFinishing());
        assertEquals(app.getString(R.string.dopen_shortcut_broken_hit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aHookedSystemServiceIsAnsweredByItsHookThroughTheInstalledProxy() throws Exception {
        HookInstaller.installAll(app);

        java.lang.reflect.Field cacheField = android.os.ServiceManager.class.getDeclaredField("sCache");
        cacheField.setAccessible(true);
        android.os.IBinder wrapper = ((java.util.Map<String, android.os.IBinder>) cacheField.get(null)).get("mount");
        android.os.storage.IStorageManager storage = android.os.storage.IStorageManager.Stub.asInterface(wrapper);
        java.io.File dir = new java.io.File(app.getCacheDir(), "hooked/dir");
        storage.mkdirs(app.getPackageName(), dir.getPath());

        assertTrue(dir.isDirectory());
    }

    // ---- helpers ----

    private void addToSpace(String pkg, String label) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
        UserPluginHelper.installPlugin(app, pkg, null);
        for (int i = 0; i < 100 && LanroVex.pluginManager().isInstallerWorking(); i++) {
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addReceiver(String pkg, String cls, String action) throws Exception {
        ComponentName receiver = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(action));
    }

    /** An install callback that holds the core's installer at the install's start until released. */
    private static IPackageInstallCallback heldAtStart(final CountDownLatch release) {
        return new IPackageInstallCallback.Stub() {
            @Override
            public void onStarted(String packageName) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onProgress(String packageName, int progress) {
            }

            @Override
            public void onFinished(String packageName, boolean succeeded) {
            }
        };
    }

    private List<Intent> stubBroadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.ReceiverStub$P")) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static Intent launchIntent(String pkg) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, pkg + ".MainActivity");
    }

    private Intent nextStubActivity() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith(ActivityStub.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no stub activity started");
    }

    /** The host's part: the system starts the stub activity it was asked for. */
    private static Activity runStub(Intent stub) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(stub.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, stub).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core releases the slot clients on a thread of its own; they finish on the main thread. */
    private static void settleKill() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
