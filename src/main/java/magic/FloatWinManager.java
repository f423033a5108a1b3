/*
 * Drives a floating icon, drawn by a bound FloatService, from screen, foreground-activity,
 * home-key and enable-toggle signals. start() creates the EventDispatcher and registers the
 * enable-change receiver. If the icon is enabled, it also registers the activity monitor, the
 * screen receiver and the home-key watcher. Each signal becomes a FloatEvent, which
 * EventDispatcher maps to a FloatStatus from the foreground component. That status is applied to
 * the service (launcher flag, icon, page) and then decides whether to bind now or schedule a
 * delayed unbind. Delayed unbinds and binder-death recovery both run through the handler, which
 * shares the floatService field with the binding callbacks.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.floatwin.service.FloatService;

public final class FloatWinManager implements MessageCallback, ActivityChangeListeners.ActivityChangeListener {

    /**
     * Used for receiver registration, binding, preferences and foreground lookups.
     */
    private final Context context;
    /**
     * Created in start(). sendEvent returns early while this is null, but onScreenOff,
     * onTopActivityChanged and handleMessage call it directly, so start() must run before those
     * paths.
     */
    private EventDispatcher client;
    /**
     * Non-null only between enabling and disabling the home monitor; toggleHomeMonitor(false)
     * unregisters it and clears it.
     */
    private HomeKeyWatcher homeKeyMonitor;
    /**
     * Proxy to the bound service, or null when not bound. It is set in onServiceConnected and
     * cleared on unbind, on binder death and on any exception from a service call, so every use
     * checks it for null.
     */
    private FloatWinInterface floatService;

    /**
     * Turns activity, screen and home-key monitoring on or off together. A missing extra counts as
     * disabled.
     */
    private final BroadcastReceiver enableChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("com.qihoo.magic.fw_enable_change")) {
                boolean enabled = intent.getBooleanExtra("fw_enabled", false);
                toggleActivityMonitor(enabled);
                toggleHomeMonitor(enabled);
                toggleScreenMonitor(enabled);
                if (!enabled) {
                    // Disabling does not unbind at once: the service stays bound for
                    // UNBIND_TIMEOUT ms, and nothing is scheduled if it is not bound.
                    scheduleUnbind();
                }
            }
        }
    };

    /**
     * Registered by start() or toggleScreenMonitor, and routes the two screen broadcasts to their
     * handlers.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    onScreenOn();
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    onScreenOff();
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "FloatService connected.");
            }

            // EVENT_INIT is sent as soon as the proxy exists, so a freshly bound service gets the
            // current launcher flag and icon state without waiting for the next signal.
            floatService = FloatWinInterface.FloatWinCallback.asInterface(binder);
            if (floatService != null) {
                try {
                    sendEvent(FloatEvent.EVENT_INIT);
                    // The death callback only posts MSG_DO_RECOVERY, so clearing the proxy and
                    // re-resolving the status happen in handleMessage rather than inside the
                    // callback.
                    binder.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            if (DebugSwitch.debug) {
                                Log.d("floatwin", "binder died");
                            }
                            handler.sendEmptyMessage(MSG_DO_RECOVERY);
                        }
                    }, 0);
                } catch (RemoteException e) {
                    if (DebugSwitch.debug) {
                        Log.d("floatwin", e.toString());
                    }
                }
            }
        }

        // Only logs: floatService is not cleared here, and the death recipient's recovery message
        // does that reset.
        public void onServiceDisconnected(ComponentName className) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "onServiceDisconnected(" + className.getClassName() + ")");
            }
        }
    };

    /**
     * Posted by scheduleUnbind and removed by cancelUnbind. Only one pending unbind exists at a
     * time.
     */
    private final static int MSG_DO_UNBIND = 1;
    /**
     * Posted from the binder death recipient.
     */
    private static final int MSG_DO_RECOVERY = 2;
    /**
     * Takes this manager as its MessageCallback, and both message codes above are queued on it.
     */
    private final MessageDispatch.MessageHandler handler = new MessageDispatch.MessageHandler<>(this);

    public FloatWinManager(Context context) {
        this.context = context;
    }

    /**
     * The client is created before any receiver or monitor is registered, so events raised during
     * registration have a dispatcher. The enable-change receiver is always registered so the icon
     * can be switched on later, while screen and activity monitoring start only when it is already
     * enabled.
     */
    public void start() {
        client = new EventDispatcher();
        ReceiverUtil.registerReceiver(context, null, enableChangeReceiver, "com.qihoo.magic.fw_enable_change");
        boolean enabled = FloatWinPrefs.isFloatIconEnabled(context);
        if (enabled) {
            ActivityChangeMonitor.register(this);
            ReceiverUtil.registerReceiver(context, null, screenReceiver, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        }
        // With enabled false, homeKeyMonitor is still null here, so this call does nothing.
        toggleHomeMonitor(enabled);
        // Runs on every start while the SECOND_NEW flag is unset, so the stored install time is
        // the latest start before that flag gets set.
        if (!FloatPrefs.getFlag(FloatPrefs.PrefKey.SECOND_NEW)) {
            FloatPrefs.putLong(FloatPrefs.PrefKey.INSTALL_TIME, System.currentTimeMillis());
        }
    }

    private void onScreenOff() {
        // Empty names are enough because EVENT_SCREEN_OFF resolves to STATUS_SCREEN_CLOSED without
        // looking at the component.
        client.handleEvent(FloatEvent.EVENT_SCREEN_OFF, "", "");
    }

    /**
     * Fills in the current foreground component. When TopActivityFinder returns null, empty names
     * are passed, and resolveStatus turns them into STATUS_IN_SELF.
     */
    private void sendEvent(FloatEvent event) {
        if (client == null) {
            return;
        }
        ComponentName topComponent = TopActivityFinder.getTopComponent(context);
        if (topComponent != null) {
            client.handleEvent(event, topComponent.getPackageName(), topComponent.getClassName());
        } else {
            client.handleEvent(event, "", "");
        }
    }

    private void onScreenOn() {
        if (ScreenUtil.isCompatMode(context)) {
            // deliver the screen-on event one second later
            com.qihoo360.mobilesafe.ipcpref.UiThreadExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEvent(FloatEvent.EVENT_SCREEN_ON);
                }
            }, 1000);
        } else {
            sendEvent(FloatEvent.EVENT_SCREEN_ON);
        }
    }

    private void onTopActivityChanged(String pkgName, String activityName) {
        // For the settings Wi-Fi warning dialog, only the float page is hidden. The dispatcher is
        // skipped, so the icon, the binding and any pending unbind stay as they were.
        if ("com.android.settings".equals(pkgName) && "com.android.settings.wifi.WifiWarningDialog".equals(activityName)) {
            try {
                if (floatService != null) {
                    floatService.hideFloatPage();
                }
            } catch (Exception e) {
                if (DebugSwitch.debug) {
                    Log.d("floatwin", e.toString());
                }
            }
        } else {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "pkgName=" + pkgName + ", activityName=" + activityName);
            }
            // Reached only after onActivityChanged has filtered out a repeat of the previous
            // package.
            client.handleEvent(FloatEvent.EVENT_TOP_ACTIVITY_CHANGE, pkgName, activityName);
        }
    }

    /**
     * Binds only while floatService is null. The proxy is filled in later by onServiceConnected,
     * which then sends EVENT_INIT.
     */
    private void bindService2() {
        if (floatService == null) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "call bindService()");
            }
            try {
                Intent service = new Intent(context, FloatService.class);
                service.setAction("ACTION_BIND_FROM_FLOAT_WIN");
                context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                if (DebugSwitch.debug) {
                    Log.d("floatwin", e.toString());
                }
            }
        }
    }

    /**
     * Removing before re-posting restarts the delay. For example, disable at t=0 s and screen off
     * at t=3 s give an unbind at t=8 s. Nothing is scheduled when no proxy is held.
     */
    private void scheduleUnbind() {
        if (floatService != null) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "unbind service 5 seconds later.");
            }
            handler.removeMessages(MSG_DO_UNBIND);
            handler.sendEmptyMessageDelayed(MSG_DO_UNBIND, UNBIND_TIMEOUT);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_DO_UNBIND) {
            doUnbind2();
        } else if (msg.what == MSG_DO_RECOVERY) {
            // The proxy is cleared first so the dispatch makes no calls on the dead binder. With
            // empty names the status is STATUS_IN_SELF, which takes no bind step. A later event
            // that resolves to AT_LAUNCHER or IN_OTHER_APP then rebinds, because floatService is
            // null.
            floatService = null;
            client.handleEvent(FloatEvent.EVENT_BINDER_DEATH, "", "");
        }
    }

    private void doUnbind2() {
        if (DebugSwitch.debug) {
            Log.d("floatwin", "call doUnbind()");
        }
        try {
            // Cleared before unbinding so later events see the service as unbound even if
            // unbindService throws. It throws when the connection is not registered, and the catch
            // absorbs that.
            floatService = null;
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", e.toString());
            }
        }
    }

    /**
     * Called for every event that resolves to a status, before linkServiceForStatus may schedule a
     * new unbind.
     */
    private void cancelUnbind() {
        handler.removeMessages(MSG_DO_UNBIND);
    }

    /**
     * Inner class, so it reads and writes the manager's floatService and context directly.
     */
    private class EventDispatcher {

        /**
         * A null status (unknown event) changes nothing. Otherwise the order matters: the pending
         * unbind is cancelled, the status is pushed to the service, and only then is binding
         * decided, which may schedule a fresh unbind.
         */
        void handleEvent(FloatEvent event, String packageName, String activityName) {
            FloatStatus status = resolveStatus(event, packageName, activityName);
            if (DebugSwitch.debug) {
                Log.d("floatwin", String.format("handleEvent(%s, %s, %s), status = %s", event, packageName, activityName, status));
            }
            if (status != null) {
                cancelUnbind();
                applyStatusToService(status);
                linkServiceForStatus(status);
            }
        }

        /**
         * All events except EVENT_SCREEN_OFF resolve the same way: a non-empty package is judged
         * by resolveComponentStatus, and an empty one gives STATUS_IN_SELF.
         */
        private FloatStatus resolveStatus(FloatEvent event, String packageName, String activityName) {
            FloatStatus status = null;
            switch (event) {
                case EVENT_SCREEN_ON: {
                    if (!TextUtils.isEmpty(packageName)) {
                        // A null class name becomes an empty string because ComponentName rejects
                        // a null class.
                        if (activityName == null) {
                            activityName = "";
                        }
                        ComponentName componentName = new ComponentName(packageName, activityName);
                        status = resolveComponentStatus(componentName);
                    } else {
                        status = FloatStatus.STATUS_IN_SELF;
                    }
                    break;
                }
                case EVENT_SCREEN_OFF: {
                    status = FloatStatus.STATUS_SCREEN_CLOSED;
                    break;
                }
                case EVENT_TOP_ACTIVITY_CHANGE: {
                    if (!TextUtils.isEmpty(packageName)) {
                        if (activityName == null) {
                            activityName = "";
                        }
                        ComponentName componentName = new ComponentName(packageName, activityName);
                        status = resolveComponentStatus(componentName);
                    } else {
                        status = FloatStatus.STATUS_IN_SELF;
                    }
                    break;
                }
                case EVENT_INIT: {
                    if (!TextUtils.isEmpty(packageName)) {
                        if (activityName == null) {
                            activityName = "";
                        }
                        ComponentName componentName = new ComponentName(packageName, activityName);
                        status = resolveComponentStatus(componentName);
                    } else {
                        status = FloatStatus.STATUS_IN_SELF;
                    }
                    break;
                }
                case EVENT_BINDER_DEATH: {
                    if (!TextUtils.isEmpty(packageName)) {
                        if (activityName == null) {
                            activityName = "";
                        }
                        ComponentName componentName = new ComponentName(packageName, activityName);
                        status = resolveComponentStatus(componentName);
                    } else {
                        status = FloatStatus.STATUS_IN_SELF;
                    }
                    break;
                }
                default: {
                    if (DebugSwitch.debug) {
                        Log.d("floatwin", "invalid type, return null.");
                    }
                    break;
                }
            }

            return status;
        }

        /**
         * The checks run in priority order. A non-interactive screen wins over everything, then
         * our own package, then a home component, and anything else counts as another app. For
         * example, the launcher package while the screen is off gives STATUS_SCREEN_CLOSED.
         */
        private FloatStatus resolveComponentStatus(ComponentName topComponent) {
            if (!FloatWinPermissionUtil.isScreenInteractive(context)) {
                return FloatStatus.STATUS_SCREEN_CLOSED;
            } else {
                if (topComponent == null) {
                    if (!FloatWinPrefs.isOnlyLauncherMode()) {
                        return FloatStatus.STATUS_IN_OTHER_APP;
                    } else {
                        return FloatStatus.STATUS_IN_SELF;
                    }
                }
                // 在我们自己启动我们自己的情况下, 也直接返回
                if (context.getPackageName().equals(topComponent.getPackageName())) {
                    return FloatStatus.STATUS_IN_SELF;
                }

                // STATUS_AT_LAUNCHER is chosen only when HomeComponentChecker recognises the
                // component as a home screen.
                if (HomeComponentChecker.isHomeComponent(context, topComponent)) {
                    return FloatStatus.STATUS_AT_LAUNCHER;
                }

                return FloatStatus.STATUS_IN_OTHER_APP;
            }
        }

        /**
         * The launcher flag is pushed for every status before the per-status icon and page
         * changes. Any exception drops the proxy, so linkServiceForStatus, called right after,
         * binds again for statuses that bind.
         */
        private void applyStatusToService(FloatStatus status) {
            try {
                if (floatService != null) {
                    floatService.setAtLauncher(status == FloatStatus.STATUS_AT_LAUNCHER);
                }
                switch (status) {
                    case STATUS_IN_SELF:
                        if (floatService != null) {
                            floatService.hideFloatPage();
                            floatService.hideIcon();
                        }
                        break;
                    case STATUS_AT_LAUNCHER:
                        // Sends the previous package only; this call does not show the icon.
                        syncPackageToService();
                        break;
                    case STATUS_SCREEN_CLOSED:
                        if (floatService != null) {
                            floatService.hideFloatPage();
                            floatService.hideIcon();
                        }
                        break;
                    case STATUS_IN_OTHER_APP:
                        if (floatService != null) {
                            floatService.hideFloatPage();
                        }
                        // In only-launcher mode the icon is hidden inside other apps. Otherwise
                        // the top package is synced and the icon is shown.
                        if (FloatWinPrefs.isOnlyLauncherMode()) {
                            if (floatService != null) {
                                floatService.hideIcon();
                            }
                        } else {
                            if (floatService != null) {
                                syncPackageToService();
                                floatService.showIcon();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                floatService = null;
                if (DebugSwitch.debug) {
                    Log.e("floatwin", "handleServiceOperation: ", e);
                }
            }
        }

        /**
         * STATUS_IN_SELF takes no step, so the current binding or pending unbind is kept.
         * AT_LAUNCHER binds when the icon is enabled and otherwise unbinds. SCREEN_CLOSED always
         * unbinds. IN_OTHER_APP unbinds in only-launcher mode and binds otherwise.
         */
        private void linkServiceForStatus(FloatStatus status) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", "[FloatWinClient] handleServiceLink: status = " + status.name());
            }
            if (status == FloatStatus.STATUS_AT_LAUNCHER) {
                if (FloatWinPrefs.isFloatIconEnabled(context)) {
                    bindService2();
                } else {
                    scheduleUnbind();
                }
            } else if (status == FloatStatus.STATUS_SCREEN_CLOSED) {
                scheduleUnbind();
            } else if (status == FloatStatus.STATUS_IN_OTHER_APP) {
                if (FloatWinPrefs.isOnlyLauncherMode()) {
                    scheduleUnbind();
                } else {
                    bindService2();
                }
            }
        }
    }

    /**
     * Called from the enable-change receiver. start() registers directly instead.
     */
    private void toggleActivityMonitor(boolean enable) {
        if (DebugSwitch.debug) {
            Log.d("floatwin", "startOrStopACMonitor: enabled = " + enable);
        }
        if (enable) {
            ActivityChangeMonitor.register(this);
        } else {
            ActivityChangeMonitor.unregister(this);
        }
    }

    /**
     * Enabling creates and registers a new watcher. Disabling unregisters and drops the current
     * one if there is one.
     */
    private void toggleHomeMonitor(boolean enable) {
        if (DebugSwitch.debug) {
            Log.d("floatwin", "startOrStopHomeMonitor: enabled = " + enable);
        }
        if (enable) {
            homeKeyMonitor = new HomeKeyWatcher(context, new HomeKeyWatcher.HomeKeyListener() {
                @Override
                public void onHomeKey() {
                    if (DebugSwitch.debug) {
                        Log.d("floatwin", "onHomeKeyPressed: ");
                    }
                    // This timestamp feeds FloatWinPrefs.getHomePressedRemaining.
                    FloatWinPrefs.recordHomePressed();
                }

                @Override
                public void onRecentApps() {
                    // ignore
                }
            });
            homeKeyMonitor.register();
        } else {
            if (homeKeyMonitor != null) {
                homeKeyMonitor.unregister();
                homeKeyMonitor = null;
            }
        }
    }

    /**
     * Enabling registers the same screenReceiver instance that start() registers when the icon is
     * enabled.
     */
    private void toggleScreenMonitor(boolean enable) {
        if (DebugSwitch.debug) {
            Log.d("floatwin", "startOrStopScreenMonitor: enabled = " + enable);
        }
        if (enable) {
            ReceiverUtil.registerReceiver(context, null, screenReceiver, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        } else {
            ReceiverUtil.unregisterReceiver(context, screenReceiver);
        }
    }

    /**
     * The type argument is not used. A change is dropped when its package equals
     * TopActivityFinder's previous package.
     */
    @Override
    public void onActivityChanged(String pkgName, String activityName, int type) {
        // 如果和前一个包名一样, 就忽略
        String previousPackage = TopActivityFinder.getPreviousPackage();
        if (previousPackage.equals(pkgName)) {
            return;
        }
        onTopActivityChanged(pkgName, activityName);
    }

    /**
     * Reports TopActivityFinder's previous package, and only while bound and enabled.
     * RemoteException is left to applyStatusToService's catch.
     */
    private void syncPackageToService() throws RemoteException {
        if (floatService != null && FloatWinPrefs.isFloatIconEnabled(context)) {
            floatService.updateTopPackage(TopActivityFinder.getPreviousPackage());
        }
    }

    /**
     * Delay in milliseconds (5 s) before a scheduled unbind runs.
     */
    private static final int UNBIND_TIMEOUT = 5 * 1000;
}
