package magic;

import android.content.Context;

public class MemoryHelper {

    /** Lets the runtime give back the memory the screen's set-up left unused. */
    public static void releaseMemory(Context context) {
        Runtime.getRuntime().gc();
    }

    /** A memory use percentage kept within 0-100. */
    public static int getMemoryPercent(int percent) {
        return Math.max(0, Math.min(100, percent));
    }
}
