package magic;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.qihoo360.chargescreensdk.view.RocketView;

/**
 * The charge screen's view changes: showView/hideView bring a section in (fading) or take it out
 * of the layout; show/hide fade a text in or out in its place; crossFade and swap exchange two
 * views.
 */
public class ViewAnimator {
    private static final long DURATION = 300;

    private static void fade(View view, float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(DURATION);
        view.startAnimation(animation);
    }

    public static void showView(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            fade(view, 0f, 1f);
        }
    }

    public static void hideView(View view) {
        if (view != null && view.getVisibility() != View.GONE) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    public static void show(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            fade(view, 0f, 1f);
        }
    }

    public static void hide(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            fade(view, 1f, 0f);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /** Fades shown in and hidden out. */
    public static void crossFade(View shown, View hidden) {
        show(shown);
        hide(hidden);
    }

    /** Takes from out and brings to in. */
    public static void swap(View from, View to) {
        hide(from);
        show(to);
    }

    /** Slides the view in from the right. */
    public static void playEntrance(View view) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /** Lifts the view up a little and back, to show it scrolls. */
    public static void slideOut(View view) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.2f);
        animation.setDuration(600);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        view.startAnimation(animation);
    }

    public static void stopAnimation(RocketView rocket) {
        rocket.clearAnimation();
    }
}
