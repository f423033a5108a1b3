/*
 * Plays a full-screen cleaning animation and then slides a result dialog off the top. The
 * dialog_type extra picks the dialog: 2 uses bestStateDialog, and any other value uses
 * floatDialog. For every type but 2, cleanMemory runs on a worker thread and posts its result to
 * messageHandler while the progress circles spin; type 2 does no cleaning and starts the rocket
 * after 600 ms. For type 0, the handler combines the result with animation messages (floatDialog
 * is given the same handler) and a 5 s timeout, using animState and resultReady so the result is
 * shown at most once, either as is or switched to type 4. showResult stops the progress, launches
 * the rocket and schedules the slide 1.2 s later, with an automatic close 2 s after that for types
 * 2 and 4.
 */
package com.qihoo.magic.clean;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralerio.helper.Log;
import com.qihoo.magic.clean.dialog.CleanFloatBestStateDialog;
import com.qihoo.magic.clean.dialog.CleanFloatDialog;
import com.qihoo.magic.xposek.R;

import magic.DeviceUtils;
import magic.TrackedActivity;
import magic.StatisticsReporter;

public class CleanAnimationActivity extends TrackedActivity {
    private static final String TAG = CleanAnimationActivity.class.getSimpleName();

    ImageView progressCircleBgLarge;
    ImageView progressCircleBgSmall;
    ImageView progressCircle;
    ImageView rocketView;

    TextView hintText;
    View.OnClickListener closeListener;
    CleanFloatDialog floatDialog;

    CleanFloatBestStateDialog bestStateDialog;

    AnimationDrawable progressAnimation;

    /**
     * Megabytes freed as returned by cleanMemory. It may be zero or negative, which showResult
     * treats as nothing cleaned.
     */
    private int cleanResult;
    /**
     * Stays 2 when there is no intent or no dialog_type extra. showResult and the type 0 paths may
     * change it later.
     */
    private int dialogType = 2;

    /**
     * MSG_SET_RESULT carries the cleaned megabytes as an Integer in obj. The other three codes
     * only advance animState and may trigger a pending result.
     */
    private static final int MSG_SET_RESULT = 257;
    private static final int MSG_ANIM_TO_SMALL = 258;
    private static final int MSG_ANIM_TO_GONE = 259;
    private static final int MSG_RESULT_STATE_CHANGE = 260;

    private static final int STATE_HOME = 0;
    private static final int STATE_SMALL = 1;
    private static final int STATE_GONE = 2;
    private static final int STATE_SHOW = 3;


    /**
     * animState holds STATE_* values; resultReady is set to 1 once a result arrives for dialog
     * type 0, and to 2 once that result is shown.
     */
    private int animState;
    private int resultReady;


