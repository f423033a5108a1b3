/*
 * Downloads an image over HTTP into a file, using the app's proxy setting, then decodes that file.
 * loadBitmap always uses one fixed temp file. The disk cache instead passes its own cache file to
 * loadBitmapWithFile, so the bytes land there directly.
 */
package magic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class NetworkBitmapLoader extends DelegatingBitmapLoader {
    private static final String TAG = NetworkBitmapLoader.class.getSimpleName();
    private static final String TEMP_PATH = Environment.getExternalStorageDirectory() + "/360Docker/image/temp";

    NetworkBitmapLoader(BitmapLoader delegate) {
        super(delegate);
    }

    @Override
    public Bitmap loadBitmap(final String url) {
        if (ReleaseConfig.forceInternational) Log.i(TAG, "fetch url");
        return loadBitmapWithFile(url, new File(TEMP_PATH));
    }

    @Override
    Bitmap loadBitmapWithFile(String url, File target) {
        Bitmap b = null;
        target.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the target, so a failed download leaves an
            // empty or partial file rather than an older copy.
            fos = new FileOutputStream(target);
            HttpClientFactory.download(HttpClientFactory.newClient(HttpUtil.getProxyHost(DockerApplication.getAppContext())), url, fos, null);
        } catch (FileNotFoundException e) {
        } finally {
            FileUtils.closeQuietly(fos);
        }
        if (target.exists() && target.isFile()) {
            b = BitmapFactory.decodeFile(target.getAbsolutePath());
        }
        // A null decode hands the URL on to the delegate instead of returning null.
        return b == null ? super.loadBitmap(url) : b;
    }
}
