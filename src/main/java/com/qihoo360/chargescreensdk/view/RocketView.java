package com.qihoo360.chargescreensdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.qihoo360.chargescreensdk.ChargeScreenResources.DrawableRes;

/**
 * The speed-up rocket. Stage 1 shakes it for the set duration (the clean running); stage 2 flies
 * it up and out, then tells the listener the animation ended.
 */
public class RocketView extends ImageView {

    public interface AnimationListener {
        void onAnimationEnd();
    }

    private AnimationListener listener;
    private long duration = 1000;

    public RocketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(DrawableRes.chargescreen_center_rocket);
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStage(int stage) {
        Animation animation;
        if (stage == 1) {
            animation = new TranslateAnimation(-2, 2, 0, 0);
            animation.setDuration(100);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount((int) (duration / 100));
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -3f);
            animation.setDuration(800);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        startAnimation(animation);
    }
}
