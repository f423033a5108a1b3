package magic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads an image through {@link ImageLoader} on a worker thread and reports to a listener on the
 * main thread.
 */
public class ImageLoaderHelper {
    private static final ImageLoaderHelper instance = new ImageLoaderHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ImageLoaderHelper getInstance() {
        return instance;
    }

    public void loadImage(final String url, final ImageLoadingListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadingStarted(url, null);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = url != null ? ImageLoader.getInstance().loadBitmap(url) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            listener.onLoadingComplete(url, null, bitmap);
                        } else {
                            listener.onLoadingFailed(url, null, new FailReason("cannot load " + url));
                        }
                    }
                });
            }
        }, "ImageLoaderHelper").start();
    }
}
