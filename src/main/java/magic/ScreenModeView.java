/*
 * A view that broadcasts the current screen mode every time its layout changes.
 */
package magic;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * 用于监听屏幕模式变化
 */
class ScreenModeView extends View {

    public ScreenModeView(Context context) {
        super(context);

        // Registered in the constructor, so every instance broadcasts from its first layout
        // onward.
        registerLayoutListener();
    }

    private void registerLayoutListener() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = DeviceUtils.getScreenWidth(getContext());
                int h = DeviceUtils.getScreenHeight(getContext());
                if (DebugSwitch.debug) {
                    Log.d("fw-sm", "onLayoutChange: w = " + w + ", h = " + h);
                }
                // Width greater than height is reported as full screen. A broadcast is sent on
                // every layout change, even when the mode has not changed.
                boolean isFullScreen = (w > h);
                new BroadcastBuilder()
                        .setAction("BC_ACTION_SCREEN_MODE_CHANGED")
                        .putExtra("BC_EXTRA_KEY_SCREEN_MODE", isFullScreen ? ScreenMode.FULL_SCREEN.ordinal() : ScreenMode.NORMAL.ordinal())
                        .send(getContext());
                if (DebugSwitch.debug) {
                    Log.d("fw-sm", (isFullScreen ? "进入" : "退出") + "全屏模式");
                }
            }
        });
    }

}
