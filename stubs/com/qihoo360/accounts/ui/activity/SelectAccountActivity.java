/*
 * Stand-in for the sign-in SDK's account picker: lists the accounts of extra "accounts" (else the
 * device's single-sign-on accounts) by user name; a tap selects one (RESULT_OK), the two buttons
 * lead to registering or signing in with another account.
 */
package com.qihoo360.accounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import magic.AccountInfo;
import magic.QihooSsoApi;

public class SelectAccountActivity extends Activity {

    private final List<AccountInfo> accounts = new ArrayList<AccountInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getInitialBundle();
        Parcelable[] extra = getIntent().getParcelableArrayExtra("accounts");
        if (extra != null) {
            for (Parcelable p : extra) {
                if (p instanceof AccountInfo) {
                    accounts.add((AccountInfo) p);
                }
            }
        } else {
            for (AccountInfo info : QihooSsoApi.getInstance(this).getAccounts()) {
                accounts.add(info);
            }
        }
        List<String> names = new ArrayList<String>();
        for (AccountInfo info : accounts) {
            names.add(info.userName != null ? info.userName : info.userId);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAccountSelected(accounts.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button register = new Button(this);
        register.setText("Register");
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });
        root.addView(register);
        Button other = new Button(this);
        other.setText("Other account");
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginOther();
            }
        });
        root.addView(other);
        setContentView(root);
    }

    protected void onAccountSelected(AccountInfo accountInfo) {
        setResult(RESULT_OK);
        finish();
    }

    protected Bundle getInitialBundle() {
        return new Bundle();
    }

    public void onRegister() {
    }

    public void onLoginOther() {
    }
}
