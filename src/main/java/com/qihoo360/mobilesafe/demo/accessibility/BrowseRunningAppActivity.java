package com.qihoo360.mobilesafe.demo.accessibility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo screen: the running processes, each with its app's icon and label, its package, pid and
 * process name.
 */
public class BrowseRunningAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        list.setAdapter(new BrowseAppAdapter(this, queryRunningApps()));
    }

    private List<RunningAppItem> queryRunningApps() {
        List<RunningAppItem> items = new ArrayList<RunningAppItem>();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return items;
        }
        PackageManager pm = getPackageManager();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String pkg = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
            try {
                ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
                items.add(new RunningAppItem(app.loadIcon(pm), String.valueOf(app.loadLabel(pm)), pkg, process.pid,
                        process.processName));
            } catch (PackageManager.NameNotFoundException e) {
                items.add(new RunningAppItem(pm.getDefaultActivityIcon(), pkg, pkg, process.pid, process.processName));
            }
        }
        return items;
    }
}
