package magic;

import android.os.SystemClock;

/**
 * Stays locked for a fixed time after lock().
 */
public class ClickGuard {
    private final int durationMs;
    private long lockedAt = -1;

    public ClickGuard(int durationMs) {
        this.durationMs = durationMs;
    }

    public void lock() {
        lockedAt = SystemClock.uptimeMillis();
    }

    public boolean isLocked() {
        return lockedAt >= 0 && SystemClock.uptimeMillis() - lockedAt < durationMs;
    }
}
