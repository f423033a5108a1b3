/*
 * Shows a toast-like dialog with a rotating loading icon and a message, which the user cannot
 * dismiss with the back key. The message is stored at construction. The views are looked up and
 * the rotation animation is started in onCreate, so the view fields stay null until the dialog is
 * first created.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class LoadingToastDialog extends Dialog {
    private final CharSequence message;
    ImageView iconView;
    TextView messageView;

    public LoadingToastDialog(Context context, int resId) {
        this(context, context.getResources().getText(resId));
    }

    public LoadingToastDialog(Context context, CharSequence message) {
        super(context, R.style.common_dialog);
        this.message = message;
        // Stops back-press and outside-touch cancellation. The key override below also blocks the
        // back key from reaching the dialog.
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toast_with_top_icon);

        iconView = (ImageView) findViewById(R.id.toast_icon);
        iconView.setImageResource(R.drawable.loading_circle);
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_loading);
        // The animation is started once at creation. Its timing and repetition come from the
        // animation resource.
        iconView.startAnimation(operatingAnim);

        messageView = (TextView) findViewById(R.id.toast_txt);
        messageView.setText(message);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false for the back key, on both key down and key up, stops it from reaching
        // the dialog's normal handling. The dialog then closes only when code dismisses it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
