package com.qihoo.magic.splash.ad.view;

import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * A drawable that runs a countdown of a set duration and tells its listener when it starts, on
 * each whole second and when it ends.
 */
public abstract class SkipCountdown extends Drawable {

    public interface SkipCountdownListener {
        void onCountdownStart();

        void onCountdownTick(int seconds);

        void onCountdownEnd();
    }

    /** Restarts the countdown from the beginning. */
    public abstract void start();

    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void setListener(SkipCountdownListener listener);

    public abstract void setDuration(long durationMs);
}
