/*
 * Shows the installed plugin apps in two sections, those in the clean white list and those not,
 * each with a checkbox that adds or removes the package through WhiteListManager. loadWhiteList
 * rebuilds the whole list with whitelisted apps first and records their count in whiteCount. The
 * adapter uses that count to place two header rows and to map list positions to apps. Every
 * checkbox change updates the white list and reloads, so an app moves to the other section at
 * once.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralerio.helper.Log;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.clean.WhiteListManager;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import magic.AppUtils;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class CleanWhiteListActivity extends TrackedActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = CleanWhiteListActivity.class.getSimpleName();

    ListView whiteListView;
    Set<String> whiteListPackages;
    WhiteListAdapter adapter;
    /**
     * Counts the whitelisted apps at the front of the adapter's list. The adapter's header
     * positions and index mapping depend on this count, so it must be set before the items are.
     */
    int whiteCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_white_list);
        initViews();
        loadWhiteList();
    }

    public void initViews() {
        whiteListView = (ListView) findViewById(R.id.white_list);
        findViewById(R.id.back).setOnClickListener(this);

        // The adapter starts with null items, so getCount is 0 and the empty view shows until
        // loadWhiteList runs.
        adapter = new WhiteListAdapter(this, null);
        whiteListView.setAdapter(adapter);
        whiteListView.setEmptyView(findViewById(R.id.empty_view));
    }

    public void loadWhiteList() {
        List<WhiteListApp> appsInCleanWhiteList = new ArrayList<>();
        List<WhiteListApp> appsNotInCleanWhiteList = new ArrayList<>();
        List<PackageInfo> pkgs = UserPluginHelper.getInstalledPackages(this);
        whiteListPackages = WhiteListManager.getInstance().getPackages();
        // Each app's icon is loaded eagerly here, and its label comes from the package manager.
        for (PackageInfo pkg : pkgs) {
            WhiteListApp app = new WhiteListApp();
            app.icon = loadIcon(pkg.packageName);
            app.label = String.valueOf(pkg.applicationInfo.loadLabel(getPackageManager()));
            app.packageName = pkg.packageName;
            if (whiteListPackages.contains(pkg.packageName)) {
                app.inWhiteList = true;
                appsInCleanWhiteList.add(app);
            } else {
                appsNotInCleanWhiteList.add(app);
            }
        }
        whiteCount = appsInCleanWhiteList.size();
        Log.d(TAG, "white list count: " + whiteCount);
        // Merges the two lists into one with whitelisted apps first, which is the order the
        // adapter's position mapping expects.
        appsInCleanWhiteList.addAll(appsNotInCleanWhiteList);
        adapter.setItems(appsInCleanWhiteList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckBox checkbox = (CheckBox) buttonView;
        // The checkbox's plain tag holds its row's ViewHolder and the keyed tag holds the bound
        // app, and getView sets both.
        WhiteListAdapter.ViewHolder holder = (WhiteListAdapter.ViewHolder) checkbox.getTag();
        WhiteListApp appInfo = (WhiteListApp) checkbox.getTag(R.id.tag_checkbox_app_info);
        Log.d(TAG, "check changed: " + appInfo.label);
        if (holder != null && appInfo != null) {
            holder.hintView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked) {
                // Only additions are reported to statistics; removals are not.
                WhiteListManager.getInstance().addPackage(appInfo.packageName);
                StatisticsReporter.reportAddWhiteListPackage(appInfo.packageName);
            } else {
                WhiteListManager.getInstance().removePackage(appInfo.packageName);
            }
            // A full reload moves the app to the other section and keeps whiteCount and the header
            // positions in step.
            loadWhiteList();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    public Drawable loadIcon(String packageName) {
        // If no application info comes back, the field access throws inside the try and null is
        // returned, as for any failure loading plugin resources.
        ApplicationInfo applicationInfo = LanroVex.pluginManager().getApplicationInfo(packageName, 0);
        Drawable drawable = null;
        try {
            Resources resources = AppUtils.loadPluginResources(this, applicationInfo.sourceDir);
            drawable = resources.getDrawable(applicationInfo.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public class WhiteListApp {
        Drawable icon;
        String label;
        String packageName;
        boolean inWhiteList;
    }

    public class WhiteListAdapter extends BaseAdapter {

        Context context;
        List<WhiteListApp> items;

        /**
         * Headers sit at position 0 and at whiteCount + 1. getViewTypeCount returns 2 so that
         * recycled views only come back to rows of the same type.
         */
        private int typeHeader = 0;
        private int typeItem = 1;

        public WhiteListAdapter(Context context, List<WhiteListApp> items) {
            this.context = context;
            this.items = items;
        }

        public void setItems(List<WhiteListApp> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == whiteCount + 1) {
                return typeHeader;
            }
            return typeItem;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Adds two extra rows for the headers. An empty list gives 0, so no header shows and the
         * empty view appears.
         */
        @Override
        public int getCount() {
            // 两个Header
            return items == null ? 0 :
                    items.size() > 0 ? items.size() + 2 : 0;
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null :
                    position < items.size() ? items.get(position) : null;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == typeItem) {
                WhiteListApp item;
                // Skips one header for the first section and two for the second. For example,
                // whiteCount 2 with 5 apps gives 7 rows: 0 is a header, 1-2 map to items 0-1, 3 is
                // a header, and 4-6 map to items 2-4.
                if (position <= whiteCount) {
                    item = items.get(position - 1);
                } else {
                    item = items.get(position - 2);
                }

                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.clean_white_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.iconView =
                            (ImageView) convertView.findViewById(R.id.app_icon);
                    holder.nameView =
                            (TextView) convertView.findViewById(R.id.app_name);
                    holder.hintView =
                            (TextView) convertView.findViewById(R.id.white_list_hint);
                    holder.checkBox =
                            (CheckBox) convertView.findViewById(R.id.in_white_list);
                    holder.checkBox.setTag(holder);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.nameView.setText(item.label);
                Drawable icon = loadIcon(item.packageName);
                if (icon != null) {
                    holder.iconView.setImageDrawable(icon);
                }
                // The listener is removed before setChecked, so binding a recycled row doesn't
                // fire onCheckedChanged and change the white list.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setTag(R.id.tag_checkbox_app_info, item);
                holder.checkBox.setChecked(item.inWhiteList);
                holder.checkBox.setOnCheckedChangeListener(CleanWhiteListActivity.this);
                holder.hintView.setVisibility(item.inWhiteList ? View.VISIBLE : View.GONE);
            } else if (getItemViewType(position) == typeHeader) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.clean_white_list_header, parent, false);
                    holder = new ViewHolder();
                    holder.headerTitleView =
                            (TextView) convertView.findViewById(R.id.apps_state);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Position 0 is the header of the whitelisted section, and the only other header
                // position is whiteCount + 1.
                if (position == 0) {
                    holder.headerTitleView.setText(R.string.added_to_white_list);
                } else {
                    holder.headerTitleView.setText(R.string.not_added_to_white_list);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            CheckBox checkBox;
            TextView hintView;
            TextView headerTitleView;
        }
    }
}
