/*
 * Stand-in for the vendor password UI kit (passwdsdkui): the steps its screens share, built in
 * code — draw a new pattern twice, and fill in a small text form.
 */
package com.qihoo360.mobilesafe.passwdsdkui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.mobilesafe.passwdsdkui.widget.PatternLoginInputView2;

abstract class PatternFlowActivity extends Activity {

    static final int MIN_CELLS = 4;

    interface PatternCallback {
        void onPattern(String pattern);
    }

    interface FormCallback {
        void onForm(String[] values);
    }

    /** A pattern view as the whole screen, prompting with the given text. */
    PatternLoginInputView2 showPatternView(String prompt) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xff263238);
        PatternLoginInputView2 view = new PatternLoginInputView2(this);
        view.setTipViewVisibility(View.GONE);
        view.showTip(prompt, false);
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        return view;
    }

    /** Draw a new pattern of at least MIN_CELLS dots, then the same again. */
    void askNewPattern(final PatternCallback callback) {
        final PatternLoginInputView2 view = showPatternView("Draw an unlock pattern");
        view.setOnTextChangeLenstener(new PatternLoginInputView2.OnTextChangeListener() {
            private String first;

            @Override
            public void onInputStart() {
            }

            @Override
            public void onInputComplete(String pattern) {
                view.clearPattern();
                if (first == null) {
                    if (pattern.length() < MIN_CELLS) {
                        view.showTip("Connect at least " + MIN_CELLS + " dots", true);
                    } else {
                        first = pattern;
                        view.showTip("Draw the pattern again", false);
                    }
                } else if (first.equals(pattern)) {
                    callback.onPattern(pattern);
                } else {
                    first = null;
                    view.showTip("Patterns differ, draw a new one", true);
                }
            }

            @Override
            public void onInputCancel() {
                view.clearPattern();
            }
        });
    }

    /** A form of one text field per hint (label above when given) and an OK button. */
    void askText(String title, String[] labels, String[] hints, final FormCallback callback) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        root.addView(titleView);
        final EditText[] edits = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            if (labels != null && labels[i] != null) {
                TextView label = new TextView(this);
                label.setText(labels[i]);
                root.addView(label);
            }
            edits[i] = new EditText(this);
            edits[i].setHint(hints[i]);
            edits[i].setSingleLine(true);
            root.addView(edits[i]);
        }
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] values = new String[edits.length];
                for (int i = 0; i < edits.length; i++) {
                    values[i] = edits[i].getText().toString().trim();
                    if (TextUtils.isEmpty(values[i])) {
                        Toast.makeText(PatternFlowActivity.this, "Please fill in every field", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                callback.onForm(values);
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
