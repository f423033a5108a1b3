package com.qihoo.magic.clean.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The uninstall clean prompt and its gate, started by an explicit intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UnInstallCleanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Pref.getDefaultSharedPreferences();
        prefs.edit().remove("uninstall_btn_dlg_confirm_click").remove("uninstall_btn_dlg_close_count")
                .remove("uninstall_btn_dlg_close_time").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void closeCountsAndConfirmEndsThePrompt() {
        assertTrue(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));
        UnInstallCleanDialogActivity prompt = open("com.example.notes");
        prompt.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(1, prefs.getInt("uninstall_btn_dlg_close_count", 0));
        assertFalse(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));

        prefs.edit().putLong("uninstall_btn_dlg_close_time", System.currentTimeMillis() - 4 * 86400000L).commit();
        assertTrue(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));
        prompt = open("com.example.notes");
        prompt.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(prompt.isFinishing());
        assertFalse(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));
    }

    @Test
    public void promptWithoutAMessageIgnoresItsButtons() {
        UnInstallCleanDialogActivity prompt = Robolectric.buildActivity(UnInstallCleanDialogActivity.class,
                new Intent(app, UnInstallCleanDialogActivity.class)).setup().get();
        prompt.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(prompt.isFinishing());
        assertEquals(0, prefs.getInt("uninstall_btn_dlg_close_count", 0));
    }

    @Test
    public void gateStaysShutForTheSafeAppWithAProtectedAppOrWithoutWifi() {
        assertFalse(UnInstallDialogPolicy.shouldShowDialog("com.qihoo360.mobilesafe"));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.qihoo.appstore";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        assertFalse(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));
        shadowOf(app.getPackageManager()).removePackage(store.packageName);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(UnInstallDialogPolicy.shouldShowDialog("com.example.notes"));
    }

    private UnInstallCleanDialogActivity open(String pkg) {
        Intent intent = new Intent(app, UnInstallCleanDialogActivity.class).putExtra("EXTRA_MSG", pkg);
        return Robolectric.buildActivity(UnInstallCleanDialogActivity.class, intent).setup().get();
    }
}
