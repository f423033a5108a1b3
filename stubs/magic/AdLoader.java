/*
 * Stand-in for the vendor ad SDK: loads a native ad into a tagged ad view. No ad is ever
 * available here, so the callback gets a failed result on the main thread.
 */
package magic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLoader {
    public static void load(Context context, View adView, final AdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoadResult(false);
            }
        });
    }
}
