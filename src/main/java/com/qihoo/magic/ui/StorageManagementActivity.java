/*
 * Shows how storage is split between the system, free space and the apps run through the plugin
 * manager: a pie chart header sits above a list of per-app sizes. Every onResume starts a
 * background task that collects the per-app records and puts the host app's own data size first.
 * Back on the main thread, the task swaps in the new list, redraws it and recomputes the three
 * chart sections. Tapping any row other than the header and the host's own row opens a detail
 * screen for that package. The static bindItemView fills each row and takes the icon and label
 * from the system when the package is also installed there, or from the plugin APK otherwise.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

import magic.AppStorageManager;
import magic.AppUtils;
import magic.PackageUtil;
import magic.RecordInfo;
import magic.StorageInfoUtils;
import magic.TrackedActivity;
import magic.UiUtils;

public class StorageManagementActivity extends TrackedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = StorageManagementActivity.class.getSimpleName();

    private PieChart pieChart;
    private ListView listView;

    /**
     * Replaced as a whole, not changed in place, after each load. It starts empty, so the list
     * shows only the header until the first load ends.
     */
    private List<RecordInfo> storageItems = new ArrayList<RecordInfo>(0);

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return storageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return storageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(StorageManagementActivity.this).inflate(R.layout.storage_management_item, parent, false);
            }

            RecordInfo item = storageItems.get(position);
            bindItemView(StorageManagementActivity.this, convertView, item);

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_management);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the figures after the user returns from the detail
        // screen.
        loadStorageInfo();
    }

    /**
     * Loads the storage used by each app in the background and updates the list and chart.
     */
    private void loadStorageInfo() {
        new AsyncTask<Void, Void, List<RecordInfo>>() {
            @Override
    		protected List<RecordInfo> doInBackground(Void... params) {
                // Runs off the main thread; only onPostExecute touches the views and the list.
                return collectItems(params);
    		}

            @Override
    		protected void onPostExecute(List<RecordInfo> result) {
                updateStorageChart(result);
    		}

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected List<RecordInfo> collectItems(Void... params) {
                List<RecordInfo> items = new ArrayList<RecordInfo>();
                List<RecordInfo> appStorage = AppStorageManager.getInstance().getAllAppStorage();
                if (appStorage != null) {
                    for (RecordInfo app : appStorage) {
                        // Records are keyed by package name in title. Google packages are left out
                        // of both the list and the chart total.
                        if (!PackageUtil.isGooglePackageName(app.title)) {
                            items.add(app);
                        }
                    }
                }
                // The host's own record is built here with only timestamp set, to its data size,
                // and is placed at index 0.
                RecordInfo item = new RecordInfo();
                item.title = getPackageName();
                item.timestamp = AppStorageManager.getInstance().getDataSize();
                items.add(0, item);
                return items;
            }

            protected void updateStorageChart(List<RecordInfo> result) {
                // The assignment happens on the main thread right before notifyDataSetChanged, so
                // the adapter never sees a half-built list.
                storageItems = result;
                adapter.notifyDataSetChanged();

                long dockerSize = 0;
                for (RecordInfo item : storageItems) {
                    // A record's size is the sum of its timestamp, startTime and endTime, the same
                    // sum that bindItemView shows in each row.
                    dockerSize += item.timestamp + item.startTime + item.endTime;
                }

                long[] sizes = StorageInfoUtils.getStorageSizes(StorageManagementActivity.this);
                // The system share is sizes[0] minus the idle part sizes[1] minus the apps' total.
                // For example, 64 GB, 20 GB idle and 4 GB of apps leave 40 GB for the system.
                long sysUsed = sizes[0] - sizes[1] - dockerSize;
                long sysIdle = sizes[1];
                // The sections are ordered system used, idle, then apps, each with its own color
                // and a formatted size label.
                PieChart.Section[] sections = new PieChart.Section[3];

                Resources res = getResources();
                sections[0] = new PieChart.Section(sysUsed, res.getColor(R.color.storage_os), UiUtils.formatFileSize(sysUsed));
                sections[1] = new PieChart.Section(sysIdle, res.getColor(R.color.storage_idlesse), UiUtils.formatFileSize(sysIdle));
                sections[2] = new PieChart.Section(dockerSize, res.getColor(R.color.storage_docker), UiUtils.formatFileSize(dockerSize));

                pieChart.setSections(sections);

                super.onPostExecute(result);
            }
        }.execute();
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {}
        return pkgInfo != null;
    }

    private void initViews() {
        StorageHeaderView headerView = new StorageHeaderView(this);
        pieChart = headerView.getPieChart();

        listView = (ListView) findViewById(R.id.list_storage_management);
        // The header is added before setAdapter, so it takes list position 0 and shifts every row
        // down by one.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.back_region).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_region:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting the header count maps list positions to storageItems; a tap on the header
        // gives a negative index and is ignored.
        int index = position - listView.getHeaderViewsCount();
        if (index >= 0) {
            RecordInfo item = storageItems.get(index);
            // The host's own row, which is always the first record, opens no detail screen.
            if (!getPackageName().equals(item.title)) {
                Intent intent = new Intent(this, StorageManagementDetailActivity.class);
                // The detail screen receives the package as a "package:" URI, for example
                // "package:com.example.app".
                intent.setData(Uri.parse("package:" + item.title));
                startActivity(intent);
            }
        }
    }

    /**
     * Binds an app's icon, label and storage size to an item view.
     */
    public static void bindItemView(Context context, View convertView, RecordInfo info) {
        // If the plugin manager has no package info for this name, or that info has no application
        // info, the row's views are not touched.
        PackageInfo pkgInfo = LanroVex.pluginManager().getPackageInfo(info.title, 0);
        if (pkgInfo != null && pkgInfo.applicationInfo != null) {
            Drawable appIcon = null;
            CharSequence appLabel = null;

            // A package that is also installed on the device is read through the system package
            // manager. Otherwise, its icon and label come from resources loaded out of its APK.
            if (isPackageInstalled(context, pkgInfo.packageName)) {
                appIcon = context.getPackageManager().getApplicationIcon(pkgInfo.applicationInfo);
                appLabel = context.getPackageManager().getApplicationLabel(pkgInfo.applicationInfo);
            } else {
                try {
                    Context self = DockerApplication.getAppContext();
                    Resources res = AppUtils.loadPluginResources(self, pkgInfo.applicationInfo.sourceDir);
                    appIcon = res.getDrawable(pkgInfo.applicationInfo.icon);
                    appLabel = res.getString(pkgInfo.applicationInfo.labelRes);
                } catch (Exception e) {
                    if (ReleaseConfig.forceInternational) {
                        Log.e(TAG, "parse apk failed", e);
                    }
                }
            }

            ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(appIcon);
            ((TextView) convertView.findViewById(R.id.app_name)).setText(appLabel);
            ((TextView) convertView.findViewById(R.id.app_memory)).setText(UiUtils.formatFileSize(
                        info.timestamp + info.startTime + info.endTime));

        } else if (ReleaseConfig.forceInternational) {
            Log.e(TAG, "null app info for inflate item view");
        }
    }
}
