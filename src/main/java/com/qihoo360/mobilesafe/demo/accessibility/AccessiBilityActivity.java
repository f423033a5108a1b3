package com.qihoo360.mobilesafe.demo.accessibility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qihoo360.mobilesafe.lib.adapter.service.ServiceAdapter;
import com.qihoo360.mobilesafe.lib.adapter.service.ServiceResult;

import magic.AccessibilityAdapterFactory;
import magic.AccessibilityHelper;
import magic.PermissionStatus;
import com.qihoo.magic.xposek.R;

/**
 * Shows the entry buttons and runs helper steps in a chain: 4, 3, 2, 7, then 13. Each next step
 * starts 1.5 s after the previous one finishes with success.
 */
public class AccessiBilityActivity extends Activity {

    AccessibilityHelper helper;
    /**
     * Runs the step whose number is carried in msg.arg1. Every step after the first goes through
     * here, after a delay set in onFinish.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            runStep(msg.arg1);
        }
    };

    /**
     * A CONNECTED broadcast re-runs the whole check, so the step chain starts again from the
     * current helper state.
     */
    private final BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.qihoo.magic.intent.accessibility.CONNECTED")) {
                Log.d("MyDebug", "onReceive");
                checkAccessibility();
            }
        }
    };

    private Button uninstallButton;
    private Button runningAppButton;
    private Button openPermissionsButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        helper = AccessibilityAdapterFactory.getRomAdapter(this);
        Log.d("MyDebug", " NL result = " + AccessibilityHelper.getNlResult(this));

        // 监听自定义广播
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qihoo.magic.intent.accessibility.CONNECTED");
        registerReceiver(connectedReceiver, intentFilter);

        uninstallButton = (Button) this.findViewById(R.id.btUninstall);
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 打开卸载列表
                Intent intent = new Intent(AccessiBilityActivity.this,
                        InstalledAPPActivity.class);
                startActivity(intent);
            }
        });

        runningAppButton = (Button) this.findViewById(R.id.btRunningApp);
        runningAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 打开运行中应用列表
                Intent intent = new Intent(AccessiBilityActivity.this,
                        BrowseRunningAppActivity.class);
                startActivity(intent);
            }
        });

        openPermissionsButton = (Button) this.findViewById(R.id.btOpenPermissions);
        openPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkAccessibility();
            }
        });

    }

    /**
     * Step 13 asks the helper to enable the service. Any other number is passed to handleAction.
     * The callback's onFinish picks the step that follows.
     */
    protected void runStep(final int step) {
        ServiceAdapter.Callback adapterCallback = new ServiceAdapter.Callback() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onStart() {
                Log.d("MyDebug", " onStart() = " + step);
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onFinish(boolean result) {
                Log.d("MyDebug", " onFinish = " + step);
                // Only a successful finish moves the chain on. Each flag is set before its message
                // is sent, so a step is scheduled at most once per check.
                if (result) {
                    boolean bit3 = helper.isActionSupported(false, 3);
                    boolean bit2 = helper.isActionSupported(false, 2);
                    boolean bit7 = helper.isActionSupported(false, 7);
                    if (step == 4 && !threeStepDone && bit3) {
                        threeStepDone = true;
                        final Message msg = Message.obtain();
                        msg.arg1 = 3;
                        handler.sendMessageDelayed(msg, 1500);
                    } else if (step == 3 && !twoStepDone && bit2) {
                        twoStepDone = true;
                        final Message msg = Message.obtain();
                        msg.arg1 = 2;
                        handler.sendMessageDelayed(msg, 1500);
                    } else if (step == 2 && !sevenStepDone && bit7) {
                        sevenStepDone = true;
                        final Message msg = Message.obtain();
                        msg.arg1 = 7;
                        handler.sendMessageDelayed(msg, 1500);
                    } else if (step != 13 && !finalStepDone) {
                        finalStepDone = true;
                        final Message msg = Message.obtain();
                        msg.arg1 = 13;
                        handler.sendMessageDelayed(msg, 1500);
                    }
                }
            }

            @Override
            public void onResult(ServiceResult result) {

            }

            @Override
            public void onError(ServiceResult error) {
                Log.e("MyDebug", "onError  = " + step, error.exception);
            }

            @Override
            public boolean needRootAuth() {
                return false;
            }

            @Override
            public void noRootAuth() {
            }

            @Override
            public int getRootWaitTimeout() {
                // Waits 16000 ms (16 s) for root, though needRootAuth returns false.
                return 16000;
            }
        };

        if (step == 13) {
            helper.requestServiceEnable(AccessiBilityActivity.this, adapterCallback);
        } else {
            helper.handleAction(step, adapterCallback);
        }
    }

    /**
     * These flags are overwritten by every checkAccessibility call. Until then they are all false.
     */
    boolean fourStepDone = false;
    boolean threeStepDone = false;
    boolean twoStepDone = false;
    boolean sevenStepDone = false;
    boolean finalStepDone = false;

    /**
     * Gets the helper again and reports each step whose bit is already set as ALLOWED. If
     * accessibility is on, it starts the first step that is neither done nor unsupported, falling
     * back to 13.
     */
    private void checkAccessibility() {
        helper = AccessibilityAdapterFactory.getRomAdapter(this);

        fourStepDone = helper.isBitOneSet(false, 4);
        if (fourStepDone) {
            helper.handleCallback(4, PermissionStatus.ALLOWED);
        }
        threeStepDone = helper.isBitOneSet(false, 3);
        if (threeStepDone) {
            helper.handleCallback(3, PermissionStatus.ALLOWED);
        }
        twoStepDone = helper.isBitOneSet(false, 2);
        if (twoStepDone) {
            helper.handleCallback(2, PermissionStatus.ALLOWED);
        }
        sevenStepDone = helper.isBitOneSet(false, 7);
        if (sevenStepDone) {
            helper.handleCallback(7, PermissionStatus.ALLOWED);
        }

        // Cleared on each check, so step 13 can be scheduled again in a new chain.
        finalStepDone = false;
        boolean bit4 = helper.isActionSupported(false, 4);
        boolean bit3 = helper.isActionSupported(false, 3);
        boolean bit2 = helper.isActionSupported(false, 2);
        boolean bit7 = helper.isActionSupported(false, 7);

        boolean result = AccessibilityHelper.isAccessibilityEnabled(this);
        // When accessibility is off, no step runs. A later CONNECTED broadcast or button tap
        // enters here again.
        if (!result) {
            Toast.makeText(this, "请开启辅助功能", Toast.LENGTH_SHORT).show();
            AccessibilityHelper.openAccessibilitySettings(this);
        } else {
            if (!fourStepDone && bit4) {
                runStep(4);
            } else if (!threeStepDone && bit3) {
                runStep(3);
            } else if (!twoStepDone && bit2) {
                runStep(2);
            } else if (!sevenStepDone && bit7) {
                runStep(7);
            } else {
                runStep(13);
            }
        }
    }
}
