package com.qihoo.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dralerio.droidplugin.pm.PackageEngineTest;
import com.qihoo.magic.activity.OtherActivity;
import com.qihoo.magic.xposed.PluginDisplayInfo;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import magic.AppEntry;
import magic.FeatureConfig;

/**
 * The home grid of MainActivity's page 1 (MainFragment, its PageFragments and ItemAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    @After
    public void restoreFeatureSwitches() {
        // FeatureConfig is a process-wide singleton: put it back to the shipped asset for later tests.
        Pref.getSharedPreferences("pref_feature").edit().clear().commit();
        FeatureConfig.getInstance().reload();
    }

    @Test
    public void firstStartShowsModuleEntryAndAnAddedAppAppearsInTheGrid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        List<View> cells = gridCells(activity);
        assertTrue(cells.get(0).getTag() instanceof PluginDisplayInfo);
        for (View cell : cells) {
            assertFalse(cell.getTag() instanceof AppEntry);
        }

        addApp(activity, "com.example.notes", "Notes");

        assertTrue(gridLabels(activity).contains("Notes"));
    }

    @Test
    public void newsSwitchOffAndOnKeepsTheIndicatorOnTheGridPage() throws Exception {
        Pref.getSharedPreferences("pref_feature").edit().putBoolean("mainTodayNewsEnabled", true).commit();
        FeatureConfig.getInstance().reload();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        for (int i = 1; i <= 6; i++) {          // module entry + 6 apps: two grid pages
            addApp(main.get(), "com.example.app" + i, "App " + i);
        }
        View indicator = main.get().findViewById(R.id.pager_index);
        assertEquals("news slot + 2 grid pages, first grid page lit", 3, dots(indicator).size());
        assertEquals(1, litDot(indicator));

        toggleNewsInSettings(main);
        assertEquals(2, dots(indicator).size());
        assertEquals(0, litDot(indicator));

        toggleNewsInSettings(main);
        assertEquals(3, dots(indicator).size());
        assertEquals(1, litDot(indicator));
    }

    /** Opens the settings screen that holds the news switch, flips it, and comes back. */
    private static void toggleNewsInSettings(ActivityController<MainActivity> main) throws Exception {
        main.pause().stop();
        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        other.get().findViewById(R.id.set_news_ad).performClick();
        settle();
        other.pause().stop().destroy();
        main.restart().start().resume();
        settle();
    }

    /**
     * The user's add: the add button opens the add screen, which returns the picked phone app;
     * the package is a phone app with a launcher activity, registered in the system package manager.
     */
    private static void addApp(MainActivity activity, String pkg, String label) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageEngineTest.phoneApp(pm, pkg, label);

        activity.findViewById(R.id.btn_main_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddAnimationActivity.class.getName(), request.intent.getComponent().getClassName());
        Bundle picked = new Bundle();
        picked.putParcelable("packageInfo", pm.getPackageInfo(pkg, 0));
        picked.putString("appName", label);
        shadowOf(activity).receiveResult(request.intent, 1, new Intent().putExtra("packageInfoBundle", picked));
        settle();
    }

    /** Cells of the first grid page as drawn. */
    private static List<View> gridCells(MainActivity activity) {
        ViewGroup pager = activity.findViewById(R.id.pager_pkg);
        GridView grid = pager.getChildAt(0).findViewById(R.id.gridview);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    private static List<String> gridLabels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (View cell : gridCells(activity)) {
            TextView text = cell.findViewById(com.qihoo360.newssdk.R.id.text);
            if (text != null && text.isShown()) {
                labels.add(text.getText().toString());
            }
        }
        return labels;
    }

    /** Colours of the indicator's dots, in drawing order. */
    private static List<Integer> dots(View indicator) {
        final List<Integer> colors = new ArrayList<>();
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    /** Index of the highlighted dot (the one darker than the rest), or -1 if none is. */
    private static int litDot(View indicator) {
        List<Integer> colors = dots(indicator);
        for (int i = 0; i < colors.size(); i++) {
            int darker = 0;
            for (int color : colors) {
                darker += Color.red(colors.get(i)) < Color.red(color) ? 1 : 0;
            }
            if (darker == colors.size() - 1) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the app's worker threads finish and runs the main looper over its timers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
