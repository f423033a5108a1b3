package com.qihoo360.mobilesafe.demo.accessibility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.qihoo360.mobilesafe.lib.adapter.service.ServiceAdapter;
import com.qihoo360.mobilesafe.lib.adapter.service.ServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import magic.AccessibilityAdapterFactory;
import magic.AccessibilityHelper;
import com.qihoo.magic.xposek.R;

/**
 * 
 * 系统已安装列表
 * 
 */
public class InstalledAPPActivity extends Activity
{
    private ListView listView = null;
    private InstalledAppAdapter adapter;
    private PackageManager packageManager;

    private List<InstalledAppItem> appList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installed_app_list);
        listView = (ListView) findViewById(R.id.listviewApp_install);

        appList = loadInstalledApps();
        adapter = new InstalledAppAdapter(this, appList);
        listView.setAdapter(adapter);

        Button uninstallBtn = (Button) findViewById(R.id.uninstallBtn);
        uninstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessibilityHelper helper = AccessibilityAdapterFactory
                        .getRomAdapter(InstalledAPPActivity.this);

                // If no helper is returned, the tap does nothing.
                if (helper != null) {
                    boolean result = AccessibilityHelper.isAccessibilityEnabled(InstalledAPPActivity.this);
                    if (result) {
                        // checkedLabels holds package names read from each row, not labels. They
                        // come from a HashMap, so their order is not the list order.
                        helper.uninstallApps(InstalledAPPActivity.this,
                                new ArrayList<String>(adapter.checkedLabels.values()),
                                new ServiceAdapter.Callback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onPrepare() {

                                    }

                                    @Override
                                    public void onResult(final ServiceResult result) {

                                    }

                                    @Override
                                    public void onFinish(boolean result) {

                                    }

                                    @Override
                                    public void onError(ServiceResult error) {

                                    }

                                    @Override
                                    public boolean needRootAuth() {
                                        return false;
                                    }

                                    @Override
                                    public void noRootAuth() {

                                    }

                                    @Override
                                    public int getRootWaitTimeout() {
                                        // Every callback here is empty, so the uninstall outcome
                                        // is not shown. The list is refreshed in onResume instead.
                                        return 0;
                                    }

                                    @Override
                                    public void onStop() {

                                    }
                                });
                    } else {
                        Toast.makeText(InstalledAPPActivity.this, "请开启辅助功能",
                                Toast.LENGTH_SHORT).show();
                        AccessibilityHelper.openAccessibilitySettings(InstalledAPPActivity.this);
                    }
                }
            }
        });

    }

    /**
     * Reloads the list so uninstalled apps disappear. Selections are cleared because they are
     * keyed by row position, and positions shift after a reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 更新一下AppList
        adapter.setItems(loadInstalledApps());
        adapter.checkedStates.clear();
        adapter.checkedLabels.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private List<InstalledAppItem> loadInstalledApps() {
        // Kept in a field because toAppItem uses it to load the label and icon.
        packageManager = getPackageManager();
        // 获取已安装应用列表，下面排除系统应用和本应用
        List<ApplicationInfo> apps = packageManager
                .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        // 方便按照label排序
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
        List<InstalledAppItem> appList = new ArrayList<InstalledAppItem>();
        for (ApplicationInfo app : apps) {
            // FLAG_SYSTEM is a single bit, so this is true only when the bit is clear. The list
            // was sorted by label before filtering, so the result stays in label order.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 &&
                    !app.packageName.equals(this.getPackageName())) {
                appList.add(toAppItem(app));
            }
        }
        return appList;
    }

    private InstalledAppItem toAppItem(ApplicationInfo app) {
        InstalledAppItem item = new InstalledAppItem();
        item.setLabel(app.loadLabel(packageManager).toString());
        item.setIcon(app.loadIcon(packageManager));
        item.setPackageName(app.packageName);
        return item;
    }
}
