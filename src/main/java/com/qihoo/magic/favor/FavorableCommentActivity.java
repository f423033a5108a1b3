/*
 * Shows a dialog-style screen that asks the user to rate the app, and moves a stored favor state
 * forward so each showing is counted. onCreate reads the state once into favorState, and onClick
 * and onBackPressed use that snapshot to pick the next state through FavorUtil. Dismissing moves
 * state 0 to 1 and records an active time, and moves state 1 to 2. Pressing the rate button opens
 * the store page and always sets state 3.
 */
package com.qihoo.magic.favor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dralerio.helper.Log;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import magic.FavorUtil;
import magic.StatisticsReporter;

public class FavorableCommentActivity extends Activity implements
        View.OnClickListener {

    private static final String TAG = FavorableCommentActivity.class.getSimpleName();
    ImageView closeButton;
    Button favorButton;
    /**
     * Snapshot taken once in onCreate; the setFavorState calls below do not update this field.
     */
    int favorState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorable_comment);
        closeButton = (ImageView)findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        favorButton = (Button)findViewById(R.id.btn_favor_comment);
        favorButton.setOnClickListener(this);
        // Touching outside does not close the screen, so the user has to leave through the close
        // button, the rate button or back, and each of these advances the state.
        setFinishOnTouchOutside(false);

        // report
        favorState = Pref.getSharedPreferences(null).getInt("favor_state", 0);
        if (favorState == 0) {
            StatisticsReporter.reportEventShown("favorable_show_guide_dialog_first");
        } else if (favorState == 1) {
            StatisticsReporter.reportEventShown("favorable_show_guide_dialog_second");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                // Close moves 0 to 1 and saves the active time, and moves 1 to 2; any other state
                // finishes without a write.
                if (favorState == 0) {
                    FavorUtil.setFavorState(1);
                    FavorUtil.saveActiveTime();
                } else if (favorState == 1) {
                    FavorUtil.setFavorState(2);
                }
                finish();
                // Zero resource ids suppress the exit animation.
                overridePendingTransition(0, 0);
                break;
            case R.id.btn_favor_comment:
                try {
                    String url = "market://details?id=" + getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // NEW_TASK lets the store page open in its own task rather than on top of this
                    // dialog.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (favorState == 0) {
                        StatisticsReporter.reportEventConfirm("favorable_show_guide_dialog_first");
                    } else if (favorState == 1) {
                        StatisticsReporter.reportEventConfirm("favorable_show_guide_dialog_second");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e.getMessage());
                }
                // Set outside the try, so state becomes 3 even when the store could not be opened.
                FavorUtil.setFavorState(3);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity; the state moves the same way as with close, but
        // the exit animation is not overridden.
        super.onBackPressed();

        if (favorState == 0) {
            FavorUtil.setFavorState(1);
            FavorUtil.saveActiveTime();

        } else if (favorState == 1) {
            FavorUtil.setFavorState(2);
        }
    }
}