    /**
     * Built with the no-argument Handler constructor during activity construction, so it uses the
     * main looper, and the worker thread's result is handled on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_RESULT: {
                    // For type 0, the result waits until the dialog reaches STATE_SMALL. For
                    // example, a result at 2 s while in STATE_HOME only sets resultReady to 1, and
                    // MSG_ANIM_TO_SMALL later shows it.
                    cleanResult = (int) msg.obj;
                    if (dialogType == 0) {
                        resultReady = 1;
                        if (animState == STATE_HOME) {
                            // wait for animation to SMALL
                        } else if (animState == STATE_SMALL) {
                            // show result directly
                            resultReady = 2;
                            showResult(cleanResult);
                            if (cleanResult > 0) {
                                StatisticsReporter.reportSimpleEvent("show_clean_dialog_ad");
                            }
                        } else if (animState == STATE_GONE || animState == STATE_SHOW) {
                            // dialog layout already gone
                            resultReady = 2;
                            // The layout is already gone, so the result is shown in type 4 form
                            // instead.
                            setDialogType(4);
                            showResult(cleanResult);
                        }
                    } else {
                        // Other types show the result at once, without waiting.
                        showResult(cleanResult);
                    }
                    break;
                }

                case MSG_ANIM_TO_SMALL:
                    animState = STATE_SMALL;
                    if (resultReady != 0) {
                        if (resultReady == 1) {
                            resultReady = 2;
                            showResult(cleanResult);
                            if (cleanResult > 0) {
                                StatisticsReporter.reportSimpleEvent("show_clean_dialog_ad");
                            }
                        }
                    }
                    // Removing the pending 5 s timeout means MSG_RESULT_STATE_CHANGE can no longer
                    // switch the dialog to type 4 once the animation has moved on.
                    messageHandler.removeMessages(MSG_RESULT_STATE_CHANGE);
                    break;

                case MSG_ANIM_TO_GONE:
                    animState = STATE_GONE;
                    if (resultReady != 0 && resultReady == 1) {
                        resultReady = 2;
                        // Reaching GONE with a result still pending shows it as type 4.
                        setDialogType(4);
                        showResult(cleanResult);
                    }
                    messageHandler.removeMessages(MSG_RESULT_STATE_CHANGE);
                    break;

                case MSG_RESULT_STATE_CHANGE:
                    // Fires 5 s after onCreate unless an animation message removed it first. A
                    // result still pending, or one arriving later, is then shown as type 4.
                    animState = STATE_SHOW;
                    if (resultReady == 1) {
                        resultReady = 2;
                        setDialogType(4);
                        showResult(cleanResult);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_floatwin);

        Intent intent = getIntent();
        if (intent != null) {
            dialogType = intent.getIntExtra("dialog_type", 2);
        }

        Log.d(TAG, "dialog type: " + dialogType);

        // find views by id
        progressCircleBgLarge = (ImageView) findViewById(R.id.progress_circle_bg_large);
        progressCircleBgSmall = (ImageView) findViewById(R.id.progress_circle_bg_small);
        progressCircle = (ImageView) findViewById(R.id.progress_circle);
        rocketView = (ImageView) findViewById(R.id.rocket);

        hintText = (TextView) findViewById(R.id.clean_hint);

        floatDialog = (CleanFloatDialog) findViewById(R.id.clean_float_dialog);
        // floatDialog is given messageHandler, the same handler that processes the animation
        // messages.
        floatDialog.setMsgHandler(messageHandler);

        bestStateDialog = (CleanFloatBestStateDialog) findViewById(R.id.clean_float_best_state_dialog);

        setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CleanAnimationActivity.this.finish();
            }
        });

        // Must run after both dialogs are looked up, since it sets their visibility.
        setDialogType(dialogType);

        // status change message after 5s
        if (dialogType == 0) {
            // Only type 0 waits on the animation, so only it schedules the timeout.
            messageHandler.sendEmptyMessageDelayed(MSG_RESULT_STATE_CHANGE, 5000);
        }

        // set dialog top margin
        if (dialogType != 2) {
            ((FrameLayout.LayoutParams) floatDialog.getLayoutParams()).topMargin = DeviceUtils.getScreenHeight(this);
        } else {
            ((FrameLayout.LayoutParams) bestStateDialog.getLayoutParams()).topMargin = DeviceUtils.getScreenHeight(this);
        }

        // Type 2 skips cleaning and only plays the progress once. Other types clean on a worker
        // thread so the UI thread keeps animating.
        if (dialogType == 2) {
            startProgress(true);
        } else {
            // execute force stop function here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "before result");
                    // Runs off the UI thread. The result is handed back by message rather than by
                    // touching views here.
                    int cleanedMb = CleanManager.getInstance().cleanMemory();
                    Log.d(TAG, "after result " + cleanedMb);

                    Message msg = messageHandler.obtainMessage();
                    msg.what = MSG_SET_RESULT;
                    msg.obj = cleanedMb;
                    messageHandler.sendMessage(msg);
                }
            }).start();

            // The progress keeps running until showResult stops it when the result arrives.
            startProgress(false);
        }
    }

    private void startRotation() {
        // The two background rings spin in opposite directions, one turn per 600 ms, until
        // slideDialogAway clears them.
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(600);
        rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnim.setRepeatMode(RotateAnimation.RESTART);
        progressCircleBgLarge.startAnimation(rotateAnim);

        rotateAnim = new RotateAnimation(0.0f, -360.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(600);
        rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnim.setRepeatMode(RotateAnimation.RESTART);
        progressCircleBgSmall.startAnimation(rotateAnim);
    }

    public void startRocketAnimation() {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setFillAfter(true);
        anim.setDuration(500);

        // Moves the rocket up by its top position plus its own height, so its bottom edge passes
        // its parent's top. For example, y 800 and height 120 give a move of -920 px.
        final TranslateAnimation translateAnim = new TranslateAnimation(0, 0,
                0, -1 * rocketView.getY() - rocketView.getHeight());
        translateAnim.setFillAfter(true);
        translateAnim.setDuration(1000);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The climb starts only after the 500 ms fade-in ends.
                rocketView.startAnimation(translateAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rocketView.startAnimation(anim);
        rocketView.setVisibility(View.VISIBLE);

        // schedule slide dialog
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slideDialogAway();
            }
        }, 1200);
    }

    private void slideDialogAway() {
        int screenMinSize = DeviceUtils.getScreenHeight(this);
        int statusBarHeight = DeviceUtils.getStatusBarHeight(this);

        if (dialogType != 2) {
            // Moves the dialog up by half the screen height, half its own height and the status
            // bar height, using integer division. For example, screen 1920, dialog 600 and status
            // bar 60 give -(960+300+60) = -1320 px.
            final ObjectAnimator animator =
                    ObjectAnimator.ofFloat(floatDialog,
                            "translationY", (screenMinSize / 2 + floatDialog.getHeight() / 2 + statusBarHeight) * -1);
            animator.setDuration(1000);
            animator.start();

            // Among floatDialog types, only 4 closes automatically. Other types rely on the close
            // listener given to floatDialog.
            if (dialogType == 4) {
                scheduleClose(2000);
            }
        } else {
            final ObjectAnimator animator =
                    ObjectAnimator.ofFloat(bestStateDialog,
                            "translationY", (screenMinSize / 2 + bestStateDialog.getHeight() / 2 + statusBarHeight) * -1);
            animator.setDuration(1000);
            animator.start();
            scheduleClose(2000);
        }

        // clear and hide progress circles.
        progressCircleBgLarge.clearAnimation();
        progressCircleBgLarge.setVisibility(View.GONE);

        progressCircleBgSmall.clearAnimation();
        progressCircleBgSmall.setVisibility(View.GONE);

        progressCircle.setVisibility(View.GONE);
    }

    private void scheduleClose(long delay) {
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // closeListener finishes the activity. The listener set in onCreate ignores its
                // view, so passing null works.
                closeListener.onClick(null);
            }
        }, delay);
    }


    public void startProgress(boolean justDisplay) {

        progressCircle.setImageResource(R.drawable.clean_circle_progress);
        // The cast requires clean_circle_progress to be an AnimationDrawable. showResult later
        // stops this same animation, so startProgress must have run first.
        progressAnimation = (AnimationDrawable) progressCircle.getDrawable();
        progressAnimation.start();

        if (justDisplay) {
            // Type 2 has no result to wait for, so after 600 ms it runs the same finishing steps
            // as showResult.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressAnimation.stop();

                    progressCircle.setBackgroundResource(R.drawable.clean_circle_progress_6);

                    startRocketAnimation();
                    hintText.setVisibility(View.GONE);
                }
            }, 600);
        }

        startRotation();
    }


    /**
     * Left empty, so Back does nothing and the activity closes only through the close listener.
     */
    @Override
    public void onBackPressed() {
        // prevent clean dialog from closing by back pressing
    }

