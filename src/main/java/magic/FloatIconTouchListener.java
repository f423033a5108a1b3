/*
 * Turns touches on a floating icon into drags and taps. A down records the finger position and the
 * window origin, and moves past a 50-pixel threshold mark a drag while the window params follow
 * the finger. Up or cancel docks the icon to the nearest side edge. It then either stores the
 * position for the current orientation or, for a tap, locks a ClickGuard and calls onIconClicked.
 * setHoldOff suspends drag handling and setTouchDisabled suspends all handling.
 */
package magic;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qihoo.magic.floatwin.view.FloatIcon;

public class FloatIconTouchListener implements View.OnTouchListener {
    private static final boolean debug = DebugSwitch.DEBUG;
    /**
     * Static, so every listener shares the width last read in a constructor; half of it decides
     * which edge the icon docks to.
     */
    private static int screenWidth = 0;
    private final boolean snapEnabled = true;
    private FloatIcon iconView = null;
    private float rawX;
    private float rawY;
    private float downRawX;
    private float downRawY;
    private float startParamX = 0;
    private float startParamY = 0;
    private boolean moved;
    private boolean holdOff = false;
    private boolean touchDisabled = false;
    private final ClickGuard clickGuard = new ClickGuard(1000);

    public FloatIconTouchListener(FloatIcon iconView) {
        if (iconView != null) {
            this.iconView = iconView;
            screenWidth = this.iconView.getScreenWidth();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            // The state refresh and fade run before the disabled and guard checks, so the icon
            // reacts visually even to ignored touches.
            iconView.refreshState();
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            iconView.fadeAfterDelay();
        }
        // While the click guard is locked after a tap, touches are refused, so a quick second tap
        // cannot fire onIconClicked again.
        if (touchDisabled || clickGuard.isLocked()) {
            return false;
        }

        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                holdOff = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                startParamX = iconView.getmParams().x;
                startParamY = iconView.getmParams().y;

                iconView.setPressed(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                iconView.setPressed(false);
                if (holdOff) {
                    break;
                }

                // Docks by which half the icon is in. For example, with a width of 1080, an x of
                // 600 snaps to 1080 minus getWidthOnSide and an x of 300 snaps to 0.
                if (iconView.getmParams().x >= screenWidth / 2) {
                    if (debug) {
                        Log.d("floatwin", "put icon to left");
                    }
                    iconView.getmParams().x = screenWidth - iconView.getWidthOnSide();
                    iconView.applySide(0);
                } else {
                    if (debug) {
                        DebugLog.log("floatwin", "put icon to right");
                    }
                    iconView.getmParams().x = 0;
                    iconView.applySide(1);
                }
                if (moved) {
                    // record the x y coordinates
                    final int oitentation = iconView.getResources().getConfiguration().orientation;
                    if (iconView.isShown()) {
                        iconView.getWindowManager().updateViewLayout(iconView, iconView.getmParams());
                    }
                    // Portrait and landscape positions are kept under separate keys, since
                    // coordinates from one orientation do not fit the other.
                    if (oitentation == Configuration.ORIENTATION_PORTRAIT) {
                        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOATICON_X, iconView.getmParams().x);
                        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOATICON_Y, iconView.getmParams().y);
                    } else {
                        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOATICON_X_LAND, iconView.getmParams().x);
                        FloatPrefs.putInt(FloatPrefs.PrefKey.FLOATICON_Y_LAND, iconView.getmParams().y);
                    }
                } else {
                    // Single Tap
                    if (debug) {
                        DebugLog.log("floatwin", "is single Tap");
                    }
                    clickGuard.lock();
                    iconView.onIconClicked();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (holdOff) {
                    break;
                }
                // A drag starts only once the finger has moved more than 50 pixels on either axis
                // from the down point; smaller jitter still ends as a tap.
                if (!moved && (Math.abs(rawX - downRawX) > 50 || Math.abs(rawY - downRawY) > 50)) {
                    if (snapEnabled) {
                        snapToEdge();
                    }
                    moved = true;
                }

                if (snapEnabled) {
                    snapToEdge();
                }
                break;
        }

        return true;
    }

    /**
     * Moves the window by the finger's offset from the down point, measured from where the params
     * were at down. During the drag it shows the side look for whichever half the icon is in.
     */
    private void snapToEdge() {
        WindowManager.LayoutParams lp = iconView.getmParams();
        lp.x = calcPosition(lp, startParamX, rawX, downRawX);
        lp.y = calcPosition(lp, startParamY, rawY, downRawY);
        FloatWinPermissionUtil.adjustBottomOffset(iconView);
        if (lp.x >= screenWidth / 2) {
            iconView.applySide(2);
        } else {
            iconView.applySide(3);
        }
        if (iconView.isShown()) {
            iconView.getWindowManager().updateViewLayout(iconView, lp);
        }
    }

    /**
     * With RIGHT gravity the coordinate grows leftward, so the finger delta is subtracted. For
     * example, start 100, down at 500 and finger at 560 give 160 normally and 40 with RIGHT
     * gravity.
     */
    private int calcPosition(WindowManager.LayoutParams lp, float startParamX, float rawX, float downRawX) {
        final int newPosX;
        if ((lp.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            newPosX = (int) (startParamX - (rawX - downRawX));
        } else {
            newPosX = (int) (rawX - downRawX + startParamX);
        }
        return newPosX;
    }

    public void setHoldOff(boolean holdOff) {
        this.holdOff = holdOff;
    }

    public void setTouchDisabled(boolean disabled) {
        touchDisabled = disabled;
    }
}
