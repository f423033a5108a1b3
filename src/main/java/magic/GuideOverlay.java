/*
 * Keeps one floating window view in static fields and adds, updates or removes it through the
 * WindowManager. showOverlay is synchronized and creates a view only when none exists, so repeated
 * calls add at most one. hideOverlay removes the view and clears the reference, so the next show
 * builds a new view.
 */
package magic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class GuideOverlay {

    public static volatile FloatWindowView overlayView = null;
    public static volatile LayoutParams overlayParams = null;
    public static volatile WindowManager windowManager = null;
    public static synchronized void showOverlay( Context context ) {
        WindowManager mgr = getWindowManager( context );
        if (overlayView == null) {
            overlayView = new FloatWindowView(context);
            // The params are built once and reused for later views, so their size comes from the
            // first view created.
            if (overlayParams == null){
                overlayParams = new LayoutParams();
                overlayParams.screenOrientation = 1;
                // From API 18 a toast-type window is used; older releases use the phone type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    overlayParams.type = LayoutParams.TYPE_TOAST;
                }else{
                    overlayParams.type = LayoutParams.TYPE_PHONE;
                }
                overlayParams.format = PixelFormat.RGBA_8888;
                int backFlag;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // FLAG_NOT_FOCUSABLE keeps key input going to the window below.
                    backFlag = LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE;
                } else {
                    backFlag = LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                overlayParams.flags = backFlag;

                overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
                overlayParams.width = overlayView.layoutWidth;
                overlayParams.height = overlayView.layoutHeight;
                overlayParams.x = 0;
                overlayParams.y = 0;
            }

            mgr.addView(overlayView, overlayParams);
        }
    }

    public static void hideOverlay( Context context) {
        if (overlayView != null) {
            WindowManager mgr = getWindowManager(context);
            mgr.removeView(overlayView);
            overlayView = null;
        }
    }

    public static void updateOverlayLayout( Context context, LayoutParams params) {
        // Any error from the window manager, such as the view not being attached, is swallowed.
        try {
            if (overlayView != null) {
                WindowManager mgr = getWindowManager(context);
                mgr.updateViewLayout(overlayView, params);
            }
        } catch (Throwable e) {
        }
    }

    private static WindowManager getWindowManager( Context context) {
        // The first context passed fixes the cached manager for all later calls.
        if ( windowManager == null ) {
            windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        }
        return windowManager;
    }
}
