/*
 * Account picker built on SelectAccountActivity. A chosen account is saved through AccountHelper
 * after the superclass has handled it. The register and login-other actions open
 * AccountLoginActivity with request code 9110. When that screen returns, this one reports the
 * login state as RESULT_OK with a "login" extra and closes.
 */
package com.qihoo.magic.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo360.accounts.ui.activity.SelectAccountActivity;

import magic.AccountInfo;

public class ShowAccountsActivity extends SelectAccountActivity {

    @Override
    protected void onAccountSelected(AccountInfo accountInfo) {
        // The superclass handles the selection first, and only then is the account stored and
        // cached.
        super.onAccountSelected(accountInfo);
        AccountHelper.saveAccount(this, accountInfo);
    }

    @Override
    protected Bundle getInitialBundle() {
        Bundle bundle = new Bundle();
        // These are the same three values AccountHelper passes to AccountsEnvironment.init.
        bundle.putString("client_auth_from", "YOUR_CLIENT_FROM");
        bundle.putString("client_auth_sign_key", "YOUR_SIGN_KEY");
        bundle.putString("client_auth_crypt_key", "YOUR_CRYPT_KEY");
        return bundle;
    }

    @Override
    public final void onRegister() {
        launchLogin(AccountConstants.TYPE_REGISTER);
    }

    @Override
    public final void onLoginOther() {
        launchLogin(AccountConstants.TYPE_LOGIN);
    }

    private void launchLogin(int type) {
        Intent intent = new Intent(ShowAccountsActivity.this, AccountLoginActivity.class);
        // Passes an empty account name, which AccountLoginActivity hands to
        // AccountConstants.buildBundle.
        intent.putExtra(AccountConstants.ACCOUNT_NAME_KEY, "");
        if (type == AccountConstants.TYPE_LOGIN) {
            intent.putExtra(AccountConstants.LOGIN_TYPE_KEY, AccountConstants.TYPE_LOGIN);
        } else {
            intent.putExtra(AccountConstants.LOGIN_TYPE_KEY, AccountConstants.TYPE_REGISTER);
        }
        startActivityForResult(intent, 9110);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child's result code and "login" extra are ignored. The state comes from
        // AccountHelper.isLoggedIn, which returns any account already cached, so a failed new
        // login still reports true if an earlier account was cached.
        if (requestCode == 9110) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("login", AccountHelper.isLoggedIn(this));
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
