package magic;

import android.graphics.Bitmap;

import java.io.File;

class DelegatingBitmapLoader implements BitmapLoader {

    private BitmapLoader delegate;

    DelegatingBitmapLoader(BitmapLoader delegate) {
        this.delegate = delegate;
    }

    protected BitmapLoader getDelegate() {
        return delegate;
    }

    @Override
    public Bitmap loadBitmap(String url) {
        // A null delegate yields null instead of throwing.
        return delegate != null ? delegate.loadBitmap(url) : null;
    }

    /**
     * Always throws here; a subclass must override this to load from a file.
     */
    Bitmap loadBitmapWithFile(String url, File file) throws Exception {
        throw new Exception("not support");
    }
}
