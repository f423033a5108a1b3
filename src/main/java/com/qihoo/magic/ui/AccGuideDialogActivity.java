/*
 * Shows a guide anchored to the bottom of the window, with a title and a looping demo animation of
 * several images and a hand. onCreate binds the views and builds all five animation sets once
 * through startAnimations. It then posts a message whose handler plays the sets and posts itself
 * again every 3300 ms, so the demo repeats until onDestroy clears the queue. The title resource
 * comes from the "textId" extra, and tapping the finish view or outside the window closes the
 * activity.
 */
package com.qihoo.magic.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import magic.UiUtils;

public class AccGuideDialogActivity extends Activity {

    private static final String TAG = AccGuideDialogActivity.class.getSimpleName();

    private Context context;

    TextView titleText;
    private View vague1View;
    private View vague2View;
    private View vague3View;
    private View clearImageView;
    private ImageView handView;
    AnimationSet vague1Anim;
    AnimationSet vague2Anim;
    AnimationSet vague3Anim;
    AnimationSet clearImageAnim;
    AnimationSet handAnim;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * The loop replays all animations on each message and queues the next one 3300 ms later. The
     * longest set ends at 2080 ms (the clear image's 1580 ms offset plus 500 ms), so each cycle
     * leaves a pause of about 1.2 s before the replay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playAnimations();
            Message m = new Message();
            m.what = 1;
            handler.sendMessageDelayed(m, 3300L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setFinishOnTouchOutside exists only from API 11, so older devices skip it and rely on
        // the finish view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            setFinishOnTouchOutside(true);
        }

        setContentView(R.layout.activity_rom_acc_guide);

        getWindow().setGravity(Gravity.BOTTOM);

        context = this;
        // This local int shadows the field of the same name. It holds a string resource id, which
        // defaults to the stock guide title when the caller passes no "textId" extra.
        int titleText = getIntent().getIntExtra("textId", R.string.acc_guide_activity_title);

        this.titleText = (TextView) findViewById(R.id.rom_acc_activity_guide_text);
        this.titleText.setText(titleText);

        vague1View = findViewById(R.id.rom_acc_guide_toast_vague_image1);
        vague2View = findViewById(R.id.rom_acc_guide_toast_vague_image2);
        vague3View = findViewById(R.id.rom_acc_guide_toast_vague_image3);
        clearImageView = findViewById(R.id.rom_acc_guide_toast_clear_image);
        handView = (ImageView) findViewById(R.id.rom_acc_guide_toast_hand_view);

        // This must run before the first handler message is handled, because playAnimations starts
        // the sets built here.
        startAnimations(context);

        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);

        findViewById(R.id.rom_acc_guide_finish_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void playAnimations() {
        vague1View.startAnimation(vague1Anim);
        vague2View.startAnimation(vague2Anim);
        vague3View.startAnimation(vague3Anim);
        clearImageView.startAnimation(clearImageAnim);
        handView.startAnimation(handAnim);
    }

    /**
     * Offsets go through UiUtils.dpToPx so distances are given in dp. The first two images slide
     * up 56 dp, and the third slides up from 56 dp below into place, each for 500 ms repeated 3
     * more times (4 runs, 2000 ms). The clear image waits 1580 ms, then slides up 56 dp once. Any
     * exception while building the sets is only logged.
     */
    public void startAnimations(Context context) {
        try {
            vague1Anim = createSlideAnimation(0, 0, UiUtils.dpToPx(context,0),
                    -UiUtils.dpToPx(context,56), 500, Animation.RESTART, true, 3, 0);
            vague2Anim = createSlideAnimation(0, 0, UiUtils.dpToPx(context,0),
                    -UiUtils.dpToPx(context,56), 500, Animation.RESTART, true, 3, 0);
            vague3Anim = createSlideAnimation(0, 0, UiUtils.dpToPx(context,56),
                    0, 500, Animation.RESTART, true, 3, 0);
            clearImageAnim = createSlideAnimation(0, 0, UiUtils.dpToPx(context,56),
                    0, 500, 0, true, 0, 1580);
            handAnim = createHandAnimation(context);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a two-phase hand gesture lasting 2000 ms. trans1 moves up 50 dp in the first second,
     * then trans2, delayed by 1000 ms, moves 20 dp right and 50 dp down. fillAfter keeps the final
     * frame.
     */
    private AnimationSet createHandAnimation(Context context) {
        AnimationSet set = new AnimationSet(true);

        TranslateAnimation trans1 = new TranslateAnimation(0, 0, 0, -UiUtils.dpToPx(context,50));
        trans1.setInterpolator( new AccelerateDecelerateInterpolator());
        trans1.setDuration(1000);

        TranslateAnimation trans2 = new TranslateAnimation(0, UiUtils.dpToPx(context,20), 0, UiUtils.dpToPx(context,50));
        trans2.setInterpolator( new AccelerateDecelerateInterpolator());
        trans2.setDuration(1000);
        trans2.setStartOffset(1000);

        set.addAnimation(trans1);
        set.addAnimation(trans2);
        set.setInterpolator(interpolator);
        set.setFillAfter(true);

        return set;
    }

    private AnimationSet createSlideAnimation(int fromXDelta,
                                              int toXDelta, int fromYDelta, int toYDelta, int duration,
                                              int repeatMode, boolean fillAfter, int repeatCount, long startOffset) {
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation trans = new TranslateAnimation(fromXDelta, toXDelta,
                fromYDelta, toYDelta);
        trans.setDuration(duration);
        // Only RESTART is applied here. Any other value, such as the 0 passed for the clear image,
        // leaves the animation's default repeat mode.
        if (repeatMode == Animation.RESTART) {
            trans.setRepeatMode(repeatMode);
        }
        trans.setRepeatCount(repeatCount);
        trans.setStartOffset(startOffset);
        set.addAnimation(trans);
        set.setInterpolator(interpolator);
        set.setFillAfter(fillAfter);
        return set;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending loop messages so the handler stops replaying animations on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }
}
