package com.qihoo360.mobilesafe.demo.accessibility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.qihoo.magic.xposek.R;

/**
 * 已安装列表管理adapater
 * 
 * 
 */
public class InstalledAppAdapter extends BaseAdapter
{
    /**
     * Keyed by row position, with an entry only while the row is checked. checkedLabels holds the
     * row's package name text.
     */
    Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    Map<Integer, String> checkedLabels = new HashMap<Integer, String>();

    private List<InstalledAppItem> items = null;
    LayoutInflater inflater = null;

    public InstalledAppAdapter(Context context, List<InstalledAppItem> items)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Does not notify or clear the selection maps. onResume does both after calling this.
     */
    public void setItems(List<InstalledAppItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        InstalledAppViewHolder holder = null;
        if (view != null && view.getTag() != null) {
            holder = (InstalledAppViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.installed_app_item, null);
            holder = new InstalledAppViewHolder(view);
            view.setTag(holder);
        }
        InstalledAppItem item = (InstalledAppItem) getItem(position);
        holder.iconView.setImageDrawable(item.getIcon());
        holder.labelView.setText(item.getLabel());
        holder.pkgNameView.setText(item.getPackageName());
        // The listener reads this string tag back, so a recycled checkbox maps to the row it now
        // shows.
        holder.checkBox.setTag(position + "");
        if (checkedStates != null && checkedStates.containsKey(position)) {
            // The old listener still fires here, but the tag is already updated, so only this
            // row's entry is touched.
            holder.checkBox.setChecked(checkedStates.get(position));
        } else {
            holder.checkBox.setChecked(false);
        }
        final InstalledAppViewHolder fholder = holder;
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                int pos = Integer.parseInt(checkButton.getTag().toString());
                if (isChecked) {
                    checkedStates.put(pos, isChecked);
                    checkedLabels.put(pos, fholder.pkgNameView.getText().toString());
                } else {
                    checkedStates.remove(pos);
                    checkedLabels.remove(pos);
                }
            }
        });
        return view;
    }

    class InstalledAppViewHolder
    {
        CheckBox checkBox;
        ImageView iconView;
        TextView labelView;
        TextView pkgNameView;

        public InstalledAppViewHolder(View convertView) {
            checkBox = (CheckBox) convertView.findViewById(R.id.checkboxid_install);
            iconView = (ImageView) convertView.findViewById(R.id.imgApp_install);
            labelView = (TextView) convertView.findViewById(R.id.tvAppLabel_install);
            pkgNameView = (TextView) convertView.findViewById(R.id.tvPkgName_install);
        }
    }
}
