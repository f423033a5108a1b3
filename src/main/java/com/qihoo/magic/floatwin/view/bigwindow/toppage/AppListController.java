/*
 * Supplies the floating page with its app tiles and carries out launch, install and memory-clean
 * requests for it. launchApp waits out a delay taken from FloatWinPrefs and then starts the app
 * through DaemonHandler. installApp installs a plugin and adds a shortcut on success. loadApps
 * builds the tile list on an AsyncTask: launchable plugin apps first, topped up to two apps from a
 * fixed fallback list, then an add tile, all handed to the listener on the main thread.
 */
package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.clean.CleanManager;
import com.qihoo.magic.disguise.DisguiseManager;
import com.qihoo.magic.xposek.R;

import java.util.ArrayList;
import java.util.List;

import magic.AddEntry;
import magic.AppEntry;
import magic.AppItem;
import magic.DaemonHandler;
import magic.DebugSwitch;
import magic.FloatWinPrefs;
import magic.PackageUtil;
import magic.PluginLauncher;
import magic.ShortcutProducer;
import magic.ShortcutProducerFactory;
import magic.StatEvent;

class AppListController implements AppLaunchController {

    /**
     * Producer passed to DisguiseManager when a shortcut is created after a successful install.
     */
    private ShortcutProducer iconLoader;
    private Context context;

    /**
     * Icon size read once from dimension resources and passed into every AppEntry built by
     * LoadAppsTask.
     */
    private int iconWidth;
    private int iconHeight;

    AppListController(Context c) {
        context = c;
        iconLoader = ShortcutProducerFactory.createProducer(c);

        iconWidth =(int) c.getResources().getDimension(R.dimen.fw_app_icon_width);
        iconHeight = (int)c.getResources().getDimension(R.dimen.fw_app_icon_height);
    }

    @Override
    public void launchApp(final Context c, final AppEntry entry, final IActivityCallback callback) {
        // A zero or negative remaining time means no toast is shown and the launch is posted with
        // no delay.
        long delayTime = FloatWinPrefs.getHomePressedRemaining();
        if (DebugSwitch.enabled)
            Log.d("floatwin", "startlaunch: delayTime = " + delayTime);

        if (delayTime > 0) {
            Toast.makeText(c, R.string.launching, (int)delayTime/1000).show();
        }

        // The start is deferred through DaemonHandler, so launchApp returns before the app is
        // started.
        DaemonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PluginLauncher.startApp(c, entry.packageInfo.packageName, callback);
            }
        }, delayTime);
    }

    @Override
    public boolean installApp(PackageInfo info, IPackageInstallCallback callback) {
        // Returns the helper's result. A shortcut is made only on success, and only for packages
        // PackageUtil does not class as Google apps; a failure shows a long toast instead.
        boolean ok =  UserPluginHelper.installPlugin(context, info.packageName, callback);
        if (ok) {
            if (!PackageUtil.isGoogleApp(info)) {
                DisguiseManager.createShortcut(iconLoader, info.packageName, 1);
            }
        }  else {
            Toast.makeText(context, context.getString(R.string.dopen_install_fail_hit, context.getString(com.qihoo360.newssdk.R.string.app_name)), Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    @Override
    public void loadApps(AppListView listener) {
        // Runs in the background. The listener gets the list later through onPostExecute on the
        // main thread.
        new LoadAppsTask(listener).execute(new Void[0]);
    }

    @Override
    public void cleanMemory() {
        StatEvent.reportCountSecondary(StatEvent.F3_2);

        CleanManager.getInstance().cleanMemory();
    }

    private class LoadAppsTask extends android.os.AsyncTask<Void, Void, List<AppItem>> {

        AppListView listener;

        LoadAppsTask(AppListView l){
            listener = l;
        }

        @Override
        protected List<AppItem> doInBackground(Void ... unused) {
            Context context = DockerApplication.getAppContext();
            List<PackageInfo> packageInfoList = UserPluginHelper.getInstalledPackages(context);
            PackageManager pm = context.getPackageManager();


            List<AppItem> result = new ArrayList<>();
            final List<PackageInfo> availableLauncherList = new ArrayList<>();
            // Fallback packages offered when fewer than two launchable plugin apps exist. Each one
            // already found among the plugins is removed below so it cannot be added twice.
            final List<String> defaultAppList = new ArrayList<String>(){
                { add("com.tencent.mm"); add("com.tencent.mobileqq");}
            };

            // One launcher intent is reused, with its package switched for each plugin, so that
            // only packages with at least one launcher activity are kept.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            for (PackageInfo packageInfo : packageInfoList) {
                if ("com.magic.assistant".equals(packageInfo.packageName)) {
                    continue;
                }
                i.setPackage(packageInfo.packageName);
                if ((pm.queryIntentActivities(i,0).size() > 0) && !PackageUtil.isGoogleApp(packageInfo)) {
                    availableLauncherList.add(packageInfo);
                    if (defaultAppList.contains(packageInfo.packageName))
                        defaultAppList.remove(packageInfo.packageName);
                }
            }

            //加载icon
            for (PackageInfo packageInfo : availableLauncherList) {
               //转换成AppEntry
               AppEntry ae = new AppEntry(context, packageInfo, packageInfo.applicationInfo.publicSourceDir, iconWidth, iconHeight);
               // Plugin apps are marked checked; the page launches checked entries directly and
               // installs the others first.
               ae.checked = true;
               result.add(ae);
            }

            // Tops the list up to two apps from the fallback list, looking each package up in the
            // host package manager and skipping any that is not installed there. Example: with one
            // plugin app that is the first fallback package, num is 1 and only the second package
            // is tried; if it is missing, the list keeps one app. These entries are not marked
            // checked here.
            if (result.size() < 2) {
                int num = 2 - result.size();
                int k=0;

                for (int j=0; j<defaultAppList.size() && k < num; j++) {
                    String pkgName = defaultAppList.get(j);
                    try {
                        PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
                        if (pi != null) {
                            AppEntry ae = new AppEntry(context, pi, null, iconWidth, iconHeight);
                            result.add(ae);
                            k++;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        if (DebugSwitch.enabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            //添加一个+
            AppItem add = new AddEntry();

            // The add tile is always appended last, so the list always has at least one item.
            result.add(add);

            return result;
        }

        @Override
        protected void onPostExecute(List<AppItem> appItems) {
            if (DebugSwitch.enabled) Log.d("floatwin", "load finished");
            if (listener != null) listener.setItems(appItems);
        }
    }
}
