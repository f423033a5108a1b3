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

/***
 * 
 * 
 *         系统运行中Adapter
 * 
 */
public class BrowseAppAdapter extends BaseAdapter
{
    /**
     * Both maps are keyed by row position and hold an entry only while that row is checked.
     * checkedLabels stores the row's package name text.
     */
    Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    Map<Integer, String> checkedLabels = new HashMap<Integer, String>();

    private List<RunningAppItem> items = null;
    LayoutInflater inflater = null;

    public BrowseAppAdapter(Context context, List<RunningAppItem> items)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Does not notify the list or clear the selection maps. The caller has to do both.
     */
    public void setItems(List<RunningAppItem> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        BrowseAppViewHolder holder = null;
        // A recycled row is reused only if it carries a holder tag. Otherwise a new one is
        // inflated and tagged.
        if (view != null && view.getTag() != null) {
            holder = (BrowseAppViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.browse_app_item, null);
            holder = new BrowseAppViewHolder(view);
            view.setTag(holder);
        }
        RunningAppItem item = (RunningAppItem) getItem(position);
        holder.iconView.setImageDrawable(item.getIcon());
        holder.labelView.setText(item.getLabel());
        holder.pkgNameView.setText(item.getPackageName());
        holder.processIdView.setText(item.getProcessId() + "");
        holder.processNameView.setText(item.getProcessName());
        // The position is kept as a string tag so the listener reads the row's current position,
        // even after the view is recycled.
        holder.checkBox.setTag(position + "");
        if (checkedStates != null && checkedStates.containsKey(position)) {
            // The listener from the previous binding is still attached and fires on this
            // setChecked call. The tag and package name text are already updated, so it only
            // rewrites this row's own entry.
            holder.checkBox.setChecked(checkedStates.get(position));
        } else {
            holder.checkBox.setChecked(false);
        }
        final BrowseAppViewHolder fholder = holder;
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkButton, boolean isChecked) {
                int pos = Integer.parseInt(checkButton.getTag().toString());
                if (isChecked) {
                    checkedStates.put(pos, isChecked);
                    // Stores the package name shown in the row, not the label.
                    checkedLabels.put(pos, fholder.pkgNameView.getText().toString());
                } else {
                    checkedStates.remove(pos);
                    checkedLabels.remove(pos);
                }
            }
        });
        return view;
    }

    class BrowseAppViewHolder
    {
        CheckBox checkBox;
        ImageView iconView;
        TextView labelView;
        TextView pkgNameView;
        TextView processIdView;
        TextView processNameView;

        public BrowseAppViewHolder(View convertView) {
            checkBox = (CheckBox) convertView.findViewById(R.id.checkboxid);
            iconView = (ImageView) convertView.findViewById(R.id.imgApp);
            labelView = (TextView) convertView.findViewById(R.id.tvAppLabel);
            pkgNameView = (TextView) convertView.findViewById(R.id.tvPkgName);
            processIdView = (TextView) convertView.findViewById(R.id.tvProcessId);
            processNameView = (TextView) convertView.findViewById(R.id.tvProcessName);
        }
    }
}