    public void showResult(int cleanMb) {
        // A zero or negative result switches to bestStateDialog (type 2) and moves it to the
        // screen-height top margin, so it can slide up like the other dialog.
        if (cleanMb > 0) {
            setCleanResult(cleanMb);
        } else {
            dialogType = 2;
            setDialogType(dialogType);
            setTopMargin(DeviceUtils.getScreenHeight(this));
        }

        // The switch uses the possibly updated dialogType, so a result of zero or less reports
        // nothing.
        switch(dialogType) {
            case 0:
            default:
                break;


            case 1:
                StatisticsReporter.reportSimpleEvent("show_clean_dialog_white_list");
                break;

            case 2:
                break;

            case 3:
                StatisticsReporter.reportSimpleEvent("show_clean_diaolog_deep_clean");
                break;

            case 5:
                StatisticsReporter.reportSimpleEvent("show_clean_dialog_download_ms_show");
                break;
        }

        progressAnimation.stop();

        progressCircle.setBackgroundResource(R.drawable.clean_circle_progress_6);

        startRocketAnimation();
        hintText.setVisibility(View.GONE);
    }

    public void setCloseListener(View.OnClickListener listener) {
        closeListener = listener;
        floatDialog.setCloseListener(listener);
    }

    public void setTopMargin(int margin) {
        // Only the dialog used by the current type is moved.
        if (dialogType != 2) {
            ((FrameLayout.LayoutParams) floatDialog.getLayoutParams()).topMargin = margin;
        } else {
            ((FrameLayout.LayoutParams) bestStateDialog.getLayoutParams()).topMargin = margin;
        }
    }

    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
        if (dialogType != 2) {
            // Types 3 and 5 get the white rounded background.
            if (dialogType == 3
                    || dialogType == 5) {
                floatDialog.setBackgroundResource(R.drawable.clean_dialog_corner_bg_white);
            }
            floatDialog.setDialogType(dialogType);
            bestStateDialog.setVisibility(View.GONE);
        } else {
            // Type 2 hides floatDialog and shows bestStateDialog. Other types hide bestStateDialog
            // but don't change floatDialog's visibility.
            floatDialog.setVisibility(View.GONE);
            bestStateDialog.setVisibility(View.VISIBLE);
        }
    }

    public void setCleanResult(int cleanMb) {
        floatDialog.setCleanResult(cleanMb);
    }
}
