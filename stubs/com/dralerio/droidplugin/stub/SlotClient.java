/*
 * Stand-in for the client that a space app's stub process (":PluginN") hands the core. On a
 * device that process runs the app's code and exits when the core releases it; here every slot
 * lives in the one JVM, so its client finishes the slot's stub activities, stops answering as
 * alive and tells the core the process died (pseudo pid 1000 + slot).
 */
package com.dralerio.droidplugin.stub;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dralerio.droidplugin.client.IDockerClient;
import com.dralerio.droidplugin.pm.PluginPackageManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class SlotClient extends IDockerClient.DockerClientStub {
    private static final SlotClient[] clients = new SlotClient[60];

    private final int slot;
    private final List<Activity> activities = new ArrayList<>();
    private volatile boolean alive = true;

    private SlotClient(int slot) {
        this.slot = slot;
    }

    /** The live client of the slot, a new one after the previous process died. */
    static synchronized SlotClient of(int slot) {
        if (clients[slot] == null || !clients[slot].alive) {
            clients[slot] = new SlotClient(slot);
        }
        return clients[slot];
    }

    synchronized void add(Activity activity) {
        activities.add(activity);
    }

    synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public void release() {
        alive = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Activity> running;
                synchronized (SlotClient.this) {
                    running = new ArrayList<>(activities);
                    activities.clear();
                }
                for (Activity activity : running) {
                    activity.finish();
                }
                PluginPackageManagerImpl.getInstance().getActivityManager().onProcessDied(1000 + slot, slot);
            }
        });
    }

    @Override
    public int registerClient(int uid, IBinder binder, Bundle info) {
        return 0;
    }

    @Override
    public List getClients() {
        return new ArrayList<>();
    }

    @Override
    public int queryClient(IBinder binder) {
        return 0;
    }

    @Override
    public void bindClient(IDockerClient client, IBinder docker) {
    }

    @Override
    public boolean handleIntent(IBinder client, int vuid, int docker, Intent intent) {
        return false;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public boolean checkComponent(ComponentName info, int docker) {
        return false;
    }

    @Override
    public boolean startActivities(IBinder client, Intent[] info, Bundle opt) {
        return false;
    }

    @Override
    public int getUidForPackage(String pluginPkg) {
        return android.os.Process.myUid();
    }

    @Override
    public void bindClientToComponent(IDockerClient client, IBinder docker, ComponentName info) {
    }

    @Override
    public IBinder getProviderBinder(ProviderInfo providerInfo) {
        return null;
    }
}
