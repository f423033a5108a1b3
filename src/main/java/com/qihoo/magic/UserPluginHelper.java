/*
 * Tracks which system apps have been copied into the plugin manager, using a history content table
 * of package names as the record of what the user added. getPluginState combines the plugin
 * manager's package lookup with that table, and install, remove and list methods build on it while
 * keeping the table in step. Install paths add a row only after the plugin manager accepts or
 * already holds the package, and removal deletes the row. Listing methods read the table, import
 * older history through HistoryHandler first, and resolve each name to a PackageInfo.
 * createLaunchWindow shows a full-screen overlay while a plugin app starts.
 */
package com.qihoo.magic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.databases.tables.HistoryTable;
import com.qihoo.magic.ui.LaunchingFloatView;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import magic.FileUtils;
import magic.HistoryHandler;
import magic.PackageUtil;
import magic.UiUtils;

@SuppressWarnings("unused")
public final class UserPluginHelper {

    /**
     * @return 2 if the plugin exists, 1 if it is recorded and still installing, 0 otherwise
     */
    public static int getPluginState(Context context, String pkgName){
        // Checks run in priority order: a package the plugin manager already knows is 2 even
        // without a history row. Otherwise a row alone is not enough; it must also still be
        // installing. So a recorded package whose install stopped yields 0.
        int status = 0;
        PackageInfo pi = LanroVex.pluginManager().getPackageInfo(pkgName, 0);
        if(pi != null){
            status = 2;
        } else{
            String[] projection = new String[]{"package_name"};
            String selection = String.format("%s=?", "package_name");
            String[] selectionArgs = new String[]{pkgName};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        HistoryTable.contentUri,
                        projection,
                        selection,
                        selectionArgs,
                        null);
                // moveToNext is true only when at least one row matches, so this tests existence
                // without reading any column.
                if(cursor != null && cursor.moveToNext()){
                    if (LanroVex.pluginManager().isPackageInstalling(pkgName)) {
                        status = 1;
                    }
                }
            } finally {
                // Runs on every exit path, including a query that throws, so the cursor is never
                // leaked.
                FileUtils.closeCursor(cursor);
            }
        }
        return status;
    }

    /**
     * Returns 0 straight away when the system PackageManager has no such package, whatever the
     * plugin manager holds. Otherwise it defers to getPluginState.
     */
    public static int getPluginStatus(Context context,String packageName){
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // When pm itself is null the system check is skipped and only the plugin-side state
            // decides.
            if(info == null) {
                return 0;
            }
        }
        return getPluginState(context,packageName);
    }

    /**
     * Returns true when the package ends up recorded. For state 1 or 2 it only makes sure a
     * history row exists and never calls the callback. Only state 0 actually installs, copying the
     * system package's info into the plugin manager.
     */
    public static boolean installPlugin(final Context context, String pkgName, IPackageInstallCallback callback){
        int status = getPluginState(context, pkgName);
        if(status == 0) {
            PackageInfo pi = null;
            try {
                pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A package missing from the system cannot be copied, so this returns false and
                // adds no record.
                return false;
            }
            // Fills in applicationInfo when the PackageInfo lacks it, since installPackageFromSys
            // receives this object. If the lookup fails, the object is passed on without it.
            if(pi != null && pi.applicationInfo == null){
                try {
                    pi.applicationInfo = context.getPackageManager().getApplicationInfo(pkgName,0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (pi != null) {
                int ret = LanroVex.pluginManager().installPackageFromSys(pi, callback);
                // Only a positive result counts as success. Zero or negative leaves the history
                // table untouched.
                if (ret > 0) {
                    addRecord(context, pkgName);
                    return true;
                } else {
                    return false;
                }
            }
        } else if(status == 2) {
            addRecord(context, pkgName);
            return true;
        } else if(status == 1){
            addRecord(context, pkgName);
            return true;
        }
        return false;
    }

    public static boolean installPluginWithCallback(final Context context, String pkgName, final IPackageInstallCallback callback){
        // Wraps the caller's callback so the history row is added only after the plugin manager
        // reports success with a non-empty name. The outer callback is still notified first and
        // may be null. The boolean result only says the install request returned a positive code,
        // not that it finished.
        return LanroVex.pluginManager().installPackage(pkgName, 0, new IPackageInstallCallback.Stub() {

            @Override
            public void onStarted(String packageName) throws RemoteException {
                if(callback != null){
                    callback.onStarted(packageName);
                }
            }

            @Override
            public void onProgress(String packageName, int progress) throws RemoteException {
                if(callback != null){
                    callback.onProgress(packageName, progress);
                }
            }

            @Override
            public void onFinished(String packageName, boolean succeeded) throws RemoteException {
                if(callback != null){
                    callback.onFinished(packageName, succeeded);
                }
                if(succeeded && !TextUtils.isEmpty(packageName)){
                    addRecord(context, packageName);
                }
            }
        }) > 0;
    }

    public static void removePlugin(Context context, String pkgName, IPackageInstallCallback callback){
        // State is read before the record is deleted because state 1 depends on the row existing.
        // Reversing the order would turn an installing package into 0.
        int status = getPluginState(context, pkgName);
        removeRecord(context, pkgName);
        try {
            // Only a package the plugin manager holds is deleted there, and the callback is handed
            // to that call. Any other state reports success to the callback at once, since
            // removing the row was all there was to do.
            if (status == 2) {
                LanroVex.pluginManager().deletePackage(pkgName, 0, callback);
            } else {
                if (callback != null) {
                    callback.onFinished(pkgName, true);
                }
            }
        } catch (RemoteException e){
            if(ReleaseConfig.forceInternational){
                Log.e("UserPluginHelper", "remove plugin failed!", e);
            }
        }
    }

    private static void removeRecord(Context context,String packageName){
        String where = String.format("%s=?", "package_name");
        String[] whereArgs = new String[]{ packageName };
        context.getContentResolver().delete(HistoryTable.contentUri, where, whereArgs);
    }

    /**
     * Inserts at most one row per name by querying first. The early return still passes through
     * finally, so the cursor is closed before leaving.
     */
    private static void addRecord(Context context, String packageName) {
        String[] projection = new String[]{ "package_name" };
        String selection = String.format("%s=?", "package_name");
        String[] selectionArgs = new String[]{ packageName };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(HistoryTable.contentUri, projection, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToNext()){
                return;
            }
        } finally {
            FileUtils.closeCursor(cursor);
        }
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        context.getContentResolver().insert(HistoryTable.contentUri, values);
    }

    @Nullable
    @UiThread
    public static LaunchingFloatView createLaunchWindow(@NonNull final Context context,@NonNull Intent launcher,int viewType) {
        // Builds a full-screen overlay covering the whole screen. Below API 19 it uses the system
        // alert window type, and from 19 on the toast type.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type =  Build.VERSION.SDK_INT < 19 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST;
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = 1;
        final WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The view and window manager come from the application context, so the overlay does not
        // depend on the caller's activity.
        final LaunchingFloatView launchingView = new LaunchingFloatView(context.getApplicationContext(), viewType);
        if (launcher.getComponent() != null) {
            launchingView.setLaunchingApp(launcher.getComponent().getPackageName());
        }
        launchingView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay removes itself when its animation ends. Callers do not remove it,
                // but something must end the animation or the window stays.
                UiUtils.removeViewFromManager(windowManager, launchingView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        windowManager.addView(launchingView, params);
        launchingView.startLoading();
        return launchingView;
    }

    /**
     * Skips names that isPluginApp reports. Install type 1 reads info from the system
     * PackageManager, and type 2 from the plugin manager. Any other type, or a null result, drops
     * the name. An exception anywhere ends the loop and returns whatever was collected so far,
     * possibly an empty list.
     */
    public static List<PackageInfo> getInstalledPackages(Context context){
        HistoryHandler.importSqliteHistory(context);
        List<PackageInfo> pkgList = new LinkedList<>();
        try {
            PackageManager pm = context.getPackageManager();
            for(String packageName : getRecordedPackages(context)){
                if(!LanroVex.pluginManager().isPluginApp(packageName)) {
                    PackageInfo pi = null;
                    int type = LanroVex.pluginManager().getInstallType(packageName);
                    if(type == 1) {
                        try {
                            pi = pm.getPackageInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // A type-1 package that has since been removed from the system is
                            // skipped rather than listed with stale data.
                            continue;
                        }
                    } else if(type == 2){
                        pi = LanroVex.pluginManager().getPackageInfo(packageName, 0);
                    }
                    if(pi != null) {
                        pkgList.add(pi);
                    }
                }
            }
        } catch (Exception e){
            if(ReleaseConfig.forceInternational){
                Log.e("UserPluginHelper", "get installed packages failed!", e);
            }
        }
        return pkgList;
    }

    /**
     * Returns unique, non-empty names in table order. For example, rows "a", "", "a", "b" give [a,
     * b]. The contains check is linear, so each insert scans the list. Query errors are logged
     * (when forceInternational is set) and leave a partial list.
     */
    private static List<String> getRecordedPackages(Context context){
        HistoryHandler.importSqliteHistory(context);
        List<String> pkgList = new ArrayList<String>(10);
        String[] projection = new String[]{ "package_name" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(HistoryTable.contentUri, projection, null, null, null);
            while(cursor != null && cursor.moveToNext()){
                String pkgName = cursor.getString(0);
                if(!TextUtils.isEmpty(pkgName) && !pkgList.contains(pkgName)){
                    pkgList.add(pkgName);
                }
            }
        } catch (Exception e){
            if(ReleaseConfig.forceInternational){
                Log.e("UserPluginHelper", "get installed packages failed!", e);
            }
        } finally {
            FileUtils.closeCursor(cursor);
        }
        return pkgList;
    }

    public static void  upgradeInstalledPlugins(final Context context){
        // The whole scan runs on a new thread, so this returns immediately with no completion
        // signal. Each call starts another thread.
        Thread runner = new Thread(){
            @Override
            public void run() {
                String[] projection = new String[]{ "package_name" };
                Cursor cursor = null;
                try {
                    PackageManager pm = context.getPackageManager();
                    cursor = context.getContentResolver().query(HistoryTable.contentUri, projection, null, null, null);
                    // stays true only if every recorded package could be checked and reinstalled
                    boolean invalidQueryBuild = true;
                    while(pm != null && cursor != null && cursor.moveToNext()){
                        String packageName = cursor.getString(0);
                        PackageInfo pi = null;
                        try {
                            pi = pm.getPackageInfo(packageName, 0);
                            if(pi != null && pi.applicationInfo == null){
                                // Fills in applicationInfo before the object reaches
                                // installPackageFromSys, as installPlugin does.
                                pi.applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            invalidQueryBuild = false;
                            continue;
                        }
                        if(pi != null) {
                            try {
                                PackageInfo piPlugin = LanroVex.pluginManager().getPackageInfo(pi.packageName, 0);
                                // Only packages the plugin manager lacks are reinstalled from
                                // their system copy. Ones it already holds count as fine and leave
                                // the flag unchanged.
                                if(piPlugin == null){
                                    // The result is compared with < 0 here, while installPlugin
                                    // treats anything not above 0 as failure. So a result of 0
                                    // leaves the flag set.
                                    if(LanroVex.pluginManager().installPackageFromSys(pi, null) < 0){
                                        invalidQueryBuild = false;
                                    }
                                }
                            } catch (Exception e) {
                                invalidQueryBuild = false;
                            }
                        }
                    }
                    // The preference is written only when no lookup or install failed. Once it is
                    // true, later runs leave it as is.
                    if(invalidQueryBuild){
                        SharedPreferences sp = Pref.getDefaultSharedPreferences();
                        if(!sp.getBoolean("app_resolve_upgrade_bug", false)) {
                            sp.edit().putBoolean("app_resolve_upgrade_bug", true).apply();
                        }
                    }
                } catch (Exception e){
                    if(ReleaseConfig.forceInternational){
                        Log.e("UserPluginHelper", e.getMessage());
                    }
                } finally {
                    FileUtils.closeCursor(cursor);
                }
            }
        };
        runner.start();
    }

    /**
     * Keeps installed packages that the plugin manager can resolve a MAIN/LAUNCHER activity for,
     * then drops any the PackageUtil check matches. Order from getInstalledPackages is kept.
     */
    public static List<PackageInfo> getLaunchablePackages(Context context) {
        List<PackageInfo> installedPkgList = getInstalledPackages(context);
        List<String> sysPkgList = new ArrayList<String>();
        List<PackageInfo> pkgList = new ArrayList<PackageInfo>();
        Intent launchIntentFilter = new Intent(Intent.ACTION_MAIN);
        launchIntentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos;
        for (PackageInfo pkgInfo : installedPkgList) {
            // The same Intent is reused, and setPackage replaces the previous package each time,
            // so every query is limited to one app.
            launchIntentFilter.setPackage(pkgInfo.packageName);
            resolveInfos = LanroVex.pluginManager().queryIntentActivities(launchIntentFilter, null, 0);
            if (resolveInfos == null || resolveInfos.size() <= 0) {
                continue;
            }
            if (PackageUtil.isGoogleApp(pkgInfo)) {
                continue;
            }
            pkgList.add(pkgInfo);
        }
        return pkgList;
    }
}
