/*
 * Stand-in for the sign-in SDK's host screen: shows the account pages of
 * com.qihoo360.accounts.ui.v one at a time, each inflated from its layout by page tag, with a back
 * stack. A page's result (getResultHost) or message (getNavigator) with a token is a successful
 * sign-in (recorded in the device's single-sign-on store, then onAccountSuccess); leaving the
 * first page is a failed one (onAccountFailure).
 */
package com.qihoo360.accounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.qihoo.magic.xposek.R;
import com.qihoo360.accounts.ui.v.ActionHandler;
import com.qihoo360.accounts.ui.v.BaseTitleLayout;
import com.qihoo360.accounts.ui.v.ErrorListener;
import com.qihoo360.accounts.ui.v.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import magic.QihooSsoApi;
import magic.TokenInfo;

public class AddAccountActivity extends Activity implements ErrorListener {

    private static final Map<String, Integer> PAGES = new HashMap<String, Integer>();

    static {
        PAGES.put("login_view", R.layout.qihoo_accounts_login_view);
        PAGES.put("overse_login_view", R.layout.qihoo_accounts_oversea_login_view);
        PAGES.put("sms_code_send_view", R.layout.qihoo_accounts_sms_send_view);
        PAGES.put("sms_code_login_view", R.layout.qihoo_accounts_sms_login_view);
        PAGES.put("regist_down_sms", R.layout.qihoo_accounts_register_down_sms_view);
        PAGES.put("regist_down_sms_captcha", R.layout.qihoo_accounts_register_down_sms_captcha_view);
        PAGES.put("regist_up_sms", R.layout.qihoo_accounts_register_up_sms_view);
        PAGES.put("regist_email", R.layout.qihoo_accounts_register_email_view);
        PAGES.put("regist_email_active", R.layout.qihoo_accounts_register_email_active_view);
        PAGES.put("findpwd_by_phone", R.layout.qihoo_accounts_findpwd_view);
        PAGES.put("findpwd_by_phone_captch", R.layout.qihoo_accounts_findpwd_captcha_view);
        PAGES.put("select_countries", R.layout.qihoo_accounts_select_countries_view);
    }

    private final List<BaseTitleLayout> stack = new ArrayList<BaseTitleLayout>();
    private Bundle initial;

    private final ActionHandler resultHost = new ActionHandler() {
        @Override
        public void onResult(TokenInfo tokenInfo) {
            signedIn(tokenInfo);
        }

        @Override
        public boolean onAction(int action, int requestId, String data) {
            return true;
        }
    };

    private final EventHandler navigator = new EventHandler() {
        @Override
        public void onMessage(TokenInfo tokenInfo) {
            signedIn(tokenInfo);
        }

        @Override
        public void onEvent(int action, int requestId, String data) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initial = getInitialBundle();
        String first = initial.getString("add_account_first_page");
        openPage(first != null ? first : "login_view", null, true);
    }

    public ActionHandler getResultHost() {
        return resultHost;
    }

    public EventHandler getNavigator() {
        return navigator;
    }

    /** The page on screen, or null before the first. */
    public BaseTitleLayout getCurrentPage() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @Override
    public void openPage(String tag, Bundle args, boolean notBackable) {
        Integer layout = PAGES.get(tag);
        if (layout == null) {
            return;
        }
        BaseTitleLayout page = (BaseTitleLayout) LayoutInflater.from(this).inflate(layout, null);
        page.setTag(tag);
        BaseTitleLayout current = getCurrentPage();
        if (current != null) {
            current.onHide();
            current.onReset();
        }
        if (notBackable) {
            for (BaseTitleLayout old : stack) {
                old.onExit();
            }
            stack.clear();
        }
        stack.add(page);
        setContentView(page);
        Bundle merged = new Bundle(initial);
        if (args != null) {
            merged.putAll(args);
        }
        page.setArguments(merged);
        page.onEnter();
        page.onShow();
    }

    @Override
    public void goBack() {
        if (stack.size() <= 1) {
            onAccountFailure(null);
            return;
        }
        BaseTitleLayout current = stack.remove(stack.size() - 1);
        current.onHide();
        current.onExit();
        BaseTitleLayout previous = getCurrentPage();
        setContentView(previous);
        previous.onEnter();
        previous.onShow();
    }

    @Override
    public void onError() {
        goBack();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void signedIn(TokenInfo tokenInfo) {
        QihooSsoApi.getInstance(this).remember(tokenInfo.toAccount());
        onAccountSuccess(tokenInfo);
    }

    public void onAccountSuccess(TokenInfo accountInfo) {
        finish();
    }

    public void onAccountFailure(TokenInfo accountInfo) {
        finish();
    }

    /** Start arguments (first page, preset account name); none by default. */
    protected Bundle getInitialBundle() {
        return new Bundle();
    }
}
