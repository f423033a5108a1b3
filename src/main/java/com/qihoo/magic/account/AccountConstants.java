package com.qihoo.magic.account;

import android.os.Bundle;

/**
 * Keys and values handed to the sign-in screens.
 */
public class AccountConstants {

    public static final String LOGIN_TYPE_KEY = "login_type";
    public static final String ACCOUNT_NAME_KEY = "account_name";
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_REGISTER = 1;

    /** Bundle key of the page the sign-in host opens first. */
    public static final String FIRST_PAGE_KEY = "add_account_first_page";

    /** Start arguments of the sign-in host: first page by type, the preset account name, client keys. */
    public static Bundle buildBundle(int type, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FIRST_PAGE_KEY, type == TYPE_REGISTER ? "regist_down_sms" : "login_view");
        bundle.putString("init_user", name);
        bundle.putString("client_auth_from", "YOUR_CLIENT_FROM");
        bundle.putString("client_auth_sign_key", "YOUR_SIGN_KEY");
        bundle.putString("client_auth_crypt_key", "YOUR_CRYPT_KEY");
        return bundle;
    }
}
