package com.qihoo.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.passwdsdkui.GateKeeperActivity;
import com.qihoo360.mobilesafe.passwdsdkui.RetrievePasswordActivity;
import com.qihoo360.mobilesafe.passwdsdkui.SetPasswordActivity;
import com.qihoo360.mobilesafe.passwdsdkui.SetQuestionActivity;
import com.qihoo360.mobilesafe.passwdsdkui.widget.PatternLoginInputView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import magic.FactoryProvider;
import magic.LockHelper;
import magic.PasswordManager;

/**
 * The app lock: setting it up, the settings screen, the unlock check, forgotten
 * patterns, the one-time tip and re-arming on the home key.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = Pref.getSharedPreferences(null);

    @Test
    public void lockTileWithoutPasswordSetsUpPatternAndQuestionThenOpensSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_main_lock).performClick();
        Intent entryIntent = shadowOf(main).getNextStartedActivity();
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class, entryIntent).setup().get();
        ShadowActivity.IntentForResult setup = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(SetPasswordActivity.class.getName(), setup.intent.getComponent().getClassName());

        Activity set = Robolectric.buildActivity(SetPasswordActivity.class, setup.intent).setup().get();
        draw(set, "0124");
        draw(set, "0125");
        draw(set, "0124");
        assertEquals("patterns differ: start again", null, form(set));
        draw(set, "0124");
        fill(set, "First pet?", "Rex");
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        shadowOf(entry).receiveResult(setup.intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertTrue(state.getBoolean("lock_switch", false));
        assertTrue(PasswordManager.getInstance().isPasswordSet());
        assertEquals(LockSettingActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        assertTrue(FactoryProvider.getFactory().getRunner(PasswordManager.getInstance().getAccountKey()).execute("0124"));
        assertFalse(FactoryProvider.getFactory().getRunner(PasswordManager.getInstance().getAccountKey()).execute("0125"));
        assertNull("unknown alias has no runner", FactoryProvider.getFactory().getRunner("other"));
    }

    @Test
    public void cancellingTheSetupStoresNothing() {
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class, new Intent().putExtra("from", 0)).setup().get();
        ShadowActivity.IntentForResult setup = shadowOf(entry).getNextStartedActivityForResult();
        shadowOf(entry).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertTrue(entry.isFinishing());
        assertFalse(PasswordManager.getInstance().isPasswordSet());
        assertFalse(state.getBoolean("lock_switch", false));
    }

    @Test
    public void lockTileWithLockOnAsksTheGatekeeperBeforeTheSettings() throws Exception {
        lockOn("0124");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_main_lock).performClick();
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult gate = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(GateKeeperActivity.class.getName(), gate.intent.getComponent().getClassName());

        Activity keeper = Robolectric.buildActivity(GateKeeperActivity.class, gate.intent).setup().get();
        draw(keeper, "0125");
        assertFalse("wrong pattern: try again", keeper.isFinishing());
        draw(keeper, "0124");
        assertEquals(Activity.RESULT_OK, shadowOf(keeper).getResultCode());

        shadowOf(entry).receiveResult(gate.intent, Activity.RESULT_OK, shadowOf(keeper).getResultIntent());
        assertTrue(state.getBoolean("checked_after_unlock", false));
        assertEquals(LockSettingActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void settingsSwitchModesChangePasswordAndQuestionAndTurnTheLockOff() throws Exception {
        lockOn("0124");
        ActivityController<LockSettingActivity> controller = Robolectric.buildActivity(LockSettingActivity.class).setup();
        LockSettingActivity settings = controller.get();
        assertNull("showing the switch starts nothing", shadowOf(settings).getNextStartedActivity());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.op_layout).getVisibility());

        settings.findViewById(R.id.lock_set_exit).performClick();
        assertFalse(LockHelper.isLockModeDefault());
        controller.pause().resume();
        assertFalse(LockHelper.isLockModeDefault());

        settings.findViewById(R.id.lock_set_change_password).performClick();
        ShadowActivity.IntentForResult change = shadowOf(settings).getNextStartedActivityForResult();
        Activity set = Robolectric.buildActivity(SetPasswordActivity.class, change.intent).setup().get();
        draw(set, "3478");
        draw(set, "3478");
        shadowOf(settings).receiveResult(change.intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertTrue(runnerAccepts("3478"));
        assertFalse(runnerAccepts("0124"));

        settings.findViewById(R.id.lock_set_change_question).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        Activity question = Robolectric.buildActivity(SetQuestionActivity.class, ask.intent).setup().get();
        fill(question, "Home town?", "Oslo");
        shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(question).getResultIntent());
        assertEquals("Home town?", PasswordManager.getInstance().getSecurityQuestion());

        settings.findViewById(R.id.lock_switch).performClick();
        assertFalse(state.getBoolean("lock_switch", true));
        assertEquals(View.GONE, settings.findViewById(R.id.op_layout).getVisibility());
        assertTrue("mode back to screen-off", LockHelper.isLockModeDefault());

        settings.findViewById(R.id.lock_switch).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, enable.intent.getIntExtra("extra_set_password_type", 0));
        shadowOf(settings).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((com.qihoo360.mobilesafe.ui.common.checkbox.CheckableView) settings.findViewById(R.id.lock_switch)).isChecked());
    }

    @Test
    public void settingsReachedThroughRouteOneCloseWhenTheGatekeeperIsCancelled() {
        lockOn("0124");
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class, new Intent().putExtra("from", 1)).setup().get();
        Intent open = shadowOf(entry).getNextStartedActivity();
        assertTrue(entry.isFinishing());
        Activity settings = Robolectric.buildActivity(LockSettingActivity.class, open).setup().get();
        ShadowActivity.IntentForResult gate = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(GateKeeperActivity.class.getName(), gate.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(gate.intent, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void unlockCheckLetsTheRightPatternInAndShowsTheModeTipOnce() throws Exception {
        lockOn("0124");
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class,
                new Intent().putExtra("com.qihoo.magic.xposed", "com.example.notes")).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(LockCheckActivity.class.getName(), check.intent.getComponent().getClassName());

        Activity lock = Robolectric.buildActivity(LockCheckActivity.class, check.intent).setup().get();
        draw(lock, "0125");
        assertFalse(lock.isFinishing());
        assertTrue(drawnTip(lock).contains(app.getString(R.string.psui_enter_wrong_password)));
        draw(lock, "0124");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        shadowOf(entry).receiveResult(check.intent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        assertTrue(state.getBoolean("checked_after_unlock", false));
        assertEquals("com.example.notes", state.getString("lock_mode_last_pkg", null));
        Intent tip = shadowOf(entry).getNextStartedActivity();
        assertEquals(LockTipDialogActivity.class.getName(), tip.getComponent().getClassName());

        ActivityController<LockTipDialogActivity> dialog = Robolectric.buildActivity(LockTipDialogActivity.class, tip).setup();
        assertEquals(app.getString(R.string.lock_mode_title),
                ((TextView) dialog.get().findViewById(R.id.txt_confirm_title)).getText().toString());
        assertEquals(app.getString(R.string.lock_mode_content),
                ((TextView) dialog.get().findViewById(R.id.txt_confirm_tips)).getText().toString());
        dialog.get().findViewById(R.id.btn_confirm).performClick();
        dialog.pause().stop().destroy();
        assertFalse(LockHelper.isLockDialogEnabled());
    }

    @Test
    public void backOnTheCheckScreenGoesHomeWithoutUnlocking() {
        lockOn("0124");
        Intent intent = new Intent().putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        Activity lock = Robolectric.buildActivity(LockCheckActivity.class, intent).setup().get();
        lock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void forgotPatternOnTheCheckScreenNeedsTheRightAnswer() throws Exception {
        // the popup is built on the update SDK's context, which an earlier test's application may hold
        com.qihoo360.mobilesafe.update.AppEnv.context = app;
        lockOn("0124");
        Intent intent = new Intent().putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        Activity lock = Robolectric.buildActivity(LockCheckActivity.class, intent).setup().get();
        lock.findViewById(R.id.lock_set_more_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popupContent().findViewById(R.id.set_more_forget_password).performClick();
        ShadowActivity.IntentForResult retrieve = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(RetrievePasswordActivity.class.getName(), retrieve.intent.getComponent().getClassName());

        Intent wrong = retrieve(retrieve.intent, "Cat", "3478");
        shadowOf(lock).receiveResult(retrieve.intent, Activity.RESULT_OK, wrong);
        assertFalse(lock.isFinishing());
        assertTrue(runnerAccepts("0124"));

        Intent right = retrieve(retrieve.intent, "Rex", "3478");
        shadowOf(lock).receiveResult(retrieve.intent, Activity.RESULT_OK, right);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals("3478", shadowOf(lock).getResultIntent().getStringExtra("extra_password"));
        assertTrue(runnerAccepts("3478"));
    }

    @Test
    public void forgotPatternOnTheGatekeeperResetsThroughTheRouter() throws Exception {
        lockOn("0124");
        Activity entry = Robolectric.buildActivity(LockEntryActivity.class, new Intent().putExtra("from", 0)).setup().get();
        ShadowActivity.IntentForResult gate = shadowOf(entry).getNextStartedActivityForResult();
        Activity keeper = Robolectric.buildActivity(GateKeeperActivity.class, gate.intent).setup().get();
        Button forgot = (Button) ((ViewGroup) pattern(keeper).getParent()).getChildAt(1);
        forgot.performClick();
        ShadowActivity.IntentForResult retrieve = shadowOf(keeper).getNextStartedActivityForResult();
        shadowOf(keeper).receiveResult(retrieve.intent, Activity.RESULT_OK, retrieve(retrieve.intent, "Rex", "3478"));
        assertEquals(2, shadowOf(keeper).getResultCode());

        shadowOf(entry).receiveResult(gate.intent, 2, shadowOf(keeper).getResultIntent());
        assertTrue(entry.isFinishing());
        assertTrue(runnerAccepts("3478"));
    }

    @Test
    public void homeKeyLocksAgainOnlyInExitMode() {
        state.edit().putBoolean("checked_after_unlock", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("screen-off mode: still unlocked", state.getBoolean("checked_after_unlock", false));

        LockHelper.setLockModeDefault(false);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.getBoolean("checked_after_unlock", true));
    }

    @Test
    public void anAppStartedFromTheHomeGridCountsAsJustUnlocked() throws Exception {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName launcher = new android.content.ComponentName(info.packageName, info.packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        UserPluginHelper.installPlugin(app, info.packageName, null);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        magic.PluginLauncher.launchPlugin(home, app.getPackageManager().getPackageInfo(info.packageName, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not before the app is up", 0, state.getLong("lock_last_set_time", 0));

        Intent stub;   // the host's part: the system starts the stub activity it was asked for
        do {
            stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!stub.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.ActivityStub"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(stub.getComponent().getClassName());
        Robolectric.buildActivity(cls, stub).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.getLong("lock_last_set_time", 0) > 0);
    }

    // ---------------------------------------------------------------------------------------

    private void lockOn(String pattern) {
        assertTrue(PasswordManager.getInstance().registerPassword(pattern, 0, "First pet?", "Rex"));
        state.edit().putBoolean("lock_switch", true).commit();
    }

    private static boolean runnerAccepts(String pattern) {
        return FactoryProvider.getFactory().getRunner(PasswordManager.getInstance().getAccountKey()).execute(pattern);
    }

    /** Runs the retrieve screen: shows the stored question, takes the answer and a new pattern. */
    private Intent retrieve(Intent intent, String answer, String newPattern) {
        Activity screen = Robolectric.buildActivity(RetrievePasswordActivity.class, intent).setup().get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("First pet?"));
        fill(screen, answer);
        draw(screen, newPattern);
        draw(screen, newPattern);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private static PatternLoginInputView2 pattern(Activity activity) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), PatternLoginInputView2.class, found);
        return found.isEmpty() ? null : (PatternLoginInputView2) found.get(0);
    }

    /** Draws a pattern with one finger over the cells named by their indexes (0-8). */
    private static void draw(Activity activity, String cells) {
        shadowOf(Looper.getMainLooper()).idle();
        PatternLoginInputView2 view = pattern(activity);
        float cell = view.getWidth() / 3f;
        float top = 48 * view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '0';
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (c % 3 + 0.5f) * cell, top + (c / 3 + 0.5f) * cell, 0));
        }
        int last = cells.charAt(cells.length() - 1) - '0';
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP,
                (last % 3 + 0.5f) * cell, top + (last / 3 + 0.5f) * cell, 0));
    }

    /** The text fields of a form screen, or null when none shows. */
    private static List<View> form(Activity activity) {
        List<View> edits = new ArrayList<>();
        find(activity.getWindow().getDecorView(), EditText.class, edits);
        return edits.isEmpty() ? null : edits;
    }

    private static void fill(Activity activity, String... values) {
        List<View> edits = form(activity);
        for (int i = 0; i < values.length; i++) {
            ((EditText) edits.get(i)).setText(values[i]);
        }
        List<View> buttons = new ArrayList<>();
        find(activity.getWindow().getDecorView(), Button.class, buttons);
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Text the pattern view draws (its prompt or error tip). */
    private static String drawnTip(Activity activity) {
        final StringBuilder drawn = new StringBuilder();
        pattern(activity).draw(new android.graphics.Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.append(text).append('|');
            }
        });
        return drawn.toString();
    }

    private static String texts(View view) {
        List<View> views = new ArrayList<>();
        find(view, TextView.class, views);
        StringBuilder all = new StringBuilder();
        for (View v : views) {
            all.append(((TextView) v).getText()).append('|');
        }
        return all.toString();
    }

    private static void find(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** Content of the newest popup window on screen. */
    @SuppressWarnings("unchecked")
    private static View popupContent() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        List<View> views = (List<View>) field.get(global);
        return views.get(views.size() - 1);
    }
}
