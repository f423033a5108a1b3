/*
 * Draws a circular cleaning animation: a gray-to-white disk, an inner disk in circleColor and a
 * rocket bitmap, all clipped to a circle. An ObjectAnimator started by startCleanAnimation drives
 * setCleanState from 0 to 1, which picks the phase: below 0.7 a shaking white rocket with falling
 * streaks, up to 0.9 a finish image with the freed memory written to the status TextView, then the
 * purple rocket sliding up into place. Each setCleanState call invalidates, and onDraw draws from
 * the fields it set. Bitmaps are recycled on detach.
 */
package com.qihoo.magic.floatwin.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

import java.util.Random;

import magic.DebugSwitch;
import magic.RunningAppUtils;

public class RocketView extends View{
    private Bitmap purpleBitmap;
    private Bitmap whiteBitmap;
    private Bitmap finishBitmap;
    private Bitmap currentBitmap;

    private Paint circlePaint;
    private Paint strokePaint;
    private Paint gradientPaint;

    private int bitmapX = 0;
    private int bitmapY = 0;
    /**
     * Diameter of the whole circle in pixels, from the clean_rocket_width dimension; every
     * position is relative to its top-left corner.
     */
    private int rocketSize;
    private int innerDiameter; //内切圆直径
    private int innerInset = 20; //内切圆与外圆边际
    private int circleColor;
    /**
     * In STATE_NORMAL the rocket is drawn this many pixels below its centered spot.
     */
    private int slideOffset = 0; //位图向上移动距离

    private static final int STATE_REFRESH = 1;
    private static final int STATE_FINISH = 2;
    private static final int STATE_NORMAL = 3;

    private int state = STATE_NORMAL;

    private Random random;

    /**
     * Thirty falling streaks, each replaced by a new one above the circle once it passes the
     * bottom.
     */
    private Particle[] points;
    private Path clipPath = new Path();

    private class Particle{
        int posX;
        int posY;
        int length;
        int color;
    }

    private float cleanThreshold = 0.7f; //保持白色结束百分比
    private float finishThreshold = 0.9f; //显示sweet结束百分比

    /**
     * Used memory in MB when the view is built, and again after each shown result, serving as the
     * baseline for the next run.
     */
    private int memBefore;
    /**
     * -1 means not yet sampled in this run.
     */
    private int memAfter = -1;
    TextView statusText;
    ObjectAnimator animator;

    public RocketView(Context context) {
        super(context);
        setWillNotDraw(false);
        initView();
    }

