/*
 * Runs the action of a tapped push notification on the IntentService worker thread. Plugin extras
 * launch the plugin's activity. Otherwise the wrapped intent is started, but only if its component
 * belongs to this app's package.
 */
package com.qihoo.magic.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import com.qihoo.magic.DockerApplication;

import magic.PluginLauncher;
import magic.StatisticsReporter;

public class PushTransferService extends IntentService {
    
    
    public PushTransferService() {
        super("PushTransfer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isPlugin = intent.getBooleanExtra("IS_PLUGIN", false);
        if(isPlugin){
            String pkgName = intent.getStringExtra("PLUGIN_PKG");
            String className = intent.getStringExtra("PLUGIN_CLS");
            PluginLauncher.startAppActivity(DockerApplication.getAppContext(), pkgName, className, null);
        } else {
            Intent realIntent = intent.getParcelableExtra("REAL_INTENT");
            if (realIntent == null) {
                return;
            }
            ComponentName component = realIntent.getComponent();
            // Implicit intents and targets in another package are dropped without reporting the
            // click.
            if (component == null || !getPackageName().equals(component.getPackageName())) {
                return;
            }
            StatisticsReporter.reportSimpleEvent("push_notify_click");
            // NEW_TASK is required to start an activity from a Service context.
            realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(realIntent);
        }
    }
}
