/*
 * Listens for the system broadcast announcing that apps on external storage have become available.
 * For each package named in that broadcast, it looks up the installed PackageInfo and hands it to
 * the plugin package manager's installPackage. The receiver is registered at run time by calling
 * register with a Context, not through a manifest, so nothing arrives before register has run.
 */
package com.dralerio.droidplugin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.dralerio.droidplugin.utils.IntentUtils;

public class ExternalAppsReceiver extends BroadcastReceiver {
    public void register(Context context) {
        IntentFilter intf = new IntentFilter();
        intf.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        // The highest possible priority puts this receiver ahead of other receivers registered for
        // the same action.
        intf.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(this, intf);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            String[] pkgs = IntentUtils.getStringArrayExtra(intent, Intent.EXTRA_CHANGED_PACKAGE_LIST);
            PackageManager pm = context.getPackageManager();
            // A package the system package manager no longer knows, or a remote failure during
            // install, is skipped silently, and the loop goes on with the remaining packages.
            for (String pkg : pkgs) {
                try {
                    PackageInfo info = pm.getPackageInfo(pkg, 0);
                    PluginPackageManagerImpl.getInstance().installPackage(info, null, true);
                } catch (PackageManager.NameNotFoundException e) {
                } catch (RemoteException e) {
                }
            }
        }
    }

}
