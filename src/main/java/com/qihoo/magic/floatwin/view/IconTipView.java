/*
 * Shows a tip bubble with a text label and a left-hand icon, on a left- or right-pointing
 * background the caller picks. showTip stores the icon in tipDrawable and starts a handler loop
 * that puts that drawable back on the label every 400 ms. onAttachedToWindow restarts the loop
 * once a tip exists, and onDetachedFromWindow clears all pending messages. If inflation fails,
 * tipText and handler stay null and showTip does nothing.
 */
package com.qihoo.magic.floatwin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import magic.DebugSwitch;
import magic.UiUtils;

/**
 * 悬浮窗小助手提示View
 */
public class IconTipView extends LinearLayout {
    private TextView tipText;
    /**
     * Last icon built by showTip. The handler loop reads it, so it must be assigned before the
     * loop starts.
     */
    private Drawable tipDrawable;
    private View rootView;
    /**
     * Stays null when inflation throws, because it is created after the inflate call.
     */
    private Handler handler = null;

    public IconTipView(Context context) {
        this(context, null);
    }

    public IconTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        try {
            // Inflates into this view itself, so the layout's views become its children and
            // findViewById can reach them.
            LayoutInflater.from(getContext()).inflate(R.layout.float_win_icon_tip, this);
            tipText = (TextView) findViewById(R.id.floatwin_icon_tip_tv);
            rootView = findViewById(R.id.root);
            handler = new Handler() {
                //处理气泡显示的动画
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if(tipText!=null){
                        tipText.setCompoundDrawables(tipDrawable, null, null, null);
                        // Once a message arrives, the handler re-posts itself every 400 ms while
                        // the view is attached, reapplying whatever tipDrawable currently holds.
                        sendEmptyMessageDelayed(0, 400);
                    }
                }
            };
        } catch (InflateException e) {
            if (DebugSwitch.enabled) {
                Log.d("floatwin", e.toString());
            }
        }
    }


    public void setLeftBackground() {
        rootView.setBackgroundResource(R.drawable.desktop_assist_tip_left_bg);
    }

    public void setRightBackground() {
        rootView.setBackgroundResource(R.drawable.desktop_assist_tip_right_bg);
    }

    /**
     * A null bitmap gives the default tip icon at 16 dp square; any other bitmap is wrapped at 30
     * dp square. Bounds must be set here because setCompoundDrawables draws a drawable at its own
     * bounds, unlike the intrinsic-bounds variant.
     */
    private Drawable createIcon(Bitmap bitmap) {
        int w, h;
        Resources res = getResources();
        Drawable drawable = null;
        if (bitmap == null) {
            w = h = UiUtils.dpToPx(getContext(), 16.0f);
            drawable = res.getDrawable(R.drawable.fw_tip);
        } else {
            w = h = UiUtils.dpToPx(getContext(), 30.0f);
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, w, h);
        }
        return drawable;
    }

    /**
     * Shows the label, builds the icon from the bitmap and applies it at once. The delayed message
     * then starts the 400 ms loop.
     */
    public void showTip(String tipName, Bitmap bitmap) {
        if (tipText != null) {
            if (tipText.getVisibility() != View.VISIBLE)
                tipText.setVisibility(View.VISIBLE);
            tipText.setText(tipName);
            tipDrawable = createIcon(bitmap);
            tipText.setCompoundDrawables(tipDrawable, null, null, null);
            // Clears any pending loop message first, so repeated calls keep a single chain instead
            // of adding one chain per call. handleMessage does not check the message code.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(1, 400);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop restarts on reattach only after a tip has been shown, since tipDrawable is null
        // until then.
        if (handler != null && tipText != null && tipDrawable != null) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, 400);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting loop so no messages keep running for a detached view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }
}
