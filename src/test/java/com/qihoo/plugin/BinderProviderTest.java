package com.qihoo.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.droidplugin.stub.ProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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

    @Test
    public void aBuiltInPluginsBinderComesFromItsOwnProviderThroughAStubSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String authority = "com.example.bridge.lanrovex.plugin.i";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = "com.example.bridge";
        provider.name = "com.example.bridge.BinderProvider";
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bridge";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.providers = new ProviderInfo[]{provider};
        File apk = new File(app.getFilesDir(), "plugin_v5/bridge.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "com.example.bridge.apk").getPath(), info);
        PackageManagerHolder.getInstance();   // the core starts and installs the built-in plugin
        // The plugin's process installs its provider into the stub slots' providers.
        Robolectric.buildContentProvider(PluginSide.class).create(authority);
        for (int i = 0; i < 4; i++) {
            ProviderStub stub = (ProviderStub) app.getContentResolver()
                    .acquireContentProviderClient(app.getPackageName() + ".stub.P" + i).getLocalContentProvider();
            stub.installClient(provider, app.getContentResolver().acquireContentProviderClient(authority));
        }

        assertSame(PluginSide.BINDER, query(app, "bridge", "push"));
        assertNull(query(app, "bridge", "absent"));
    }

    /** A built-in plugin's own binder provider. */
    public static class PluginSide extends ContentProvider {
        static final IBinder BINDER = new Binder();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return "push".equals(projection[0]) ? PluginBinderCursor.getCursor(BINDER) : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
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
