/*
 * Repeats a delegate load until it yields a non-null bitmap or the attempt limit is used up.
 */
package magic;

import android.graphics.Bitmap;

import java.io.File;

public class RetryBitmapLoader extends DelegatingBitmapLoader {
    private final int retryCount;

    RetryBitmapLoader(BitmapLoader delegate, int retryCount) {
        super(delegate);
        this.retryCount = retryCount;
    }

    @Override
    public Bitmap loadBitmap(String url) {
        int i = 0;
        Bitmap b = null;
        // retryCount is the total number of attempts, not extra ones: with 3 the delegate is
        // called at most three times, and with 0 or less it is never called and null is returned.
        while (i++ < retryCount && b == null) {
            b = super.loadBitmap(url);
        }
        return b;
    }

    @Override
    Bitmap loadBitmapWithFile(String url, File target) throws Exception {
        if (getDelegate() instanceof DelegatingBitmapLoader) {
            DelegatingBitmapLoader delegatingBitmapLoader = (DelegatingBitmapLoader) getDelegate();
            int i = 0;
            Bitmap b = null;
            // An exception from the delegate leaves the loop at once, so these retries cover null
            // results only.
            while (i++ < retryCount && b == null) {
                b = delegatingBitmapLoader.loadBitmapWithFile(url, target);
            }
            return b;
        }
        return super.loadBitmapWithFile(url, target);
    }
}
