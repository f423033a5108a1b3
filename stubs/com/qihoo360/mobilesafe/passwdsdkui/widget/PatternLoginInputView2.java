/*
 * Stand-in for the vendor password UI kit (passwdsdkui): its pattern input view. A 3x3 grid of
 * dots; a finger drawn over them gives the visited cells as a string of indexes 0-8 (row by row,
 * e.g. "0124"). Above the grid one line shows the prompt (or an error tip), below it an optional
 * tip line.
 */
package com.qihoo360.mobilesafe.passwdsdkui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLoginInputView2 extends View {

    public interface OnTextChangeListener {
        void onInputStart();

        void onInputComplete(String pattern);

        void onInputCancel();
    }

    private static final int GRID = 3;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final List<Integer> cells = new ArrayList<Integer>();

    private OnTextChangeListener listener;
    private String initText = "";
    private String titleText = "";
    private boolean titleError;
    private String tipText = "";
    private boolean tipVisible = true;
    private boolean tracking;
    private float fingerX, fingerY;

    public PatternLoginInputView2(Context context) {
        this(context, null);
    }

    public PatternLoginInputView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        dotPaint.setColor(0x99ffffff);
        activePaint.setColor(0xff2fb5f4);
        linePaint.setColor(0xff2fb5f4);
        linePaint.setStrokeWidth(4 * density);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTextChangeLenstener(OnTextChangeListener l) {
        this.listener = l;
    }

    /** Back to the prompt and an empty grid. */
    public void resetState() {
        titleText = initText;
        titleError = false;
        clearPattern();
    }

    public void clearPattern() {
        cells.clear();
        tracking = false;
        invalidate();
    }

    public void setTipText(String text) {
        tipText = text == null ? "" : text;
        invalidate();
    }

    public void showTip(String text, boolean isError) {
        titleText = text == null ? "" : text;
        titleError = isError;
        invalidate();
    }

    public void setTipViewVisibility(int visibility) {
        tipVisible = visibility == VISIBLE;
        requestLayout();
        invalidate();
    }

    public void setInitText(int resId) {
        initText = getContext().getString(resId);
        titleText = initText;
        titleError = false;
        invalidate();
    }

    private float band() {
        return 48 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (300 * density) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width + band() * (tipVisible ? 2 : 1));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private float cellSize() {
        return getWidth() / (float) GRID;
    }

    private float centerX(int cell) {
        return (cell % GRID + 0.5f) * cellSize();
    }

    private float centerY(int cell) {
        return band() + (cell / GRID + 0.5f) * cellSize();
    }

    /** The cell whose dot (radius a third of a cell) is under the point, or -1. */
    private int hit(float x, float y) {
        float radius = cellSize() / 3;
        for (int i = 0; i < GRID * GRID; i++) {
            float dx = x - centerX(i), dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void visit(float x, float y) {
        int cell = hit(x, y);
        if (cell >= 0 && !cells.contains(cell)) {
            cells.add(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                if (listener != null) {
                    listener.onInputStart();
                }
                tracking = true;
                visit(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        visit(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    visit(fingerX, fingerY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    visit(fingerX, fingerY);
                    tracking = false;
                    if (listener != null) {
                        if (cells.isEmpty()) {
                            listener.onInputCancel();
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (int cell : cells) {
                                sb.append(cell);
                            }
                            listener.onInputComplete(sb.toString());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    cells.clear();
                    if (listener != null) {
                        listener.onInputCancel();
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textY = band() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setColor(titleError ? Color.RED : Color.WHITE);
        canvas.drawText(titleText, getWidth() / 2f, textY, textPaint);
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), linePaint);
        }
        if (tracking && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        float radius = cellSize() / 8;
        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle(centerX(i), centerY(i), radius, cells.contains(i) ? activePaint : dotPaint);
        }
        if (tipVisible) {
            textPaint.setColor(Color.WHITE);
            canvas.drawText(tipText, getWidth() / 2f, band() + cellSize() * GRID + textY, textPaint);
        }
    }
}
