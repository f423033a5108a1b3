/*
 * Gives the process one shared loader whose chain checks a five-entry memory cache, then the disk
 * cache, then up to three network attempts. displayImage runs the load on a new thread and posts
 * the result to the main looper, because ImageView may only be changed on the UI thread.
 */
package magic;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.qihoo.magic.ReleaseConfig;

public class ImageLoader extends DelegatingBitmapLoader {

    private ImageLoader() {
        super(new MemoryBitmapCache(
                new DiskBitmapCache(
                        new RetryBitmapLoader(
                                new NetworkBitmapLoader(null), 3
                        )
                )
        ));
    }

    /**
     * Double-checked locking, which relies on instance being volatile so another thread never sees
     * a partly built object.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public void displayImage(final ImageView view, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the whole chain synchronously on this worker thread; every call starts its
                // own thread.
                final Bitmap bitmap = loadBitmap(url);
                if(ReleaseConfig.forceInternational) {
                    try {
                        // Logs only the text after the last dot of the URL; any exception while
                        // building the message is logged instead of ending the thread.
                        Log.d("xp", "run1: " + "v= "+view.getTag() +", url = "+url.substring(url.lastIndexOf(".") + 1, url.length()) + ", bitmap = " + bitmap);
                    } catch (Exception e) {
                        Log.e("xp", "run1: ", e);
                    }
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("xp", "run2: v= "+view.getTag() +", url = "+url.substring(url.lastIndexOf(".") + 1, url.length()) + ", bitmap = " + String.valueOf(bitmap));
                        } catch (Exception e) {
                            Log.e("xp", "run2: ", e);
                        }
                        // The bitmap is null when every layer failed; the drawable is set
                        // regardless.
                        view.setImageDrawable(new BitmapDrawable(null, bitmap));
                    }
                });
            }
        }).start();
    }

    private static volatile ImageLoader instance;
}
