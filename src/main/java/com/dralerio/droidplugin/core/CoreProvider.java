/*
 * Shares the plugin package manager with other processes through a content provider. A query on
 * the pm URI prepares the singleton manager and wraps it in a cursor carrying its binder. Every
 * other operation returns null or zero.
 */
package com.dralerio.droidplugin.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;
import com.qihoo.plugin.PluginBinderCursor;

public class CoreProvider extends ContentProvider {
    /**
     * Built during class initialisation, so the application context must already exist when this
     * class first loads.
     */
    public static final String authority = PluginApplication.getAppContext().getPackageName() + ".core.CoreProvider";

    public static final Uri pmUri = Uri.parse("content://" + authority + "/pm");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Requires an exact URI match; extra path segments or query parameters give a null cursor.
        if (uri.compareTo(pmUri) == 0) {
            PluginPackageManagerImpl pm = PluginPackageManagerImpl.getInstance();
            // Runs on every matching query, before the manager is handed out.
            pm.prepare();
            cursor = PluginBinderCursor.getCursor(pm);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
