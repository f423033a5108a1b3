/*
 * Stand-in for the sign-in SDK's host screen. The sign-in service is not rebuilt here: the screen
 * says so and closing it reports a failed sign-in (onAccountFailure) to the subclass.
 */
package com.qihoo360.accounts.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import magic.TokenInfo;

public class AddAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getInitialBundle();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText("Sign-in is not available");
        root.addView(text);
        Button close = new Button(this);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccountFailure(null);
            }
        });
        root.addView(close);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        onAccountFailure(null);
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
