/*
 * Builds a non-cancelable promotional dialog with a message, an optional checkbox, a main button,
 * an optional custom background and an optional close button. The constructors store texts and
 * flags, and onCreate applies them to the layout. The receive button and the close button each
 * call their listener and then dismiss the dialog. The stop listener fires whenever the dialog
 * stops. isConfirmed reports the checkbox state after the dialog is dismissed.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class NoAdDialog extends Dialog {

    /**
     * Called when the main button is pressed, just before the dialog is dismissed.
     */
    public interface OnReceiveListener {
        void onReceive();
    }

    public interface OnStopListener {
        void onStop2();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * closeListener is read by the close button's handler. No setter for it appears here, so it
     * stays null unless assigned elsewhere in this class.
     */
    private OnReceiveListener receiveListener;
    private OnStopListener stopListener;
    private CharSequence messageText;
    private CharSequence buttonText;
    private CharSequence checkBoxText;
    private CheckBox confirmCheckBox;
    private int backgroundRes;
    private boolean showClose;
    private OnCloseListener closeListener;

    public NoAdDialog(@NonNull Context context, @DrawableRes int bgRes, @StringRes int messageRes, @StringRes int btnRes, boolean closable) {
        super(context, R.style.common_dialog);
        backgroundRes = bgRes;
        // An id of 0 or less leaves the text null. A null message or button text keeps whatever
        // the layout already shows.
        messageText = messageRes > 0 ? context.getText(messageRes) : null;
        buttonText = btnRes > 0 ? context.getText(btnRes) : null;
        showClose = closable;
        this.setCancelable(false);
    }

    public NoAdDialog(@NonNull Context context, @DrawableRes int bgRes, @StringRes int messageRes, @StringRes int checkbox, @StringRes int btnRes, boolean closable) {
        this(context, bgRes, messageRes, btnRes, closable);
        // The checkbox text is set after delegating, so the other constructors leave it null and
        // the checkbox is hidden.
        checkBoxText = checkbox > 0 ? context.getText(checkbox) : null;
    }

    /**
     * Same as the resource-id constructor, except that the message is given directly. It has no
     * checkbox text.
     */
    public NoAdDialog(@NonNull Context context, @DrawableRes int bgRes, String message, @StringRes int btnRes, boolean closable) {
        super(context, R.style.common_dialog);
        backgroundRes = bgRes;
        messageText = message;
        buttonText = btnRes > 0 ? context.getText(btnRes) : null;
        showClose = closable;
        this.setCancelable(false);
    }

    public void setReceiveListener(@Nullable OnReceiveListener listener) {
        receiveListener = listener;
    }

    public void setStopListener(@Nullable OnStopListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_confirm);

        TextView descView = (TextView) findViewById(R.id.no_ad_desc_text);
        if (messageText != null) {
            descView.setText(messageText);
        }

        confirmCheckBox = (CheckBox) findViewById(R.id.confirm_checkbox);
        // A null or empty label hides the checkbox. isChecked then reads the checkbox's default
        // state.
        if (TextUtils.isEmpty(checkBoxText)) {
            confirmCheckBox.setVisibility(View.GONE);
        } else {
            confirmCheckBox.setText(checkBoxText);
        }

        Button receiveButton = (Button) findViewById(R.id.no_ad_receive_button);
        if (buttonText != null) {
            receiveButton.setText(buttonText);
        }

        View bgView = findViewById(R.id.no_ad_receive_layout);
        // A background id of 0 or less keeps the layout's own background.
        if (backgroundRes > 0) {
            bgView.setBackgroundResource(backgroundRes);
        }

        final View closeView = findViewById(R.id.close_frame_layout);
        // The close button is shown and wired only when the dialog was built as closable.
        // Otherwise the only way out is the main button.
        if (showClose) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                    dismiss();
                }
            });
        } else {
            closeView.setVisibility(View.GONE);
        }

        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (receiveListener != null) {
                    receiveListener.onReceive();
                }
                dismiss();
            }
        });
    }

    /*
     * Notifies the stop listener when this dialog is stopped
     */
    @Override
    public void onStop() {
        // Runs before the superclass stops the dialog. This happens on every stop, including one
        // caused by either button's dismiss().
        if (stopListener != null) {
            stopListener.onStop2();
        }
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Passes every key through unchanged. The back key still cannot dismiss the dialog,
        // because setCancelable(false) was set.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns false until onCreate has found the checkbox. It keeps the checkbox's last state
     * after the dialog closes.
     */
    public boolean isConfirmed() {
        return confirmCheckBox != null && confirmCheckBox.isChecked();
    }
}
