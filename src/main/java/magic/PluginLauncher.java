/*
 * Starts plugin apps through the LanroVex plugin manager by picking a launch intent and then
 * acting on the start call's result code. For some results it force-stops the package and
 * relaunches it on a background thread. While that thread waits, a launch window and a loading
 * dialog are shown, and a home-key watcher removes the window. The shared launchLock array is both
 * the monitor and the slot naming the package a thread waits for; notifyPackageReady or a
 * 30-second timeout ends the wait. LaunchCallback moves start events onto the main thread to
 * update the UI and record cold-start time.
 */
package magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.dialog.LoadingToastDialog;
import com.qihoo.magic.ui.LaunchingFloatView;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.update.UpdateScreen;

import java.util.List;

public class PluginLauncher {
    private static final String TAG = PluginLauncher.class.getSimpleName();
    /**
     * Monitor for every kill-and-launch thread and for notifyPackageReady. Element 0 holds the
     * package name a thread is waiting on, or null when none is waiting.
     */
    private static final String[] launchLock = new String[1];

    /**
     * 唤醒正在等待该包的启动线程
     */
    public static void notifyPackageReady(String pkg) {
        // A null name can't match a waiting package, so nothing is checked.
        if (pkg == null) {
            return;
        }
        try {
            synchronized (launchLock) {
                // Wakes waiters only when the name matches the stored one, ignoring case, so
                // "Com.A" wakes a wait on "com.a". With no waiter the slot is null and the call
                // does nothing.
                if (launchLock[0] != null) {
                    if (launchLock[0].equalsIgnoreCase(pkg)) {
                        launchLock.notifyAll();
                    }
                }
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    public static boolean launchPackage(Activity activity, String pkg) {
        // Returns whether installPlugin accepted the request. The install result arrives later
        // through InstallCallback, which acts only on failure.
        InstallCallback callback = new InstallCallback(activity);
        if (UserPluginHelper.installPlugin(activity, pkg, callback)) {
            return true;
        }
        return false;
    }

    public static void launchPlugin(Activity activity, @NonNull PackageInfo item) {
        // A finishing activity can't host the dialog and launch window shown later, so nothing is
        // started.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        LaunchCallback callback = new LaunchCallback(activity);
        // The host package manager is tried first, then the plugin manager. If neither gives an
        // intent, the method does nothing.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(item.packageName);
        if (intent == null) {
            intent = LanroVex.pluginManager().getLaunchIntentForPackage(item.packageName);
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putBoolean("app_start", true);
            startPluginActivity(activity, item, intent, bundle, callback);
        }
    }

    public static void startApp(Context context, String pkg, IActivityCallback callback) {
        startAppActivity(context, pkg, null, callback);
    }

    public static void startAppActivity(Context context, String pkg, String cls, IActivityCallback callback) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = LanroVex.pluginManager().getLaunchIntentForPackage(pkg);
        }
        if (intent == null) {
            // 没有启动入口时，尝试Xposed模块的设置界面
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory("de.robv.android.xposed.category.MODULE_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(pkg);
            // Resolution goes through the plugin manager, not the host, and the first match
            // becomes the explicit target. A null or empty result leaves intent null, so nothing
            // starts.
            List<ResolveInfo> resolveInfo = LanroVex.pluginManager().queryIntentActivities(intent, null, 0);
            if (resolveInfo != null && resolveInfo.size() > 0) {
                intent.setClassName(pkg, resolveInfo.get(0).activityInfo.name);
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            // A non-empty cls replaces whatever component was resolved. For example, cls
            // "com.a.Settings" with pkg "com.a" starts that activity instead of the launcher
            // entry.
            if (!TextUtils.isEmpty(cls)) {
                intent.setClassName(pkg, cls);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putBoolean("app_start", true);
            startPluginActivityWithCallback(context, pkg, intent, bundle, callback);
        }
    }

    private static void cancelLaunchOnHomeKey(final Context context,final LaunchingFloatView launchView) {
        HomeKeyWatcher homeKeyWatcher = new HomeKeyWatcher(context, new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKey() {
                // Both the home key and the recent-apps key take launchView off the window.
                UiUtils.removeViewFromWindow(context, launchView);
            }

            @Override
            public void onRecentApps() {
                UiUtils.removeViewFromWindow(context, launchView);
            }
        });
        homeKeyWatcher.register();
    }

    private static void startPluginActivity(@NonNull final Activity activity, @NonNull final PackageInfo item, final Intent intent, final Bundle bundle, LaunchCallback callback) {
        if (TextUtils.isEmpty(item.packageName)) {
            Log.e(TAG, "ERROR: item is invalid!");
        } else {
            // The result code picks the follow-up below. A code not listed only reaches the launch
            // report at the end.
            int r = LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
            if (r == 1) {
                Toast.makeText(activity, activity.getString(R.string.dopen_upgrading_hit), Toast.LENGTH_LONG).show();
            } else if (r == 2) {
                int state = UserPluginHelper.getPluginState(activity, item.packageName);
                // For code 2, plugin state 1 leads to a force-stop and a delayed restart on a
                // background thread with UI shown meanwhile. State 2 retries the start at once,
                // and other states do nothing more.
                if (state == 1) {
                    LaunchingFloatView launchView = UserPluginHelper.createLaunchWindow(activity, intent, 2);
                    // Stored on the callback so that onColdLaunch reuses this window instead of
                    // opening a second one, and onActivityCreate can stop its loading.
                    callback.launchView = launchView;
                    showLoadingDialog(activity);
                    killAndLaunch(activity, item, intent, bundle, callback);
                    cancelLaunchOnHomeKey(activity, launchView);
                } else if (state == 2) {
                    LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                }
            } else if (r == -3) {
                // Installs from the system copy described by item. The relaunch thread then waits
                // until notifyPackageReady names this package or 30 seconds pass; InstallCallback
                // calls it when the install fails.
                InstallCallback callback1 = new InstallCallback(activity);
                LanroVex.pluginManager().installPackageFromSys(item, callback1);
                LaunchingFloatView launchView = UserPluginHelper.createLaunchWindow(activity, intent, 2);
                callback.launchView = launchView;
                showLoadingDialog(activity);
                killAndLaunch(activity, item, intent, bundle, callback);
                cancelLaunchOnHomeKey(activity, launchView);
            } else if (r == -1) {
                Toast.makeText(activity, String.format(activity.getString(R.string.dopen_start_activity_fail_hit), -2), Toast.LENGTH_LONG).show();
                StatisticsReporter.reportMainActivityException(item.packageName + ":-2");
            } else if (r == -2) {
                Toast.makeText(activity, String.format(activity.getString(R.string.dopen_start_activity_fail_hit), -1), Toast.LENGTH_LONG).show();
                StatisticsReporter.reportMainActivityException(item.packageName + ":-1");
                Log.e(TAG, "launch activity occur unknow error!");
            }
            // Reported for every non-empty package name, whatever the result code was.
            StatisticsReporter.reportLaunchPackageFromMain(item.packageName);
        }
    }

    /**
     * Same flow as startPluginActivity, but for a plain Context with the caller's callback, no
     * loading dialog and no branch for code -3.
     */
    private static void startPluginActivityWithCallback(final Context context, final String pkg, final Intent intent, final Bundle bundle, final IActivityCallback callback) {
        if (TextUtils.isEmpty(pkg)) {
            Log.e(TAG, "ERROR: item is invalid!");
        } else {
            int r = LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
            if (r == 1) {
                Toast.makeText(context, context.getString(R.string.dopen_upgrading_hit), Toast.LENGTH_LONG).show();
            } else if (r == 2) {
                int state = UserPluginHelper.getPluginState(context, pkg);
                if (state == 1) {
                    LaunchingFloatView launchView = UserPluginHelper.createLaunchWindow(context, intent, 2);
                    killAndLaunchPackage(context, pkg, intent, bundle, callback);
                    cancelLaunchOnHomeKey(context, launchView);
                } else if (state == 2) {
                    LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                }
            }
            // A separate check from the chain above, but codes 1 and 2 can't match here, so at
            // most one branch runs.
            if (r == -1) {
                Toast.makeText(context, String.format(context.getString(R.string.dopen_start_activity_fail_hit), -2), Toast.LENGTH_LONG).show();
                StatisticsReporter.reportMainActivityException(pkg + ":-2");
            } else if (r == -2) {
                Toast.makeText(context, String.format(context.getString(R.string.dopen_start_activity_fail_hit), -1), Toast.LENGTH_LONG).show();
                StatisticsReporter.reportMainActivityException(pkg + ":-1");
                Log.e(TAG, "launch activity occur unknow error!");
            }
        }
    }

    private static void showLoadingDialog(final Activity activity) {
        // The dialog has no other reference, so only the 30-second timer dismisses it. The timer
        // also calls updateLastSetTime even when the activity has finished.
        final LoadingToastDialog loadingDialog = new LoadingToastDialog(activity, R.string.dopen_loading_launch_app);
        loadingDialog.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
                LockHelper.updateLastSetTime();
            }
        }, 30 * 1000);
    }

