package com.dralerio.droidplugin.stub;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's stub provider of a space app's process. The space app's providers are installed
 * into it by authority.
 */
public class ProviderStub extends ContentProvider {
    private static ProviderStub proxyInstance;

    private final Map<String, ContentProviderClient> clients = new HashMap<String, ContentProviderClient>();

    /**
     * The stub provider created in this process, or null when none was created.
     */
    public static ProviderStub getProxyInstance() {
        return proxyInstance;
    }

    @Override
    public boolean onCreate() {
        proxyInstance = this;
        return true;
    }

    public synchronized void installClient(ProviderInfo info, ContentProviderClient client) {
        clients.put(info.authority, client);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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

    /** The stub providers of the space's process slots ":Plugin0".."3". */
    public static class P0 extends ProviderStub {
    }

    public static class P1 extends ProviderStub {
    }

    public static class P2 extends ProviderStub {
    }

    public static class P3 extends ProviderStub {
    }
}
