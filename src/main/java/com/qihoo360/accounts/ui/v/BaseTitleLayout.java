/*
 * Base layout for account pages with a title bar, passing navigation and results up to the hosting
 * context. Navigation calls (openPage, openPageWithMode, goBack and the back button) reach the
 * context only when it implements ErrorListener. Results and actions go to the result host, and
 * messages and events go to the navigator, of an AddAccountActivity context. A context of the
 * wrong type makes each call do nothing, and dispatchAction then returns false. Subclasses receive
 * arguments through setArguments and override the empty lifecycle hooks.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.ui.activity.AddAccountActivity;
import com.qihoo.magic.xposek.R;
import magic.TokenInfo;

public abstract class BaseTitleLayout extends IcsLinearLayout {

    /**
     * Stays false until setArguments reads the "support_oversea_type" flag.
     */
    protected boolean supportOversea = false;
    protected String initUser = "";

    public BaseTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected TextView titleView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // title
        try {
            // If the back button is absent, findViewById returns null and the resulting exception
            // is swallowed, leaving titleView null so that both setTitle methods do nothing.
            findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(new OnClickListener() {
                public void onClick(View param) {
                    if (getContext() instanceof ErrorListener) {
                        ((ErrorListener) getContext()).goBack();
                    }
                }
            });
            titleView = (TextView) findViewById(R.id.qihoo_accounts_top_title);
        }
        catch (Exception e) {
        }

    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitle(int title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Change current UI status.
     *
     * @param viewTag new UI's tag
     * @param args extra data
     */
    protected void openPage(String viewTag, Bundle args) {
        // Pages opened this way are passed notBackable false.
        openPageWithMode(viewTag, args, false);
    }

    /**
     * Change current UI status.
     *
     * @param viewTag new UI's tag
     * @param args extra data
     */
    protected void openPageWithMode(String viewTag, Bundle args, boolean notBackable) {
        if (getContext() instanceof ErrorListener) {
            ((ErrorListener) getContext()).openPage(viewTag, args, notBackable);
        }
    }

    protected void goBack() {
        if (getContext() instanceof ErrorListener) {
            ((ErrorListener) getContext()).goBack();
        }
    }

    protected void sendResult(TokenInfo tokenInfo) {
        if (getContext() instanceof AddAccountActivity) {
            ((AddAccountActivity) getContext()).getResultHost().onResult(tokenInfo);
        }
    }

    protected boolean dispatchAction(int action, int requestId, String data) {
        if (getContext() instanceof AddAccountActivity) {
            // The host's boolean answer is returned as is; a non-AddAccountActivity context yields
            // false.
            return ((AddAccountActivity) getContext()).getResultHost().onAction(action, requestId, data);
        }

        return false;
    }

    protected void sendMessage(TokenInfo tokenInfo) {
        if (getContext() instanceof AddAccountActivity) {
            ((AddAccountActivity) getContext()).getNavigator().onMessage(tokenInfo);
        }
    }

    protected void dispatchEvent(int action, int requestId, String data) {
        if (getContext() instanceof AddAccountActivity) {
            ((AddAccountActivity) getContext()).getNavigator().onEvent(action, requestId, data);
        }
    }

    public void setArguments(Bundle mArguments) {
        // Bundle.getString returns null when "init_user" is missing, which replaces the
        // empty-string default.
        supportOversea = mArguments.getBoolean("support_oversea_type", false);
        initUser = mArguments.getString("init_user");
    }

    // for extends
    public void onExit() {
    }
    public void onEnter() {
    }
    public void onHide() {
    }
    public void onShow() {
    }
    public void onReset() {
    }
}
