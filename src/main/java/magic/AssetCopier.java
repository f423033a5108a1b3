package magic;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset to a file.
 */
public class AssetCopier {

    /** Copies unless the file exists and overwrite is false; true when the file holds the asset. */
    public static boolean copy(Context context, String asset, File target, boolean overwrite) {
        if (target.exists() && !overwrite) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(asset);
            out = new FileOutputStream(target);
            FileUtils.copyStream(in, out);
            return true;
        } catch (Exception e) {
            FileUtils.closeQuietly(out);
            out = null;
            target.delete();
            return false;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }
}
