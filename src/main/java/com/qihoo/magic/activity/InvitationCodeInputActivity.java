/*
 * Screen for entering an invitation code. Confirm sends the code to
 * ActivityApi.submitInvitationCode on a background AsyncTask. The integer result is then mapped to
 * a toast on the main thread. Success also grants an ad-free period and closes the screen. Back
 * closes it, and the share button opens SharePrizeGalleryActivity.
 */
package com.qihoo.magic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo.magic.xposek.R;

import magic.ActivityApi;
import magic.ApullAppAdManager;
import magic.UiUtils;

public class InvitationCodeInputActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_code_input);

        findViewById(R.id.back_region).setOnClickListener(this);
        findViewById(R.id.btn_confirm_exchange).setOnClickListener(this);
        findViewById(R.id.btn_share_gallery).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_region:
                finish();
                break;
            case R.id.btn_confirm_exchange:
                submitInvitationCode();
                break;
            case R.id.btn_share_gallery:
                startActivity(new Intent(this, SharePrizeGalleryActivity.class));
                break;
        }
    }

    private void submitInvitationCode() {
        EditText editInvitationCode = (EditText) findViewById(R.id.edit_invitation_code);
        final String invitationCode = editInvitationCode.getText().toString();
        // Empty input is ignored with no message. Whitespace-only input is still submitted.
        if (TextUtils.isEmpty(invitationCode)) {
            return;
        }

        // doInBackground runs the request off the main thread, and onPostExecute handles the
        // result on the main thread where toasts and finish are allowed.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return requestExchange(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer requestExchange(Void... params) {
                // The code is sent exactly as typed, with no trimming.
                return ActivityApi.submitInvitationCode(InvitationCodeInputActivity.this, invitationCode);
            }

            protected void handleResult(Integer result) {
                // Switching on the Integer unboxes it, so submitInvitationCode must return a
                // non-null value here.
                switch (result) {
                    case 0:
                        // three days without ads
                        ApullAppAdManager.getInstance().addNoAdPeriod(259200000L);
                        Toast.makeText(InvitationCodeInputActivity.this, R.string.invitation_code_pass, Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    // Both codes show the same invalid-code toast. Only result 0 finishes the
                    // screen; every other case leaves it open so the user can retry.
                    case 3003:
                    case 3007:
                        Toast.makeText(InvitationCodeInputActivity.this, R.string.error_invitation_code, Toast.LENGTH_SHORT).show();
                        break;
                    case 3005:
                        Toast.makeText(InvitationCodeInputActivity.this, R.string.device_id_repeat, Toast.LENGTH_SHORT).show();
                        break;
                    case -2:
                        UiUtils.showNetworkErrorToast(InvitationCodeInputActivity.this);
                        break;
                    default:
                        // Any code not listed above, including unexpected ones, falls through to
                        // the generic error toast.
                        UiUtils.showUnknownErrorToast(InvitationCodeInputActivity.this);
                        break;
                }
            }
        }.execute();
    }
}
