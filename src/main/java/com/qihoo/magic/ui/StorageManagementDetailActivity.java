/*
 * Shows the storage breakdown of one package, named by a "package:" URI in the launching intent,
 * and lets the user clear its data or cache. resolvePackage looks the package up in the system
 * package manager, then in the LanroVex plugin manager; initViews closes the activity when neither
 * finds it. Each onResume and each confirmed clear starts loadStorageStats. Clear requests wait as
 * Runnables in pendingActions and run on the background thread before the stats are read again, so
 * the refreshed figures follow the clear.
 */
package com.qihoo.magic.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qihoo.magic.dialog.ConfirmCancelDialog;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.LinkedList;
import java.util.Queue;

import magic.AppStorageManager;
import magic.RecordInfo;
import magic.UiUtils;

/**
 * 应用存储管理详情页
 */
public class StorageManagementDetailActivity extends Activity implements View.OnClickListener {

    private View headerView;

    private View totalView;
    private View appView;
    private View dataView;
    private View cacheView;

    private View clearDataButton;
    private View clearCacheButton;

    private PackageInfo packageInfo = null;
    private RecordInfo storageStats = null;

    /**
     * Filled on the UI thread and drained on the AsyncTask's worker thread; every access locks on
     * the queue itself.
     */
    private final Queue<Runnable> pendingActions = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_management_detail);
        // Must run before initViews, which closes the activity when packageInfo is still null.
        resolvePackage();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling finish() inside onCreate skips onResume, so packageInfo is non-null here.
        loadStorageStats();
    }

    /** 初始化视图并绑定按钮事件 */
    private void initViews() {
        if (packageInfo == null) {
            finish();
            return;
        }
        // The header uses the same item layout as the list screen and is filled by
        // StorageManagementActivity.bindItemView once stats arrive.
        ViewStub stub = (ViewStub) findViewById(R.id.stub_app);
        stub.setLayoutResource(R.layout.storage_management_item);
        headerView = stub.inflate();

        // Four labelled rows: total, app, data and cache.
        totalView = addStatItem(R.id.storage_stub1, R.string.total);
        appView = addStatItem(R.id.storage_stub2, R.string.app);
        dataView = addStatItem(R.id.storage_stub3, R.string.data);
        cacheView = addStatItem(R.id.cache_stub1, R.string.cache);

        clearDataButton = findViewById(R.id.btn_clear_data);
        clearDataButton.setOnClickListener(this);
        clearCacheButton = findViewById(R.id.btn_clear_cache);
        clearCacheButton.setOnClickListener(this);

        findViewById(R.id.back_region).setOnClickListener(this);
    }

    /** 展开 {@code stubId} 处的 {@link ViewStub},并显示对应的标题{@code labelResId} */
    private View addStatItem(int stubId, int labelResId) {
        ViewStub stub = (ViewStub) findViewById(stubId);
        stub.setLayoutResource(R.layout.storage_management_detail_item);
        View view = stub.inflate();
        ((TextView) view.findViewById(R.id.txt_name)).setText(labelResId);
        return view;
    }

    /** 显示存储使用情况 */
    private void showMemory(View view, long memory) {
        TextView amount = (TextView) view.findViewById(R.id.txt_mem);
        amount.setText(UiUtils.formatFileSize(memory));
    }

    /**
     * 从 Intent 中解析包名，并装载 {@link #packageInfo}
     */
    private void resolvePackage() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        // For "package:com.example.app" the scheme-specific part is "com.example.app". Any other
        // scheme, or no data, leaves packageInfo null.
        if (data != null && "package".equals(data.getScheme())) {
            String packageName = data.getSchemeSpecificPart();
            try {
                packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (packageInfo == null) {
                // Fallback for packages the system does not know, looked up through the plugin
                // manager.
                packageInfo = LanroVex.pluginManager().getPackageInfo(packageName, 0);
            }
        }
    }

    /**
     * 异步读取存储使用情况
     */
    private void loadStorageStats() {
        new AsyncTask<Void, Void, RecordInfo>() {

            @Override
            protected RecordInfo doInBackground(Void... params) {
                // Drains every queued clear before reading stats. Each action is polled under the
                // lock but run outside it, so onConfirm can queue more while a clear runs.
                for (;;) {
                    Runnable action;
                    synchronized (pendingActions) {
                        action = pendingActions.poll();
                    }
                    if (action != null) {
                        action.run();
                    } else {
                        break;
                    }
                }
                // Read after the clears so the figures reflect them.
                return AppStorageManager.getInstance().getAppStorage(packageInfo.packageName);
            }

            @Override
            protected void onPostExecute(RecordInfo info) {
                super.onPostExecute(info);
                storageStats = info;
                if (storageStats != null) {
                    StorageManagementActivity.bindItemView(StorageManagementDetailActivity.this,
                            headerView, storageStats);
                    // The total is the sum of the three fields shown as app (timestamp), data
                    // (startTime) and cache (endTime). For example, 10 MB + 4 MB + 1 MB shows 15
                    // MB.
                    showMemory(totalView, storageStats.timestamp + storageStats.startTime + storageStats.endTime);
                    showMemory(appView, storageStats.timestamp);
                    showMemory(dataView, storageStats.startTime);
                    showMemory(cacheView, storageStats.endTime);
                    // Each clear button is enabled only when its figure is above zero. A null
                    // result leaves both disabled from onPreExecute.
                    clearDataButton.setEnabled(storageStats.startTime > 0);
                    clearCacheButton.setEnabled(storageStats.endTime > 0);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Disabled while loading so a second clear cannot be queued before the figures
                // update.
                clearDataButton.setEnabled(false);
                clearCacheButton.setEnabled(false);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_region:
                finish();
                break;
            // After confirmation the data clear is queued and a reload is started, which runs the
            // clear on its worker thread.
            case R.id.btn_clear_data: {
                ConfirmCancelDialog dlg = new ConfirmCancelDialog(this, R.string.tips_clear_data,
                        0, R.string.common_confirm, R.string.common_cancel);
                dlg.setListener(new ConfirmCancelDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        synchronized (pendingActions) {
                            pendingActions.add(new Runnable() {
                                @Override
                                public void run() {
                                    AppStorageManager.getInstance().clearData(packageInfo.packageName);
                                }
                            });
                        }
                        loadStorageStats();
                    }
                });
                dlg.show();
                break;
            }
            // Same flow as clearing data, but queues clearCache.
            case R.id.btn_clear_cache: {
                ConfirmCancelDialog dlg = new ConfirmCancelDialog(this, R.string.tips_clear_data,
                        0, R.string.common_confirm, R.string.common_cancel);
                dlg.setListener(new ConfirmCancelDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        synchronized (pendingActions) {
                            pendingActions.add(new Runnable() {
                                @Override
                                public void run() {
                                    AppStorageManager.getInstance().clearCache(packageInfo.packageName);
                                }
                            });
                        }
                        loadStorageStats();
                    }
                });
                dlg.show();
                break;
            }
        }
    }
}
