package com.qihoo.magic.disguise;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import magic.FileUtils;

/**
 * Turns a picked image's Uri into a readable file.
 */
public class UriUtils {

    /** A file Uri's own file; content is copied to "picked_image" in the cache; null on failure. */
    public static File toFile(Context context, ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.canRead() ? file : null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = new File(context.getCacheDir(), "picked_image");
            out = new FileOutputStream(file);
            FileUtils.copyStream(in, out);
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }
}
