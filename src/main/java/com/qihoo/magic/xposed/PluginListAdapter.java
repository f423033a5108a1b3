/*
 * List adapter that draws each plugin row and sends its button and row clicks to PluginActions. A
 * row's look depends on the PluginInfo flags, checked in order: reserved1 (downloading), reserved2
 * (installing), then installed and enabled. PluginActions changes those flags or replaces the list
 * through setPlugins, then calls notifyDataSetChanged. A broadcast receiver, registered and
 * unregistered by the owner, reloads the list when a package of install type 2 is added and
 * deletes that package's downloaded APK. The context must be an Activity because the click
 * handlers cast it.
 */
package com.qihoo.magic.xposed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.io.File;
import java.util.List;

import magic.ImageLoader;
import magic.StatisticsReporter;

class PluginListAdapter extends BaseAdapter {

    private static final boolean debug = ReleaseConfig.forceInternational;
    /**
     * Replaced as a whole by setPlugins; it may be null, which getCount treats as empty.
     */
    private List<XposedManager.PluginInfo> plugins;
    private Context context;

    PluginListAdapter(Context context, List<XposedManager.PluginInfo> plugins) {
        this.context = context;
        this.plugins = plugins;
    }

    public void setPlugins(List<XposedManager.PluginInfo> plugins) {
        this.plugins = plugins;
    }

    /**
     * Linear search by package name. It returns null for a null list, an empty name or no match,
     * and the first match if names repeat.
     */
    public XposedManager.PluginInfo findPlugin(String packageName) {
        if (plugins != null && !TextUtils.isEmpty(packageName)) {
            for (XposedManager.PluginInfo info : plugins) {
                if (packageName.equals(info.packageName)) {
                    return info;
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return plugins != null ? plugins.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Expects a non-null list, which holds for positions below getCount.
        return plugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only when it carries a ViewHolder tag; otherwise a new row is
        // inflated.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_xposed, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        final XposedManager.PluginInfo info = (XposedManager.PluginInfo) getItem(position);
        holder.icon.setTag(info.packageName);
        ImageLoader.getInstance().displayImage(holder.icon, info.icon);

        holder.title.setText(info.appName);
        holder.desc.setText(info.description);
        holder.author.setText(context.getString(R.string.xposed_plugin_author, info.author));

        // Re-enabled on every bind because a recycled row may have been disabled by the
        // downloading or installing state.
        holder.button.setEnabled(true);

        // Not downloading, not installing, not installed and not enabled: the button is hidden but
        // keeps its space, and tapping the row opens the detail page.
        if (!info.reserved1 && !info.reserved2 && !info.installed && !info.enabled) {
            holder.button.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.launchPlugin((Activity) context, info);
                }
            });
        } else if (info.reserved1) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(R.string.xposed_downloading);
            // The cancel listener is attached, but the button is disabled just below, so it does
            // not fire while the download runs.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.cancelDownload((Activity) context, info, PluginListAdapter.this);
                }
            });
            holder.button.setEnabled(false);
            // The row click is cleared because a recycled view keeps the listener from its
            // previous binding.
            convertView.setOnClickListener(null);
        } else if (info.reserved2) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(R.string.xposed_installing);
            holder.button.setEnabled(false);
            convertView.setOnClickListener(null);
            // The event is reported on every bind of an installing row, so each redraw sends it
            // again.
            StatisticsReporter.reportEvent("xp_plugin_download_success", info.appName);
        } else if (!info.enabled) {
            // Installed but not enabled: the button starts the plugin, and tapping the row opens
            // the detail page.
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(R.string.xposed_start);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.startPlugin((Activity) context, info, PluginListAdapter.this);
                    StatisticsReporter.reportEvent("xp_plugin_start", info.appName);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.launchPlugin((Activity) context, info);
                }
            });
        } else {
            // Enabled: the button stops the plugin, and tapping the row launches it through
            // registerActivityCallback.
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(R.string.xposed_stop);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.stopPlugin((Activity) context, info, PluginListAdapter.this);
                    StatisticsReporter.reportEvent("xp_plugin_stop", info.appName);
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginActions.registerActivityCallback(context, info);
                }
            });
        }

        return convertView;
    }

    /**
     * Registered on the application context, so it keeps receiving until unregisterInstallReceiver
     * is called. The filter's package scheme is needed to match intents whose data is a package:
     * URI.
     */
    void registerInstallReceiver() {
        final IntentFilter filter = new IntentFilter("com.dralerio.doirplugin.PACKAGE_ADDED");
        filter.addDataScheme("package");
        DockerApplication.getAppContext().registerReceiver(installReceiver, filter);
    }

    void unregisterInstallReceiver() {
        // Unregistering a receiver that is not registered throws, which is logged and ignored
        // here.
        try {
            DockerApplication.getAppContext().unregisterReceiver(installReceiver);
        } catch (Exception e) {
            Log.e("xp", "unregisterPluginInstalledReceiver: ", e);
        }
    }

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("com.dralerio.doirplugin.PACKAGE_ADDED".equals(action)) {
                    // The package name is the scheme-specific part of the data URI, e.g.
                    // package:a.b gives a.b.
                    String installPluginPkg = intent.getData().getSchemeSpecificPart();
                    if (debug)
                        Log.d("xp", "onReceive: installPluginPkg = " + installPluginPkg);
                    if (!TextUtils.isEmpty(installPluginPkg)) {
                        int installType = LanroVex.pluginManager().getInstallType(installPluginPkg);
                        if (debug) Log.d("xp", "onReceive: installType = " + installType);
                        // Only install type 2 is handled; other added packages are ignored.
                        if (installType == 2) {
                            List<XposedManager.PluginInfo> xposedPlugins =
                                    XposedManager.getInstance().getInstalledPlugins();
                            if (xposedPlugins != null) {
                                for (XposedManager.PluginInfo info : xposedPlugins) {
                                    // A match reloads the whole list and redraws, while the loop
                                    // continues over the list fetched before the reload.
                                    if (installPluginPkg.equals(info.packageName)) {
                                        //just update displayed status
                                        setPlugins(XposedManager.getInstance().getInstalledPlugins());
                                        notifyDataSetChanged();

                                        // The downloaded APK for this package is removed once the
                                        // package shows up as installed.
                                        File apkFile = new File(PluginActions.getPluginApkPath(info.packageName));
                                        if (apkFile.exists()) {
                                            if (apkFile.delete()) {
                                                Log.i("xp", "onReceive: del installed xp plugin " + info.packageName);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing data URI, is swallowed and logged only in debug.
                if (debug) Log.e("xp", "onReceive: ", e);
            }
        }
    };

    /**
     * Holds a row's child views so getView looks them up once per inflated row.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView author;
        Button button;

        ViewHolder(View root) {
            icon = (ImageView) root.findViewById(R.id.plugin_icon);
            title = (TextView) root.findViewById(R.id.plugin_title);
            author = (TextView) root.findViewById(R.id.plugin_author);
            desc = (TextView) root.findViewById(R.id.plugin_desc);
            button = (Button) root.findViewById(R.id.plugin_btn);
        }
    }
}
