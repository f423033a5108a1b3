/*
 * Inflates a dialog row holding an ad icon and a download button that forwards its click to the
 * icon. setAdTags labels the row and its children with string tags. setDismissListener replaces
 * the button handler with one that checks the network first and then always dismisses.
 */
package com.qihoo.magic.clean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qihoo.magic.xposek.R;

import magic.HttpUtil;

public class CleanDialogAdItem extends LinearLayout {

    ImageView adIcon;
    Button downloadButton;
    View.OnClickListener dismissListener;

    public CleanDialogAdItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.clean_dialog_ad_item, this);
        adIcon = (ImageView) findViewById(R.id.ad_icon);

        downloadButton = (Button) findViewById(R.id.ad_download_btn);
        // Default handler until setDismissListener runs: a button press acts like a tap on the
        // icon.
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adIcon.performClick();
            }
        });
    }

    public void setAdTags() {
        this.setTag("ad_exp");
        this.findViewById(R.id.ad_icon).setTag("ad_icon");
        this.findViewById(R.id.ad_title).setTag("ad_title");
        this.findViewById(R.id.ad_desc).setTag("ad_dec");
    }

    public void setDismissListener(final OnClickListener listener) {
        this.dismissListener = listener;

        // Replaces the handler from initViews. The dismiss listener runs whether or not the
        // network is up, and a null listener would throw on press.
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (HttpUtil.isNetworkConnected(getContext())) {
                    adIcon.performClick();
                } else {
                    Toast.makeText(getContext(), R.string.clean_dialog_connect_network_failed, Toast.LENGTH_SHORT).show();
                }
                dismissListener.onClick(view);
            }
        });
    }
}
