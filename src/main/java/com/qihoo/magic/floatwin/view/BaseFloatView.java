/*
 * Base for the content of the floating icon: a FrameLayout that a subclass fills in initViews,
 * which is called from this constructor and must set the side anchor and the red-dot icon view.
 * FloatIcon calls alignLeft or alignRight to mirror the layout to the screen edge it is docked on,
 * setFaded to dim it, and the icon-visibility methods for the red dot. It shares FloatIcon's
 * window params, and on attach it shrinks that window back to wrap-content when the window was
 * left at another height.
 */
package com.qihoo.magic.floatwin.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import magic.DebugLog;
import magic.DebugSwitch;

abstract class BaseFloatView extends FrameLayout {

    private static final boolean debug = DebugSwitch.DEBUG;

    protected Context context = null;
    protected SideAnchor sideAnchor = null;
    protected ImageView iconView = null;

    private FrameLayout.LayoutParams layoutParams;
    private WindowManager windowManager = null;
    private FloatIcon floatIcon = null;

    public BaseFloatView(Context context, FloatIcon floatIcon) {
        super(context);
        // context is assigned before initViews runs, because subclasses inflate with it from
        // inside this super constructor, before their own fields exist.
        this.context = context;
        this.floatIcon = floatIcon;

        // A view built here has no parent yet, so getLayoutParams normally returns null and the
        // wrap-content fallback is used.
        layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        // init icon window manager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initViews();
    }

    abstract protected void initViews();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowManager.LayoutParams params = floatIcon.getWindowLayoutParams();
        // Reads FloatIcon's live params object, so only a window left at a non-wrap height is
        // restored.
        if (params.height != LayoutParams.WRAP_CONTENT) {
            restoreWindowLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (debug) DebugLog.log("floatwin", "onDetachedFromWindow");
    }

    public void alignLeft() {
        sideAnchor.anchorLeft();
        // On the left edge the content hugs the left and the red dot sits at the top right, toward
        // the screen's inside; alignRight mirrors both. sideAnchor and iconView must already be
        // set by initViews.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(layoutParams);
        FrameLayout.LayoutParams icParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        icParams.gravity = Gravity.TOP | Gravity.RIGHT;
        iconView.setLayoutParams(icParams);
    }

    public void alignRight() {
        sideAnchor.anchorRight();
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        setLayoutParams(layoutParams);
        FrameLayout.LayoutParams icParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        icParams.gravity = Gravity.TOP | Gravity.LEFT;
        iconView.setLayoutParams(icParams);
    }

    public abstract int getSideWidth();

    public void setFaded(boolean isFaded) {
        sideAnchor.setFaded(isFaded);
    }

    public void onReset() {

    }

    private void restoreWindowLayout(){
        // Writes into FloatIcon's own params object, so the new size and flags stay for later
        // layout updates. Flags are replaced, not merged, leaving only FLAG_NOT_FOCUSABLE.
        WindowManager.LayoutParams windowParams = floatIcon.getWindowLayoutParams();
        windowParams.height = LayoutParams.WRAP_CONTENT;
        windowParams.width = LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        try {
            windowManager.updateViewLayout(floatIcon, windowParams);
        } catch (Exception e) {
            // A failed updateViewLayout, for example when the icon is not in the window manager,
            // is only logged.
            if (debug) DebugLog.logError("floatwin", "[restoreWindowLayout]", e);
        }
    }

    public void setIconVisibility(int visibility) {
        // Both red-dot methods treat a missing iconView as nothing to show.
        if (null != iconView) {
            iconView.setVisibility(visibility);
        }
    }

    public boolean isIconVisible() {
        return (null != iconView) && iconView.getVisibility() == View.VISIBLE;
    }
}
