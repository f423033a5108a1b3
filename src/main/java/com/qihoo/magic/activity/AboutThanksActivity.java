/*
 * Thanks screen started through the static launch helper. onCreate formats the thanks text, giving
 * the same version literal for both arguments, and wires the back button. The back button is the
 * only click that is handled.
 */
package com.qihoo.magic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import magic.TrackedActivity;

public class AboutThanksActivity extends TrackedActivity implements View.OnClickListener {

    public static void launch(Context context) {
        // Uses the caller's context directly with no extra flags, as AboutActivity does from an
        // activity.
        context.startActivity(new Intent(context, AboutThanksActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanks);

        TextView textView = (TextView) findViewById(R.id.thanks_text);
        // The format string gets two arguments, and both are the same literal.
        textView.setText(getString(R.string.about_thanks_who, "1.0.0", "1.0.0"));

        findViewById(R.id.thanks_back).setOnClickListener(this);


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.thanks_back:
                finish();
                break;
        }
    }
}
