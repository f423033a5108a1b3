/*
 * Stand-in for the vendor password UI kit (passwdsdkui): the gatekeeper. The drawn pattern is
 * checked by the runner of extra_password_alias; right → RESULT_OK with extra_password and
 * extra_password_alias, wrong → a tip and another try. "Forgot pattern" runs the retrieve screen
 * and ends with result code 2 and its four extras (the caller checks the answer and stores).
 */
package com.qihoo360.mobilesafe.passwdsdkui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qihoo360.mobilesafe.passwdsdkui.widget.PatternLoginInputView2;

import magic.CommandRunner;
import magic.FactoryProvider;

public class GateKeeperActivity extends PatternFlowActivity {

    private static final int REQ_RETRIEVE = 1;

    private String alias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alias = getIntent().getStringExtra("extra_password_alias");
        final CommandRunner runner = alias == null ? null : FactoryProvider.getFactory().getRunner(alias);
        final PatternLoginInputView2 view = showPatternView("Draw your unlock pattern");
        view.setOnTextChangeLenstener(new PatternLoginInputView2.OnTextChangeListener() {
            @Override
            public void onInputStart() {
            }

            @Override
            public void onInputComplete(String pattern) {
                view.clearPattern();
                if (runner != null && runner.execute(pattern)) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("extra_password", pattern)
                            .putExtra("extra_password_alias", alias));
                    finish();
                } else {
                    view.showTip("Wrong pattern, try again", true);
                }
            }

            @Override
            public void onInputCancel() {
                view.clearPattern();
            }
        });
        Button forgot = new Button(this);
        forgot.setText("Forgot pattern");
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(GateKeeperActivity.this, RetrievePasswordActivity.class)
                        .putExtra("extra_password_alias", alias), REQ_RETRIEVE);
            }
        });
        ((ViewGroup) view.getParent()).addView(forgot);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_RETRIEVE && resultCode == RESULT_OK && data != null) {
            setResult(2, data);
            finish();
        }
    }
}
