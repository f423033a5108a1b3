/*
 * Lists the apps installed in the plugin manager, skipping Google packages, and lets the user
 * allow or forbid each app's notifications from a popup menu on its row. loadApps marks an app as
 * forbidden when its package is in the plugin manager's intercept list. It loads each icon from
 * the plugin APK's own resources. Choosing a menu entry changes three things together: the row's
 * state image, the intercept state stored in the plugin manager, and the AppItem's interceptState,
 * so a later redraw shows the same state. Throughout, state 0 means allowed and 1 means forbidden.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

import magic.AppUtils;
import magic.PackageUtil;
import magic.TrackedActivity;

public class NotifyManagementActivity extends TrackedActivity implements View.OnClickListener
{
    /**
     * The Constant TAG.
     */
    private static final String TAG = NotifyManagementActivity.class.getSimpleName();


    /**
     * One row of the list. interceptState is 0 for allowed and 1 for forbidden; icon stays null
     * when the plugin's resources can't be loaded.
     */
    public class AppItem{
        Drawable icon;
        String label;
        String packageName;
        int interceptState;
    }

    public class AppAdapter extends BaseAdapter
    {
        class ViewHolder
        {
            View layout;
            ImageView icon;
            TextView label;
            ImageView stateIcon;
        }

        LayoutInflater inflater;
        private List<AppItem> items;

        public AppAdapter(Context context, List<AppItem> items)
        {
            super();
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // A position at or past the end returns null instead of throwing.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.notify_management_list_item, parent, false);
                holder = new ViewHolder();
                holder.layout = convertView.findViewById(R.id.task_manage_pop_layout);
                // The listener is attached only once per inflated row, so it cannot capture this
                // call's position and reads it from the row's tag instead.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // the row may have been recycled, so read the position bound last
                        final AppItem item = items.get((Integer) view.getTag(R.id.task_manage_pop_layout));
                        final PopupMenu popup = new PopupMenu(NotifyManagementActivity.this, view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.notify_manage_popup_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // The state image is looked up inside the clicked row, so it
                                // changes at once without waiting for a list redraw.
                                ImageView op_state = (ImageView)view.findViewById(R.id.notify_op_state);
                                boolean ret = true;
                                if(menuItem.getItemId() == R.id.allow_notify){
                                    op_state.setImageResource(R.drawable.notify_manage_allow);
                                    // The plugin manager gets the same 0 or 1 code as the item, so
                                    // both stay in step.
                                    LanroVex.pluginManager().setNotificationInterceptState(item.packageName, 0);
                                    item.interceptState = 0;
                                } else if(menuItem.getItemId() == R.id.forbid_notify){
                                    op_state.setImageResource(R.drawable.notify_manage_forbid);
                                    LanroVex.pluginManager().setNotificationInterceptState(item.packageName, 1);
                                    item.interceptState = 1;
                                } else {
                                    // Any other menu entry is reported as not handled.
                                    ret = false;
                                }
                                return ret;
                            }
                        });
                        popup.show();
                    }
                });
                holder.icon = ((ImageView)convertView.findViewById(R.id.app_icon));
                holder.label = ((TextView)convertView.findViewById(R.id.app_name));
                holder.stateIcon = ((ImageView)convertView.findViewById(R.id.notify_op_state));
                convertView.setTag(holder);
            }
            else
            {
               holder = (ViewHolder) convertView.getTag();
            }

            AppItem item = items.get(position);
            // The position is rebound on every call, and the click listener above reads it when
            // the row is tapped, even after the row has been recycled.
            holder.layout.setTag(R.id.task_manage_pop_layout, position);
            holder.label.setText(item.label);

            if (item.icon != null)
                holder.icon.setImageDrawable(item.icon);
            // Any value other than 0 draws the forbidden image.
            if(item.interceptState == 0){
                holder.stateIcon.setImageResource(R.drawable.notify_manage_allow);
            } else {
                holder.stateIcon.setImageResource(R.drawable.notify_manage_forbid);
            }
            return convertView;
        }
    }

    ListView pluginList;
    AppAdapter adapter;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_management);
		pluginList = (ListView)findViewById(R.id.notify_plugin_list_item);
        findViewById(R.id.back).setOnClickListener(this);
        loadApps();
	}

    public void loadApps(){
        // These are the package names whose notifications are currently intercepted; membership in
        // this list decides each row's starting state.
        List<String> forbiddenList = LanroVex.pluginManager().getAllNotificationInterceptApp();
        List<AppItem> itemsList = new ArrayList<>();
        List<PackageInfo> packages = UserPluginHelper.getInstalledPackages(this);

        // With no installed packages the adapter is still set, so the list shows empty.
        if(packages != null && packages.size() > 0){
            for(PackageInfo info : packages){
                if(PackageUtil.isGooglePackageName(info.packageName)){
                    continue;
                }
                AppItem item = new AppItem();
                item.icon = loadPluginIcon(info.packageName);
                item.packageName = info.packageName;
                // The label is read from the plugin's application info through the host's package
                // manager.
                item.label = info.applicationInfo.loadLabel(getPackageManager()).toString();
                if(forbiddenList.contains(info.packageName)){
                    item.interceptState = 1;
                } else {
                    item.interceptState = 0;
                }
                itemsList.add(item);
            }
        }

        adapter = new AppAdapter(this, itemsList);
        pluginList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Looks up the plugin's application info, loads resources from its APK at sourceDir, and then
     * fetches the drawable by its icon id. Failures in the resource steps, including a null
     * application info, are caught and printed, and the result stays null.
     */
    public Drawable loadPluginIcon(String packageName)
    {
        Drawable ret = null;
        ApplicationInfo info = LanroVex.pluginManager().getApplicationInfo(packageName, 0);
        try
        {
            Resources resources = AppUtils.loadPluginResources(this, info.sourceDir);
            ret = resources.getDrawable(info.icon);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

}
