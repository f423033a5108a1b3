/*
 * Delivers broadcasts to plugin packages' receivers on one background "broadcast" thread.
 * sendBroadcast only packs its arguments into a request and posts it. handleBroadcast then finds
 * static receivers through the plugin package manager, wraps each in an explicit intent aimed at a
 * stub receiver picked by the component resolver, and sends that through the host context.
 * Receivers registered at runtime get the original intent straight over their binder, through a
 * reflective IIntentReceiver.performReceive call. The list of those receivers is shared between
 * caller threads and the handler thread and is guarded by synchronizing on the list itself.
 */
package lanrovex;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.dralerio.droidplugin.client.PendingResultInfo;
import com.dralerio.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each instance starts its own handler thread in the constructor, so every broadcast it handles
 * runs one at a time, in posting order.
 */
class BroadcastCenter {

    /**
     * Pairs one request with one receiver so that a single Message.obj can carry both to
     * dispatchReceiverMessage.
     */
    private static class DispatchArgs {
        private BroadcastRequest request;
        private ReceiverRecord receiver;
    }

    /**
     * Chooses the stub receiver that stands in for each static target in handleBroadcast.
     */
    private PluginManagerBase componentResolver;
    /**
     * Answers receiver queries, stopped-package checks and vuid lookups while a broadcast is being
     * resolved.
     */
    private com.dralerio.droidplugin.pm.PluginPackageManagerImpl pluginManager;
    private Context context;

    BroadcastCenter(Context context, com.dralerio.droidplugin.pm.PluginPackageManagerImpl pluginManager, PluginManagerBase componentResolver) {
        this.context = context;
        this.pluginManager = pluginManager;
        this.componentResolver = componentResolver;

        // The thread must be started before getLooper is called, since HandlerThread.getLooper
        // returns null for a thread that is not alive.
        this.thread = new HandlerThread("broadcast");
        this.thread.start();
        this.handler = new BroadcastHandler(this.thread.getLooper());
    }

    /**
     * Describes one receiver. Records built in handleBroadcast hold activityInfo, a null filter,
     * pid -1 and no binder. Records built in addRegisterReceiver hold a filter, binder, pid and
     * permission, but no activityInfo.
     */
    private static class ReceiverRecord {
        private ActivityInfo activityInfo;
        private IBinder binder;
        private String permission;
        int pid;
        private String processName;
        private IntentFilter filter;
        private String receiverName;
        private String packageName;

        public void setActivityInfo(ActivityInfo activityInfo){
            this.activityInfo = activityInfo;
        }

        public ActivityInfo getActivityInfo(){
            return  this.activityInfo;
        }

        IBinder getBinder() {
            return binder;
        }

        void setBinder(IBinder binder) {
            this.binder = binder;
        }

        /**
         * Static records have no binder, so this is false for them, and performDynamicReceive
         * skips them. It is also false once the remote process holding the binder has died.
         */
        boolean isReceiverAlive() {
            return binder != null && binder.isBinderAlive();
        }

        void setPermission(String permission) {
            this.permission = permission;
        }

