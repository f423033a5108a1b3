/*
 * Shows the floating icon as a system overlay window and keeps it docked to the left or right
 * screen edge. The constructor measures the screen, restores the saved position for the current
 * orientation, builds the style's side view and tip view, then snaps x to an edge; showIcon adds
 * the window and resetToNormal updates or re-adds it. Window gravity is RIGHT|BOTTOM, so x counts
 * from the right edge and y from the bottom. A handler drives fading, unfading and tip hiding
 * through messages 1 to 3, and all pending messages are dropped on detach.
 */
package com.qihoo.magic.floatwin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.qihoo.magic.xposek.R;
import com.qihoo.magic.floatwin.service.FloatIconManager;

import magic.ClickTimer;
import magic.IconStyle;
import magic.DebugSwitch;
import magic.FloatPrefs;
import magic.FloatWinPrefs;
import magic.StatEvent;
import magic.MessageCallback;
import magic.MessageDispatch;
import magic.ReceiverUtil;
import magic.FloatWinPermissionUtil;
import magic.FloatWinTypeUtil;
import magic.FloatIconTouchListener;
import magic.HomeComponentChecker;
import magic.PluginLauncher;

public class FloatIcon extends FrameLayout implements MessageCallback {
    /**
     * True after a successful addView or onAttachedToWindow, false again after
     * onDetachedFromWindow; resetToNormal does nothing while it is false.
     */
    private boolean attached = false;

    /**
     * 0 means docked on the left, 1 on the right, -1 before any side has been chosen.
     */
    private int sideMode = -1;
    private IconTipView tipView;
    protected Context appContext;
    protected WindowManager.LayoutParams windowParams;
    private IconStyle style;
    private BaseFloatView sideView;
    private FloatIconTouchListener touchListener;
    private final WindowManager windowManager;
    private int orientation;
    /**
     * Static, so every FloatIcon shares the screen size last measured by a constructor or by
     * showIcon after an orientation change.
     */
    private static int screenWidth;
    private static int screenHeight;

    private void showLogoView() {
        if (sideView == null) {
            sideView = new LogoFloatView(appContext, FloatIcon.this);
        }
        // Children are rebuilt in the order tip then side view, so the side view is drawn above
        // the tip.
        removeAllViews();
        addTipView();
        addView(sideView);
    }

    private final MessageDispatch.MessageHandler handler = new MessageDispatch.MessageHandler(this);

