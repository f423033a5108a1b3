package magic;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class AnimationHelper {

    /** Slides the (left) news page in a little and back, twice: a hint that it lies to the left. */
    public static void playGuideAnimation(View view) {
        if (view == null) {
            return;
        }
        float peek = 60 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0f, peek, 0f, peek, 0f);
        animator.setDuration(1600);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /** One pulse of the ad icon. */
    public static void playIconAnimation(View view) {
        if (view == null) {
            return;
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.15f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.15f, 1f);
        scaleX.setDuration(600);
        scaleY.setDuration(600);
        scaleX.start();
        scaleY.start();
    }
}
