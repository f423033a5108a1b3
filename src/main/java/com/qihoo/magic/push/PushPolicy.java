package com.qihoo.magic.push;

/**
 * Whether the main screen shows the promotion dialog of push_config.dat: an enabled promotion,
 * inside its time window (seconds), shown once per window.
 */
public class PushPolicy {

    public static boolean shouldShowPush() {
        PushConfig.Promotion promotion = PushConfig.getInstance().getPromotion();
        if (promotion == null || !promotion.enabled) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        if (now < promotion.startTime || now >= promotion.endTime) {
            return false;
        }
        return PushRecord.getDialogShownTime() / 1000 < promotion.startTime;
    }
}
