/*
 * A ContentProvider that hands out IBinder objects through query instead of rows, leaving the
 * lookup itself to subclasses. The URI is ignored. The selection names the target: the literal
 * "main" for the host, any other non-empty string for a plugin package. The projection carries a
 * name and an optional key. A binder that is found is wrapped by PluginBinderCursor.getCursor, and
 * write operations do nothing.
 */
package com.qihoo.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

public abstract class BaseProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Always reports successful creation; nothing is set up here.
        Log.i("BaseProvider", "main onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Traced: selection "main" with projection {"svc"} calls getMainBinder("svc"); selection
        // "com.a" with {"svc","k"} calls getPluginBinderWithTarget("com.a","svc","k"). A null
        // projection, a null or empty selection, a projection of any other length, or a null
        // binder all return a null cursor.
        Log.i("BaseProvider", "main query");
        Cursor cursor = null;
        if (projection != null) {
            IBinder binder = null;
            if (TextUtils.equals(selection, "main")) {
                if (projection.length == 1) {
                    binder = getMainBinder(projection[0]);
                } else if (projection.length == 2) {
                    binder = getMainBinderWithArgs(projection[0], projection[1]);
                }
            } else {
                if (!TextUtils.isEmpty(selection)) {
                    if (projection.length == 1) {
                        binder = getPluginBinder(selection, projection[0]);
                    } else if (projection.length == 2) {
                        binder = getPluginBinderWithTarget(selection, projection[0], projection[1]);
                    }
                }
            }
            if (binder != null) {
                cursor = PluginBinderCursor.getCursor(binder);
            }
        }
        return cursor;
    }

    protected abstract IBinder getMainBinder(String name);

    protected abstract IBinder getPluginBinder(String pkg, String name);

    protected abstract IBinder getPluginBinderWithTarget(String pkg, String name, String key);

    protected abstract IBinder getMainBinderWithArgs(String name, String key);

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Insert, delete and update change nothing and report no URI or rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri url, String where, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }
}
