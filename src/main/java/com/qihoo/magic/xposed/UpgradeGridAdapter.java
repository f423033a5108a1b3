/*
 * Grid adapter for choosing which plugins to upgrade. Each cell shows the icon read from the
 * plugin's APK file, the plugin's name and a checkbox. The checkbox is bound both ways to
 * PluginInfo.needsUpdate, so the list items themselves hold the selection and getCheckedPlugins
 * reads it back.
 */
package com.qihoo.magic.xposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradeGridAdapter extends BaseAdapter {

    private List<XposedManager.PluginInfo> plugins;
    private Context context;

    public UpgradeGridAdapter(Context context, List<XposedManager.PluginInfo> plugins) {
        this.context = context;
        this.plugins = plugins;
    }

    /**
     * Returns a new list of the items whose needsUpdate is set; it is empty when the list is null
     * or nothing is checked.
     */
    public List<XposedManager.PluginInfo> getCheckedPlugins() {
        List<XposedManager.PluginInfo> checked = new ArrayList<>();
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                if (plugins.get(i).needsUpdate) {
                    checked.add(plugins.get(i));
                }
            }
        }
        return checked;
    }

    @Override
    public int getCount() {
        return plugins != null ? plugins.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return plugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (GridViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_xposed_upgrade, null);
            holder = new GridViewHolder(convertView);
            convertView.setTag(holder);
        }
        final XposedManager.PluginInfo info = (XposedManager.PluginInfo) getItem(position);
        holder.picture.setImageDrawable(loadAppIcon(info.sourcePath, context));
        holder.text.setText(info.appName);
        // The old listener is removed before setChecked. Otherwise, setting the state on a
        // recycled cell would write into the PluginInfo of the item that cell showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(info.needsUpdate);
        // The new listener captures this position's info, so later taps update needsUpdate on the
        // right item.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                info.needsUpdate = isChecked;
            }
        });
        return convertView;
    }

    private Drawable loadAppIcon(String path, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Parses the APK at path without installing it; a null result falls through to a null
            // icon.
            PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);

            if (pkgInfo != null) {
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                // Pointing both source dirs at the archive lets PackageManager load the icon
                // resource from the uninstalled file.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;

                return pm.getApplicationIcon(appInfo);

            }
        } catch (Exception e) {
            // On any error the icon is null, which leaves the image view empty.
            e.printStackTrace();
        }
        return null;
    }

    class GridViewHolder {
        ImageView picture;
        TextView text;
        CheckBox checkBox;

        GridViewHolder(View root) {
            picture = (ImageView) root.findViewById(R.id.picture);
            // The text id comes from a different R class than the other two views.
            text = (TextView) root.findViewById(com.qihoo360.newssdk.R.id.text);
            checkBox = (CheckBox) root.findViewById(R.id.chkbox);
        }
    }
}
