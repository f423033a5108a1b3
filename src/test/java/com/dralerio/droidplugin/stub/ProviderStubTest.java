package com.dralerio.droidplugin.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dralerio.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stub provider passes calls on to the provider client installed for the target authority.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderStubTest {

    @Test
    public void callsNamingAnInstalledProviderReachIt() {
        Application app = RuntimeEnvironment.getApplication();
        ProviderStub stub = Robolectric.buildContentProvider(ProviderStub.class).create("stub.P0").get();
        ProviderInfo target = new ProviderInfo();
        target.authority = DatabaseHelper.authority;
        stub.installClient(target, app.getContentResolver().acquireContentProviderClient(DatabaseHelper.authority));
        Uri history = Uri.parse("content://stub.P0/history?TargetAuthority=" + DatabaseHelper.authority);
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.chat");

        stub.insert(history, values);
        Cursor cursor = stub.query(history, new String[]{"package_name"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("com.example.chat", cursor.getString(0));
        cursor.close();
        assertEquals(1, stub.delete(history, "package_name=?", new String[]{"com.example.chat"}));

        assertNull(stub.query(Uri.parse("content://stub.P0/history?TargetAuthority=other"), null, null, null, null));
        assertNull(stub.query(Uri.parse("content://stub.P0/history"), null, null, null, null));
    }
}
