package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.FloatSettingActivity;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.floatwin.service.FloatService;
import com.qihoo.magic.floatwin.view.FloatIcon;
import com.qihoo.magic.floatwin.view.bigwindow.toppage.TopPageView;
import com.qihoo.magic.xposek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

/**
 * Floating icon, big page, float settings, foreground and screen monitors, started as
 * the Application starts them: FloatWinManager watches the top app; the test plays the host's part
 * of binding FloatService and of moving apps to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWinTest {
    private static final String LAUNCHER = "com.example.launcher";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The applications of earlier tests, other classes' too, leave their float managers in the
        // process-wide activity monitor, where each would show an icon of its own: only this
        // application's manager stays, as with one application a process on a device.
        java.lang.reflect.Field manager = com.qihoo.magic.DockerApplication.class.getDeclaredField("floatWinManager");
        manager.setAccessible(true);
        final Object current = manager.get(app);
        java.lang.reflect.Field field = ActivityChangeMonitor.class.getDeclaredField("listeners");
        field.setAccessible(true);
        java.util.List<java.lang.ref.WeakReference<?>> listeners = (java.util.List<java.lang.ref.WeakReference<?>>) field.get(null);
        synchronized (listeners) {
            listeners.removeIf(listener -> listener.get() != current);
        }
    }

    @After
    public void stopWatching() {
        // Monitors are process-wide; switch the icon off so this test's manager stops listening.
        Intent off = new Intent("com.qihoo.magic.fw_enable_change").putExtra("fw_enabled", false);
        app.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- launcher on top -> bound service shows the icon; other app hides it ----

    @Test
    public void launcherOnTopShowsTheIconAndAnotherAppHidesIt() {
        hostBindsFloatService();
        bringToFront(launcher());
        FloatIcon icon = find(FloatIcon.class);
        assertNotNull(icon);
        assertTrue(HomeComponentChecker.isHomeOnTop(app));
        TextView tip = (TextView) icon.findViewById(R.id.floatwin_icon_tip_tv);
        assertEquals(app.getString(R.string.float_once_tip), tip.getText().toString());

        bringToFront("com.example.other");
        assertNull(find(FloatIcon.class));
        assertEquals(LAUNCHER, TopActivityFinder.getPreviousPackage());
    }

    @Test
    public void anywhereModeShowsTheIconOverOtherAppsButNotInFullScreenOrWithTheScreenOff() {
        FloatWinPrefs.setFloatIconMode(FloatIconMode.ANYWHERE.getValue());
        hostBindsFloatService();
        bringToFront("com.example.other");
        assertNotNull(find(FloatIcon.class));

        app.sendBroadcast(new Intent("BC_ACTION_SCREEN_MODE_CHANGED")
                .putExtra("BC_EXTRA_KEY_SCREEN_MODE", ScreenMode.FULL_SCREEN.ordinal()));
        idle(100);
        assertTrue(ScreenModeMonitor.isFullScreenMode());
        assertNull(find(FloatIcon.class));
        app.sendBroadcast(new Intent("BC_ACTION_SCREEN_MODE_CHANGED")
                .putExtra("BC_EXTRA_KEY_SCREEN_MODE", ScreenMode.NORMAL.ordinal()));
        idle(100);
        assertNotNull(find(FloatIcon.class));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(ScreenStateMonitor.screenOn);
        assertNull(find(FloatIcon.class));
    }

    @Test
    public void ownAppOnTopKeepsTheServiceUnbound() {
        bringToFront(app.getPackageName());
        assertNull(find(FloatIcon.class));
        assertTrue(TopActivityFinder.isAppInForeground());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    // ---- drag docks to the nearer edge and is saved; tap opens the page ----

    @Test
    public void dragDocksTheIconToTheNearerEdgeAndSavesTheSpot() {
        hostBindsFloatService();
        bringToFront(launcher());
        FloatIcon icon = find(FloatIcon.class);
        int width = icon.getScreenWidth();
        touch(icon, MotionEvent.ACTION_DOWN, width - 10, 400);
        touch(icon, MotionEvent.ACTION_MOVE, 10, 300);
        touch(icon, MotionEvent.ACTION_UP, 10, 300);
        int docked = width - UiUtils.dpToPx(app, 36f);
        assertEquals(docked, icon.getWindowLayoutParams().x);
        assertEquals(docked, FloatPrefs.getInt(FloatPrefs.PrefKey.FLOATICON_X, -1));
        assertNull(find(TopPageView.class));
    }

    @Test
    public void tapOpensTheBigPageUnlessTappedAgainTooSoon() {
        hostBindsFloatService();
        bringToFront(launcher());
        ClickTimer.setLastClickTime(System.currentTimeMillis());
        tap(find(FloatIcon.class));
        assertEquals(app.getString(R.string.float_win_click_too_fast), ShadowToast.getTextOfLatestToast());
        assertNull(find(TopPageView.class));

        ClickTimer.setLastClickTime(0);
        idle(1100);
        tap(find(FloatIcon.class));
        assertNotNull(find(TopPageView.class));
        assertNull(find(FloatIcon.class));
    }

    // ---- badge changes ----

    @Test
    public void firstBadgeShowsTheNotificationTipLaterOnesTheRedDot() {
        hostBindsFloatService();
        bringToFront(launcher());
        FloatIcon icon = find(FloatIcon.class);
        badge("com.example.notes", 2);
        TextView tip = (TextView) icon.findViewById(R.id.floatwin_icon_tip_tv);
        assertEquals(app.getString(R.string.float_notification_tip), tip.getText().toString());
        View red = icon.findViewById(R.id.float_red);
        assertEquals(View.GONE, red.getVisibility());

        badge("com.example.notes", 3);
        assertEquals(View.VISIBLE, red.getVisibility());
        badge("com.example.notes", 0);
        assertEquals(View.GONE, red.getVisibility());
        assertFalse(FloatWinPrefs.isFloatIconRedDot());
    }

    // ---- the big page ----

    @Test
    public void bigPageListsASuggestionInstallsItAndClosesOnBack() throws Exception {
        installOnDevice("com.tencent.mm", "WeChat");
        TopPageView page = openPage();
        GridView grid = (GridView) page.findViewById(R.id.app_list);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(6, ((AppItem) grid.getAdapter().getItem(1)).getType());
        AppEntry wechat = (AppEntry) grid.getAdapter().getItem(0);
        assertFalse(wechat.checked);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> UserPluginHelper.getPluginState(app, "com.tencent.mm") != 0);
        assertTrue(packages(UserPluginHelper.getInstalledPackages(app)).contains("com.tencent.mm"));

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertNull(find(TopPageView.class));
        assertNotNull(find(FloatIcon.class));
    }

    @Test
    public void tappingASpaceAppLaunchesItOnceTheHomeKeyWaitIsOver() throws Exception {
        PackageEngineTest.phoneApp(app.getPackageManager(), "com.example.diary", "Diary");
        UserPluginHelper.installPlugin(app, "com.example.diary", null);
        waitFor(() -> !LanroVex.pluginManager().isInstallerWorking());
        TopPageView page = openPage();
        GridView grid = (GridView) page.findViewById(R.id.app_list);
        assertTrue(((AppEntry) grid.getAdapter().getItem(0)).checked);

        FloatWinPrefs.recordHomePressed();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.launching), ShadowToast.getTextOfLatestToast());
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts
        }
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(4500);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getType().endsWith("/com.example.diary"));
    }

    @Test
    public void plusCellOpensTheAddScreenAndHomeKeyClosesThePage() {
        TopPageView page = openPage();
        GridView grid = (GridView) page.findViewById(R.id.app_list);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("perform_add", false));
        idle(100);
        assertNull(find(TopPageView.class));

        page = openPage();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(100);
        assertNull(find(TopPageView.class));
        assertTrue(FloatWinPrefs.getHomePressedRemaining() > 0);
    }

    @Test
    public void rocketCleansAndSettingsOpensFloatSettings() {
        TopPageView page = openPage();
        ShadowChoreographer.setPaused(true);
        page.findViewById(R.id.ic_accelerate).performClick();
        TextView state = (TextView) page.findViewById(R.id.clean_state);
        frames(2100);
        assertEquals(app.getString(R.string.clean_result_best), state.getText().toString());
        frames(1500);
        assertEquals(app.getString(R.string.clean), state.getText().toString());

        assertEquals(app.getString(R.string.float_entry_app, app.getString(R.string.app_name)),
                ((TextView) page.findViewById(R.id.left_txt)).getText().toString());
        page.findViewById(R.id.setting).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatSettingActivity.class.getName(), started.getComponent().getClassName());
    }

    // ---- float settings ----

    @Test
    public void turningTheIconOffAsksFirstThenStopsWatching() {
        ActivityController<FloatSettingActivity> controller = Robolectric.buildActivity(FloatSettingActivity.class).setup();
        Switch enable = (Switch) controller.get().findViewById(R.id.fw_enable_switch);
        assertTrue(enable.isChecked());

        enable.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(enable.isChecked());
        assertTrue(FloatWinPrefs.isFloatIconEnabled(app));

        enable.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(100);
        assertFalse(FloatWinPrefs.isFloatIconEnabled(app));
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.qihoo.magic.fw_enable_change", sent.getAction());
        assertFalse(sent.getBooleanExtra("fw_enabled", true));

        hostBindsFloatService();
        bringToFront(launcher());
        assertNull(find(FloatIcon.class));
    }

    @Test
    public void iconTurnedOffUnbindsAndTheDestroyedServiceLeavesTheProgramRunning() {
        FloatService service = hostBindsFloatService();
        bringToFront(launcher());
        Robolectric.buildActivity(FloatSettingActivity.class).setup().get().findViewById(R.id.fw_enable_switch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle(5500);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        service.onDestroy();   // the host's part: Android destroys the service once nothing binds it
        idle(100);
        assertNull(find(FloatIcon.class));
    }

    @Test
    public void onlyLauncherSwitchStoresTheMode() {
        Switch onlyLauncher = (Switch) Robolectric.buildActivity(FloatSettingActivity.class).setup().get()
                .findViewById(R.id.fw_launcher_switch);
        assertTrue(onlyLauncher.isChecked());
        onlyLauncher.performClick();
        assertFalse(FloatWinPrefs.isOnlyLauncherMode());
    }

    // ---- screen events and the screen-mode probe ----

    @Test
    public void screenOffReachesListenersAndTheLocalBroadcast() {
        final boolean[] heard = new boolean[1];
        ScreenStateMonitor.ScreenOffListener listener = intent -> heard[0] = true;
        ScreenStateMonitor.addScreenOffListener(listener);
        final boolean[] local = new boolean[1];
        androidx_local(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local[0] = true;
            }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertTrue(heard[0]);
        assertTrue(local[0]);
        assertFalse(ScreenStateMonitor.screenOn);
        ScreenStateMonitor.removeScreenOffListener(listener);
    }

    @Test
    public void probeReportsFullScreenWhenWiderThanHigh() {
        RuntimeEnvironment.setQualifiers("land");
        ScreenModeView probe = new ScreenModeView(app);
        probe.layout(0, 0, 1, 1);
        idle(10);
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("BC_ACTION_SCREEN_MODE_CHANGED", sent.getAction());
        assertEquals(ScreenMode.FULL_SCREEN.ordinal(), sent.getIntExtra("BC_EXTRA_KEY_SCREEN_MODE", -1));
    }

    // ---- helpers ----

    private void androidx_local(android.content.BroadcastReceiver receiver) {
        android.support.v4.content.LocalBroadcastManager.getInstance(app)
                .registerReceiver(receiver, new IntentFilter("com.qihoo360.mobilesafe.api.SCREEN_OFF"));
    }

    /** The host's part: Android would create FloatService and hand its binder to bindService. */
    private FloatService hostBindsFloatService() {
        Intent bind = new Intent(app, FloatService.class).setAction("ACTION_BIND_FROM_FLOAT_WIN");
        FloatService service = Robolectric.buildService(FloatService.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        // FloatService runs in :FloatWindow: the client gets a binder of another process, with no local interface
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, FloatService.class), remote);
        return service;
    }

    private TopPageView openPage() {
        hostBindsFloatService();
        bringToFront(launcher());
        if (find(FloatIcon.class) != null) {
            ClickTimer.setLastClickTime(0);
            tap(find(FloatIcon.class));
        } else {
            app.sendBroadcast(new Intent("ACTION_FLOAT_PAGE_SHOW"));
            idle(100);
        }
        TopPageView page = find(TopPageView.class);
        assertNotNull(page);
        waitFor(() -> ((GridView) page.findViewById(R.id.app_list)).getChildCount() > 0);
        return page;
    }

    private String launcher() {
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        return LAUNCHER;
    }

    /** The host's part: the given app comes to the front; the monitor polls once a second. */
    private void bringToFront(String pkg) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 4321, new String[]{pkg});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        idle(1100);
    }

    private void installOnDevice(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void badge(String pkg, int count) {
        app.sendBroadcast(new Intent("com.qihoo.lanrovex.badge_change", Uri.parse("package:" + pkg))
                .putExtra("package_name", pkg).putExtra("target_count", count));
        idle(100);
    }

    private static java.util.Set<String> packages(java.util.List<PackageInfo> infos) {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (PackageInfo info : infos) {
            names.add(info.packageName);
        }
        return names;
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private <T extends View> T find(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View view : shadow.getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The host runs a frame every 16 ms, as a display does: the rocket animates on frames. */
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 16) {
            idle(16);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
