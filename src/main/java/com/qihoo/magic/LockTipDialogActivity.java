/*
 * Shows a one-button tip about the lock mode in the shared confirm dialog layout, with the cancel
 * button hidden and a text layout inflated into the content stub.
 */
package com.qihoo.magic;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import magic.LockHelper;
import magic.TrackedActivity;

public class LockTipDialogActivity extends TrackedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        showTip(getString(R.string.lock_mode_title), getString(R.string.lock_mode_content));
    }

    private void showTip(String title, String content) {
        TextView txtTitle = (TextView) findViewById(R.id.txt_confirm_title);
        txtTitle.setText(title);

        TextView btnConfirmText = (TextView) findViewById(R.id.btn_confirm);
        btnConfirmText.setText(R.string.lock_mode_know);
        btnConfirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockTipDialogActivity.this.finish();
            }
        });
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        ViewStub tipViewStub = (ViewStub) findViewById(R.id.stub_content);
        // The stub's layout must be set before inflate, and inflate replaces the stub in the
        // hierarchy, so this runs once per content view.
        tipViewStub.setLayoutResource(R.layout.layout_txt_tips);
        View txtView = tipViewStub.inflate();
        TextView txtTips = (TextView) txtView.findViewById(R.id.txt_confirm_tips);
        txtTips.setText(content);
    }

    @Override
    protected void onDestroy() {
        // Cleared in onDestroy rather than in the button handler, so closing the tip with back
        // also stops it from being shown again.
        LockHelper.setLockDialogEnabled(false);
        super.onDestroy();
    }
}
