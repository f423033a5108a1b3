package magic;

/**
 * Time of the last tap on the floating icon, shared by the icon, the page and the permission checks.
 */
public class ClickTimer {
    private static volatile long lastClickTime;
    private static volatile boolean enabled = true;

    public static long getLastClickTime() {
        return lastClickTime;
    }

    public static void setLastClickTime(long time) {
        lastClickTime = time;
    }

    public static boolean isRecentClick() {
        return enabled && Math.abs(System.currentTimeMillis() - lastClickTime) < 2000;
    }

    public static void setEnabled(boolean enabled) {
        ClickTimer.enabled = enabled;
    }
}
