/*
 * Hosts a FloatIconManager and passes requests from a binder interface, broadcasts and internal
 * calls onto a Handler. Request methods post numbered messages, and handleMessage runs each one on
 * the manager. Before posting, each method removes pending messages of the same kind, and for
 * show/dismiss pairs the opposite kind too, so only the latest request runs. onBind hands out the
 * binder only for ACTION_BIND_FROM_FLOAT_WIN. onDestroy tears down receivers and queued messages,
 * and may end the process.
 */
package com.qihoo.magic.floatwin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.qihoo.magic.DockerApplication;

import magic.ClickTimer;
import magic.DebugSwitch;
import magic.FloatWinInterface;
import magic.FloatWinPrefs;
import magic.MessageCallback;
import magic.ProcessType;
import magic.ReceiverUtil;
import magic.TopActivityFinder;

public class FloatService extends Service implements MessageCallback {
    private Context context;
    private Handler handler;
    private FloatIconManager iconManager;
    /**
     * Binder calls arrive on binder threads and are sent through the handler, except the getters
     * and isBigWindowShown and refreshIconView, which call straight in. The binder's
     * changeIconMode posts message 8 (style) and its changeIconStyle posts message 9 (mode).
     */
    private final FloatWinInterface.Stub binder = new FloatWinInterface.Stub() {
        @Override
        public void showIcon(String lastPkg) {
            FloatService.this.showIcon(lastPkg);
        }

        @Override
        public void dismissIcon() {
            FloatService.this.dismissIcon();
        }

        @Override
        public void showBigWindow() {
            FloatService.this.showBigWindow();
        }

        @Override
        public void dismissBigWindow() {
            FloatService.this.dismissBigWindow();
        }

        @Override
        public void changeIconMode(int style) {
            if(DebugSwitch.DEBUG) {
                Log.d("floatwin", "style=" + style);
            }
            FloatService.this.changeIconStyle(style);
        }

        @Override
        public int getIconStyle() {
            return FloatWinPrefs.getFloatIconStyle();
        }

        @Override
        public void setBadgeEnabled(boolean enabled) {
            // This badge flag goes to ClickTimer, not to the icon manager's red dot.
            ClickTimer.setEnabled(enabled);
        }

        @Override
        public boolean isBigWindowShown() {
            return iconManager.isBigWindowShown();
        }

        @Override
        public void changeIconStyle(int mode) {
            FloatService.this.changeIconMode(mode);
        }

        @Override
        public int getIconMode() {
            return FloatWinPrefs.getFloatIconMode();
        }

        @Override
        public void setFloatIconEnabled(boolean enabled) {
            FloatService.this.setFloatIconEnabled(enabled);
        }

        @Override
        public void refreshIconView() {
            iconManager.refreshIconView();
        }
    };
    /**
     * Receives the broadcasts sent by FloatIconManager's static helpers and routes them into the
     * same handler path; an icon-show broadcast carries no package, so the empty string is passed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("ACTION_FLOAT_PAGE_DISMISS".equals(action)) {
                FloatService.this.dismissBigWindow();
            } else if("ACTION_FLOAT_PAGE_SHOW".equals(action)) {
                FloatService.this.showBigWindow();
            } else if("ACTION_FLOAT_ICON_SHOW".equals(action)) {
                FloatService.this.showIcon("");
            }

        }
    };

    public void onCreate() {
        super.onCreate();
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "FloatService.onCreate()");
        }

        this.context = DockerApplication.getAppContext();
        // setup runs after the context is set because receiver registration uses it.
        this.setup();
    }

    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "onBind(), action = " + action);
        }

        // For any other action null is returned, so that client gets no binder.
        IBinder binder = null;
        // only the float window gets the binder
        if("ACTION_BIND_FROM_FLOAT_WIN".equals(action)) {
            if(this.iconManager != null) {
                // Refreshes the cached mode and style, which the float window may have changed
                // through preferences.
                this.iconManager.reloadConfig();
            }

            binder = this.binder;
        }

        return binder;
    }

    public void onDestroy() {
        super.onDestroy();
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "FloatService.onDestroy()");
        }

        this.shutdown();
    }

    private void shutdown() {
        if(this.iconManager != null) {
            this.iconManager.unregisterReceivers();
            this.iconManager = null;
        }

        // Pending messages are dropped after the manager is released; handleMessage also ignores
        // messages while iconManager is null.
        this.clearMessages();
        ReceiverUtil.unregisterReceiver(this.context, this.receiver);
        // the process is not needed while the float icon is disabled
        if(!FloatWinPrefs.isFloatIconEnabled(this.context) && !ProcessType.isMainProcess()) {
            System.exit(0);
        }

    }

    private void setup() {
        this.ensureIconManager();
        if(this.handler == null) {
            // The no-argument Handler binds to the looper of the thread running onCreate, so all
            // manager calls run on that one thread.
            this.handler = new Handler() {
                public void handleMessage(Message msg) {
                    FloatService.this.handleMessage(msg);
                }
            };
        }

        ReceiverUtil.registerReceiver(this.context, null, this.receiver, "ACTION_FLOAT_PAGE_DISMISS", "ACTION_FLOAT_PAGE_SHOW", "ACTION_FLOAT_ICON_SHOW");
    }

    private void ensureIconManager() {
        if(this.iconManager == null) {
            this.iconManager = new FloatIconManager();
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // Starts true; message 10 turns it false for any arg1 other than 1, e.g. arg1 0 gives
        // false.
        boolean enabled = true;
        if(this.iconManager != null) {
            // Codes: 1 shows the icon, 2 hides it, 3 shows the big window, 4 hides it, 8 sets the
            // style, 9 sets the mode, 10 sets enabled; other codes are ignored.
            switch(msg.what) {
                case 1:
                    if(DebugSwitch.DEBUG) {
                        Log.d("floatwin", "handle MSG_SHOW_FLOAT_ICON");
                    }

                    this.iconManager.showIcon(msg.getData().getString("lastPkg"));
                    break;
                case 2:
                    this.iconManager.dismissIcon();
                    break;
                case 3:
                    this.iconManager.showBigWindow();
                    break;
                case 4:
                    this.iconManager.dismissBigWindow();
                    break;
                case 8:
                    if(DebugSwitch.DEBUG) {
                        Log.d("floatwin", "set icon style, style = " + msg.arg1);
                    }

                    this.iconManager.changeIconStyle(msg.arg1);
                    break;
                case 9:
                    if(DebugSwitch.DEBUG) {
                        Log.d("floatwin", "set icon mode, mode = " + msg.arg1);
                    }

                    this.iconManager.changeIconMode(msg.arg1);
                    break;
                case 10:
                    if(msg.arg1 != 1) {
                        enabled = false;
                    }

                    this.iconManager.setFloatIconEnabled(enabled);
            }
        }

    }

    void showIcon(String lastPkg) {
        // Foreground is checked at request time, so a show while the app is in front is dropped.
        // Removing both 1 and 2 lets the last request win: a queued dismiss followed by a show
        // runs only the show.
        if(!TopActivityFinder.isAppInForeground() && this.handler != null) {
            this.handler.removeMessages(2);
            this.handler.removeMessages(1);
            Bundle bundle = new Bundle();
            bundle.putString("lastPkg", lastPkg);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }

    void dismissIcon() {
        if(this.handler != null) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessage(2);
        }
    }

    void showBigWindow() {
        if(this.handler != null) {
            this.handler.removeMessages(4);
            this.handler.removeMessages(3);
            this.handler.sendEmptyMessage(3);
        }
    }

    void dismissBigWindow() {
        if(this.handler != null) {
            this.handler.removeMessages(3);
            this.handler.removeMessages(4);
            this.handler.sendEmptyMessage(4);
        }
    }

    /**
     * Covers codes 1 to 4, 8 and 9.
     */
    void clearMessages() {
        if(this.handler != null) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
            this.handler.removeMessages(3);
            this.handler.removeMessages(4);
            this.handler.removeMessages(9);
            this.handler.removeMessages(8);
        }
    }

    void changeIconStyle(int style) {
        if(this.handler != null) {
            this.handler.removeMessages(8);
            // The style travels in arg1; removing pending 8 first means only the last of several
            // quick changes is applied.
            Message.obtain(this.handler, 8, style, 0).sendToTarget();
        }
    }

    void changeIconMode(int mode) {
        if(this.handler != null) {
            this.handler.removeMessages(9);
            Message.obtain(this.handler, 9, mode, 0).sendToTarget();
        }
    }

    void setFloatIconEnabled(boolean enabled) {
        if(this.handler != null) {
            this.handler.removeMessages(10);
            // The boolean is encoded in arg1 as 1 or 0 and decoded by case 10 in handleMessage.
            Message.obtain(this.handler, 10, enabled?1:0, 0).sendToTarget();
        }
    }
}
