/*
 * Stand-in for the vendor ROM accessibility adapter library: picks the adapter for this ROM.
 * Only the generic adapter exists here.
 */
package magic;

import android.content.Context;

public class AccessibilityAdapterFactory {
    public static AccessibilityHelper getRomAdapter(Context context) {
        return new AccessibilityHelper(context);
    }
}
