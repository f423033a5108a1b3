package com.qihoo.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.dralerio.droidplugin.pm.PackageManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Space apps fetch the binders the host and other space apps publish through BinderProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderProviderTest {

    @Test
    public void publishedBindersAreHandedOutInACursor() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder main = new Binder();
        IBinder perProcess = new Binder();
        IBinder plugin = new Binder();
        PackageManagerHolder pmh = PackageManagerHolder.getInstance();
        pmh.addMainBinder("account", main);
        pmh.addMainBinder("account", perProcess, ":Plugin1");
        pmh.addPluginBinder("com.example.chat", "push", plugin);

        assertSame(main, query(app, "main", "account"));
        assertSame(perProcess, query(app, "main", "account", ":Plugin1"));
        assertSame(plugin, query(app, "com.example.chat", "push"));
        assertNull(query(app, "com.example.chat", "absent"));

        pmh.removeMainBinder("account");
        assertNull(query(app, "main", "account"));
    }

    private static IBinder query(Application app, String selection, String... projection) {
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".lanrovex.plugin.i");
        Cursor cursor = app.getContentResolver().query(uri, projection, selection, null, null);
        try {
            return cursor == null ? null : PluginBinderCursor.getBinder(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
