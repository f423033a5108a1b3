package magic;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HongbaoDatabase {

    private static final String TAG = HongbaoDatabase.class.getSimpleName();

    /**
     * 数据库操作类。
     *
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private static DbHelper instance = null;

        public static DbHelper getInstance(Context ctx) {
            if(instance == null) {
                instance = new DbHelper(ctx, "hongbao.db",1);
            }
            return instance;
        }

        private DbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context,name,factory,version);
        }

        private DbHelper(Context context, String name, int version) {
            this(context,name,null,version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "";
            try {
                // Table hongbao_history
                sql = "CREATE TABLE IF NOT EXISTS hongbao_history (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "appId BIGINT NOT NULL DEFAULT 0, " +
                        "sender TEXT NOT NULL, " +
                        "date  BIGINT NOT NULL DEFAULT 0, " +
                        "money DOUBLE NOT NULL DEFAULT 0, " +
                        "result INTEGER NOT NULL DEFAULT 0" +
                        ");";
                db.execSQL(sql);

            }catch(Exception e) {
                Logger.error(TAG, "", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        @SuppressLint("Override")
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static HongbaoDatabase instance = null;

    private Context appContext;
    private SQLiteDatabase readableDb;
    private SQLiteDatabase writableDb;

    private boolean opened = false;

    private final Object lock = new Object();

    private HongbaoDatabase(Context context) {
        appContext = context;
    }

    public static HongbaoDatabase getInstance(Context ctx) {
        if(instance != null) return instance;

        synchronized(HongbaoDatabase.class) {
            if(instance == null) {
                instance = new HongbaoDatabase(ctx.getApplicationContext());
            }
        }

        return instance;
    }

    private void openDatabase() {
        if(opened) return;

        synchronized(lock) {
            try {
                DbHelper helper = DbHelper.getInstance(appContext);
                readableDb = helper.getReadableDatabase();
                writableDb = helper.getWritableDatabase();
                opened = true;
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                readableDb = null;
                writableDb = null;
                opened = false;
            }
        }
    }

    public long insert(String table, ContentValues values) {
        openDatabase();
        synchronized(lock) {
            return writableDb.insert(table, null, values);
        }
    }
}
