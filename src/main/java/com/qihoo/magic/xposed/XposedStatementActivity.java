/*
 * Shows the plugin statement. With is_interactive true, the confirm button is enabled only while
 * the agree box is checked. Confirming writes false to a preference, opens XPosedListActivity and
 * closes this screen. Otherwise, as when XPosedListActivity opens it, both controls are hidden and
 * the screen is read-only.
 */
package com.qihoo.magic.xposed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class XposedStatementActivity extends Activity {
    private static final boolean DEBUG = ReleaseConfig.forceInternational;

    private boolean isInteractive;
    private CheckBox agreeCheckBox;
    private Button confirmButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntent();

        initViews();

    }

    private void readIntent() {
        Intent intent = getIntent();
        // Defaults to false when the extra is missing.
        isInteractive = intent.getBooleanExtra("is_interactive", false);
    }

    private void initViews() {
        setContentView(R.layout.activity_xposed_statement);

        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls Activity's own back handling directly.
                XposedStatementActivity.super.onBackPressed();
            }
        });
        agreeCheckBox = (CheckBox) findViewById(R.id.xposed_state_checkbox);
        confirmButton = (Button) findViewById(R.id.xposed_state_confirm_btn);
        if (isInteractive) {
            // The button's enabled state follows the check box; its starting state comes from the
            // layout.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (agreeCheckBox.isChecked()) {
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setEnabled(false);
                    }
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A failed preference write is logged only in debug builds and does not
                        // block going on to the list.
                        Pref.getSharedPreferences(null).edit().putBoolean("p_k_s_x_s", false).apply();
                    } catch (Exception e) {
                        if (DEBUG) {
                            Log.e("xp", "onClick: ", e);
                        }
                    }
                    XposedStatementActivity.this.startActivity(new Intent(XposedStatementActivity.this, XPosedListActivity.class));
                    // Finishing removes this screen, so going back from the list does not return
                    // here.
                    XposedStatementActivity.this.finish();
                }
            });
        } else {
            agreeCheckBox.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

}
