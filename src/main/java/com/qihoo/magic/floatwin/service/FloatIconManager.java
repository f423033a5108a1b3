/*
 * Manages a floating icon and a larger float window in the application context, driven by
 * broadcasts, screen-mode changes and package-private calls. The constructor registers a dismiss
 * receiver and a badge receiver, and subscribes to ScreenModeMonitor unless launcher-only mode is
 * on; unregisterReceivers undoes this. iconView is created lazily and guarded by LOCK. dismissIcon
 * does not touch the view: it broadcasts ACTION_FLOAT_ICON_DISMISS and drops the reference, so the
 * next show builds a fresh FloatIcon with the current style. iconMode and iconStyle cache
 * FloatWinPrefs values, and the change methods write them through before acting.
 */
package com.qihoo.magic.floatwin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.floatwin.view.FloatIcon;

import magic.BroadcastBuilder;
import magic.DebugSwitch;
import magic.FloatIconMode;
import magic.FloatIconWindow;
import magic.FloatPrefs;
import magic.FloatWinPrefs;
import magic.IconStyle;
import magic.IntentExtras;
import magic.ReceiverUtil;
import magic.ScreenMode;
import magic.ScreenModeListener;
import magic.ScreenModeMonitor;
import magic.TopActivityFinder;

public class FloatIconManager implements ScreenModeListener {
    /**
     * Static, so it is shared by every instance; it guards iconView's creation, clearing and calls
     * on it, but not bigWindow.
     */
    private static final Object LOCK = new Object();
    private IconStyle iconStyle;
    private FloatIconMode iconMode;
    private FloatIcon iconView;
    private FloatIconWindow bigWindow;
    /**
     * Only hides the big window and keeps the reference, so a later showBigWindow reuses the same
     * window object.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action)) {
                if (action.equals("ACTION_FLOAT_PAGE_DISMISS")) {
                    if(bigWindow != null) {
                        bigWindow.dismiss();
                    }
                }
            }
        }
    };
    /**
     * Before the FIRST_NOTIFICATION flag is set, the sender's package name goes to the first-tip
     * display; afterwards target_count toggles the red dot, e.g. 3 enables it and 0 or a missing
     * extra disables it.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(DebugSwitch.DEBUG) {
                Log.d("floatwin", "onReceive: action = " + action);
            }

            if(!TextUtils.isEmpty(action)) {
                if (action.equals("com.qihoo.lanrovex.badge_change")) {
                    if(!FloatPrefs.getFlag(FloatPrefs.PrefKey.FIRST_NOTIFICATION)) {
                        String packageName = IntentExtras.getStringExtraSafe(intent, "package_name");
                        FloatIconManager.this.updateBadgePackage(packageName);
                    } else {
                        int targetCount = IntentExtras.getIntExtraSafe(intent, "target_count", 0);
                        FloatIconManager.this.setBadgeEnabled(targetCount > 0);
                    }
                }
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so the context is already set when the
     * receivers are registered.
     */
    private final Context context = DockerApplication.getAppContext();

    FloatIconManager() {
        ReceiverUtil.registerReceiver(this.context, null, this.dismissReceiver, "ACTION_FLOAT_PAGE_DISMISS");
        ReceiverUtil.registerReceiver(this.context, "package", this.badgeReceiver, "com.qihoo.lanrovex.badge_change");
        // In launcher-only mode the monitor is stopped and this listener removed, so screen-mode
        // changes never show or hide the icon.
        if(!FloatWinPrefs.isOnlyLauncherMode()) {
            ScreenModeMonitor.start();
            ScreenModeMonitor.registerListener(this);
        } else {
            ScreenModeMonitor.stop();
            ScreenModeMonitor.unregisterListener(this);
        }


    }

    void unregisterReceivers() {
        // Dismisses the icon first, while its dismiss broadcast can still be sent, and only then
        // removes the receivers and listener.
        this.dismissIcon();
        ReceiverUtil.unregisterReceiver(this.context, this.dismissReceiver);
        ReceiverUtil.unregisterReceiver(this.context, this.badgeReceiver);
        ScreenModeMonitor.unregisterListener(this);
    }

