package com.qihoo.magic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.helper.Log;

import java.util.ArrayList;
import java.util.List;

import magic.AppUtils;
import magic.TrackedActivity;
import magic.UiUtils;

/**
 * Feedback form: problem types, description and contact, sent by AppUtils.sendFeedback on a
 * worker thread; closes after a successful send.
 */
public class FeedbackActivity extends TrackedActivity implements View.OnClickListener {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private static final String[] PROBLEM_TYPES = {"Cannot add an app", "App crashes", "Slow or stuck", "Other"};

    private final List<CheckBox> typeBoxes = new ArrayList<>();
    private EditText contentEdit;
    private EditText contactEdit;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(this, 16);
        form.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Feedback");
        title.setTextSize(20);
        form.addView(title);
        for (String type : PROBLEM_TYPES) {
            CheckBox box = new CheckBox(this);
            box.setText(type);
            typeBoxes.add(box);
            form.addView(box);
        }
        contentEdit = new EditText(this);
        contentEdit.setHint("Describe the problem");
        contentEdit.setMinLines(4);
        form.addView(contentEdit);
        contactEdit = new EditText(this);
        contactEdit.setHint("Contact (optional)");
        form.addView(contactEdit);
        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(this);
        form.addView(sendButton);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    @Override
    public void onClick(View v) {
        List<String> checked = new ArrayList<>();
        for (CheckBox box : typeBoxes) {
            if (box.isChecked()) {
                checked.add(box.getText().toString());
            }
        }
        final String types = TextUtils.join(",", checked);
        final String content = contentEdit.getText().toString();
        final String contact = contactEdit.getText().toString();
        sendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    AppUtils.sendFeedback(getApplicationContext(), types, contact, content);
                    sent = true;
                } catch (Throwable t) {
                    Log.e(TAG, "sendFeedback", t);
                }
                final boolean success = sent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FeedbackActivity.this, success ? "Feedback sent, thank you"
                                : "Sending failed, please try again", Toast.LENGTH_SHORT).show();
                        if (success) {
                            finish();
                        } else {
                            sendButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }
}
