/*
 * Login and registration screen built on the library's AddAccountActivity. A successful login
 * saves the account through AccountHelper. Both outcomes return result code -101 with a boolean
 * "login" extra and then close. The initial bundle comes from the intent's login type, which
 * defaults to login, and its account name.
 */
package com.qihoo.magic.account;

import android.content.Intent;
import android.os.Bundle;

import com.qihoo360.accounts.ui.activity.AddAccountActivity;

import magic.TokenInfo;

public class AccountLoginActivity extends AddAccountActivity {

    @Override
    public void onAccountSuccess(TokenInfo accountInfo) {
        AccountHelper.saveAccount(this, accountInfo.toAccount());
        Intent intent = new Intent();
        intent.putExtra("login", true);
        // Success and failure share this result code, so callers must read the "login" extra to
        // tell them apart.
        setResult(-101, intent);
        finish();
    }

    @Override
    public void onAccountFailure(TokenInfo accountInfo) {
        Intent intent = new Intent();
        intent.putExtra("login", false);
        setResult(-101, intent);
        finish();
    }

    @Override
    protected Bundle getInitialBundle() {
        Intent intent = getIntent();
        return AccountConstants.buildBundle(intent.getIntExtra(AccountConstants.LOGIN_TYPE_KEY, AccountConstants.TYPE_LOGIN),
                intent.getStringExtra(AccountConstants.ACCOUNT_NAME_KEY));
    }

}
