/*
 * Keeps recently loaded bitmaps in an LRU map keyed by URL and asks the delegate only on a miss.
 */
package magic;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.qihoo.magic.ReleaseConfig;

class MemoryBitmapCache extends DelegatingBitmapLoader {
    private static final String TAG = MemoryBitmapCache.class.getSimpleName();
    private final LruCache<String, Bitmap> memoryCache;

    MemoryBitmapCache(BitmapLoader delegate) {
        this(delegate, 5);
    }

    MemoryBitmapCache(BitmapLoader delegate, int maxCount) {
        super(delegate);
        // With no sizeOf override each entry counts as 1, so maxCount is a number of bitmaps, five
        // by default, not bytes.
        memoryCache = new LruCache<>(maxCount);
    }

    @Override
    public Bitmap loadBitmap(String url) {
        if (ReleaseConfig.forceInternational) Log.i(TAG, "fetch url");
        Bitmap b = memoryCache.get(url);
        if (b != null) {
            if (ReleaseConfig.forceInternational) Log.i(TAG, "match cache");
        } else {
            b = super.loadBitmap(url);
            // Null results are not stored, so a failing URL goes through the delegate again on
            // every call.
            if (b != null) {
                memoryCache.put(url, b);
            }
        }
        return b;
    }
}
