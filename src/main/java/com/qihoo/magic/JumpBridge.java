/*
 * Starts a plugin app's launcher activity from a home-screen shortcut and then finishes. onCreate
 * reads the target as "package/class" and, while the plugin manager is not connected, reposts
 * every 100 ms; launchComponent then builds the launcher intent and startPlugin asks the plugin
 * manager to start it, branching on the returned code. When the package is not ready yet, a
 * loading window is shown and waitAndLaunch blocks a background thread on waitLock until
 * PackageAddedReceiver wakes it or 30 seconds pass. launchCallback shows the loading window on a
 * cold launch and closes it once the plugin's activity is created, and the home-key watcher
 * removes it if the user leaves.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.ui.LaunchingFloatView;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.update.UpdateScreen;

import magic.ElapsedTimer;
import magic.HomeKeyWatcher;
import magic.LockHelper;
import magic.StatisticsReporter;
import magic.UiUtils;

public class JumpBridge extends Activity {

    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * posted work runs on the UI thread; it drives the connection retry loop and the callback work
     * below.
     */
    private Handler handler = new Handler();
    private HomeKeyWatcher homeKeyWatcher;
    private PackageAddedReceiver packageReceiver;
    /**
     * Loading window shown while a plugin starts; it stays null until createLaunchWindow returns
     * one, and every removal path hands it to UiUtils.removeViewFromWindow.
     */
    private LaunchingFloatView pendingLaunch;

    /**
     * Passed to each startMainActivityByService call; as an IActivityCallback.Stub it is a binder
     * object, so its methods can be called on a binder thread rather than the UI thread.
     */
    private IActivityCallback launchCallback = new IActivityCallback.Stub() {
        // Appending the package name gives one timer key per plugin, e.g. "launchTimeCounterTag-"
        // plus com.example.app.
        private String counterTag = "launchTimeCounterTag-";

        @Override
        public void onColdLaunch(boolean coldLaunch, final Intent intent) {
            // A new window is made only when none exists or the current one is no longer attached,
            // so repeated cold-launch callbacks do not stack windows.
            if (coldLaunch && (pendingLaunch == null || !pendingLaunch.isAttached())) {
                StatisticsReporter.reportSimpleEvent("cold_launch");
                pendingLaunch = UserPluginHelper.createLaunchWindow(JumpBridge.this, intent, 2);
                if (pendingLaunch != null) {
                    // The timer started here is stopped in onActivityCreate under the same key,
                    // and its value is reported as the cold-start time.
                    ElapsedTimer.start(counterTag + pendingLaunch.getLaunchPackageName());
                }
            }
        }

        @Override
        public void onActivityCreate() {
            // Posted to the main handler because this callback may arrive off the UI thread while
            // the window and UI work must run on it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // With no loading window, nothing is stopped, reported or closed.
                    if (pendingLaunch != null) {
                        int elapsed = ElapsedTimer.stop(counterTag + pendingLaunch.getLaunchPackageName());
                        StatisticsReporter.reportPluginColdStartTime(pendingLaunch.getLaunchPackageName(), elapsed);
                        pendingLaunch.stopLoading();
                        LockHelper.updateLastSetTime();
                        UpdateScreen.onLaunched();
                    }
                }
            });
        }
    };

    /**
     * One-element array used both as the monitor shared by waitAndLaunch and PackageAddedReceiver
     * and as the slot holding the package being waited for; the slot is null while no thread
     * waits.
     */
    private String[] waitLock = new String[1];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = Pref.getDefaultSharedPreferences();
        // Records that a shortcut has been used; the write is skipped once the flag is already
        // true.
        if (!pref.getBoolean("shortcut_used", false)) {
            pref.edit().putBoolean("shortcut_used", true).apply();
        }

        // Set up before any of the finish paths below, so homeKeyWatcher is already assigned when
        // onDestroy calls unregister on it without a null check.
        setupHomeKeyWatcher();
        String targetComponent = getIntent().getStringExtra("com.dralerio.droidplugin.target.ComponentName");
        // A shortcut without the target extra cannot be launched, so the user is told and the
        // activity closes.
        if (targetComponent == null) {
            Log.w("JumpBridge", "App shortcut valid info");
            Toast.makeText(this, getString(R.string.dopen_shortcut_broken_hit), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Expects the form package/class, e.g. "com.example/com.example.Main" gives two parts; any
        // other part count finishes with no message.
        String[] lets = targetComponent.split("/");
        if (lets.length == 2) {
            ComponentName componentName = new ComponentName(lets[0], lets[1]);
            // The shortcut-launch statistic below is sent only on this already-connected path; the
            // delayed path launches without it.
            if (!LanroVex.pluginManager().isConnected()) {
                handler.postDelayed(new DelayedLaunch(componentName), 100);
            } else {
                StatisticsReporter.reportLaunchPackageFromShortcut(componentName.getPackageName());
                launchComponent(componentName);
            }
        } else {
            finish();
        }
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent with FLAG_ACTIVITY_NEW_TASK; the app_start flag goes
     * in the separate options bundle rather than in the intent's extras.
     */
    private void launchComponent(ComponentName componentName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putBoolean("app_start", true);

        startPlugin(intent, bundle);
    }

    /**
     * Acts on the start code: 1 shows an upgrading message and closes; 2 and -3 look up the plugin
     * state and wait for installation, retry at once, or (for -3 only) fail; -1 and -2 report the
     * error and close. Any other code leaves this activity open.
     */
    private void startPlugin(@NonNull Intent intent, Bundle bundle) {
        int ret = LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, launchCallback);

        if (ret == 1) {
            Toast.makeText(JumpBridge.this, getString(R.string.dopen_upgrading_hit), Toast.LENGTH_LONG).show();
            UiUtils.removeViewFromWindow(this, pendingLaunch);
            finish();
        } else if (ret == 2) {
            // For code 2, state 1 shows a loading window and waits for the package-added
            // broadcast, state 2 retries the start right away, and any other state does nothing.
            int state = UserPluginHelper.getPluginState(JumpBridge.this, intent.getComponent().getPackageName());
            if (state == 1) {
                pendingLaunch = UserPluginHelper.createLaunchWindow(JumpBridge.this, intent, 2);
                waitAndLaunch(intent, bundle);
            } else if (state == 2) {
                LanroVex.pluginManager()
                        .startMainActivityByService(intent, null, -1, bundle, launchCallback);
            }
        } else if (ret == -3) {
            // Code -3 asks getPluginStatus rather than getPluginState; for status 1 the app's
            // PackageInfo from the system PackageManager is handed to installPackageFromSys before
            // waiting for the add broadcast.
            int state = UserPluginHelper.getPluginStatus(this, intent.getComponent().getPackageName());
            if (state == 1) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(intent.getComponent().getPackageName(), 0);
                    if (info != null) {
                        LanroVex.pluginManager().installPackageFromSys(info, null);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                pendingLaunch = UserPluginHelper.createLaunchWindow(JumpBridge.this, intent, 2);
                waitAndLaunch(intent, bundle);
            } else if (state == 2) {
                LanroVex.pluginManager()
                        .startMainActivityByService(intent, null, -1, bundle, launchCallback);
            } else {
                Toast.makeText(JumpBridge.this, getString(R.string.dopen_launch_error_hit), Toast.LENGTH_LONG).show();
                UiUtils.removeViewFromWindow(this, pendingLaunch);
                finish();
            }
        } else if (ret == -1) {
            // Shown and reported as code -2, with the report key built as the package name plus
            // ":-2"; the loading window is removed before finishing.
            Toast.makeText(JumpBridge.this, String.format(getString(R.string.dopen_start_activity_fail_hit), -2),
                    Toast.LENGTH_LONG).show();
            StatisticsReporter.reportMainActivityException(intent.getComponent().getPackageName() + ":-2");
            UiUtils.removeViewFromWindow(this, pendingLaunch);
            finish();
        } else if (ret == -2) {
            Log.e("JumpBridge", "launch activity occur unknow error!");
            StatisticsReporter.reportMainActivityException(intent.getComponent().getPackageName() + ":-1");
            finish();
        }
    }

    // Waits up to 30 seconds for the package-added broadcast before starting the activity.
    private void waitAndLaunch(final Intent intent, final Bundle bundle) {
        // Kept in a field so onDestroy can unregister it, and registered before the thread starts
        // so the broadcast can be received while the thread waits.
        packageReceiver = new PackageAddedReceiver();
        packageReceiver.register(this);
        new Thread() {
            @Override
            public void run() {
                // The state check, setting waitLock[0] and wait() all happen under this lock, and
                // onReceive takes the same lock, so a broadcast arriving after the check blocks
                // until wait() releases the monitor and then wakes this thread.
                synchronized (waitLock) {
                    int pkgState = UserPluginHelper.getPluginState(JumpBridge.this, intent.getComponent().getPackageName());
                    if (pkgState == 2) {
                        // This start runs on the background thread, not the UI thread.
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, launchCallback);
                    } else {
                        try {
                            waitLock[0] = intent.getComponent().getPackageName();
                            waitLock.wait(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Cleared before launching so later broadcasts for the same package no
                        // longer notify; the launch below follows a timeout or an interrupt just
                        // as it follows a wake-up.
                        waitLock[0] = null;
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, launchCallback);
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        homeKeyWatcher.unregister();
        // packageReceiver is set only once waitAndLaunch has run.
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    private void setupHomeKeyWatcher() {
        // Leaving through Home or Recents removes the loading window, so it does not stay on
        // screen after the user has left.
        homeKeyWatcher = new HomeKeyWatcher(this, new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKey() {
                UiUtils.removeViewFromWindow(JumpBridge.this, pendingLaunch);
            }

            @Override
            public void onRecentApps() {
                UiUtils.removeViewFromWindow(JumpBridge.this, pendingLaunch);
            }
        });
        homeKeyWatcher.register();
    }

    /**
     * The data scheme is added because an IntentFilter that names a scheme matches only intents
     * carrying data with that scheme, here a "package:" URI.
     */
    private class PackageAddedReceiver extends BroadcastReceiver {
        void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dralerio.doirplugin.PACKAGE_ADDED");
            intentFilter.addDataScheme("package");
            context.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.dralerio.doirplugin.PACKAGE_ADDED".equals(intent.getAction())) return;

            try {
                // The package name travels as the scheme-specific part of a "package:" URI. Missing data
                // throws, and the catch below absorbs it.
                String pkgName = intent.getData().getSchemeSpecificPart();
                synchronized (waitLock) {
                    // The comparison ignores case, so com.Example.App wakes a thread waiting for
                    // com.example.app; notifyAll does nothing when no thread is waiting.
                    if (waitLock[0] != null && waitLock[0].equalsIgnoreCase(pkgName)) {
                        waitLock.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 100 ms on the main handler until the plugin manager connects, with no limit,
     * reposting this same instance each time.
     */
    protected class DelayedLaunch implements Runnable {
        private ComponentName component;

        DelayedLaunch(ComponentName component) {
            this.component = component;
        }

        @Override
        public void run() {
            if (!LanroVex.pluginManager().isConnected()) {
                handler.postDelayed(this, 100);
            } else {
                launchComponent(component);
            }
        }
    }
}