    public RocketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initView();
    }

    public void initView(){
        strokePaint = new Paint();
        circleColor = Color.WHITE;
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(3);
        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);

        gradientPaint = new Paint();
        random = new Random(System.currentTimeMillis());
        purpleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.purple_rocket);
        whiteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_rocket);
        finishBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clean_finish);
        currentBitmap = purpleBitmap;
        rocketSize = (int) getResources().getDimension(R.dimen.clean_rocket_width);
        innerDiameter = rocketSize - innerInset;
        // Centering: with rocketSize 200 and a 120 px wide bitmap, bitmapX is 40.
        bitmapX = (rocketSize - currentBitmap.getWidth())/2;
        bitmapY = (rocketSize - currentBitmap.getHeight())/2;
        // Gradient centered in the circle with a radius of half its size, darker at the middle.
        gradientPaint.setShader(new RadialGradient(rocketSize/2, rocketSize/2, rocketSize/2,
                Color.parseColor("#696969"), Color.parseColor("#ffffff"),
                                                      Shader.TileMode.CLAMP));
        points = new Particle[30];

        for (int i = 0; i < points.length; i++) {
            points[i] = getRandomPoint();
        }
        // The clip path is the full circle; onDraw clips to it every frame so streaks and the
        // sliding rocket never draw outside it.
        clipPath.addCircle(rocketSize/2, rocketSize/2, rocketSize/2, Path.Direction.CW);
        memBefore = RunningAppUtils.getUsedMemoryMb();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Forces a software layer on API 21 and up; any exception is ignored.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e){}
    }

    public void setTextView(TextView tv) {
        statusText = tv;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int center = rocketSize /2;
        canvas.clipPath(clipPath);
        canvas.drawCircle(center, center, rocketSize/2, gradientPaint);
        circlePaint.setColor(circleColor);
        canvas.drawCircle(center, center, innerDiameter/2, circlePaint);
        switch (state) {
            case STATE_REFRESH:
                // 5 - nextInt(10) gives an offset from -4 to 5 px on each axis, chosen anew each
                // frame, which makes the rocket shake.
                int offsetX = 5 - random.nextInt(10);
                int offsetY = 5 - random.nextInt(10);
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, bitmapX + offsetX, bitmapY + offsetY, null);
                }
                for (int i = 0; i < points.length; i++) {
                    Particle particle = points[i];
                    // A streak is replaced only after its top passes the bottom edge; the new one
                    // starts above the circle and also moves this frame.
                    if (particle.posY > rocketSize){//超出最下界达到发射
                        particle = getRandomPoint(); 
                        points[i] = particle;
                    }
                    // Movement happens only here, 25 px per drawn frame, so streak speed follows
                    // how often setCleanState invalidates.
                    particle.posY += 25;
                    strokePaint.setColor(particle.color);
                    canvas.drawLine(particle.posX, particle.posY, particle.posX, particle.posY + particle.length, strokePaint);
                }
                break;
            case STATE_FINISH:
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, bitmapX, bitmapY, null);
                }
                break;
            case STATE_NORMAL:
                int currentSlideY = bitmapY + slideOffset;
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, bitmapX, currentSlideY, null);
                }
                
                // Re-enables the clicks that startCleanAnimation turned off, once the normal phase
                // is drawn.
                setClickable(true);
                break;
            default:
                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, bitmapX, bitmapY, null);
                }
                break;
        }
    }

    @Keep
    public void setCleanState(float cleanPercent) {
        if (cleanPercent < cleanThreshold) {
            state = STATE_REFRESH;
            circleColor = 0xFFFE5940;//red
            // Resetting to -1 during the refresh phase makes the next finish phase sample memory
            // again.
            memAfter = -1;
            currentBitmap = whiteBitmap;
            if (currentBitmap != null) {
                bitmapX = (rocketSize - currentBitmap.getWidth())/2;
                bitmapY = (rocketSize - currentBitmap.getHeight())/2;
            }
        }else if (cleanPercent < finishThreshold) {
            state = STATE_FINISH;
            circleColor = Color.WHITE;
            currentBitmap = finishBitmap;
            if (currentBitmap != null) {
                bitmapX = (rocketSize - currentBitmap.getWidth())/2;
                bitmapY = (rocketSize - currentBitmap.getHeight())/2;
            }
            // Sampled once per run, on the first finish frame. Later frames reuse it.
            boolean firstFinishFrame = memAfter < 0;
            if (memAfter < 0 ) {
                memAfter = RunningAppUtils.getUsedMemoryMb();
            }
            if (statusText != null && firstFinishFrame) {
                // Worked example: before 920 and after 900 give 20, which is above 10 and shown in
                // clean_result. 10 or less shows clean_result_best.
                int saveMemory = (memBefore - memAfter);
                if (DebugSwitch.DEBUG) {
                    Log.d("floatwin", "before mem:" + memBefore + " after mem:" + memAfter);
                }
                if (saveMemory > 10) {
                    statusText.setText(getResources().getString(R.string.clean_result, String.valueOf(saveMemory)));
                } else {
                    statusText.setText(getResources().getString(R.string.clean_result_best));
                }
                // Re-read once after the result is shown, so the next run compares
                // against a fresh baseline.
                memBefore = RunningAppUtils.getUsedMemoryMb();
            }
        } else {
            state = STATE_NORMAL;
            circleColor = Color.WHITE;
            // offset runs from about 1 at 0.9 down to 0 at 1. With rocketSize 200, bitmap height
            // 100 and bitmapY 50: at 0.9 slideOffset is 150, putting the rocket's top at 200, just
            // below the circle; at 0.95 it is 75; at 1 it is 0, centered.
            float offset = (1- cleanPercent) / 0.1f;
            if (currentBitmap != null) {
                slideOffset = (int) (offset * (bitmapY + currentBitmap.getHeight())); 
            }
            currentBitmap = purpleBitmap;
            if (currentBitmap != null) {
                bitmapX = (rocketSize - currentBitmap.getWidth())/2;
                bitmapY = (rocketSize - currentBitmap.getHeight())/2;
            }
            // Only the exact end value 1 restores the idle status text.
            if (statusText != null && 1 == cleanPercent) {
                statusText.setText(getResources().getString(R.string.clean));
            }
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator is cancelled first so no further setCleanState calls arrive; the bitmaps
        // are then recycled and nulled, and onDraw checks isRecycled because currentBitmap may
        // still point at one of them.
        if (animator != null) {
            animator.cancel();
        }
        
        if (purpleBitmap != null) {
            purpleBitmap.recycle();
            purpleBitmap = null;
        }
        
        if (whiteBitmap != null) {
            whiteBitmap.recycle();
            whiteBitmap = null;
        }
        
        if (finishBitmap != null) {
            finishBitmap.recycle();
            finishBitmap = null;
        }
    }

    public void startCleanAnimation(int duration){
        if (animator == null) {
            // Created once; later calls restart the same animator and keep the first duration.
            animator = ObjectAnimator.ofFloat(this, "cleanState", 0, 1);
            animator.setDuration(duration);
        }
        animator.start();
        // Clicks stay off until onDraw reaches the normal phase.
        setClickable(false);
    }
    
    private Particle getRandomPoint(){
        Particle point = new Particle();
        // New streak: x in [0, rocketSize), y from -(rocketSize - 1) to 0 so it starts at or above
        // the top edge, length 20 to 69 px, white with alpha 0 to 254.
        point.posX = random.nextInt(rocketSize);
        point.posY = 0 - random.nextInt(rocketSize);
        point.length = 20 + random.nextInt(50);
        point.color = Color.argb(random.nextInt(255), 255, 255, 255);
        return point;
    }

    public interface AnimationListener {

    }

    private AnimationListener animationListener;

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

}
