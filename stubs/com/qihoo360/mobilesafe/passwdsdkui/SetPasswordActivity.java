/*
 * Stand-in for the vendor password UI kit (passwdsdkui): the set-password screen. Type 0 draws a
 * new pattern twice and returns it in extra_password; type 1 also asks a security question and
 * answer (extra_question, extra_answer) and echoes extra_mode. It stores nothing itself.
 */
package com.qihoo360.mobilesafe.passwdsdkui;

import android.content.Intent;
import android.os.Bundle;

public class SetPasswordActivity extends PatternFlowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int mode = getIntent().getIntExtra("extra_mode", 0);
        final int type = getIntent().getIntExtra("extra_set_password_type", 0);
        askNewPattern(new PatternCallback() {
            @Override
            public void onPattern(final String pattern) {
                if (type != 1) {
                    setResult(RESULT_OK, new Intent().putExtra("extra_password", pattern));
                    finish();
                    return;
                }
                askText("Security question for a forgotten pattern", null,
                        new String[]{"Question", "Answer"}, new FormCallback() {
                            @Override
                            public void onForm(String[] values) {
                                setResult(RESULT_OK, new Intent()
                                        .putExtra("extra_password", pattern)
                                        .putExtra("extra_mode", mode)
                                        .putExtra("extra_question", values[0])
                                        .putExtra("extra_answer", values[1]));
                                finish();
                            }
                        });
            }
        });
    }
}
