package magic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.qihoo.magic.floatwin.view.bigwindow.toppage.TopPageView;

/**
 * The big float page: a full-screen, focusable overlay window holding a TopPageView.
 */
public class FloatIconWindow {
    private final Context context;
    private TopPageView pageView;

    public FloatIconWindow(Context context) {
        this.context = context;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        pageView = new TopPageView(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                FloatWinTypeUtil.getWindowType(), 0, PixelFormat.TRANSLUCENT);
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(pageView, params);
            pageView.requestFocus();
        } catch (Exception e) {
            pageView = null;
        }
    }

    public void dismiss() {
        if (pageView != null) {
            UiUtils.removeViewFromWindow(context, pageView);
            pageView = null;
        }
    }

    public boolean isShowing() {
        return pageView != null && pageView.getParent() != null;
    }
}
