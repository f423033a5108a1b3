/*
 * An activity that shows a push-style reminder dialog for the ClearPushNode named by the
 * "extra_pkg_msg" extra. It closes at once when the extra is missing or no node matches. Each
 * successful bind marks the message as shown in ClearPushRecord. A first launch also reports a
 * show event; a re-delivered intent does not. Cancel clicks count toward the node's
 * successiveCancelCount and disable the node when that count is reached. Confirm resets the
 * counter and launches the target: a web link, or a component started either directly or through
 * the plugin manager. An icon URL is loaded off the main thread.
 */
package com.qihoo.magic.clear;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import magic.ImageLoader;
import magic.StatisticsReporter;

public class ClearPushDialogActivity extends Activity implements View.OnClickListener {
    private final static String logTag = ClearPushDialogActivity.class.getSimpleName();

    private TextView titleView;
    private TextView contentView;
    private TextView subContentView;
    private ImageView contentImage;
    private TextView confirmButton;
    private TextView cancelButton;

    private String pkgMessage;
    private ClearPushManager.ClearPushNode pushInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_push_dialgo);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Widens the dialog window to the full display width (a factor of 1.0).
        attrs.width = (int) (display.getWidth() * 1.0);
        getWindow().setAttributes(attrs);

        titleView = (TextView) findViewById(R.id.push_dialog_title);
        contentView = (TextView) findViewById(R.id.push_dialog_common_content);
        subContentView = (TextView) findViewById(R.id.push_dialog_sub_content);
        cancelButton = (TextView) findViewById(R.id.push_dialog_cancel_button);
        confirmButton = (TextView) findViewById(R.id.push_dialog_confirm_button);
        contentImage = (ImageView) findViewById(R.id.push_dialog_content_img);

        if (bindPushData()) {
            StatisticsReporter.reportEvent("clear_dialog_show", pkgMessage);
            ClearPushRecord.markShown(pkgMessage);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that bindPushData, which calls getIntent, reads its extra
        // instead of the old one.
        setIntent(intent);
        if (bindPushData()) {
            ClearPushRecord.markShown(pkgMessage);
        } else {
            finish();
        }
    }

    /**
     * Returns false when there is no intent, no message, or no node for the message; callers then
     * finish. Otherwise it fills every text view and wires the click listeners.
     */
    private boolean bindPushData() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        pkgMessage = intent.getStringExtra("extra_pkg_msg");
        pushInfo = TextUtils.isEmpty(pkgMessage) ? null : ClearPushManager.getInstance().findClearNode(pkgMessage);

        if (pushInfo == null) {
            return false;
        }

        titleView.setText(pushInfo.title);
        contentView.setText(pushInfo.content);
        subContentView.setText(pushInfo.subContent);
        confirmButton.setText(pushInfo.confirmText);
        confirmButton.setOnClickListener(this);
        // An empty cancel text hides the cancel button and leaves it with no listener, so only
        // confirm can be clicked.
        if (TextUtils.isEmpty(pushInfo.cancelText)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(pushInfo.cancelText);
            cancelButton.setOnClickListener(this);
        }

        String iconUrl = pushInfo.iconUrl;
        // Only URLs starting with "http" (which includes https) are fetched. Any other icon keeps
        // the image from the layout.
        if (iconUrl != null && iconUrl.startsWith("http")) {
            loadImage(iconUrl);
        }

        return true;
    }

    private void loadImage(final String url) {
        // The bitmap is fetched in doInBackground off the main thread, then applied in
        // onPostExecute on the main thread. A null bitmap falls back to the app icon.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            protected Bitmap loadInBackground() {
                return ImageLoader.getInstance().loadBitmap(url);
            }

            protected void showBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    contentImage.setImageDrawable(new BitmapDrawable(null, bitmap));
                } else {
                    contentImage.setImageResource(R.drawable.app_icon);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Both branches finish the activity after handling the click. Only cancel touches the
        // dismissal counter.
        switch (v.getId()) {
            case R.id.push_dialog_cancel_button:
                recordDismissal();
                StatisticsReporter.reportEvent("clear_dialog_cancel", pkgMessage);
                finish();
                break;
            case R.id.push_dialog_confirm_button:
                StatisticsReporter.reportEvent("clear_dialog_confirm", pkgMessage);
                openTarget();
                finish();
                break;
        }
    }

    /**
     * Example: with successiveCancelCount 3, three cancels raise the stored count to 1, 2 and 3.
     * The third cancel disables the message and removes its node. A confirm in between resets the
     * count to 0.
     */
    private void recordDismissal() {
        final int count = ClearPushRecord.getCount(pkgMessage, 0) + 1;
        ClearPushRecord.setCount(pkgMessage, count);
        if (count == pushInfo.successiveCancelCount) {
            // 达到连续关闭数，取消显示
            ClearPushRecord.setEnabled(pkgMessage, false);
            ClearPushManager.getInstance().removeClearNode(pkgMessage);
        }
    }

    private void openTarget() {
        try {
            Intent intent = new Intent();
            // A null jumpTarget launches nothing, but the cancel count below is still reset.
            if (pushInfo.jumpTarget != null) {
                if (pushInfo.jumpTarget.startsWith("http")) {
                    Uri uri = Uri.parse(pushInfo.jumpTarget);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    intent.setComponent(new ComponentName(pushInfo.jumpTarget, pushInfo.jumpComponent));
                    // Activities in that package are started directly. Any other package is
                    // started through the LanroVex plugin manager.
                    if (pushInfo.jumpTarget.equals("com.qihoo.magic.xposed")) {
                        startActivity(intent);
                    } else {
                        LanroVex.pluginManager().startActivityByService(intent, null, -1, null);
                    }
                }
            }
            // Runs only if no exception was thrown above. Any failure is swallowed, and the count
            // then stays as it was.
            ClearPushRecord.setCount(pkgMessage, 0);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * 显示清理提醒对话框
     *
     * @param pkgMessage 包名消息
     */
    public static void start(Context context, @NonNull String pkgMessage) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start the dialog from a context that is not an
        // Activity, such as an application or service context.
        Intent intent = new Intent(context, ClearPushDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkg_msg", pkgMessage);
        context.startActivity(intent);
    }
}
