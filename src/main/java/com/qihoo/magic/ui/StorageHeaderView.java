/*
 * A header view that inflates the storage-management header layout and exposes its pie chart
 * through getPieChart.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.qihoo.magic.xposek.R;

public class StorageHeaderView extends LinearLayout {
    private PieChart pieChart = null;

    public StorageHeaderView(Context context) {
        super(context);

        initView();
    }

    protected void initView(){
        inflate(getContext(), R.layout.storage_management_list_hedaer, this);
        pieChart = (PieChart)findViewById(R.id.pie_chart_storage);
    }

    public PieChart getPieChart() {
        return pieChart;
    }
}
