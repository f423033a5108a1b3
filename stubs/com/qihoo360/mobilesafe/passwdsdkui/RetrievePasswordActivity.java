/*
 * Stand-in for the vendor password UI kit (passwdsdkui): the forgotten-pattern screen. Shows the
 * stored security question, takes the answer and a new pattern (drawn twice) and returns them with
 * the echoed alias (extra_password_alias, extra_password, extra_question, extra_answer). The caller
 * checks the answer; this screen stores nothing.
 */
package com.qihoo360.mobilesafe.passwdsdkui;

import android.content.Intent;
import android.os.Bundle;

import magic.PasswordManager;

public class RetrievePasswordActivity extends PatternFlowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String alias = getIntent().getStringExtra("extra_password_alias");
        final String question = PasswordManager.getInstance().getSecurityQuestion();
        askText("Answer your security question", new String[]{question}, new String[]{"Answer"},
                new FormCallback() {
                    @Override
                    public void onForm(final String[] values) {
                        askNewPattern(new PatternCallback() {
                            @Override
                            public void onPattern(String pattern) {
                                setResult(RESULT_OK, new Intent()
                                        .putExtra("extra_password_alias", alias)
                                        .putExtra("extra_password", pattern)
                                        .putExtra("extra_question", question)
                                        .putExtra("extra_answer", values[0]));
                                finish();
                            }
                        });
                    }
                });
    }
}