    // 1: fade icon, 2: unfade icon, 3: hide tip, 4: unused
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            fadeIcon(true);
        } else if (msg.what == 2) {
            fadeIcon(false);
        } else if (msg.what == 3) {
            // The tip is hidden only when it is actually showing on screen.
            if (tipView != null && tipView.isShown()) {
                hideTipView();
            }
        } else if (msg.what == 4) {
        }
    }

    /**
     * Returns the live params object, not a copy; BaseFloatView changes size and flags through it.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
        return windowParams;
    }

    public WindowManager.LayoutParams getmParams() {
        return windowParams;
    }

    /**
     * 重置至正常状态
     */
    public void resetToNormal() {
        if (!attached) {
            if (DebugSwitch.DEBUG) Log.d("floatwin", "此小窗已被移除, 不再显示");
        } else {
            if (DebugSwitch.DEBUG) Log.d("floatwin", "reset2NormalState(" + toString() + ")");
            // Restoring also re-applies the side from the saved x; the window is then updated if
            // already shown or added otherwise, and window-manager errors are ignored.
            restorePosition(orientation);
            try {
                if (isShown()) {
                    windowManager.updateViewLayout(this, windowParams);
                } else {
                    windowManager.addView(this, windowParams);
                }
            } catch (Exception e) {
            }
            // Touch handling is re-enabled after every reset, including when the window call
            // threw.
            touchListener.setTouchDisabled(false);
            touchListener.setHoldOff(false);
        }
    }

    public void refreshState() {
        resetMessages();
    }

    /**
     * 点击图标，显示在图标位置相关得逻辑
     */
    public void onIconClicked() {
        FloatWinPrefs.setFloatIconRedDot(false);
        StatEvent.reportCountSecondary(StatEvent.F2_2);
        try {
            playSoundEffect(SoundEffectConstants.CLICK);
        } catch (Exception e) {
        }
        // With right gravity, x above half the screen width means the icon sits on the left half.
        postClickRunnable(windowParams.x > screenWidth / 2);
        if (style == IconStyle.ANZAI) {
        } else if (style == IconStyle.LOGO) {
            sideView.onReset();
        }
    }

    private final Runnable clickRunnable = new Runnable() {
        public void run() {
            // A click within 2000 ms of the last accepted one, as kept by ClickTimer, only shows a
            // toast and does not move the timestamp, so rapid tapping is refused until 2 s after
            // the last accepted click. Otherwise the timestamp is updated, a visible tip is
            // hidden, and the page is requested in both branches.
            long now = System.currentTimeMillis();
            if (Math.abs(now - ClickTimer.getLastClickTime()) < 2000) {
                Toast.makeText(appContext, R.string.float_win_click_too_fast, Toast.LENGTH_SHORT).show();
            } else {
                ClickTimer.setLastClickTime(now);
                if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
                    hideTipView();
                    FloatIconManager.sendShowPageMsg(appContext);
                } else {
                    FloatIconManager.sendShowPageMsg(appContext);
                }
            }
        }
    };

    /**
     * Restore x and y positions from the appropriate preference keys.
     */
    private void restorePosition(int orientation) {
        int x;
        int y;
        // Portrait and landscape positions are kept under separate keys, so each orientation
        // remembers its own spot; any orientation other than landscape reads the portrait keys.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            x = FloatPrefs.getInt(FloatPrefs.PrefKey.FLOATICON_X, -1);
            y = FloatPrefs.getInt(FloatPrefs.PrefKey.FLOATICON_Y, -1);
        } else {
            x = FloatPrefs.getInt(FloatPrefs.PrefKey.FLOATICON_X_LAND, -1);
            y = FloatPrefs.getInt(FloatPrefs.PrefKey.FLOATICON_Y_LAND, -1);
        }

        // Fall back to a default position when nothing was saved
        if (x == -1 || y == -1) {
            //noinspection SuspiciousNameCombination
            windowParams.x = 0;
            // With bottom gravity y counts up from the bottom: for a 1920 px tall screen the
            // default is 1280, putting the icon's bottom edge 640 px below the top.
            windowParams.y = screenHeight - screenHeight / 3;
        } else {
            windowParams.x = x;
            windowParams.y = y;
        }

        // Because x is measured from the right edge, x at or past half the width selects side 0
        // (left) and smaller x selects side 1 (right); with width 1080, x 600 gives side 0.
        if (windowParams.x >= screenWidth / 2) {
            applySide(0);
        } else {
            applySide(1);
        }
    }

    /**
     * Clamp horizontal position to the nearest screen edge.
     */
    private void clampToEdge() {

        if (windowParams == null) {
            return;
        }
        // A negative x is left as it is, neither snapped nor saved.
        if (windowParams.x < 0) {
            return;
        }
        int x = windowParams.x;

        // Snaps to the nearer edge. With width 1080 and a side width of 108, x 300 becomes 0,
        // flush right, and x 700 becomes 972, so x plus the icon width equals 1080, flush left.
        if (windowParams.x < screenWidth / 2 && x != 0) {
            x = 0;
        } else if (windowParams.x >= screenWidth / 2 && ((x + getWidthOnSide()) != screenWidth)) {
            x = screenWidth - getWidthOnSide();
        }

        if (x != windowParams.x) {
            if (DebugSwitch.DEBUG) {
                Log.d("floatwin", String.format("update icon x from %d to %d", windowParams.x, x));
            }

            // Save the clamped x position
            FloatPrefs.PrefKey xKey = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                    ? FloatPrefs.PrefKey.FLOATICON_X
                    : FloatPrefs.PrefKey.FLOATICON_X_LAND;

            FloatPrefs.putInt(xKey, x);
            windowParams.x = x;
        }

        // The window is only updated while the icon is shown; during construction it has not been
        // added yet, so only x and the preference change.
        if (isShown()) {
            try {
                windowManager.updateViewLayout(this, windowParams);
            } catch (Exception e) {
            }
        }
    }


    /**
     * 当前显示的位置,居左,居右
     */
    public final void applySide(int side) {
        // onLayoutChanged is an empty hook here that subclasses can override; it runs before
        // sideMode takes the new value.
        onLayoutChanged(side);
        sideMode = side;
        switch (side) {
            case 0:
                break;
            case 1:
                break;
        }

        // Only the LOGO style builds and aligns a side view; ANZAI and a null style change nothing
        // beyond sideMode. In the constructor, restorePosition runs before setStyle, so the style
        // is still null then and only sideMode is recorded.
        if (style == IconStyle.ANZAI) {

        } else if (style == IconStyle.LOGO) {
            if (sideView == null) {
                sideView = new LogoFloatView(appContext, FloatIcon.this);
            }
            applySideView(side, sideView);
        }
    }

    /**
     * 按所在一侧调整提示背景和图标对齐
     */
    private void applySideView(int side, BaseFloatView sideView) {
        // Needs tipView to exist; it is created by addTipView inside showLogoView, which setStyle
        // runs before calling applySide. Any other side, such as the initial -1, leaves both views
        // unchanged.
        switch (side) {
            case 0:
                tipView.setLeftBackground();
                sideView.alignLeft();
                break;
            case 1:
                tipView.setRightBackground();
                sideView.alignRight();
                break;
            default:
                break;
        }
    }

    public void onLayoutChanged(int side) {
    }

    private void addTipView() {
        if (tipView == null) {
            tipView = new IconTipView(appContext);
        }

        // Adds the tip only when it has no parent, so repeated calls never add it twice; it is
        // hidden first so it stays GONE until a tip is shown.
        if (!tipView.isShown() && tipView.getParent() == null) {
            hideTipView();
            addView(tipView);
        }
    }

    /**
     * Make entire icon view transparent.
     */
    public void fadeIcon(boolean isFaded) {

        if (DebugSwitch.DEBUG) Log.d("floatwin", "fade: isFade = " + isFaded);

        // ANZAI has nothing to fade; LOGO passes the state on to the side view's anchor.
        if (style == IconStyle.ANZAI) {
            ;
        } else if (style == IconStyle.LOGO && sideView != null) {
            sideView.setFaded(isFaded);
        }
    }

    public IconStyle getStyle() {
        return style;
    }

    private void setStyle(IconStyle style) {
        this.style = style;
        if (style == IconStyle.ANZAI) {
        } else if (style == IconStyle.LOGO) {
            this.showLogoView();
        }
        // Re-applies the side that restorePosition chose earlier, now that the side view and tip
        // view exist.
        applySide(sideMode);
    }

    /**
     * @return returns the icon width on edge.
     */
    public int getWidthOnSide() {
        // Used by clampToEdge to place the icon flush with the left edge; 0 is returned for ANZAI
        // or when no side view exists yet.
        if (style == IconStyle.ANZAI) {
            return 0;
        } else if (style == IconStyle.LOGO && sideView != null) {
            return sideView.getSideWidth();
        }
        return 0;
    }

    public void dismiss() {
        // Only a view with a parent, as the root of an added window has, is removed; errors from
        // removeView are only logged.
        if (this.getParent() != null) {
            try {
                windowManager.removeView(this);
                if (DebugSwitch.DEBUG) Log.d("floatwin", "[dismiss]removeView");
            } catch (Exception e) {
                if (DebugSwitch.DEBUG) Log.d("floatwin", "dismiss err");
            }
        }
    }

    private void postClickRunnable(boolean forViews) {
        // Removing before posting keeps at most one pending click run, so several taps before it
        // executes produce a single run.
        removeCallbacks(clickRunnable);
        post(clickRunnable);
    }

    public void showIcon(final String lastPkg) {
        // When already shown, only the fade and tip messages are refreshed.
        if (isShown()) {
            if (DebugSwitch.DEBUG) Log.d("floatwin", "show isShown");
            showIconMessage(lastPkg);
        } else {
            StatEvent.reportCount(StatEvent.F2_1);
            if (DebugSwitch.DEBUG) Log.d("floatwin", "floatIcon show");
            int currentOrientation = getResources().getConfiguration().orientation;
            // Screen size is re-read only when the orientation differs from the last measured one,
            // and then the saved position for the new orientation is restored.
            if (orientation != currentOrientation) {
                orientation = getResources().getConfiguration().orientation;
                DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                restorePosition(orientation);
            } else {
                // A side of 0 or 1 means a position was already restored, so only an unset side
                // falls back to resetToNormal.
                if (sideMode == 0 || sideMode == 1) {
                    ;
                } else {
                    resetToNormal();
                }
            }
            showIconMessage(lastPkg);
            showSide(FloatWinPrefs.isFloatIconRedDot());
            try {
                FloatWinPermissionUtil.adjustBottomOffset(this);
                windowManager.addView(this, windowParams);
                // attached is set here as well as in onAttachedToWindow; a failed addView leaves
                // it unchanged and is only logged.
                attached = true;
            } catch (Exception e) {
                if (DebugSwitch.DEBUG) Log.d("floatwin", "show err");
            }
        }
    }

    public FloatIcon(Context context, IconStyle style) {
        super(context);
        appContext = context;
        if (DebugSwitch.DEBUG) Log.d("floatwin", "new FloatIcon()");

        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        int layoutParamsType = FloatWinTypeUtil.getWindowType();
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath the overlay.
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        // Order matters: screen size before restorePosition, which needs it for the default y and
        // the side; setStyle after, so the side and tip views exist; clampToEdge last, since it
        // needs the side view's width.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        orientation = getResources().getConfiguration().orientation;
        restorePosition(orientation);
        setStyle(style);
        clampToEdge();
        applySide(sideMode);
        touchListener = new FloatIconTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (DebugSwitch.DEBUG) Log.d("floatwin", "小窗已显示");
        attached = true;
        // The touch listener and dismiss receiver set here are removed in onDetachedFromWindow, so
        // they live only while the window is attached.
        setOnTouchListener(touchListener);

        if (sideView == null) {
            sideView = new LogoFloatView(appContext, FloatIcon.this);
        }
        ReceiverUtil.registerReceiver(appContext, null, dismissReceiver, "ACTION_FLOAT_ICON_DISMISS");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        scheduleLayoutAnimation();
        setOnTouchListener(null);
        // Cancelling every message stops a delayed fade or tip hide from running on a detached
        // view.
        cancelMessages();
        ReceiverUtil.unregisterReceiver(appContext, dismissReceiver);
        if (DebugSwitch.DEBUG) Log.d("floatwin", "小窗已关闭");
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action throws inside the try and is only logged.
                if (intent.getAction().equals("ACTION_FLOAT_ICON_DISMISS")) {
                    dismiss();
                }
            } catch (Exception e) {
                if (DebugSwitch.DEBUG) Log.d("floatwin", e.toString());
            }
        }
    };

    public ViewManager getWindowManager() {
        return windowManager;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void resetMessages() {
        // Drops any pending fade or unfade and sends an immediate unfade (2), so the icon shows at
        // full opacity until a new fade is scheduled.
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.sendEmptyMessage(2);
    }

    public void scheduleFade(long delayMs) {
        // Replaces any pending fade, so the latest call decides when the icon fades:
        // scheduleFade(5000) after scheduleFade(3000) fades 5 s after the second call.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delayMs);
    }

    public void cancelMessages() {
        handler.removeMessages(2);
        handler.removeMessages(1);
        handler.removeMessages(3);
        handler.removeMessages(4);
    }

    private void hideTipView() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    /**
     * 展示点击后的引导信息
     */
    private void showOnceTip() {
        if (DebugSwitch.DEBUG) Log.d("floatwin", "once ~~~");
        StatEvent.reportCountSecondary(StatEvent.F2_10);
        // Writes false to ONCE_NEW, the flag showIconMessage reads before calling this.
        FloatPrefs.putBoolean(FloatPrefs.PrefKey.ONCE_NEW, false);
        // tipView must already exist, which only happens once the LOGO style has run showLogoView.
        tipView.showTip(getResources().getString(R.string.float_once_tip), null);
        tipView.setVisibility(View.VISIBLE);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DebugSwitch.DEBUG) Log.d("floatwin", "onClick: 呼出悬浮窗～");
                StatEvent.reportCountSecondary(StatEvent.F2_11);
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
                // Clicking the tip hides it at once and then acts as a click on the icon.
                onIconClicked();
            }
        });
        // Hides the tip after 5 s unless a click or dismissTips hides it sooner.
        handler.sendEmptyMessageDelayed(3, 5000);
    }

    public void showIconMessage(String pkg) {
        if (DebugSwitch.DEBUG) Log.d("floatwin", "[FloatIcon] showIconMsgIfShould: last pkg is " + pkg);
        // Nothing changes unless the home screen is on top; then the icon is unfaded and either
        // the once tip is shown with a 5 s fade or the normal 3 s fade is scheduled.
        if (HomeComponentChecker.isHomeOnTop(appContext)) {
            resetMessages();
            if (!FloatPrefs.getFlag(FloatPrefs.PrefKey.ONCE_NEW)) {
                scheduleFade(5000);
                showOnceTip();
            } else {
                fadeAfterDelay();
            }
        }
    }

    /**
     * 展示首次引导信息
     */
    public void showFirstTip(final String pkg) {
        if (DebugSwitch.DEBUG) Log.d("floatwin", "showFirstNotification ~~~");
        StatEvent.reportCountSecondary(StatEvent.F2_8);
        FloatPrefs.putBoolean(FloatPrefs.PrefKey.FIRST_NOTIFICATION, false);
        tipView.showTip(getResources().getString(R.string.float_notification_tip), null);
        tipView.setVisibility(View.VISIBLE);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DebugSwitch.DEBUG) Log.d("floatwin", "onClick: 跳转到分身应用界面, pkg is " + pkg);
                StatEvent.reportCountSecondary(StatEvent.F2_9);
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
                // Launches the package passed to showFirstTip, captured by this listener.
                PluginLauncher.startApp(appContext, pkg, null);
            }
        });
        handler.sendEmptyMessageDelayed(3, 5000);
    }

    /**
     * 展示右上角小红点
     *
     * @param isVisible 是否显示
     */
    public void showSide(boolean isVisible) {
        if (sideView == null) {
            return;
        }
        // The red-dot stat is counted only on a change from hidden to visible, not when the dot is
        // already showing.
        if (!sideView.isIconVisible() && isVisible) {
            StatEvent.reportCount(StatEvent.F2_3);
        }
        sideView.setIconVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void fadeAfterDelay() {
        scheduleFade(3000);
    }

    public void dismissTips() {
        if (DebugSwitch.DEBUG) Log.d("floatwin", "dismissTipsIfNeed: ");
        // Sends hide-tip (3) right away after dropping any delayed one, then fades the icon.
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
        handler.removeMessages(3000);
        fadeIcon(true);
    }
}