    void showBigWindow() {
        if(this.context != null) {
            // The icon is hidden before the big window shows, so both are never visible together;
            // the window is built once and reused until dismissBigWindow clears it.
            this.dismissIcon();
            if(this.bigWindow == null) {
                this.bigWindow = new FloatIconWindow(this.context);
            }

            this.bigWindow.show();
        }
    }

    void dismissBigWindow() {
        if(this.bigWindow != null) {
            this.bigWindow.dismiss();
        }

        // Cleared so the next showBigWindow builds a new window.
        this.bigWindow = null;
    }

    void showIcon(String lastPkg) {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "showIcon");
        }

        if(ScreenModeMonitor.isFullScreenMode()) {
            if(DebugSwitch.DEBUG) {
                Log.d("floatwin", "showIcon isFullScreenMode is true");
            }

            // With auto-hide on (the default), full-screen mode blocks showing; with it off,
            // showing continues.
            if(FloatPrefs.getBoolean(FloatPrefs.PrefKey.AUTO_HIDE_FULL_SCREEN, true)) {
                return;
            }
        }

        // While the big window is visible, the request is ignored apart from the log.
        if(this.isBigWindowShown()) {
            if(DebugSwitch.DEBUG) {
                Log.d("floatwin", "showIcon isBigWindowShown() is true");
            }

        } else {
            // Re-reads both preferences on every show so changes made elsewhere take effect.
            this.iconMode = FloatIconMode.fromValue(FloatWinPrefs.getFloatIconMode());
            this.iconStyle = IconStyle.fromValue(FloatWinPrefs.getFloatIconStyle());
            if(this.context != null) {
                // Errors from building or showing the view are swallowed and logged only in debug
                // builds, so a failed show leaves no trace in release.
                try {
                    synchronized(LOCK) {
                        if(this.iconView == null) {
                            // The style is fixed at construction; a new style only appears after
                            // dismissIcon clears this reference.
                            this.iconView = new FloatIcon(this.context, this.iconStyle);
                        }

                        this.iconView.showIcon(lastPkg);
                    }
                } catch (Exception e) {
                    if(DebugSwitch.DEBUG) {
                        Log.d("floatwin", e.toString());
                    }
                }
            }

        }
    }

    void dismissIcon() {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "dismissIcon");
        }

        (new BroadcastBuilder()).setAction("ACTION_FLOAT_ICON_DISMISS").send(this.context);
        synchronized(LOCK) {
            this.iconView = null;
        }

    }

    boolean isBigWindowShown() {
        // False both when no window exists and when one exists but is hidden.
        return this.bigWindow != null && this.bigWindow.isShowing();
    }

    /**
     * Saves the mode, then acts on it: ANYWHERE shows the icon if the app is not in the foreground
     * and starts monitoring screen mode; any other mode hides the icon and stops monitoring.
     */
    void changeIconMode(int style) {
        if(DebugSwitch.DEBUG) {
            // These logs print the cached values from before the change.
            Log.d("floatwin", "FloatIconManager.changeIconStyle(), style = " + this.iconStyle);
            Log.d("floatwin", "FloatIconManager.changeIconMode(), mode = " + this.iconMode);
        }

        FloatWinPrefs.setFloatIconMode(style);
        this.iconMode = FloatIconMode.fromValue(style);
        if(this.iconMode == FloatIconMode.ANYWHERE) {
            if(!TopActivityFinder.isAppInForeground()) {
                this.showIcon("");
            }

            ScreenModeMonitor.start();
            ScreenModeMonitor.registerListener(this);
        } else {
            this.dismissIcon();
            ScreenModeMonitor.unregisterListener(this);
            ScreenModeMonitor.stop();
        }

    }

    void changeIconStyle(int style) {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "FloatIconManager.changeIconStyle(), style = " + this.iconStyle);
            Log.d("floatwin", "FloatIconManager.changeIconMode(), mode = " + this.iconMode);
        }

        FloatWinPrefs.setFloatIconStyle(style);
        this.iconStyle = IconStyle.fromValue(style);
        // Dismissing first forces the next showIcon to build a FloatIcon with the new style; it is
        // shown again only for ANYWHERE mode with the app in the background.
        this.dismissIcon();
        if(this.iconMode == FloatIconMode.ANYWHERE && !TopActivityFinder.isAppInForeground()) {
            this.showIcon("");
        }

    }

    void reloadConfig() {
        this.iconStyle = IconStyle.fromValue(FloatWinPrefs.getFloatIconStyle());
        this.iconMode = FloatIconMode.fromValue(FloatWinPrefs.getFloatIconMode());
    }

    /**
     * A true value with a null context takes the else branch and hides a visible icon. Unlike
     * dismissIcon, hiding here calls the view directly and keeps the reference for reuse.
     */
    void setFloatIconEnabled(boolean enabled) {
        FloatWinPrefs.setFloatIconEnabled(enabled);
        if(enabled && this.context != null) {
            // When enabled but the mode is not ANYWHERE, or the app is in the foreground, nothing
            // is shown.
            if(this.iconMode == FloatIconMode.ANYWHERE && !TopActivityFinder.isAppInForeground()) {
                synchronized(LOCK) {
                    if(this.iconView == null) {
                        this.iconView = new FloatIcon(this.context, this.iconStyle);
                    }

                    if(!this.iconView.isShown()) {
                        this.iconView.showIcon("");
                    }
                }
            }
        } else {
            synchronized(LOCK) {
                if(this.iconView != null && this.iconView.isShown()) {
                    this.iconView.dismiss();
                }
            }
        }

    }

    /**
     * These static helpers only broadcast; FloatService's receiver handles the show actions, and
     * the page-dismiss action also reaches dismissReceiver here.
     */
    public static void sendShowIconMsg(Context context) {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "sendMsg2ShowIcon");
        }

        (new BroadcastBuilder()).setAction("ACTION_FLOAT_ICON_SHOW").send(context);
    }

    public static void sendDismissPageMsg(Context context) {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "sendMsg2DismissPage");
        }

        (new BroadcastBuilder()).setAction("ACTION_FLOAT_PAGE_DISMISS").send(context);
    }

    public static void sendShowPageMsg(Context context) {
        if(DebugSwitch.DEBUG) {
            Log.d("floatwin", "sendMsg2ShowPage");
        }

        (new BroadcastBuilder()).setAction("ACTION_FLOAT_PAGE_SHOW").send(context);
    }

    @Override
    public void onScreenModeChange(ScreenMode mode) {
        if(DebugSwitch.DEBUG) {
            Log.d("fw-sm", "onScreenModeChange");
        }

        // Ignored while FLOAT_ICON_ENABLED is false (default true) or in launcher-only mode. Full
        // screen hides the icon only if auto-hide is on; normal mode shows it only if the app is
        // in the background.
        if(FloatPrefs.getBoolean(FloatPrefs.PrefKey.FLOAT_ICON_ENABLED, true)) {
            if(!FloatWinPrefs.isOnlyLauncherMode()) {
                if(mode == ScreenMode.FULL_SCREEN) {
                    if(FloatPrefs.getBoolean(FloatPrefs.PrefKey.AUTO_HIDE_FULL_SCREEN, true)) {
                        this.dismissIcon();
                    }
                } else if(mode == ScreenMode.NORMAL && !TopActivityFinder.isAppInForeground()) {
                    this.showIcon("");
                }
            }
        }

    }

    /**
     * A tip for an icon that is not shown is dropped rather than queued.
     */
    private void updateBadgePackage(String pkg) {
        synchronized(LOCK) {
            if(this.iconView != null && this.iconView.isShown()) {
                this.iconView.showFirstTip(pkg);
            }

        }
    }

    private void setBadgeEnabled(boolean enabled) {
        // The preference is written even when no icon is visible.
        FloatWinPrefs.setFloatIconRedDot(enabled);
        synchronized(LOCK) {
            if(this.iconView != null && this.iconView.isShown()) {
                this.iconView.showSide(enabled);
            }

        }
    }

    /**
     * Clears tips only on an icon that is currently shown.
     */
    void refreshIconView() {
        synchronized(LOCK) {
            if(this.iconView != null && this.iconView.isShown()) {
                this.iconView.dismissTips();
            }

        }
    }
}
