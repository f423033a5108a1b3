/*
 * Shows the user's share-prize gallery: a success count, banner and prize images, a share button
 * and a rules dialog. Each resume first shows the prize info cached in preferences. A background
 * task then reports through ActivityApi and, only if that returns true, fetches fresh info. The
 * fresh info is saved to the cache and shown unless the screen is finishing, and a null result
 * leaves the cached view in place. The share button opens ShareActivity with an enter animation
 * that matches that screen's exit animation.
 */
package com.qihoo.magic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.dialog.NoAdDialog;
import com.qihoo.magic.dialog.ShareRuleDialog;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import magic.ActivityApi;
import magic.ImageLoader;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class SharePrizeGalleryActivity extends TrackedActivity implements View.OnClickListener {

    private final static String TAG = SharePrizeGalleryActivity.class.getSimpleName();

    private View shareButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_prize_gallery);
        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        findViewById(R.id.back_region).setOnClickListener(this);
        findViewById(R.id.btn_rule).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The instant view reads this store and fresh data is written back to it, so the next
        // resume starts from the latest fetch.
        final SharedPreferences prefs = Pref.getSharedPreferences("prize_gallery_cache");

        new AsyncTask<Void, Void, ActivityApi.PrizeInfo>() {

            @Override
            protected ActivityApi.PrizeInfo doInBackground(Void... params) {
                return loadPrizeInfo(params);
            }

            @Override
            protected void onPostExecute(ActivityApi.PrizeInfo prizeInfo) {
                onPrizeInfoLoaded(prizeInfo);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the main thread before the background work, so the cached
                // values appear at once.
                showPrizeGallery(new ActivityApi.PrizeInfo(prefs));
            }

            protected ActivityApi.PrizeInfo loadPrizeInfo(Void... params) {
                // When reportPrizeCallback returns false, this returns null, so nothing is saved
                // or redrawn.
                return ActivityApi.reportPrizeCallback(SharePrizeGalleryActivity.this) ?
                        ActivityApi.fetchPrizeInfo(SharePrizeGalleryActivity.this) :
                        null;
            }

            protected void onPrizeInfoLoaded(ActivityApi.PrizeInfo prizeInfo) {
                if (prizeInfo != null) {
                    prizeInfo.saveTo(prefs);
                    // A screen the user has left shows nothing more.
                    if (!isFinishing()) {
                        showPrizeGallery(prizeInfo);
                    }
                }
            }
        }.execute();
    }

    private void showPrizeGallery(@NonNull ActivityApi.PrizeInfo prizeInfo) {
        TextView txtHint = (TextView) findViewById(R.id.txt_share_success_count);
        txtHint.setText(getResources().getString(R.string.txt_share_success_count, prizeInfo.shareNumber));

        // Images are set only for non-null URLs, so a missing URL keeps whatever image was shown
        // before.
        if (prizeInfo.bannerUrl != null) {
            ImageLoader.getInstance().displayImage((ImageView) findViewById(R.id.img_title), prizeInfo.bannerUrl);
        }

        if (prizeInfo.prizeUrl != null) {
            ImageLoader.getInstance().displayImage((ImageView) findViewById(R.id.img_prize), prizeInfo.prizeUrl);
        }

        shareButton.setEnabled(prizeInfo.inviteEnabled);

        // A positive totalValue raises a win dialog showing that value each time this method runs.
        if (prizeInfo.totalValue > 0) {
            new NoAdDialog(this, R.drawable.share_win_prize_1,
                    getResources().getString(R.string.share_win_prize_1, prizeInfo.totalValue),
                    R.string.confirm_ok, false).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_region:
                finish();
                break;
            case R.id.btn_share:
                startActivity(new Intent(this, ShareActivity.class));
                overridePendingTransition(R.anim.anim_share_ui_enter, 0);
                StatisticsReporter.reportSimpleEvent("click_share");
                break;
            case R.id.btn_rule:
                new ShareRuleDialog(this).show();
                StatisticsReporter.reportSimpleEvent("click_share_rule");
                break;
        }
    }
}
