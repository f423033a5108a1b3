/*
 * Inflates a white-list guide row and passes the caller's click listener to its single button,
 * which the layout must provide as clean_white_list_guide_btn.
 */
package com.qihoo.magic.clean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qihoo.magic.xposek.R;

public class CleanDialogWhiteListGuideItem extends LinearLayout {

    Button guideButton;

    public CleanDialogWhiteListGuideItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.clean_white_list_guide_dialog_item, this);
        guideButton = (Button) findViewById(R.id.clean_white_list_guide_btn);
    }

    public void setGuideBtnClickListener(OnClickListener listener) {
        guideButton.setOnClickListener(listener);
    }
}
