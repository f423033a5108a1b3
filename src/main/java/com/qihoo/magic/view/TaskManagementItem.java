package com.qihoo.magic.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import magic.UiUtils;

/**
 * Memory legend entry: a coloured circle (GradientDrawable background), a name and a size in MB.
 */
public class TaskManagementItem extends LinearLayout {
    private final View circle;
    private final TextView nameView;
    private final TextView memoryView;

    public TaskManagementItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int dot = UiUtils.dpToPx(context, 10);
        circle = new View(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        circle.setBackground(background);
        LayoutParams lp = new LayoutParams(dot, dot);
        lp.rightMargin = dot / 2;
        addView(circle, lp);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        memoryView = new TextView(context);
        memoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        column.addView(nameView);
        column.addView(memoryView);
        addView(column);
    }

    public void setName(int resId) {
        nameView.setText(resId);
    }

    public View getCircle() {
        return circle;
    }

    public void setMemory(int mb) {
        memoryView.setText(mb + "MB");
    }
}
