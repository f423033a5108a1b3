package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.dialog.NoAdDialog;
import com.qihoo.magic.ui.AccGuideDialogActivity;
import com.qihoo.magic.ui.AuthorityRepairActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.demo.accessibility.AccessiBilityActivity;
import com.qihoo360.mobilesafe.demo.accessibility.BrowseRunningAppActivity;
import com.qihoo360.mobilesafe.demo.perm.PermissionActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.lib.adapter.service.AccService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Permission guides and accessibility. The guide SDK stand-in is adapted on the phone
 * vendors the app has tips for, so the tests set the device's maker.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuidesTest {

    @Before
    public void freshSingletons() throws Exception {
        // Both helpers are process-wide and keep the Application they were made with.
        reset(AuthGuideHelper.class, "instance");
        reset(AccessibilityGuide.class, "instance");
        // The tip overlay keeps its worker looper and its views, which belong to an earlier test.
        reset(Class.forName("magic.TipToastHelper$ShowTipToastHelper"), "instance");
        reset(Class.forName("magic.TipToastHelper$ShowTipToastHelper"), "tipLayout");
        reset(Class.forName("magic.TipToastHelper$ShowTipToastHelper"), "toastFloatLayout");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void startupOffersTheBackgroundGuideWhichOpensTheSettingsAndShowsItsTip() throws Exception {
        ShadowBuild.setManufacturer("Meizu");
        Application app = RuntimeEnvironment.getApplication();
        addToSpace("com.example.notes");

        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        NoAdDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof NoAdDialog ? (NoAdDialog) shown : dialog;
        }
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.cannot_receive_message_timely),
                ((TextView) dialog.findViewById(R.id.no_ad_desc_text)).getText().toString());

        dialog.findViewById(R.id.no_ad_receive_button).performClick();
        Intent settings = nextStarted(app, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(6, AuthGuideHelper.getInstance().queryStatus(12));
        assertEquals(3, Pref.getDefaultSharedPreferences().getInt("auth_guide_times_12", 0));

        // The ROM's tip floats over the settings page.
        String tip = app.getString(R.string.authguide_float_tip_nothing)
                + String.format(app.getString(R.string.authguide_float_tip_meizu_background),
                app.getString(R.string.app_name));
        assertEquals(tip, waitForTip(app));
    }

    @Test
    public void limitedGuideShowsOnAdaptedPhonesOncePerDayAtMostThreeTimes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowBuild.setManufacturer("Google");
        assertNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true, true, false));

        ShadowBuild.setManufacturer("vivo");
        assertNotNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true, true, false));
        assertNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true, true, false));
        for (int shown = 2; shown <= 3; shown++) {
            Pref.getDefaultSharedPreferences().edit().putString("auth_guide_last_date_11", "2000-01-01").commit();
            assertNotNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true, true, false));
        }
        Pref.getDefaultSharedPreferences().edit().putString("auth_guide_last_date_11", "2000-01-01").commit();
        assertNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true, true, false));

        // Unlimited calls ignore the counter; a guided type is not offered again.
        assertNotNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true));
        AuthGuideHelper.getInstance().startAuthGuide(11);
        assertNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 11, true));
        // The background guide stops for good once it was guided.
        Pref.getDefaultSharedPreferences().edit().putBoolean("auth_backgroud_guided", true).commit();
        assertNull(AuthGuideHelper.getInstance().getGuideDialog(activity, 12, true));
    }

    @Test
    public void repairScreenMarksGrantedRowsAndRepairOpensTheGuide() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Application app = RuntimeEnvironment.getApplication();
        AccessibilityGuide.getInstance().init(app);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ActivityController<AuthorityRepairActivity> controller =
                Robolectric.buildActivity(AuthorityRepairActivity.class).setup();
        AuthorityRepairActivity screen = controller.get();
        assertEquals(app.getString(R.string.txt_repaired), repairButton(screen, R.id.authority_usg_stats));
        assertEquals(app.getString(R.string.txt_to_be_repaired), repairButton(screen, R.id.authority_auto_start));
        // No ROM adapter can repair by itself here, so there is no one-key repair.
        assertEquals(View.GONE, screen.findViewById(R.id.repair_bottom_layout).getVisibility());

        screen.findViewById(R.id.authority_auto_start).findViewById(R.id.authority_repair_btn).performClick();
        nextStarted(app, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(6, AuthGuideHelper.getInstance().queryStatus(11));

        // Coming back from the one-key flow with everything open.
        controller.newIntent(new Intent(app, AuthorityRepairActivity.class).putExtra("result", 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.all_repair_top_layout).getVisibility());
        assertEquals(app.getString(R.string.txt_repaired), repairButton(screen, R.id.authority_auto_start));
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The one-key flow's finish page starts a new screen with the result.
        AuthorityRepairActivity finished = Robolectric.buildActivity(AuthorityRepairActivity.class,
                new Intent(app, AuthorityRepairActivity.class).putExtra("result", 1)).setup().get();
        assertEquals(View.VISIBLE, finished.findViewById(R.id.all_repair_top_layout).getVisibility());
    }

    @Test
    public void accessibilityServiceTellsTheGuideAndLeavesNotificationsAloneWhileTheSwitchIsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccessibilityGuide.getInstance().init(app);
        AccService service = Robolectric.buildService(AccService.class).create().get();
        Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The generic ROM adapter automates nothing: the guide opens no settings page.
        assertNull(shadowOf(app).getNextStartedActivity());

        final AtomicInteger fired = new AtomicInteger();
        android.app.Notification notice = new android.app.Notification();
        notice.contentIntent = android.app.PendingIntent.getActivity(app, 0, new Intent("open.envelope"),
                android.app.PendingIntent.FLAG_IMMUTABLE);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.tencent.mm");
        event.getText().add("message");
        event.setParcelableData(notice);
        service.onAccessibilityEvent(event);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Pref.getSharedPreferences("hongbao_pref").contains(Prefs.lastWechatTimeKey));
    }

    @Test
    public void accessibilityHintReplaysAndClosesFromItsFinishView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccGuideDialogActivity.class)
                .putExtra("textId", R.string.acc_guide_activity_title);
        AccGuideDialogActivity hint = Robolectric.buildActivity(AccGuideDialogActivity.class, intent).setup().get();
        assertEquals(hint.getString(R.string.acc_guide_activity_title),
                ((TextView) hint.findViewById(R.id.rom_acc_activity_guide_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertFalse(hint.isFinishing());

        hint.findViewById(R.id.rom_acc_guide_finish_view).performClick();
        assertTrue(hint.isFinishing());
    }

    @Test
    public void signatureGateStaysClosed() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            AuthConfig.init(app);
            throw new AssertionError("the gate let the app through");
        } catch (IOException | org.xmlpull.v1.XmlPullParserException expected) {
            // The encoded config is not shipped decoded.
        }
        try {
            PermissionManager.checkUid(Process.myUid());
            throw new AssertionError("the gate let the app through");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void fingerprintFactoryPicksThePlatformReaderAndReportsAMatch() {
        Application app = RuntimeEnvironment.getApplication();
        FingerprintAuthenticator auth = AuthFactory.createAuth(app);
        assertFalse(auth.isAuthAvailable());

        org.robolectric.shadows.ShadowFingerprintManager reader =
                org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        final boolean[] result = new boolean[2];
        auth.setCallback(new AuthCallback() {
            @Override
            public void onAuth(boolean success, int type) {
                result[0] = success;
                result[1] = type == AuthCallback.TYPE_LISTEN;
            }
        });
        assertTrue(auth.isAuthAvailable());
        auth.startListening();
        reader.authenticationSucceeds();
        assertTrue(result[0] && result[1]);
    }

    @Test
    public void demoScreensListRunningAppsAndTheRomsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        AccessiBilityActivity demo = Robolectric.buildActivity(AccessiBilityActivity.class).setup().get();
        demo.findViewById(R.id.btRunningApp).performClick();
        Intent running = shadowOf(demo).getNextStartedActivity();
        assertEquals(BrowseRunningAppActivity.class.getName(), running.getComponent().getClassName());
        BrowseRunningAppActivity list = Robolectric.buildActivity(BrowseRunningAppActivity.class, running).setup().get();
        android.widget.ListView rows = (android.widget.ListView)
                ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(rows.getAdapter().getCount() > 0);

        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        String text = ((TextView) permissions.findViewById(R.id.tv_permission)).getText().toString();
        assertTrue(text, text.contains("BaseRom"));
    }

    private static String repairButton(Activity screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.authority_repair_btn)).getText().toString();
    }

    private static Intent nextStarted(Application app, String action) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    private static String waitForTip(Application app) throws InterruptedException {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (int i = 0; i < 100; i++) {
            for (View view : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
                TextView text = view.findViewById(R.id.auth_guide_text);
                if (text != null) {
                    return text.getText().toString();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void addToSpace(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        com.qihoo.magic.UserPluginHelper.installPlugin(RuntimeEnvironment.getApplication(), pkg, null);
        for (int i = 0; i < 100 && LanroVex.pluginManager().getPackageInfo(pkg, 0) == null; i++) {
            Thread.sleep(20);
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
