/*
 * Builds a dialog with an optional title, a message area, one action button and an always-visible
 * close button. The texts are given as strings or as string resource ids, and null or empty texts
 * hide their views. onCreate sets the layout and then fills the message through the overridable
 * getLayoutId and inflateContent pair. The action button calls the confirm listener, and the close
 * button calls the close listener; each does so before dismissing the dialog. Neither button uses
 * the Dialog cancel path.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class SingleButtonDialog extends Dialog {
    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final CharSequence message;
    private final CharSequence title;
    private final CharSequence buttonText;
    private OnConfirmListener confirmListener;
    private OnCloseListener closeListener;

    public SingleButtonDialog(@NonNull Context context, @Nullable CharSequence message, @Nullable CharSequence title, @Nullable CharSequence buttonText) {
        super(context, R.style.common_dialog);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    public SingleButtonDialog(@NonNull Context context, @StringRes int messageId, @StringRes int titleId, @StringRes int buttonId) {
        // An id of 0 or less becomes null, which hides the matching view in onCreate.
        this(context, messageId > 0 ? context.getText(messageId) : null, titleId > 0 ? context.getText(titleId) : null,
                buttonId > 0 ? context.getText(buttonId) : null);
    }

    public void setConfirmListener(@Nullable OnConfirmListener listener) {
        confirmListener = listener;
    }

    public void setCloseListener(@Nullable OnCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Subclasses can return another content layout. It must contain txt_confirm_tips, or
     * inflateContent fails.
     */
    protected int getLayoutId() {
        return R.layout.layout_txt_tips;
    }

    /**
     * Must run after setContentView, because the stub lives in that layout, and it can run only
     * once per stub.
     */
    protected View inflateContent(ViewStub viewStub) {
        viewStub.setLayoutResource(getLayoutId());
        View content = viewStub.inflate();
        TextView message = (TextView) content.findViewById(R.id.txt_confirm_tips);
        if (TextUtils.isEmpty(this.message)) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(this.message);
        }
        return content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog_2);

        TextView titleText = (TextView) findViewById(R.id.txt_confirm_title);
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }

        ViewStub contentStub = (ViewStub) findViewById(R.id.stub_content);
        inflateContent(contentStub);

        final View closeView = findViewById(R.id.close_frame_layout);
        // Unlike the confirm and cancel variant, the close control is always shown. The user can
        // therefore leave the dialog even when the action button is hidden for lack of text.
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close listener is optional. Without it, the close button just dismisses the
                // dialog.
                if (closeListener != null) {
                    closeListener.onClose();
                }
                dismiss();
            }
        });

        Button confirmBtn = (Button) findViewById(R.id.btn_confirm);
        // Empty or null button text hides the button. Its click handler is still attached below.
        if (!TextUtils.isEmpty(buttonText)) {
            confirmBtn.setText(buttonText);
        } else {
            confirmBtn.setVisibility(View.GONE);
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm listener runs first, then dismiss(), so the listener sees the dialog
                // still showing.
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                dismiss();
            }
        });
    }
}
