package magic;

import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.chargescreensdk.ChargeScreenResources.DrawableRes;

/**
 * The three charging stages: fast up to 80%, full from 80% to 100%, trickle at 100%. A stage the
 * level has reached is lit; the dots between stages fill as the level nears the next one (a level
 * of -1 leaves them empty).
 */
public class ChargingStageUpdater {
    private static final int[] DOTS = {
            DrawableRes.chargescreen_chargeanimation_dian0, DrawableRes.chargescreen_chargeanimation_dian1,
            DrawableRes.chargescreen_chargeanimation_dian2, DrawableRes.chargescreen_chargeanimation_dian3,
            DrawableRes.chargescreen_chargeanimation_dian4};

    private static void updateStage(ImageView icon, TextView text, boolean reached, int lit, int unlit) {
        icon.setImageResource(reached ? lit : unlit);
        text.setAlpha(reached ? 1f : 0.5f);
    }

    public static void updateStage1(ImageView icon, TextView text, int level) {
        updateStage(icon, text, level >= 0, DrawableRes.chargescreen_center_stage1_1, DrawableRes.chargescreen_center_stage1_2);
    }

    public static void updateStage2(ImageView icon, TextView text, int level) {
        updateStage(icon, text, level >= 80, DrawableRes.chargescreen_center_stage2_1, DrawableRes.chargescreen_center_stage2_2);
    }

    public static void updateStage3(ImageView icon, TextView text, int level) {
        updateStage(icon, text, level >= 100, DrawableRes.chargescreen_center_stage3_1, DrawableRes.chargescreen_center_stage3_2);
    }

    /** Dot index for a level between from and to: 0 below, 4 at or above to. */
    private static int dot(int level, int from, int to) {
        if (level < from) {
            return 0;
        }
        if (level >= to) {
            return 4;
        }
        return 1 + (level - from) * 3 / (to - from);
    }

    public static void updateDot1(ImageView dot, int level) {
        dot.setImageResource(DOTS[dot(level, 0, 80)]);
    }

    public static void updateDot2(ImageView dot, int level) {
        dot.setImageResource(DOTS[dot(level, 80, 100)]);
    }
}
