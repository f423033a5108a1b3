/*
 * Feeds a grid of toolbox icon cells from a ToolboxManager. It inflates tool_box_item only when no
 * recycled view is given, and sets each image from the manager's item at that position.
 */
package com.qihoo.magic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qihoo.magic.toolbox.ToolboxManager;
import com.qihoo.magic.xposek.R;

class ToolBoxAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private ToolboxManager toolBox;

    ToolBoxAdapter(Context context,ToolboxManager toolBox){
        inflater = LayoutInflater.from(context);
        this.toolBox = toolBox;
    }

    @Override
    public int getCount() {
        // Always four cells whatever the manager holds; a position without an item shows an empty
        // image.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return toolBox.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.tool_box_item,parent,false);
        }
        ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
        ToolboxManager.ToolboxItem item = toolBox.getItem(position);
        // Clearing the drawable for a null item keeps a recycled view from showing an earlier
        // icon.
        if(item != null){
            imageView.setImageDrawable(item.icon);
        }else{
            imageView.setImageDrawable(null);
        }
        return convertView;
    }
}
