/*
 * Draws a diagram of related apps: the first bitmap sits in a white circle at the top centre, and
 * up to three more sit in circles on an orbit below it, each joined to the centre by a white line.
 * Sizes come from styled attributes, with defaults when those are absent. setIcons replaces the
 * list and redraws.
 */
package com.qihoo.magic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.magic.xposek.R;

import java.util.List;

import magic.UiUtils;

public class AppRelevanceView extends View {
    /**
     * Used as the node diameter; circles are drawn with half this value as their radius.
     */
    private final float centerRadius;
    private final float orbitRadius;
    /**
     * Distance cut from both ends of each connector, so the lines stop short of the node centres.
     */
    private final float lineInset;
    private final RectF bounds = new RectF();
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint;
    private List<Bitmap> icons = null;

    public AppRelevanceView(Context context) {
        this(context, null);
    }

    public AppRelevanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppRelevanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        TypedArray styles = context
                .obtainStyledAttributes(attrs, R.styleable.AppRelevanceView, defStyleAttr, 0);

        if (styles != null) {
            float center, orbit, line, width;

            // Attributes are read by their position in the AppRelevanceView styleable array;
            // missing ones default to 0, and the stroke width defaults to 1 pixel.
            center = styles.getDimension(0, 0.f);
            orbit = styles.getDimension(1, 0.f);
            line = styles.getDimension(2, 0.f);
            width = styles.getDimension(3, 1.f);

            centerRadius = center;
            orbitRadius = orbit;
            lineInset = line;

            strokePaint.setStrokeWidth(width);
        } else {
            centerRadius = 0.f;
            orbitRadius = 0.f;
            lineInset = 0.f;

            strokePaint.setStrokeWidth(UiUtils.dpToPx(context, 1.f));
        }
    }

    public void setIcons(List<Bitmap> icons) {
        this.icons = icons;
        invalidate();
    }

    private void drawConnector(Canvas canvas, float originX, float originY, float destinationX,
            float destinationY) {
        float deltaX = destinationX - originX;
        float deltaY = destinationY - originY;
        float length = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // direction and unit are the sine and cosine of the line's angle. For example, from (0,0)
        // to (30,40): length 50, unit 0.6, direction 0.8; with an inset of 10, the start moves to
        // (6,8) and the end to (24,32).
        float direction = deltaY / length;
        float unit = deltaX / length;

        originX += unit * lineInset;
        originY += direction * lineInset;
        destinationX -= unit * lineInset;
        destinationY -= direction * lineInset;

        canvas.drawLine(originX, originY, destinationX, destinationY, strokePaint);
    }

    private void drawNode(Canvas canvas, float x, float y) {
        canvas.drawCircle(x, y, centerRadius / 2.f, fillPaint);
    }

    private void drawIcon(Canvas canvas, float x, float y, Bitmap appIcon) {
        final float factor = 0.7f; // 7/10th width of the node

        // With centerRadius 40, the circle radius is 20 and the icon half-side is 14, so a 28 by
        // 28 icon fits inside the circle.
        float iconSize = (centerRadius / 2.f) * factor;

        bounds.left = x - iconSize;
        bounds.right = x + iconSize;

        bounds.top = y - iconSize;
        bounds.bottom = y + iconSize;

        canvas.drawBitmap(appIcon, null, bounds, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float originX = canvas.getWidth() / 2.f;
        // The centre node's top edge touches the top of the view, and the node is centred
        // horizontally.
        float originY = centerRadius / 2.f;
        float offset = orbitRadius;
        float cur = 0.f;
        float x, y;
        Bitmap appIcon;

        if (icons != null && icons.size() > 0) {
            drawNode(canvas, originX, originY);
            appIcon = icons.get(0);
            drawIcon(canvas, originX, originY, appIcon);
        }

        if (icons != null && icons.size() > 1) {
            // At most three satellite nodes are drawn; icons after the fourth are ignored.
            for (int i = 1; i < icons.size() && i < 4; ++i) {
                appIcon = icons.get(i);

                // Subtracting a right angle points cur = 0 straight down: x = originX and y =
                // originY + offset. The next values, -π/4 and then π/4, place nodes down-left and
                // down-right, each about 0.707 × offset away on both axes.
                x = originX + (float)Math.cos(cur - 1.5707963267948966) * offset;
                y = originY - (float)Math.sin(cur - 1.5707963267948966) * offset;

                drawConnector(canvas, originX, originY, x, y);
                drawNode(canvas, x, y);
                drawIcon(canvas, x, y, appIcon);

                // alternate sides, widening the angle by a quarter of pi each second step
                cur = cur < 0 ? -cur : (float) -(cur + 0.7853981633974483);
            }
        }
    }
}
