/*
 * Shows a view on KitKat (API 19) and later and hides it with GONE below that. A null view is
 * ignored.
 */
package magic;

import android.view.View;

public class ViewUtils {
    private static int sdkVersionCache = -1;

    public static void applyVisibility(View view) {
        if (view != null) {
            if (!isKitKatOrLater()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }
}
