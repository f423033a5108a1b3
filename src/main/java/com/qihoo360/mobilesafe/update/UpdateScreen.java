package com.qihoo360.mobilesafe.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.xposek.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The update screen. update_notify_type 1 (settings "check update") starts a check in
 * UpdateScreenHiddenService; 3/4/5 (its notifications) show the known state. The service's
 * com.qihoo.action.UPDATE_NOTIFY broadcasts (1/2 checking, 3 checked, 4/5 downloading,
 * 6 download ended, failed or done as UpdatePrefs' result says) drive the status line; with a newer
 * version the button downloads it (service type 2), or, once its file has the stated MD5, hands it
 * to the system installer and starts the "install failed" reminder (type 4). Closed while its check
 * or download runs, the screen leaves the result to the service's notifications (type 3). A space
 * app coming to the front closes the screen.
 */
public class UpdateScreen extends Activity {

    private static final String SERVICE = "com.qihoo360.mobilesafe.update.UpdateScreenHiddenService";

    private static WeakReference<UpdateScreen> shown;

    private TextView status;
    private Button update;
    private boolean running;

    private final BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("com.qihoo.action.UPDATE_NOTIFY_EXTRA_TYPE", 0);
            switch (type) {
                case 1:
                case 2:
                    status.setText("Checking for updates… " + intent.getIntExtra("com.qihoo.action.UPDATE_CHECK_PROGRESS", 0) + "%");
                    break;
                case 3:
                    running = false;
                    showState();
                    break;
                case 4:
                case 5:
                    update.setEnabled(false);
                    status.setText("Downloading… " + intent.getIntExtra("com.qihoo.action.UPDATE_DOWNLOAD_PROGRESS", 0) + "%");
                    break;
                case 6:
                    running = false;
                    update.setEnabled(true);
                    status.setText(UpdatePrefs.getResultCode() < 0 ? "Download failed" : "Download finished");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        status = new TextView(this);
        root.addView(status);
        update = new Button(this);
        update.setId(R.id.update_screen_button);
        update.setText("Update");
        update.setVisibility(View.GONE);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apk = UpdatePrefs.getDownloadedFilePath();
                if (UpdateScreenHiddenService.hasMatchingMd5(apk, UpdatePrefs.getMd5())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");
                    startActivity(intent);
                    startUpdateService(4);
                } else {
                    update.setEnabled(false);
                    startUpdateService(2);
                }
            }
        });
        root.addView(update);
        setContentView(root);
        registerReceiver(notifyReceiver, new IntentFilter("com.qihoo.action.UPDATE_NOTIFY"));
        shown = new WeakReference<UpdateScreen>(this);

        if (getIntent().getIntExtra("update_notify_type", 0) == 1) {
            status.setText("Checking for updates…");
            startUpdateService(1);
        } else {
            showState();
        }
    }

    private void startUpdateService(int type) {
        Intent intent = new Intent().setClassName(this, SERVICE);
        intent.putExtra("update_screen_extra_start_type", type);
        running = type == 1 || type == 2; // a check or download whose end this screen waits for
        startService(intent);
    }

    private void showState() {
        if (isUpdatePending()) {
            status.setText("New version " + UpdateInfo.getUpdateInfo() + " is available");
            update.setVisibility(View.VISIBLE);
        } else {
            status.setText("This is the latest version");
            update.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(notifyReceiver);
        if (running) {
            startUpdateService(3);
        }
        super.onDestroy();
    }

    /** A version newer than the running one was found and not installed yet. */
    public static boolean isUpdatePending() {
        Context context = DockerApplication.getAppContext();
        try {
            int running = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return UpdateInfo.getVersionCode() > running;
        } catch (Exception e) {
            return false;
        }
    }

    public static void onLaunched() {
        closeShown();
    }

    public static void onPluginActivityCreated() {
        closeShown();
    }

    private static void closeShown() {
        UpdateScreen screen = shown != null ? shown.get() : null;
        if (screen != null && !screen.isFinishing()) {
            screen.finish();
        }
    }
}
