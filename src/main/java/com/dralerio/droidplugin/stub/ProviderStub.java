package com.dralerio.droidplugin.stub;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's stub provider of a space app's process. The space app's providers are installed
 * into it by authority; a call naming one in its TargetAuthority parameter goes to it.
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

    /**
     * The client of the space provider named by the URI's TargetAuthority parameter, as
     * PluginLoader.queryBinder addresses it, or null.
     */
    private synchronized ContentProviderClient client(Uri uri) {
        String target = uri.getQueryParameter("TargetAuthority");
        return target == null ? null : clients.get(target);
    }

    private static Uri target(Uri uri) {
        return uri.buildUpon().authority(uri.getQueryParameter("TargetAuthority")).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProviderClient client = client(uri);
        try {
            return client == null ? null : client.query(target(uri), projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        ContentProviderClient client = client(uri);
        try {
            return client == null ? null : client.getType(target(uri));
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentProviderClient client = client(uri);
        try {
            return client == null ? null : client.insert(target(uri), values);
        } catch (RemoteException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentProviderClient client = client(uri);
        try {
            return client == null ? 0 : client.delete(target(uri), selection, selectionArgs);
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentProviderClient client = client(uri);
        try {
            return client == null ? 0 : client.update(target(uri), values, selection, selectionArgs);
        } catch (RemoteException e) {
            return 0;
        }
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
