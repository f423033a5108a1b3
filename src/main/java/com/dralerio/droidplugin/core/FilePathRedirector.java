/*
 * Rewrites file-scheme URIs in intents and bundles to the paths returned by the native
 * path-replacement hook. redirectIntentPaths and redirectBundlePaths call each other to reach
 * nested values. Both rely on redirectFileUri, which returns null when a value should stay
 * unchanged.
 */
package com.dralerio.droidplugin.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralerio.droidplugin.hook.NativeHookFactory;

import java.io.File;

public final class FilePathRedirector {

    @Nullable
    public static Uri redirectFileUri(@Nullable Uri uri) {
        // Null, content and other non-file URIs are never rewritten.
        if (uri != null && "file".equals(uri.getScheme())) {
            String redirectPath = NativeHookFactory.nativeReplacePath(uri.getPath());
            // An empty or null result means no mapping exists, so callers keep the original URI.
            if (!TextUtils.isEmpty(redirectPath)) {
                return Uri.fromFile(new File(redirectPath));
            }
        }
        return null;
    }

    public static void redirectBundlePaths(@NonNull Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // The checks are independent ifs, but a value matches at most one type.
            if (value instanceof Bundle) {
                redirectBundlePaths((Bundle) value);
            }

            if (value instanceof Intent) {
                redirectIntentPaths((Intent) value);
            }

            if (value instanceof Uri) {
                Uri replaceUri = redirectFileUri((Uri) value);
                if (replaceUri != null) {
                    // Overwrites an existing key in place, so the set of keys being iterated stays
                    // the same.
                    bundle.putParcelable(key, replaceUri);
                }
            }
        }
    }


    public static void redirectIntentPaths(@NonNull Intent intent) {

        /*
         * 1: redirect intent data
         */
        Uri originData = intent.getData();
        Uri redirectData = redirectFileUri(originData);
        if (redirectData != null) {
            // setDataAndType keeps the original MIME type, which setData alone would clear.
            intent.setDataAndType(redirectData, intent.getType());
        }

        /*
         * 2: redirect intent extras
         */
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);

                if (value instanceof Bundle) {
                    redirectBundlePaths((Bundle) value);
                }

                if (value instanceof Intent) {
                    redirectIntentPaths((Intent) value);
                }

                if (value instanceof Uri) {
                    Uri replaceUri = redirectFileUri((Uri) value);
                    if (replaceUri != null) {
                        // The replacement is written with putExtra rather than into extras, so it
                        // is stored on the intent itself.
                        intent.putExtra(key, replaceUri);
                    }
                }
            }
        }
    }
}
