package com.dralerio.droidplugin.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The clients bound to this process, by token and by the component they are bound to.
 */
public class ActivityManagerRegistry {
    private static ActivityManagerRegistry instance;

    private final Context context;
    private final Map<IBinder, IDockerClient> clients = new HashMap<IBinder, IDockerClient>();
    private final Map<ComponentName, IDockerClient> componentClients = new HashMap<ComponentName, IDockerClient>();

    private ActivityManagerRegistry(Context context) {
        this.context = context;
    }

    public static synchronized void setup(Context context) {
        if (instance == null) {
            instance = new ActivityManagerRegistry(context);
        }
    }

    public static ActivityManagerRegistry getInstance() {
        return instance;
    }

    public synchronized void attachClient(IDockerClient client, IBinder token) {
        clients.put(token, client);
    }

    public synchronized void attachComponentClient(ComponentName component, IDockerClient client, IBinder token) {
        clients.put(token, client);
        componentClients.put(component, client);
    }

    /**
     * True when a client is bound to the component.
     */
    public synchronized boolean queryComponent(ComponentName component, int cmd) {
        return componentClients.containsKey(component);
    }

    /**
     * The binders of the bound clients.
     */
    public synchronized List listClients() {
        List<IBinder> binders = new ArrayList<IBinder>();
        for (IDockerClient client : clients.values()) {
            binders.add(client.asBinder());
        }
        return binders;
    }

    /**
     * Forgets every bound client and component.
     */
    public synchronized void stopAll() {
        clients.clear();
        componentClients.clear();
    }

    /**
     * The uid the system gave the package, or -1 when it is not installed.
     */
    public int getPackageUid(String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
