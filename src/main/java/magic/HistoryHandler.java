package magic;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralerio.helper.Log;
import com.qihoo.magic.databases.tables.HistoryTable;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.File;

/**
 * Moves the added-apps history of an older version (its own database "history.db", table
 * history) into HistoryTable, once.
 */
public class HistoryHandler {
    private static final String PREF_IMPORTED = "history_sqlite_imported";

    public static synchronized void importSqliteHistory(Context context) {
        SharedPreferences sp = Pref.getDefaultSharedPreferences();
        if (sp.getBoolean(PREF_IMPORTED, false)) {
            return;
        }
        File old = context.getDatabasePath("history.db");
        if (old.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                cursor = db.query("history", new String[]{"package_name"}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("package_name", cursor.getString(0));
                    context.getContentResolver().insert(HistoryTable.contentUri, values);
                }
            } catch (RuntimeException e) {
                Log.e("HistoryHandler", "import failed", e);
            } finally {
                FileUtils.closeCursor(cursor);
                if (db != null) {
                    db.close();
                }
            }
        }
        sp.edit().putBoolean(PREF_IMPORTED, true).apply();
    }
}
