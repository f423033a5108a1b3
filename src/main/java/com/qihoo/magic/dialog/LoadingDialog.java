/*
 * Builds a loading dialog that shows a progress wheel with an optional message. The layout and
 * view lookups happen in the constructor, so the text can be set right after construction, before
 * show(). The dialog stays open when the user touches outside it.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class LoadingDialog extends Dialog {
    private TextView loadingText;
    private CommonProgressWheel progressWheel;

    public LoadingDialog(Context context) {
        super(context, R.style.common_dialog);
        // The content is set here rather than in onCreate, which is why initViews and the setText
        // in the other constructors can find the views at once.
        setContentView(R.layout.common_loading_circle_dialog);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    public LoadingDialog(Context context, CharSequence message) {
        this(context);
        loadingText.setText(message);
    }

    public LoadingDialog(Context context, int messageId) {
        this(context, context.getString(messageId));
    }

    private void initViews() {
        loadingText = (TextView) findViewById(R.id.common_loading_text);
        progressWheel = (CommonProgressWheel) findViewById(R.id.common_loading_icon);

        // The color comes from another package's resource class and replaces the wheel's default
        // color.
        int color = getContext().getResources().getColor(com.qihoo360.newssdk.R.color.common_bg_white);
        progressWheel.setWheelColor(color);
    }
}
