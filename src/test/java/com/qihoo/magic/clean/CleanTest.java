package com.qihoo.magic.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.ui.CleanWhiteListActivity;
import com.qihoo.magic.xposek.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import magic.PluginLauncher;
import magic.RunningAppUtils;

/**
 * The speed-up clean screen: reached from the main screen's speed-up button.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void speedUpWithNothingRunningShowsTheBestStateAndClosesByItself() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        main.findViewById(R.id.btn_main_speed_up).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanAnimationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("dialog_type", -1));

        CleanAnimationActivity clean = Robolectric.buildActivity(CleanAnimationActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, clean.findViewById(R.id.clean_float_best_state_dialog).getVisibility());
        assertEquals(View.GONE, clean.findViewById(R.id.clean_float_dialog).getVisibility());
        idle(10000);
        assertTrue(clean.isFinishing());
    }

    @Test
    public void whiteListPanelOpensTheWhiteListAndTheCloseButtonCloses() {
        CleanAnimationActivity clean = open(1);
        clean.findViewById(R.id.clean_white_list_guide_btn).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CleanWhiteListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        clean = open(1);
        clean.findViewById(R.id.clean_dialog_close_btn).performClick();
        assertTrue(clean.isFinishing());
    }

    @Test
    public void deepCleanPanelStartsTheOutsideCleaner() {
        CleanAnimationActivity clean = open(3);
        clean.findViewById(R.id.btn_deep_clean).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.qihoo360.mobilesafe", started.getComponent().getPackageName());
        assertEquals(2000, started.getIntExtra("itextra_key_from", 0));
    }

    @Test
    public void speedUpStopsTheRunningSpaceAppUnlessItIsWhiteListed() throws Exception {
        run("com.example.memo");
        assertTrue(CleanManager.getInstance().hasKillableProcesses());
        WhiteListManager.getInstance().addPackage("com.example.memo");
        CleanManager.getInstance().cleanMemory();
        assertFalse(LanroVex.pluginManager().isForceKillApp("com.example.memo"));
        assertEquals(Collections.singletonList("com.example.memo"), RunningAppUtils.getRunningPackageNames());

        WhiteListManager.getInstance().removePackage("com.example.memo");
        CleanAnimationActivity clean = open(4);
        assertTrue(LanroVex.pluginManager().isForceKillApp("com.example.memo"));
        assertTrue(RunningAppUtils.getRunningPackageNames().isEmpty());
        assertTrue(clean.isFinishing());
    }

    @Test
    public void speedUpShowsTheMemoryOfTheAppsItStopped() throws Exception {
        run("com.example.memo");
        CleanAnimationActivity clean = open(1);
        assertEquals(View.VISIBLE, clean.findViewById(R.id.clean_float_dialog).getVisibility());
        // the host gives 24 MB for each process
        assertEquals(app.getString(R.string.clean_result_hint, 24), ((TextView) clean.findViewById(R.id.clean_result)).getText().toString());
    }

    /** A phone app added to the space and started there. */
    private void run(String pkg) throws Exception {
        PackageEngineTest.phoneApp(app.getPackageManager(), pkg, pkg);
        UserPluginHelper.installPlugin(app, pkg, null);
        for (int i = 0; i < 100 && LanroVex.pluginManager().isInstallerWorking(); i++) {
            Thread.sleep(20);
        }
        PluginLauncher.startApp(app, pkg, null);
        idle(500);
        // the host's part: Android creates the stub activity the engine started for the app
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!started.getComponent().getClassName().startsWith("com.dralerio.droidplugin.stub.ActivityStub"));
        Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        idle(500);
    }

    private CleanAnimationActivity open(int type) {
        Intent intent = new Intent(app, CleanAnimationActivity.class).putExtra("dialog_type", type);
        ActivityController<CleanAnimationActivity> controller = Robolectric.buildActivity(CleanAnimationActivity.class, intent).setup();
        idle(4000);
        return controller.get();
    }

    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
