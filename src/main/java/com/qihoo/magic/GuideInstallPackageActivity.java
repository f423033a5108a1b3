package com.qihoo.magic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ui.common.other.CommonDialogActivity;

/**
 * Guide dialog (V1) shown after the user leaves an app that is worth adding to the space: the
 * package travels in the intent's type, its texts in the extras "title" and "desc". Confirm adds
 * the package to the space; cancel closes.
 */
public class GuideInstallPackageActivity extends CommonDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String packageName = getIntent().getType();
        if (TextUtils.isEmpty(packageName)) {
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra("title"));
        contentView.setText(getIntent().getStringExtra("desc"));
        rightButton.setVisibility(View.GONE);
        setButtonText(R.id.common_btn_middle, R.string.guide_install_add);
        setButtonClickListener(R.id.common_btn_middle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPluginHelper.installPlugin(getApplicationContext(), packageName, null);
                finish();
            }
        });
    }
}
