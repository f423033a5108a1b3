/*
 * A singleton that drives an accessibility-assisted request flow for the permission codes 3, 112
 * and 124 through a ROM adapter chosen at init. init must run first, because every public query
 * calls ensureInitialized, which throws otherwise. When the connected broadcast arrives, it either
 * shows a dialog that asks for the service or requests the pending codes one at a time, and each
 * result schedules the next request 3 s later. A floating overlay is shown while requests run. A
 * 20 s timeout, or a finish check after the last result, opens a result page with 1, -1 or -2.
 * openingStarted and openingInProgress are static and read by both handlers.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.qihoo.magic.ui.AccGuideDialogActivity;
import com.qihoo360.mobilesafe.lib.adapter.service.PermissionCallback;
import com.qihoo360.mobilesafe.lib.adapter.service.StepInfo;

public class AccessibilityGuide {
    private static final String TAG = AccessibilityGuide.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile AccessibilityGuide instance = null;

    /**
     * Set once the adapter reports that a request has started. While set, onAccessibilityConnected
     * ignores broadcasts and MSG_OPENING_FINISH is acted on. Success, failure or timeout clears
     * it.
     */
    private static boolean openingStarted = false;
    /**
     * True from the moment the overlay is shown until 300 ms after a finish. It keeps a second
     * onStart from starting the timeout and overlay again.
     */
    private static boolean openingInProgress = false;

    Context context;
    AccessibilityHelper rom;
    PermissionTable romPermission;
    boolean initialized = false;

    /**
     * Per-code allowed flags. Besides reflecting the ROM state, they are set to true by onResult
     * as each request finishes, whatever the user chose, so they also mark progress through the
     * queue.
     */
    private boolean allowed3 = false;
    private boolean allowed112 = false;
    private boolean allowed124 = false;

    /**
     * Whether the adapter can request each code. A code is queued only when it is both not allowed
     * and requestable.
     */
    private boolean requestable3 = false;
    private boolean requestable112 = false;
    private boolean requestable124 = false;

    /**
     * Set by any false result. It forces isAllPermissionsAllowed to false even though onResult has
     * set the matching allowed flag to true.
     */
    private boolean refusedAny = false;

    /**
     * Number of results still expected. onResult decrements it and schedules the finish check once
     * it reaches zero or below.
     */
    private int pendingCount = 0;

    /**
     * These values are sent as the result extra to the finish page.
     */
    private int successResult = 1;
    private int failureResult = -1;
    private int timeoutResult = -2;

    private AccessibilityGuide() {
    }

    public static AccessibilityGuide getInstance() {
        if (instance == null) {
            synchronized (AccessibilityGuide.class) {
                if (instance == null) {
                    instance = new AccessibilityGuide();
                }
            }
        }

        return instance;
    }

    /**
     * Only the first call has any effect, and later calls are ignored even with a different
     * context. The application context is kept rather than the one passed in.
     */
    public void init(Context context) {
        if (!initialized) {
            this.context = context.getApplicationContext();

            rom = AccessibilityAdapterFactory.getRomAdapter(this.context);
            if (rom != null) {
                // This cached table is used only by requestPermission, as a null check.
                romPermission = rom.getState(true);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qihoo.magic.intent.accessibility.CONNECTED");
            this.context.registerReceiver(connectedReceiver, filter);

            // The flag is set before the grant calls because grantPermission and the later queries
            // call ensureInitialized, which would throw otherwise.
            initialized = true;

            // The grants run before any state is read, so refreshPermissionState sees whatever
            // these calls changed.
            grantPermission(3);
            grantPermission(112);
            grantPermission(124);

            refreshPermissionState();
        }
    }

    /**
     * Re-reads the allowed and requestable flags for the three codes and recounts the pending
     * ones. It also clears refusedAny, so it must run before each new round. Example: if 3 is
     * allowed, 112 is not allowed but requestable, and 124 is not requestable, pendingCount
     * becomes 1.
     */
    private void refreshPermissionState() {
        pendingCount = 0;
        refusedAny = false;

        allowed3 = isPermissionAllowed(3);
        allowed112 = isPermissionAllowed(112);
        allowed124 = isPermissionAllowed(124);

        requestable3 = isPermissionRequestable(3);
        requestable112 = isPermissionRequestable(112);
        requestable124 = isPermissionRequestable(124);

        if (!allowed3 && requestable3) {
            ++pendingCount;
        }

        if (!allowed112 && requestable112) {
            ++pendingCount;
        }

        if (!allowed124 && requestable124) {
            ++pendingCount;
        }

    }

    public boolean isRomAvailable() {
        ensureInitialized();

        // Returns the result of AccessibilityHelper.openAccessibilitySettings, or false when there
        // is no adapter.
        return rom != null ? AccessibilityHelper.openAccessibilitySettings(context) : false;
    }

    public boolean isPermissionGranted(int code) {
        ensureInitialized();

        return rom != null ? rom.performAction(code) : false;
    }

    public boolean requestPermission(int code, PermissionCallback listener) {
        ensureInitialized();

        if (rom != null && romPermission != null) {
            // Returns whatever the adapter's handleAction returns. A false return makes
            // openPermissionPage schedule a finish check at once.
            return rom.handleAction(code, listener);
        } else {
            Log.d(TAG, "rom is null");
        }

        return false;
    }

    public boolean isAccessibilityServiceEnabled() {
        ensureInitialized();

        return AccessibilityChecker.isAccessibilityServiceEnabled(context);
    }

    public boolean isRomSupported() {
        ensureInitialized();
        // An adapter whose description is BaseRom, in any letter case, counts as unsupported.
        return rom != null && !"BaseRom".equalsIgnoreCase(rom.getDescription());
    }

    public boolean isPermissionAllowed(int code) {
        ensureInitialized();

        if (rom != null) {
            PermissionTable table = rom.getState(true);
            if (table != null) {
                // A fresh table is read on each call. getPermission returns null for a code
                // outside the table's fixed set, so only those codes may be passed here.
                return table.getPermission(code).state == PermissionStatus.ALLOWED;
            }
        }

        return false;
    }

    public boolean isPermissionRequestable(int code) {
        ensureInitialized();

        // Delegates to the adapter's isBitFourSet, with false as the first argument.
        return rom != null ? rom.isBitFourSet(false, code) : false;
    }

    public boolean isUnknown(int code) {
        ensureInitialized();

        // True only when the adapter's current table marks the code as UNKNOWN.
        return rom != null && rom.getState(true).getPermission(code).state == PermissionStatus.UNKNOWN;
    }

    /**
     * Requests the code through the accessibility service; false when the service is off or the
     * code cannot be requested.
     */
    public boolean tryAutoRepair(int code) {
        // Both checks run before the refresh, so a false return leaves all state unchanged.
        if (!isAccessibilityServiceEnabled() || !isPermissionRequestable(code)) {
            return false;
        }
        // Refreshing clears refusedAny and recounts pendingCount before the request is made. The
        // later onResult then marks whichever code comes first among the pending ones, in fixed
        // order.
        refreshPermissionState();
        openPermissionPage(code);
        return true;
    }

    public boolean hasPermissionFlag(int code) {
        ensureInitialized();

        if (rom != null) {
            PermissionTable table = rom.getState(false);
            if (table != null) {
                // Tests the bit with value 2 in the code's flags, read from the table obtained
                // with false. For example, flags 6 has that bit set and flags 5 does not.
                return (table.getPermission(code).flags & 2) == 2;
            }
        }

        return false;
    }

    public boolean grantPermission(int code) {
        ensureInitialized();

        // handleCallback runs only when the adapter's isBitOneSet check passes; otherwise the
        // method returns false.
        return rom != null && rom.isBitOneSet(false, code) ? rom.handleCallback(code, PermissionStatus.ALLOWED) : false;
    }

    public void ensureInitialized() {
        if (!initialized) throw new RuntimeException("accessibility sdk not initialized");
    }

    public void onAccessibilityConnected() {
        // While a round is running, repeated connected broadcasts return here, before the
        // initialisation check.
        if (openingStarted) {
            return;
        }

        ensureInitialized();

        // On an unsupported ROM nothing happens. With the service off, the dialog activity starts
        // after 500 ms if the settings call succeeds, and a toast is shown otherwise. With the
        // service on, the pending codes are requested.
        if (isRomSupported()) {
            if (!isAccessibilityServiceEnabled()) {
                if (isRomAvailable()) {
                    dialogHandler.sendEmptyMessageDelayed(MSG_DIALOG, 500);
                } else {
                    Toast.makeText(context, R.string.open_accessibility_setting_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                refreshPermissionState();
                openPendingPermission();
            }
        }
    }

    private void openPendingPermission() {
        // Requests the first pending code in the fixed order 3, 112, 124, one per call. The next
        // request comes from MSG_OPENED after onResult.
        if (!allowed3 && requestable3) {
            openPermissionPage(3);
        } else if (!allowed112 && requestable112) {
            openPermissionPage(112);
        } else if (!allowed124 && requestable124) {
            openPermissionPage(124);
        }
    }

    private void openPermissionPage(int code) {
        // A false return means no request was made, so the finish check is scheduled at once to
        // close the round.
        if (!requestPermission(code, new PermissionCallback.Stub() {

            @Override
            public void onPrepare() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onStepEnd(StepInfo info) {

            }

            @Override
            public void onStepStart(StepInfo info) {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onStart() {
                // The first start sets the shared flag. Unless the overlay flow is already
                // running, it also queues the 20 s timeout and shows the overlay.
                openingStarted = true;

                if (!openingInProgress) {
                    startOpeningFlow();
                }
            }

            @Override
            public void onResult(boolean allowed) {
                // Marks the first pending code in the fixed order as handled, records a refusal,
                // and schedules the next request 3 s later.
                if (!allowed) {
                    refusedAny = true;
                }
                // Example: with 3 and 112 pending, the first result sets allowed3 and queues
                // MSG_OPENED, which requests 112. The second result sets allowed112.
                if (!AccessibilityGuide.this.allowed3 && requestable3) {
                    AccessibilityGuide.this.allowed3 = true;

                    Message message = Message.obtain();
                    message.what = MSG_OPENED;
                    message.arg1 = 3;
                    dialogHandler.sendMessageDelayed(message, 3 * 1000);
                } else if (!AccessibilityGuide.this.allowed112 && requestable112) {
                    AccessibilityGuide.this.allowed112 = true;

                    Message message = Message.obtain();
                    message.what = MSG_OPENED;
                    message.arg1 = 112;
                    dialogHandler.sendMessageDelayed(message, 3 * 1000);
                } else if (!AccessibilityGuide.this.allowed124 && requestable124) {
                    AccessibilityGuide.this.allowed124 = true;

                    Message message = Message.obtain();
                    message.what = MSG_OPENED;
                    message.arg1 = 124;
                    dialogHandler.sendMessageDelayed(message, 3 * 1000);
                }

                // pendingCount drops even when no branch matched, so a round ends after as many
                // results as were counted.
                --pendingCount;
                if (pendingCount <= 0) {
                    scheduleFinishCheck();
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public int getStepCount() {
                return 0;
            }
        })) {
            scheduleFinishCheck();
        }
    }

    /**
     * Only requestable codes take part; with none requestable and no refusal the result is true.
     */
    private boolean isAllPermissionsAllowed() {
        // Example: with requestable3 and requestable112 true, allowed3 true and allowed112 false,
        // the result is false. Any refusal gives false whatever the flags are.
        boolean result = !refusedAny;
        if (requestable3) {
            result &= allowed3;
        }
        if (requestable112) {
            result &= allowed112;
        }
        if (requestable124) {
            result &= allowed124;
        }
        return result;
    }

    private static final int MSG_DIALOG = 1;
    private static final int MSG_OPENED = 2;

    /**
     * Created with the constructing thread's Looper, so that thread must have one. It advances the
     * queue and opens the enable-service dialog.
     */
    Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPENED:
                    openPendingPermission();
                    break;
                case MSG_DIALOG: {
                    Intent intent = new Intent();
                    intent.setClass(context, AccGuideDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The dialog activity receives its text resource id as the textId extra.
                    intent.putExtra("textId", FlymeUtil.getActivityTitleRes());
                    context.startActivity(intent);
                }
                break;
            }
        }
    };

    private static final int MSG_OPENING_START = 3;
    private static final int MSG_OPENING_FINISH = 4;
    private static final int MSG_OPENING_TIMEOUT = 5;

    /**
     * Drives the overlay lifecycle: start shows it, finish picks success or failure, and timeout
     * ends the round.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_OPENING_START:
                    Log.d(TAG, "msg open start");

                    // All three overlay buttons are hidden while requests run.
                    GuideOverlay.showOverlay(context.getApplicationContext());
                    GuideOverlay.overlayView.cancelButton.setVisibility(View.GONE);
                    GuideOverlay.overlayView.resumeButton.setVisibility(View.GONE);
                    GuideOverlay.overlayView.manuallyFixButton.setVisibility(View.GONE);
                    openingInProgress = true;

                    // The rotating animation starts 100 ms after the overlay is added, and any
                    // exception there is ignored.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Animation rotate2 = AnimationUtils.loadAnimation(context, R.anim.rotate_acc_guide);
                                LinearInterpolator lir3 = new LinearInterpolator();
                                rotate2.setInterpolator(lir3);
                                if (GuideOverlay.overlayView.guideAnimation != null) {
                                    GuideOverlay.overlayView.guideAnimation.startAnimation(rotate2);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 100);
                    break;

                case MSG_OPENING_FINISH:
                    // A finish check that arrives after a timeout or an earlier finish finds
                    // openingStarted cleared and does nothing.
                    if (openingStarted) {
                        Log.d(TAG, "msg open finish");

                        if (isAllPermissionsAllowed()) {
                            processSuccess();
                        } else {
                            processFailure();
                        }
                    }
                    break;

                case MSG_OPENING_TIMEOUT:
                    processTimeout();
                    break;
            }
        }
    };

    /**
     * Both messages go to timeoutHandler, so processSuccess and processFailure can remove the
     * pending timeout from the same queue.
     */
    private void startOpeningFlow() {
        Message message = Message.obtain();
        message.what = MSG_OPENING_TIMEOUT;
        timeoutHandler.sendMessageDelayed(message, 20 * 1000);

        Message message2 = Message.obtain();
        message2.what = MSG_OPENING_START;
        timeoutHandler.sendMessage(message2);
    }

    private void scheduleFinishCheck() {
        Message message = Message.obtain();
        message.what = MSG_OPENING_FINISH;
        timeoutHandler.sendMessageDelayed(message, 1000);
    }

    private void processSuccess() {
        Log.d(TAG, "processSuccess");
        // Everything after this line needs the overlay to exist.
        openingStarted = false;

        if (GuideOverlay.overlayView != null) {
            if (timeoutHandler.hasMessages(MSG_OPENING_TIMEOUT)) {
                timeoutHandler.removeMessages(MSG_OPENING_TIMEOUT);
            }
            // Reapplies the overlay layout without FLAG_NOT_FOCUSABLE and installs a key listener
            // that dismisses the overlay.
            showOverlay();

            GuideOverlay.overlayView.guideText1.setText(context.getResources().getString(R.string.acc_opening_tip2_finished));
            GuideOverlay.overlayView.guideText2.setVisibility(View.GONE);
            GuideOverlay.overlayView.guideText3.setVisibility(View.GONE);

            if (GuideOverlay.overlayView.guideAnimation != null) {
                GuideOverlay.overlayView.guideAnimation.clearAnimation();
            }

            // The result page starts first, and the overlay is hidden 300 ms later.
            openFinishPage(successResult);

            dialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // openingInProgress is cleared only together with the overlay removal, so an
                    // onStart within those 300 ms does not start the flow again.
                    openingInProgress = false;
                    GuideOverlay.hideOverlay(context.getApplicationContext());
                }
            }, 300);
        }
    }

    private void processFailure() {
        Log.d(TAG, "processFailure");
        openingStarted = false;

        if (GuideOverlay.overlayView != null) {
            if (timeoutHandler.hasMessages(MSG_OPENING_TIMEOUT)) {
                timeoutHandler.removeMessages(MSG_OPENING_TIMEOUT);
            }

            showOverlay();
            openFinishPage(failureResult);

            dialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openingInProgress = false;
                    GuideOverlay.hideOverlay(context.getApplicationContext());
                }
            }, 300);
        }
    }

    /**
     * Unlike success and failure, this opens the result page whether or not an overlay exists, and
     * it does not change the overlay text.
     */
    private void processTimeout() {
        openingStarted = false;

        if (timeoutHandler.hasMessages(MSG_OPENING_TIMEOUT)) {
            timeoutHandler.removeMessages(MSG_OPENING_TIMEOUT);
        }

        openFinishPage(timeoutResult);

        dialogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openingInProgress = false;
                GuideOverlay.hideOverlay(context.getApplicationContext());
            }
        }, 300);
    }

    private void openFinishPage(int result) {
        Log.d(TAG, "openFinishPage");

        Intent restartIntent = new Intent();
        // The result activity is addressed by class name within the app's own package. NEW_TASK is
        // required because the context is the application context.
        restartIntent.setComponent(new ComponentName(context.getPackageName(), "com.qihoo.magic.ui.AuthorityRepairActivity"));
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        restartIntent.putExtra("result", result);
        context.startActivity(restartIntent);

    }

    /**
     * Builds new layout params rather than reusing those in GuideOverlay. Leaving out
     * FLAG_NOT_FOCUSABLE lets the overlay receive key events for the listener below.
     */
    private void showOverlay() {
        if (GuideOverlay.overlayView != null) {
            LayoutParams wmParams = new LayoutParams();
            wmParams.screenOrientation = 1;
            wmParams.type = LayoutParams.TYPE_TOAST;
            wmParams.format = PixelFormat.RGBA_8888;
            wmParams.flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_LAYOUT_NO_LIMITS : LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            wmParams.width = GuideOverlay.overlayView.layoutWidth;
            wmParams.height = GuideOverlay.overlayView.layoutHeight;
            wmParams.x = 0;
            wmParams.y = 0;

            GuideOverlay.updateOverlayLayout(context.getApplicationContext(), wmParams);
            GuideOverlay.overlayView.setFocusableInTouchMode(true);
            GuideOverlay.overlayView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Any key event, down or up, schedules the overlay to hide and is consumed by
                    // returning true, so keys such as back do not reach the windows below.
                    dialogHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openingInProgress = false;
                            GuideOverlay.hideOverlay(context.getApplicationContext());
                        }
                    }, 300);
                    return true;
                }
            });
        }
    }

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.qihoo.magic.intent.accessibility.CONNECTED".equals(intent.getAction())) {
                // Forwards the connected broadcast to the guide's handling of the service
                // connection.
                onAccessibilityConnected();
            }
        }
    };
}
