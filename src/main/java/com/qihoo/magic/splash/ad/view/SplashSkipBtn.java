/*
 * Provides a TextView skip button whose background is a countdown drawable. The text, the three
 * colors, the duration, the interpolator and the listener are all set through setupCountdown.
 * reset restarts that drawable, so calling it before setupCountdown does nothing. bindClickReport
 * wraps the click listener already set, read through reflection, so each click also reports a
 * statistics event.
 */
package com.qihoo.magic.splash.ad.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.TextView;

import magic.ReflectHelper;
import magic.StatisticsReporter;

/**
 * 带倒计时的跳过按钮
 */

public class SplashSkipBtn extends TextView {
    private SkipCountdown skipDrawable;

    public SplashSkipBtn(Context context) {
        super(context);
    }

    public SplashSkipBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashSkipBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing until setupCountdown has created the drawable; after that, each call starts the
     * countdown again.
     */
    public void reset() {
        if(skipDrawable != null) {
            skipDrawable.start();
        }
    }
    public void setupCountdown(String buttonText, int firstColor, int secondColor, int thirdColor, long duration, Interpolator interpolator, final SkipCountdown.SkipCountdownListener countdownListener) {
        setText(buttonText);
        // Each call replaces the earlier drawable, so a second setup discards the first countdown
        // and its listener.
        skipDrawable = new CountdownDrawable(firstColor, secondColor, thirdColor);
        skipDrawable.setInterpolator(interpolator);
        skipDrawable.setListener(countdownListener);
        skipDrawable.setDuration(duration);
        setBackground(skipDrawable);
    }

    @Override
    public void setBackground(Drawable background) {
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    public void bindClickReport(final String eventName) {
        // The listener holder is read by reflection; if the lookup returns null, the method
        // returns and the current listener stays as it was.
        Object listenerInfo = ReflectHelper.getFieldValue(this.getClass().getName(), this, "");
        if (null != listenerInfo) {
            // The existing mOnClickListener is captured before setOnClickListener below replaces
            // it. Without this, the original click action would be lost.
            final OnClickListener listener = (OnClickListener) ReflectHelper.getFieldValue(listenerInfo.getClass().getName(), listenerInfo, "mOnClickListener");
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The original listener runs first, then the event is reported; the report is
                    // sent even when no earlier listener was found.
                    if (null != listener) {
                        listener.onClick(SplashSkipBtn.this);
                    }
                    StatisticsReporter.reportSimpleEvent(eventName);
                }
            });
        }
    }
}
