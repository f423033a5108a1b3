/*
 * A compound row that inflates its own layout of a title, a description and a repair button, and
 * tracks whether its permission is repaired. The XML constructor fills the title and description
 * from the AuthorityGuide styleable. setAuthorityState switches the button between a clickable red
 * "to be repaired" look and a non-clickable gray "repaired" look.
 */
package com.qihoo.magic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class AuthorityRepairItem extends LinearLayout {

    private Context context;
    private TextView titleView;
    private TextView descView;
    private TextView repairButton;
    /**
     * Mirrors the last setAuthorityState call, and stays false until that is first called.
     */
    private boolean authorityState;  // true-已修复  false-待修复
    /**
     * The code-only constructor reads no attributes, so the title and description stay empty until
     * the setters are called.
     */
    public AuthorityRepairItem(Context context) {
        super(context);
        initViews(context);
    }

    public AuthorityRepairItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        readAttributes(context, attrs);
    }

    private void initViews(Context context) {
        this.context = context;

        inflate(this.context, R.layout.layout_authority_repair_item, this);

        titleView = (TextView) findViewById(R.id.authority_title);
        descView = (TextView) findViewById(R.id.authority_desc);
        repairButton = (TextView) findViewById(R.id.authority_repair_btn);
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        // Indices 0 and 1 of the AuthorityGuide styleable are read as the title and the
        // description, and a missing attribute gives null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AuthorityGuide);
        String titleString = ta.getString(0);
        String descString = ta.getString(1);
        setAuthorityTitle(titleString);
        setAuthorityDesc(descString);
    }

    public void setAuthorityTitle(String title) {
        titleView.setText(title);
    }

    public void setAuthorityDesc(String desc) {
        descView.setText(desc);
    }

    public void setRepairClickListener(View.OnClickListener listener) {
        repairButton.setOnClickListener(listener);
    }

    public void setAuthorityState(boolean repaired) {
        if (repaired) {
            repairButton.setTextColor(getResources().getColor(R.color.authority_repair_gray));
            repairButton.setText(R.string.txt_repaired);
            repairButton.setBackgroundResource(R.drawable.shape_authority_repair_btn_repaired_bg);
            // Disabling clicks keeps a repaired row from running the repair listener that the
            // activity set.
            repairButton.setClickable(false);
        } else {
            repairButton.setTextColor(getResources().getColor(R.color.authority_repair_red));
            repairButton.setText(R.string.txt_to_be_repaired);
            repairButton.setBackgroundResource(R.drawable.shape_authority_repair_btn_to_be_repaired_bg);
            repairButton.setClickable(true);
        }
        authorityState = repaired;
    }

    public boolean getAuthorityState() {
        return authorityState;
    }
}