        String getPermission() {
            return this.permission;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public String getProcessName() {
            return processName;
        }

        public void setProcessName(String processName) {
            this.processName = processName;
        }

        public IntentFilter getFilter() {
            return filter;
        }

        public void setFilter(IntentFilter filter) {
            this.filter = filter;
        }

        String getReceiverName() {
            return receiverName;
        }

        void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * When a runtime receiver is registered, its filter is checked against these actions to decide
     * whether to replay the current sticky value for it.
     */
    private  Intent[] systemIntents = {
            new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION),
            new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION),
            new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION),
            new Intent(android.content.Intent.ACTION_BATTERY_CHANGED),
            new Intent(android.content.Intent.ACTION_BATTERY_LOW),
            new Intent(android.content.Intent.ACTION_BATTERY_OKAY),
            new Intent("android.intent.action.ANY_DATA_STATE")
    };

    /**
     * Written by addRegisterReceiver, removeByPid and removeRegisterReceiver on caller threads,
     * and read on the handler thread by matchDynamicReceivers. Every access holds this list's
     * monitor.
     */
    private final List<ReceiverRecord> dynamicReceivers = new LinkedList<ReceiverRecord>();
    private Handler handler = null;
    private HandlerThread thread;
    /**
     * Values of Message.what understood by BroadcastHandler.
     */
    private static final int MSG_BROADCAST_BROADCAST = 1;
    private static final int MSG_BROADCAST_PROCESS_IDLE = 2;
    private static final int MSG_BROADCAST_DISPATCH_RECEIVER = 3;

    private class BroadcastHandler extends Handler {
        BroadcastHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BROADCAST_BROADCAST:
                    handleBroadcast(msg);
                    break;
                case MSG_BROADCAST_PROCESS_IDLE:
                    onIdle(true);
                    break;
                case MSG_BROADCAST_DISPATCH_RECEIVER:
                    dispatchReceiverMessage(msg);
                    break;
                default:
                    Log.i("BroadcastCenter", " unknown broadcast event");
                    break;
            }
        }
    }

    private void onIdle(boolean idle){
    }

    /**
     * Runs the delayed sticky replay queued by addRegisterReceiver, on the same thread as ordinary
     * broadcasts.
     */
    private void dispatchReceiverMessage(Message msg){
        DispatchArgs dispatchArgs = (DispatchArgs) msg.obj;
        performDynamicReceive(dispatchArgs.receiver, dispatchArgs.request);
    }

    private boolean enabled = false;

    private void handleBroadcast(Message msg) {
        // sendBroadcast sets arg1 to orderedMarker only for serialized broadcasts.
        boolean ordered = (msg.arg1 == orderedMarker);
        BroadcastRequest request = (BroadcastRequest) msg.obj;
        String callerPackage = request.callerPackage;
        int userId = request.userId;
        Intent intent = request.intent;
        String resolvedType = request.resolvedType;
        List<ResolveInfo> resolveInfos = request.resolveInfos;
        String[] permissions = request.permissions;
        // For the boot limit, packageSet maps slot index 0 or 1 to a package name, and
        // packageSetlmpritems keeps the matching priorities in descending order.
        SparseArray<String> packageSet = new SparseArray<String>();
        IBinder receiverBinder = request.receiverBinder;
        boolean initative_boot = false;
        int[] packageSetlmpritems = new int[2];
        // A request with a null intent delivers nothing at all, not even to the result binder.
        if (null != intent) {
            try {
                if(false){
                    throw  new RemoteException();
                }
                // The freshly queried list replaces the one carried by the request. If the query
                // throws RemoteException, the request's own list is used instead.
                resolveInfos = pluginManager.queryIntentReceivers(userId, intent, resolvedType, 131072);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // A boot broadcast flagged "initiative_start" is limited to at most two packages,
            // picked by the value from BootPriorityHelper.getBootPriority; a value of 0 drops the
            // package.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    && intent.getBooleanExtra("initiative_start", false)) {
                if (resolveInfos != null) {
                    initative_boot = true;
                    int i = 0;
                    for (ResolveInfo receiver : resolveInfos) {

                        // Excluded, ignored and restricted packages never get a slot, so on a
                        // limited boot they receive nothing.
                        if (HostPackageFilter.excludedPackages.contains(receiver.activityInfo.packageName))
                            continue;
                        if (HostPackageFilter.ignoredPackages.contains(receiver.activityInfo.packageName))
                            continue;
                        if(RestrictedPackages.isRestricted(receiver.activityInfo.packageName)){
                            continue;
                        }
                        // keep only the highest-priority packages, ordered by priority
                        int lmpri = com.dralerio.helper.BootPriorityHelper.getBootPriority(context,receiver.activityInfo.packageName);
                        // The first two nonzero packages fill slots 0 and 1 in priority order.
                        // After that a package takes the first slot whose value it beats, and the
                        // later slots shift down, so the last one is dropped. Example: slots [5,
                        // 3] and a new value 4 give [5, 4].
                        if(lmpri == 0){
                            continue;
                        }else if(i>=packageSetlmpritems.length){
                            for(int m  = 0; m<packageSetlmpritems.length; ++m){
                                if(lmpri > packageSetlmpritems[m]){
                                    int inx = packageSet.indexOfValue(receiver.activityInfo.packageName);
                                    if (inx == -1 || inx >= m) {
                                        for (int y = packageSetlmpritems.length - 1; y > m; --y) {
                                            packageSetlmpritems[y] = packageSetlmpritems[y - 1];
                                            packageSet.put(y, packageSet.valueAt(y - 1));
                                        }
                                        packageSetlmpritems[m] = lmpri;
                                        packageSet.put(m, receiver.activityInfo.packageName);
                                        break;
                                    }
                                }
                            }
                        }else{
                            packageSet.put(i, receiver.activityInfo.packageName);
                            packageSetlmpritems[i] = lmpri;
                            for (int y = i; y > 0 && packageSetlmpritems[y] > packageSetlmpritems[y - 1]; --y) {
                                packageSetlmpritems[y] = packageSetlmpritems[y - 1];
                                packageSetlmpritems[y - 1] = lmpri;
                                packageSet.put(y, packageSet.get(y - 1));
                                packageSet.put(y - 1, receiver.activityInfo.packageName);
                            }
                            ++i;
                        }
                    }
                }
            }

            // Runtime receivers are matched for every broadcast, whether or not it is ordered or a
            // limited boot.
            List<ReceiverRecord> dynamicItems = matchDynamicReceivers(callerPackage, intent, permissions);

            Log.i("BroadcastCenter", "handleBroadcast Intent:" + intent.toString() + " staticBroadcast resolveInfos.size:" + (resolveInfos == null ? null : resolveInfos.size()) + " dynamicItems.size:" + dynamicItems.size());
            List<ReceiverRecord> broadcastReceiverRecords = new ArrayList<ReceiverRecord>();

            if (resolveInfos != null) {
                for (ResolveInfo resolveInfo : resolveInfos) {
                    // Restricted packages are skipped here only for ordered broadcasts. On a
                    // limited boot they were already kept out of the slots.
                    if (ordered && RestrictedPackages.isRestricted(resolveInfo.activityInfo.packageName)) {
                        continue;
                    }
                    if (pluginManager.isPackageStopped(resolveInfo.activityInfo.packageName)) {
                        continue;
                    }
                    if (initative_boot) {

                        // On a limited boot where no package won a slot, every static receiver is
                        // skipped. Otherwise only receivers of the slot packages are kept.
                        if (packageSet.size() == 0) {
                            break;
                        }

                        if (packageSet.indexOfValue(resolveInfo.activityInfo.packageName) < 0) {
                            continue;
                        }

                    }

                    ReceiverRecord item = new ReceiverRecord();
                    item.setActivityInfo(resolveInfo.activityInfo);
                    item.setPackageName(resolveInfo.activityInfo.packageName);
                    item.setReceiverName(resolveInfo.activityInfo.name);
                    item.setFilter(null);
                    // A pid of -1 and a null filter mark this as a static record. It has no
                    // binder, so it is never delivered through performDynamicReceive.
                    item.setPid(-1);
                    item.setProcessName(resolveInfo.activityInfo.processName);
                    broadcastReceiverRecords.add(item);
                }
            }
            // Delivery order is the wrapped static intents first, then the runtime receivers, then
            // the caller's result binder. A RemoteException from the calls in the static loop
            // skips everything still left, including the runtime receivers and the result binder.
            try {
                for (int i = 0; i < broadcastReceiverRecords.size(); i++) {
                    ReceiverRecord targetReceiver = broadcastReceiverRecords.get(i);
                    com.dralerio.droidplugin.pm.PluginComponentInfo component = new com.dralerio.droidplugin.pm.PluginComponentInfo();
                    component.packageName = targetReceiver.getPackageName();
                    component.processName = targetReceiver.getProcessName();
                    // The stub is chosen per target package and process name.
                    ActivityInfo stubReceiverInfo = componentResolver.selectStubReceiverInfo(component);
                    // The wrapped intent names the stub class explicitly. It carries the original
                    // intent and the target's identity under fixed extra keys, so those keys must
                    // stay in step with whatever reads them.
                    Intent newIntent = new Intent();
                    newIntent.setClassName(stubReceiverInfo.packageName, stubReceiverInfo.name);
                    newIntent.putExtra("target_vuid", pluginManager.getVuidForPackage(targetReceiver.activityInfo.packageName, -1));
                    newIntent.putExtra("com.dralerio.droidplugin.OldIntent", intent);
                    newIntent.putExtra("target_info", targetReceiver.getActivityInfo());
                    newIntent.putExtra("com.dralerio.droidplugin.target.receiver.packagename", targetReceiver.getPackageName());
                    newIntent.putExtra("com.dralerio.droidplugin.target.receiver.processname", component.processName);
                    newIntent.putExtra("com.dralerio.droidplugin.peceiver", targetReceiver.getReceiverName());
                    newIntent.putExtra("com.dralerio.droidplugin.stub.receiver.processname", stubReceiverInfo.processName);
                    // Result data is attached only when sendBroadcast found it in resultExtras.
                    if (request.resultInfo != null) {
                        newIntent.putExtra("com.dralerio.droidplugin.broadcast.param", request.resultInfo);
                    }
                    Log.i("BroadcastCenter", "handleBroadcast static targetReceiver.name:" + targetReceiver.getReceiverName());
                    context.sendBroadcast(newIntent);
                }

                // Runtime receivers get the original intent, not a wrapped one.
                for (int i = 0; i < dynamicItems.size(); i++) {
                    ReceiverRecord targetReceiver = dynamicItems.get(i);
                    performDynamicReceive(targetReceiver, request);
                }

                if (receiverBinder != null) {
                    // The caller's binder is reached only after every static and runtime receiver
                    // has been handed the broadcast.
                    performBinderReceive(receiverBinder, request);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.i("BroadcastCenter", " process next broadcast completed");
        }
    }

    /**
     * Builds a proxy with IIntentReceiver.Stub.asInterface and calls performReceive on it by
     * reflection. On API 16 and lower the method takes six arguments; later versions add a
     * seventh, the sending user. Without resultInfo it sends result code 0, null data and extras,
     * not ordered, not sticky, and user 0. Every exception is caught and printed, so a failed
     * delivery never reaches the caller.
     */
    private void performBinderReceive(@NonNull IBinder binder, @NonNull BroadcastRequest request) {
        if (binder != null && binder.isBinderAlive()) {
            Intent intent = request.intent;
            try {
                Class<?> clsReceiverProxy = Class.forName("android.content.IIntentReceiver$Stub$Proxy");
                Class<?> clsReceiverStub = Class.forName("android.content.IIntentReceiver$Stub");
                Method performReceive = null;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    performReceive = clsReceiverProxy.getDeclaredMethod("performReceive", new Class[]{
                            Intent.class,
                            int.class,
                            String.class,
                            Bundle.class,
                            boolean.class,
                            boolean.class,
                    });
                } else {
                    performReceive = clsReceiverProxy.getDeclaredMethod("performReceive", new Class[]{
                            Intent.class,
                            int.class,
                            String.class,
                            Bundle.class,
                            boolean.class,
                            boolean.class,
                            int.class
                    });
                }
                Method asInterface = clsReceiverStub.getDeclaredMethod("asInterface",
                        new Class[]{
                                IBinder.class
                        });

                // For a binder that lives in this process, asInterface returns the local object
                // rather than a Proxy. Invoking the Proxy method on that object then throws, and
                // the generic catch below handles it.
                Object proxy = asInterface.invoke(null, binder);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    if (request.resultInfo != null) {
                        performReceive.invoke(proxy, intent, request.resultInfo.mResultCode, request.resultInfo.mResultData, request.resultInfo.mResultExtras,
                                request.resultInfo.mOrderedHint, request.resultInfo.mInitialStickyHint);
                    } else {
                        performReceive.invoke(proxy, intent, 0, null, null, false, false);
                    }
                } else {
                    if (request.resultInfo != null) {
                        performReceive.invoke(proxy, intent, request.resultInfo.mResultCode, request.resultInfo.mResultData, request.resultInfo.mResultExtras,
                                request.resultInfo.mOrderedHint, request.resultInfo.mInitialStickyHint, request.resultInfo.mSendingUser);
                    } else {
                        performReceive.invoke(proxy, intent, 0, null, null, false, false, 0);
                    }
                }


            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same reflective delivery as performBinderReceive, but to the binder held by a
     * record. Records whose binder is missing or dead are skipped without any log. It is called
     * from handleBroadcast and dispatchReceiverMessage, both on the handler thread.
     */
    private void performDynamicReceive(@NonNull ReceiverRecord targetReceiver, @NonNull BroadcastRequest request) {
        if (targetReceiver.isReceiverAlive()) {
            Intent intent = request.intent;
            try {
                Class<?> clsReceiverProxy = Class.forName("android.content.IIntentReceiver$Stub$Proxy");
                Class<?> clsReceiverStub = Class.forName("android.content.IIntentReceiver$Stub");
                Method performReceive = null;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    performReceive = clsReceiverProxy.getDeclaredMethod("performReceive", new Class[]{
                            Intent.class,
                            int.class,
                            String.class,
                            Bundle.class,
                            boolean.class,
                            boolean.class,
                    });
                } else {
                    performReceive = clsReceiverProxy.getDeclaredMethod("performReceive", new Class[]{
                            Intent.class,
                            int.class,
                            String.class,
                            Bundle.class,
                            boolean.class,
                            boolean.class,
                            int.class
                    });
                }
                Method asInterface = clsReceiverStub.getDeclaredMethod("asInterface",
                        new Class[]{
                                IBinder.class
                        });

                Object proxy = asInterface.invoke(null, targetReceiver.getBinder());
                Log.i("BroadcastCenter", "handleBroadcast dynamic targetReceiver.name:" + targetReceiver.getReceiverName());
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    if (request.resultInfo != null) {
                        performReceive.invoke(proxy, intent, request.resultInfo.mResultCode, request.resultInfo.mResultData, request.resultInfo.mResultExtras,
                                request.resultInfo.mOrderedHint, request.resultInfo.mInitialStickyHint);
                    } else {
                        performReceive.invoke(proxy, intent, 0, null, null, false, false);
                    }
                } else {
                    if (request.resultInfo != null) {
                        performReceive.invoke(proxy, intent, request.resultInfo.mResultCode, request.resultInfo.mResultData, request.resultInfo.mResultExtras,
                                request.resultInfo.mOrderedHint, request.resultInfo.mInitialStickyHint, request.resultInfo.mSendingUser);
                    } else {
                        performReceive.invoke(proxy, intent, 0, null, null, false, false, 0);
                    }
                }


            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a runtime receiver, then may queue a replay of the matching sticky system intent. A
     * repeat is detected by a case-insensitive receiver name together with an equal binder
     * hashCode. The same name with a different binder adds a second record.
     */
    void addRegisterReceiver(int pid, String packageName, String targetProcessName, IntentFilter filter, IBinder binder, String receiverName, String permission) {
        Log.i("BroadcastCenter", "addRegisterReceiver,pid=%d  packageName=%s targetProcessName=%s  receiverName=%s",
                pid, packageName, targetProcessName, receiverName);
        synchronized (dynamicReceivers) {
            for (ReceiverRecord w : dynamicReceivers) {
                if (w.getReceiverName().equalsIgnoreCase(receiverName)) {
                    if (w.getBinder() != null && binder.hashCode() == w.getBinder().hashCode()) {
                        // 防止重复注册
                        return;
                    }
                }
            }
            ReceiverRecord newReceiver = new ReceiverRecord();
            newReceiver.setPid(pid);
            newReceiver.setPackageName(packageName);
            newReceiver.setProcessName(targetProcessName);
            newReceiver.setFilter(filter);
            newReceiver.setReceiverName(receiverName);
            newReceiver.setBinder(binder);
            newReceiver.setPermission(permission);
            dynamicReceivers.add(newReceiver);
            //report dynamic receiver to app now
            for (Intent intent : systemIntents) {
                // IntentFilter.match returns a negative code on mismatch, so a positive result
                // means the action and type match. Data and categories are passed as null here.
                if(0 < filter.match(intent.getAction(), intent.getType(), null, null, null, null)) {
                    // Registering a null receiver only returns the current sticky intent matching
                    // the filter, or null when there is none.
                    Intent i = context.registerReceiver(null, filter);
                    if (i != null) {
                        Log.i("BroadcastCenter", "register system " + i);
                        Message msg = Message.obtain();
                        msg.what = MSG_BROADCAST_DISPATCH_RECEIVER;
                        BroadcastRequest request = new BroadcastRequest();
                        // With userId -1 and no resultInfo, the replay is delivered with result
                        // code 0 and null result data.
                        request.userId = -1;
                        request.intent = i;
                        DispatchArgs args = new DispatchArgs();
                        args.request = request;
                        args.receiver = newReceiver;
                        msg.obj = args;
                        // The one-second delay and the break below mean each registration gets at
                        // most one replay, queued on the handler thread after the record is
                        // already in the list.
                        handler.sendMessageDelayed(msg, 1000);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Drops every record registered from one process. The loop walks backwards so that removing by
     * index does not skip the next element.
     */
    void removeByPid(int pid) {
        synchronized (dynamicReceivers) {
            for (int i = dynamicReceivers.size() - 1; i >= 0; --i) {
                ReceiverRecord w = dynamicReceivers.get(i);
                if (w.getPid() == pid) {
                    dynamicReceivers.remove(i);
                }
            }
        }
    }

    /**
     * Removes at most one record: the one latest in the list whose name and package match
     * case-insensitively and whose binder is the same object. Unlike the duplicate check in
     * addRegisterReceiver, the binder is compared by reference here.
     */
    void removeRegisterReceiver(String packageName, String receiverName, IBinder binder) {
        synchronized (dynamicReceivers) {

            for (int i = dynamicReceivers.size() - 1; i >= 0; --i) {
                ReceiverRecord w = dynamicReceivers.get(i);
                if (w.getReceiverName().equalsIgnoreCase(receiverName) && w.getPackageName().equalsIgnoreCase(packageName)) {
                    if (w.getBinder() == binder) {
                        dynamicReceivers.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matches on action only, through matchAction, so types, data and categories in the filter are
     * ignored. With no permissions on the broadcast, every action match is returned. Otherwise a
     * receiver without a permission still matches, and one with a permission must equal a
     * broadcast permission, ignoring case (for example "a" matches {"A"}). The result is a
     * separate list, so handleBroadcast delivers after the lock is released.
     */
    private List<ReceiverRecord> matchDynamicReceivers(String callerPackage, @NonNull Intent intent, String[] permissions) {
        List<ReceiverRecord> dm = new ArrayList<ReceiverRecord>();
        synchronized (dynamicReceivers) {

            for (ReceiverRecord item : dynamicReceivers) {
                if (item.getFilter().matchAction(intent.getAction())) {
                    if (permissions != null && permissions.length > 0) {
                        if (item.getPermission() == null) {
                            dm.add(item);
                        } else {
                            for (String permission : permissions) {
                                if (item.getPermission().equalsIgnoreCase(permission)) {
                                    dm.add(item);
                                    break;
                                }
                            }
                        }
                    } else {
                        dm.add(item);
                    }
                }
            }
        }
        return dm;
    }

    /**
     * Carries one broadcast from sendBroadcast to the handler thread. resultInfo stays null unless
     * the caller passed result extras.
     */
    private static class BroadcastRequest {
        private IBinder receiverBinder;
        private String callerPackage;
        private int userId;
        private Intent intent;
        private String resolvedType;
        private List<ResolveInfo> resolveInfos;
        private PendingResultInfo resultInfo;
        private String[] permissions;
    }

    /**
     * Only queues the work and always returns 0 before any receiver runs. The request's
     * resolveInfos are used only when the fresh query in handleBroadcast throws RemoteException.
     */
    public int sendBroadcast(int userId, Intent intent, IBinder receiver, String resolvedType, List<ResolveInfo> resolveInfos, Bundle resultExtras, String[] permissions, boolean serialized) {
        Message msg = Message.obtain();
        msg.what = MSG_BROADCAST_BROADCAST;
        msg.arg1 = serialized ? orderedMarker : 0;
        BroadcastRequest request = new BroadcastRequest();
        request.userId = userId;
        request.intent = intent;
        request.resolvedType = resolvedType;
        request.resolveInfos = resolveInfos;
        request.permissions = permissions;
        request.receiverBinder = receiver;
        if (resultExtras != null) {
            // The class loader is set first so that the PendingResultInfo parcelable can be
            // rebuilt from the bundle.
            resultExtras.setClassLoader(context.getClassLoader());
            request.resultInfo = (PendingResultInfo) resultExtras.getParcelable("com.dralerio.droidplugin.broadcast.param");
        }
        msg.obj = request;
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Marks an ordered broadcast in Message.arg1. An unordered one is sent with 0, so this must
     * stay nonzero.
     */
    private int orderedMarker = 1;

}
