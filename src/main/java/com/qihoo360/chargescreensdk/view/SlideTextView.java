package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * The "slide to unlock" hint: while sliding it pulses; once slide is disabled the hint stays
 * still.
 */
public class SlideTextView extends TextView {
    private boolean slideEnabled = true;

    public SlideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliding(boolean sliding) {
        if (sliding && slideEnabled) {
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
            pulse.setDuration(1000);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            startAnimation(pulse);
        } else {
            clearAnimation();
        }
    }

    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
        if (!enabled) {
            clearAnimation();
        }
    }
}
