package com.qihoo.plugin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A row-less cursor that carries one binder in its extras, to hand a binder across a provider.
 */
public class PluginBinderCursor {

    private static final String KEY_BINDER = "binder";

    public static Cursor getCursor(IBinder binder) {
        Bundle extras = new Bundle();
        extras.putBinder(KEY_BINDER, binder);
        MatrixCursor cursor = new MatrixCursor(new String[0]);
        cursor.setExtras(extras);
        return cursor;
    }

    public static IBinder getBinder(Cursor cursor) {
        Bundle extras = cursor.getExtras();
        return extras == null ? null : extras.getBinder(KEY_BINDER);
    }
}
