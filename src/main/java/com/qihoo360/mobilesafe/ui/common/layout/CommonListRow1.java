package com.qihoo360.mobilesafe.ui.common.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import magic.UiUtils;

/**
 * Settings row: title and optional summary on the left, then an optional status text and a right
 * image (or a right view). Title and summary come from the android:title and android:summary
 * attributes of the layout.
 */
public class CommonListRow1 extends LinearLayout {
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.summary};

    private final TextView titleView;
    private final TextView summaryView;
    private final TextView statusView;
    private final FrameLayout rightContainer;
    private final ImageView rightImage;

    public CommonListRow1(Context context) {
        this(context, null);
    }

    public CommonListRow1(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int pad = UiUtils.dpToPx(context, 16);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(UiUtils.dpToPx(context, 56));

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView = new TextView(context);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        summaryView.setVisibility(GONE);
        textColumn.addView(titleView);
        textColumn.addView(summaryView);
        addView(textColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusView.setVisibility(GONE);
        addView(statusView);

        rightContainer = new FrameLayout(context);
        rightContainer.setPadding(pad / 2, 0, 0, 0);
        rightImage = new ImageView(context);
        rightImage.setVisibility(GONE);
        rightContainer.addView(rightImage);
        addView(rightContainer);

        TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        titleView.setText(ta.getText(0));
        setSummary(ta.getText(1));
        ta.recycle();
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setSummaryText(int resId) {
        setSummary(getContext().getText(resId));
    }

    private void setSummary(CharSequence text) {
        summaryView.setText(text);
        summaryView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setStatusText(int resId) {
        setStatusText(getContext().getString(resId));
    }

    /** Null clears and hides the status. */
    public void setStatusText(String text) {
        statusView.setText(text);
        statusView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public View getStatusView() {
        return statusView;
    }

    public void setImageRight(int resId) {
        rightImage.setImageResource(resId);
        rightImage.setVisibility(VISIBLE);
    }

    /** Null hides the right image. */
    public void setImageRight(Drawable drawable) {
        rightImage.setImageDrawable(drawable);
        rightImage.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    /** Replaces the right image with the given layout. */
    public void setRightView(int layoutRes) {
        rightContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, rightContainer, true);
    }

    protected void setRightView(View view) {
        rightContainer.removeAllViews();
        rightContainer.addView(view);
    }
}
