/*
 * Shows one promotion passed as the parcelable "promotion" extra: its image and its confirm-button
 * text. Cancel closes with no result set. Confirm reports the event, opens the target URL through
 * IntentLauncher, records the click by promotion id, sets RESULT_OK and closes. A missing extra
 * closes the screen at once without reporting it as shown.
 */
package com.qihoo.magic.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.qihoo.magic.xposek.R;

import magic.ImageLoader;
import magic.IntentLauncher;
import magic.PromotionManager;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class PromotedOperationActivity extends TrackedActivity {

    private PromotionManager.Promotion promotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promoted_operation);

        promotion = getIntent().getParcelableExtra("promotion");
        // finish() does not stop onCreate, so the else branch is what keeps showPromotion from
        // running with a null promotion.
        if (promotion == null) {
            finish();
        } else {
            StatisticsReporter.reportEventShown("promotion_dialog");
            showPromotion();
        }
    }

    private void showPromotion() {
        ImageView imageView = (ImageView) findViewById(R.id.img_promotion);
        // The image is loaded from the promotion's URL by ImageLoader, so the view may stay empty
        // until that finishes.
        ImageLoader.getInstance().displayImage(imageView, promotion.imageUrl);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button buttonConfirm = (Button) findViewById(R.id.btn_confirm);
        buttonConfirm.setText(promotion.buttonText);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEventConfirm("promotion_dialog");
                IntentLauncher.launch(PromotedOperationActivity.this, Uri.parse(promotion.targetUrl));
                // The click is recorded only on confirm, after the target has been launched.
                PromotionManager.recordClick(promotion.id);
                // Only confirm sets RESULT_OK. Cancel and the back key leave the activity's
                // default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
