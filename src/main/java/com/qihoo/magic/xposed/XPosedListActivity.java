/*
 * Shows the installed plugins in a list, with a statement link and a footer that opens a site in
 * BrowserActivity. The adapter's install receiver is registered in onCreate through refreshList
 * and unregistered in onDestroy. onResume reloads the plugin list and, 500 ms later on the UI
 * thread, refreshes the view. At that point, if an earlier activity result supplied a package
 * name, it starts downloading that plugin once. When PluginActions reports ready at creation, a
 * dialog lists the updatable plugins in a grid and silently downloads the checked ones on confirm.
 */
package com.qihoo.magic.xposed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.UiThreadExecutor;

import java.util.List;

import magic.ConfirmDialog;
import magic.TrackedActivity;

public class XPosedListActivity extends TrackedActivity {
    private static final boolean DEBUG = ReleaseConfig.forceInternational;
    private PluginListAdapter pluginAdapter;
    private View footerView;
    private ListView listView;

    /**
     * Package name taken from a result for request code 1; consumed once by onResume's delayed
     * task and then cleared.
     */
    private String pendingPkgName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xposed_list);
        // Must run before refreshList, which needs the pluginAdapter created here.
        initViews();

        refreshList();

        // 如果更新插件是ready的, 则对话框提示更新插件
        if (PluginActions.isPluginReady()) {
            showUpgradeDialog();
        }
    }

    private void initViews() {
        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.xposed_statement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStatement();
            }
        });

        listView = (ListView) findViewById(R.id.xposed_plugin_list);
        pluginAdapter = new PluginListAdapter(XPosedListActivity.this, XposedManager.getInstance().getInstalledPlugins());
        listView.setAdapter(pluginAdapter);
        if (DEBUG) {
            Log.d("xp", "initView: list.size = " + listView.getAdapter().getCount());
        }

        // The footer's link comes from a string resource and opens inside BrowserActivity.
        footerView = getLayoutInflater().inflate(R.layout.list_footer_xposed, null, false);
        listView.addFooterView(footerView);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String link = getString(R.string.xposed_site_url);
                startActivity(new Intent(XPosedListActivity.this, BrowserActivity.class).setData(Uri.parse(link)));
            }
        });
    }

    /**
     * Only registers the adapter's install receiver; onDestroy unregisters it.
     */
    private void refreshList() {
        if (pluginAdapter != null) {
            pluginAdapter.registerInstallReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        if (pluginAdapter != null) {
            pluginAdapter.unregisterInstallReceiver();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pluginAdapter != null) {
            // The new list is set now, but the view only refreshes in the delayed task.
            pluginAdapter.setPlugins(XposedManager.getInstance().getInstalledPlugins());
            // Runs 500 ms later on the UI thread and does nothing if the activity is already
            // finishing.
            UiThreadExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    pluginAdapter.notifyDataSetChanged();
                    if (!TextUtils.isEmpty(pendingPkgName)) {
                        XposedManager.PluginInfo pluginInfo = pluginAdapter.findPlugin(pendingPkgName);
                        // If no plugin matches, nothing is downloaded, but the name is still
                        // cleared so it is not retried.
                        if (pluginInfo != null) {
                            PluginActions.downloadPlugin(XPosedListActivity.this, pluginInfo, pluginAdapter);
                        }
                        pendingPkgName = null;
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openStatement() {
        Intent statementIntent = new Intent();
        statementIntent.setClass(this, XposedStatementActivity.class);
        statementIntent.putExtra("is_interactive", false);
        startActivity(statementIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 1 are used. Android delivers the result before
        // onResume, so the name is already set when onResume's task runs.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        pendingPkgName = data.getStringExtra("pkg_name");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 提示更新插件
    private void showUpgradeDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.xposed_upgrade_dlg_title);
        dialog.setMessage(R.string.xposed_upgrade_dlg_content);
        dialog.setConfirmText(android.R.string.ok);
        dialog.setCancelText(android.R.string.cancel);
        GridView grid = new GridView(this);
        // Two columns that stretch to fill the dialog width.
        grid.setNumColumns(2);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        final UpgradeGridAdapter upgradeAdapter = new UpgradeGridAdapter(this, XposedManager.getInstance().getUpdatablePlugins());
        grid.setAdapter(upgradeAdapter);
        dialog.setCustomView(grid);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Each checked plugin is downloaded silently after the dialog closes; with nothing
                // checked, nothing is downloaded.
                List<XposedManager.PluginInfo> plugins = upgradeAdapter.getCheckedPlugins();
                for (int i = 0; i < plugins.size(); i++) {
                    PluginActions.downloadPluginSilently(XPosedListActivity.this, plugins.get(i));
                }
            }
        });
        dialog.show();
    }
}
