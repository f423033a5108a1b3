/*
 * A plain dialog whose whole content is a fixed layout, set at construction and shown with the
 * common dialog style.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;

import com.qihoo.magic.xposek.R;

public class ShareRuleDialog extends Dialog {

    public ShareRuleDialog(Context context) {
        super(context, R.style.common_dialog);

        setContentView(R.layout.dialog_share_rule);
    }

}
