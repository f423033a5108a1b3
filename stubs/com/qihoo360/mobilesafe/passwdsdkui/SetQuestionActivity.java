/*
 * Stand-in for the vendor password UI kit (passwdsdkui): the change-question screen. The user
 * types a new question and answer, returned in extra_question / extra_answer. It stores nothing.
 */
package com.qihoo360.mobilesafe.passwdsdkui;

import android.content.Intent;
import android.os.Bundle;

public class SetQuestionActivity extends PatternFlowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        askText("New security question", null, new String[]{"Question", "Answer"}, new FormCallback() {
            @Override
            public void onForm(String[] values) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("extra_question", values[0])
                        .putExtra("extra_answer", values[1]));
                finish();
            }
        });
    }
}