    private static void killAndLaunch(final Activity activity, final PackageInfo item, final Intent intent, final Bundle bundle, final IActivityCallback callback) {
        // Only the application context is used inside the thread, so the thread keeps no reference
        // to the activity.
        final Context context = activity.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // The lock is held for the whole run, so a second kill-and-launch blocks until the
                // first has issued its start. wait releases the lock, which lets
                // notifyPackageReady enter.
                synchronized (launchLock) {
                    // State is read before the force-kill. State 2 restarts at once; any other
                    // state waits for the package to be announced.
                    int state = UserPluginHelper.getPluginState(context, item.packageName);
                    LanroVex.pluginManager().handleForceKill(item.packageName, false, false);
                    if (state == 2) {
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                    } else {
                        try {
                            // Must be set before wait, because notifyPackageReady compares against
                            // this name. An interrupt or the 30-second timeout falls through to
                            // the start just as a notify does.
                            launchLock[0] = intent.getComponent().getPackageName();
                            launchLock.wait(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Cleared so that a later notify for the same package finds no waiter.
                        launchLock[0] = null;
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                    }
                }
            }
        }.start();
    }

    /**
     * Same as killAndLaunch, but takes a package name and any Context instead of a PackageInfo and
     * an activity.
     */
    private static void killAndLaunchPackage(final Context context, final String pkg, final Intent intent, final Bundle bundle, final IActivityCallback callback) {
        new Thread() {
            @Override
            public void run() {
                synchronized (launchLock) {
                    int state = UserPluginHelper.getPluginState(context, pkg);
                    LanroVex.pluginManager().handleForceKill(pkg, false, false);
                    if (state == 2) {
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                    } else {
                        try {
                            launchLock[0] = intent.getComponent().getPackageName();
                            launchLock.wait(30 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        launchLock[0] = null;
                        LanroVex.pluginManager().startMainActivityByService(intent, null, -1, bundle, callback);
                    }
                }
            }
        }.start();
    }

    private static class InstallCallback extends IPackageInstallCallback.Stub {
        private final Activity activity;

        private InstallCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onStarted(String pkg) {

        }

        @Override
        public void onProgress(String pkg, int progress) {

        }

        @Override
        public void onFinished(String pkg, boolean succeeded) {
            // On failure the plugin is removed, and a thread waiting on this package wakes early
            // instead of sitting out its 30 seconds. Success takes no action here.
            if (!succeeded) {
                UserPluginHelper.removePlugin(activity, pkg, null);
                PluginLauncher.notifyPackageReady(pkg);
            }
        }
    }

    /**
     * Callbacks can arrive on a binder thread, so each one posts its work to a main-looper
     * handler. That handler also serialises access to the fields below.
     */
    private static class LaunchCallback extends IActivityCallback.Stub {
        private Activity activity;
        private LoadingToastDialog loadingDialog;
        private LaunchingFloatView launchView;
        /**
         * Prefix for ElapsedTimer keys. For package com.a the key is "launchTimeCounterTag-com.a",
         * which pairs the start in onColdLaunch with the stop in onActivityCreate.
         */
        private String launchTag = "launchTimeCounterTag-";
        private Handler handler = new Handler(Looper.getMainLooper());

        private LaunchCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onColdLaunch(final boolean needLaunchAnimation, final Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An attached window, such as the one startPluginActivity assigned, is reused,
                    // so no second window or dialog appears. Without the animation flag nothing is
                    // shown or timed.
                    if (needLaunchAnimation && (launchView == null || !launchView.isAttached())) {
                        launchView = UserPluginHelper.createLaunchWindow(activity, intent, 2);
                        showLoadingDialog();
                        if (launchView != null) {
                            ElapsedTimer.start(launchTag + launchView.getLaunchPackageName());
                        }
                    }
                }
            });
        }

        @Override
        public void onActivityCreate() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Nulled after dismissal so that the 30-second timer in showLoadingDialog
                    // skips it.
                    if (activity != null && !activity.isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (launchView != null) {
                        // The int returned by stop is reported as this package's cold-start time
                        // before the window stops loading.
                        int time = ElapsedTimer.stop(launchTag + launchView.getLaunchPackageName());
                        StatisticsReporter.reportPluginColdStartTime(launchView.getLaunchPackageName(), time);
                        launchView.stopLoading();
                        LockHelper.updateLastSetTime();
                    }
                    UpdateScreen.onPluginActivityCreated();
                }
            });
        }

        private void showLoadingDialog() {
            // Kept in the field so that onActivityCreate can close it as soon as the plugin
            // activity exists; otherwise the 30-second timer closes it.
            loadingDialog = new LoadingToastDialog(activity, R.string.dopen_loading_launch_app);
            loadingDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing() && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }, 30 * 1000);
        }
    }
}
