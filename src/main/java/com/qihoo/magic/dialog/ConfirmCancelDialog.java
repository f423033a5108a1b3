/*
 * Builds a dialog with an optional title, a message area and confirm and cancel buttons. The texts
 * are given as strings or as string resource ids. Any text that is null or empty hides its view.
 * onCreate sets the layout first and then fills the message area through the overridable
 * getLayoutId and inflateContent pair, so subclasses can supply their own content. Confirm calls
 * the listener and then dismisses the dialog; cancel goes through the dialog's cancel path.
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

public class ConfirmCancelDialog extends Dialog {
    public interface OnConfirmListener {
        void onConfirm();
    }

    private final CharSequence message;
    private final CharSequence title;
    private final CharSequence confirmText;
    private final CharSequence cancelText;
    private OnConfirmListener listener;

    public ConfirmCancelDialog(@NonNull Context context, @Nullable CharSequence message, @Nullable CharSequence title, @Nullable CharSequence confirmText, @Nullable CharSequence cancelText) {
        super(context, R.style.common_dialog);
        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    public ConfirmCancelDialog(@NonNull Context context, @StringRes int messageId, @StringRes int titleId, @StringRes int confirmId, @StringRes int cancelId) {
        // An id of 0 or less stands for "no text". It becomes null, and the matching view is
        // hidden in onCreate.
        this(context, messageId > 0 ? context.getText(messageId) : null, titleId > 0 ? context.getText(titleId) : null,
                confirmId > 0 ? context.getText(confirmId) : null, cancelId > 0 ? context.getText(cancelId) : null);
    }

    public void setListener(@Nullable OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses can override this to inflate a different content layout into the stub. That
     * layout must still contain txt_confirm_tips, or inflateContent fails.
     */
    protected int getLayoutId() {
        return R.layout.layout_txt_tips;
    }

    /**
     * The stub exists only after setContentView, so this must run from onCreate after the layout
     * is set. A ViewStub can be inflated only once.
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
        setContentView(R.layout.confirm_dialog);

        TextView titleText = (TextView) findViewById(R.id.txt_confirm_title);
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }

        ViewStub contentStub = (ViewStub) findViewById(R.id.stub_content);
        // The returned content view is ignored here; subclasses that override inflateContent can
        // keep their own reference.
        inflateContent(contentStub);

        Button confirmBtn = (Button) findViewById(R.id.btn_confirm);
        // A hidden confirm button still gets its click handler below, so showing it later works
        // without further setup.
        if (!TextUtils.isEmpty(confirmText)) {
            confirmBtn.setText(confirmText);
        } else {
            confirmBtn.setVisibility(View.GONE);
        }

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional and runs before the dialog closes, so it can still read
                // the dialog's state.
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelBtn.setText(cancelText);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//用户点击取消
                // cancel() rather than dismiss(), so any cancel listener set on the Dialog fires
                // as well.
                cancel();
            }
        });
    }
}
