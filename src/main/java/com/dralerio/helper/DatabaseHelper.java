/*
 * Opens the SQLite database plugin_data.db at schema version 3 and creates its four tables: log,
 * platform_cache, badge_number and history. A new database gets every table in onCreate, and an
 * upgrade adds only the tables its old version lacked. The badge and history tables are built by
 * helpers shared by both paths. The nested contract classes build content URIs on an authority
 * taken from the application context's package name when the class is first loaded.
 */
package com.dralerio.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dralerio.droidplugin.PluginApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Computed once at class initialization, so every contract URI below shares this prefix.
     */
    public static final String authority = PluginApplication.getAppContext().getPackageName() + ".plugin.databases";

    public DatabaseHelper(Context context) {
        // Version 2 added badge_number, version 3 history.
        super(context, "plugin_data.db", null, 3);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only for a database that doesn't exist yet, so this
        // creates the full version 3 schema directly, without going through onUpgrade.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s)", "log", "timestamp", "INTEGER", "message", "TEXT"));
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s)", "platform_cache", "cache_key", "TEXT", "relevance", "BOOLEAN"));
        createBadgeTable(db);
        createHistoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are independent rather than else-if, so a version 1 database gets both tables
        // in one upgrade; IF NOT EXISTS makes a repeated creation harmless.
        if (oldVersion < 2) {
            createBadgeTable(db);
        }
        if (oldVersion < 3) {
            createHistoryTable(db);
        }
    }

    private void createBadgeTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s, %s %s, %s %s)", "badge_number", "package", "TEXT", "target_package", "TEXT", "target_class", "TEXT", "count", "INTEGER"));
    }

    private void createHistoryTable(SQLiteDatabase db) {
        // Rows inserted without private_shortcut read back as 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (package_name TEXT, private_shortcut INTEGER DEFAULT 0)");
    }

    public static final class PlatformCacheContract {
        public static final Uri contentUri =
                Uri.parse("content://" + authority + "/platform_cache");
    }

    public static final class LogContract {
        public static final Uri contentUri =
                Uri.parse("content://" + authority + "/log");
    }

    public static final class BadgeNumberContract {
        public static final Uri contentUri =
                Uri.parse("content://" + authority + "/badge_number");
    }
}
