package com.qihoo.magic.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qihoo.magic.xposek.R;

import magic.PasswordInputFragment;

/**
 * "More" menu of the lock check screen (layout_set_more_pop_win): its forgot-password row closes
 * the menu and hands over to the lock callback.
 */
public class SetMorePopupWindow extends PopupWindow {

    private PasswordInputFragment.Callback lockCallback;

    public SetMorePopupWindow(View content, Activity activity) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        View forget = content.findViewById(R.id.set_more_forget_password);
        if (forget != null) {
            forget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (lockCallback != null) {
                        lockCallback.onForgotPassword();
                    }
                }
            });
        }
    }

    public void setLockCallback(PasswordInputFragment.Callback callback) {
        this.lockCallback = callback;
    }
}
