/*
 * Shows the email-activation step of registration. The submit button reads and saves the
 * activation email, then opens a dialog whose buttons come back to onClick. Cancel resends the
 * email through SmsCodeSender, and a successful send reopens the same dialog. OK switches to login
 * with the stored account name and password, then clears both. A sending flag, cleared by either
 * callback or by closing the loading dialog, blocks overlapping sends.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import magic.AccountsEnvironment;
import magic.R;
import magic.SmsCallback;
import magic.SmsCodeSender;
import magic.AccountPageUtils;

public class RegisterEmailActiveView extends BaseTitleLayout implements View.OnClickListener {

    private static boolean needEmailActive = false;

    private Context context;
    private Button submitButton;

    private LoadingDialogHelper progressDialog;
    private Dialog dialog;
    private String email;
    private boolean sending;

    public RegisterEmailActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setLoginNeedEmailActive(boolean emailActive) {
        needEmailActive = emailActive;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(R.string.qihoo_accounts_dialog_error_active_title);
        initViews();
        ((TextView) findViewById(R.id.register_email_addr)).setText(AccountPageUtils.getAccountName(context));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.register_email_submit) {
            sendActivationEmail();
        } else if (viewId == R.id.add_accounts_dialog_error_title_icon) {
            hideDialog();
        } else if (viewId == R.id.add_accounts_dialog_error_cancel_btn) {
            hideDialog();
            requestSendEmail();
        } else if (viewId == R.id.add_accounts_dialog_error_ok_btn) {
            hideDialog();
            // The bundle is built before the stored name and password are cleared, so login still
            // receives them.
            Bundle bundle = LoginView.buildAutoLoginArgs(
                    AccountPageUtils.getAccountName(context), AccountPageUtils.getPassword(context));
            openPageWithMode("login_view", bundle, true);
            AccountPageUtils.saveAccountName(context, "");
            AccountPageUtils.savePassword(context, "");
        }
    }

    private void initViews() {
        context = getContext();
        submitButton = (Button) findViewById(R.id.register_email_submit);
        submitButton.setOnClickListener(this);
    }

    private void sendActivationEmail() {
        // The email is read and written back to the same store; this view also keeps its own copy
        // in email.
        email = AccountPageUtils.getActivationEmail(context);
        AccountPageUtils.saveActivationEmail(context, email);
        // Passes this view as the click listener, so the dialog's buttons are handled by onClick.
        dialog = AccountPageUtils.showErrorDialog(context, this, 6, 10002, 20108, "");
    }

    private final void requestSendEmail() {
        // Ignores calls while a send is pending, so repeated Cancel taps start only one request.
        if (!sending) {
            sending = true;
            progressDialog = AccountPageUtils.showLoading(context, 5);
            progressDialog.setDismissListener(dismissListener);
            new SmsCodeSender(context.getApplicationContext(), AccountsEnvironment.getInstance(),
                    context.getMainLooper(), sendCallback).sendCode(AccountPageUtils.getAccountName(context), "");
        }
    }

    private final SmsCallback sendCallback = new SmsCallback() {

        @Override
        public void onSent() {
            sending = false;
            hideProgress();
            // A successful send reopens the activation dialog so the user can resend again or go
            // on to login.
            sendActivationEmail();
        }

        @Override
        public void onError(int error, int subcode, String errorMessage) {
            sending = false;
            hideProgress();
            AccountPageUtils.showTip(context, 5, error, subcode, errorMessage);
        }

    };

    private final LoadingDialogHelper.OnDismissListener dismissListener = new LoadingDialogHelper.OnDismissListener() {

        @Override
        public void onDismiss(Dialog dialog) {
            // Closing the loading dialog clears sending, even if the sender never calls back.
            dialog.dismiss();
            sending = false;
        }
    };

    private final void hideProgress() {
        AccountPageUtils.dismissLoading(context, progressDialog);
    }

    private final void hideDialog() {
        AccountPageUtils.dismissDialog(context, dialog);
    }

}
