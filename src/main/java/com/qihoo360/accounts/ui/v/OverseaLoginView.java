package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;

import magic.AccountPageUtils;

/**
 * Sign-in page for clients with overseas support (page "overse_login_view"): the login page with
 * the country row shown; a phone number is checked against the chosen country's pattern and sent
 * with its dialling code.
 */
public class OverseaLoginView extends LoginView {

    public OverseaLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        showSelectedCountry();
        countrySelector.showSelectedCountry();
    }

    private boolean isPhone(String account) {
        return account.trim().matches("\\d+");
    }

    @Override
    protected String getNumberPattern() {
        return countrySelector.getPattern();
    }

    @Override
    protected String getUsername() {
        String account = super.getUsername();
        return isPhone(account) ? countrySelector.getCountryCode() + account.trim() : account;
    }

    @Override
    protected boolean isAccountValid(Context context, String account) {
        return isPhone(account) ? AccountPageUtils.isPhoneValid(context, account.trim(), getNumberPattern())
                : super.isAccountValid(context, account);
    }
}
