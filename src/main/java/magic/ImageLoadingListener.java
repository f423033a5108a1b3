package magic;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Result of {@link ImageLoaderHelper#loadImage}; called on the main thread. The view is null when the
 * image is not loaded for a view.
 */
public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
