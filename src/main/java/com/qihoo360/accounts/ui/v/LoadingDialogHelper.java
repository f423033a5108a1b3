package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The "please wait" dialog of a running account request; its dismiss listener lets the page accept
 * the next submit.
 */
public class LoadingDialogHelper {

    public interface DialogDismissListener {
        void onDismiss(Dialog dialog);
    }

    public interface OnDismissListener {
        void onDismiss(Dialog dialog);
    }

    private final ProgressDialog dialog;

    public LoadingDialogHelper(Context context, String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(true);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void setDismissListener(final DialogDismissListener listener) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss(dialog);
            }
        });
    }

    public void setDismissListener(final OnDismissListener listener) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss(dialog);
            }
        });
    }
}
