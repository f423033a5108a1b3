/*
 * Reads the badge count stored for one package through the app context's content resolver, and
 * returns -1 when no row matches or any step throws. One shared instance is created lazily with
 * double-checked locking.
 */
package com.qihoo.lanrovex;

import android.database.Cursor;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.DatabaseHelper;

import magic.FileUtils;

public final class MSBadgeManager {

    /**
     * Volatile is required for double-checked locking, so no thread can see a reference to a
     * half-built object.
     */
    private static volatile MSBadgeManager instance;

    public static MSBadgeManager getInstance() {
        if (instance == null) {
            synchronized (MSBadgeManager.class) {
                if (instance == null) {
                    instance = new MSBadgeManager();
                }
            }
        }
        return instance;
    }

    private MSBadgeManager() {
    }

    public int queryBadgeCount(String packageName) {
        String[] projection = new String[]{
                "count",
        };

        // Formats to "package=?"; the package name binds through selectionArgs and never becomes
        // part of the query text.
        String selection = String.format("%s=?",
                "package"
        );

        String[] selectionArgs = new String[]{
                packageName
        };


        Cursor cursor = null;
        try {
            cursor = PluginApplication.getAppContext().getContentResolver().query(((DatabaseHelper.BadgeNumberContract) null).contentUri
                    , projection, selection, selectionArgs, null);
            // Only the first row is read. A null cursor or an empty result skips the return and
            // falls through to -1.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e) {
            // any failure is reported as -1
        } finally {
            // Runs on every path, including the early return, so the cursor is always handed to
            // closeQuietly.
            FileUtils.closeQuietly(cursor);
        }
        return -1;
    }
}
