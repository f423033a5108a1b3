/*
 * Bottom-anchored popup that lists the given strings as tappable rows, followed by a cancel row,
 * and dims the host activity while it is open. showAt fades the activity window's alpha from its
 * current value to 0.5 and shows the popup. dismiss closes it, fades the alpha back to dimAlpha,
 * and notifies the dismiss listener once the fade duration has passed. Both fades run through the
 * nested TickTimer, which calls onTick on a Handler about every 16 ms until the duration ends.
 * Tapping a row dismisses the sheet and then reports the row's index to the item listener; tapping
 * the cancel row or the content background only dismisses.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

public class ActionSheet extends PopupWindow {

    /* ACTION SHEET */
    interface ItemClickListener {
        void onClick(ActionSheet actionSheet, int position);
    }

    interface DismissListener {
        void onDismiss(ActionSheet actionSheet);
    }

    /**
     * Countdown driven by Handler messages: start records an absolute stopTime and posts the first
     * message, and each message calls onTick with the time left and reschedules itself until the
     * end, where onTick(0) and onFinish run. The Handler is built with the no-argument
     * constructor, so its messages run on the looper of the thread that created the timer.
     */
    public abstract class TickTimer {

        private final long interval;
        private final long tickInterval;
        private long stopTime;
        private boolean cancelled = false;

        public TickTimer(long millisInFuture, long countDownInterval) {
            // A negative duration is clamped to zero, which makes start call onFinish at once with
            // no ticks.
            if (millisInFuture <= 0) {
                millisInFuture = 0;
            }

            interval = millisInFuture;
            tickInterval = countDownInterval;
        }

        /**
         * Setting the flag makes any message that is still handled return without ticking or
         * rescheduling, and removeMessages drops the one already queued.
         */
        public final synchronized void cancel() {
            this.cancelled = true;
            handler.removeMessages(MSG);
        }

        public abstract void onTick(long millisUntilFinished);

        public abstract void onFinish();

        private static final int MSG = 1;

        private Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                synchronized (TickTimer.this) {
                    if (cancelled) {
                        return;
                    }

                    final long millisLeft = stopTime - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        onTick(0);
                        onFinish();
                    }
                    else if (millisLeft < tickInterval) {
                        onTick(millisLeft);
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    }
                    else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);
                        // The delay is measured from before onTick, so onTick's own run time is
                        // subtracted; if onTick overran, whole intervals are added until the delay
                        // is no longer negative. Example: interval 16 and onTick taking 40 ms give
                        // -24, then -8, then 8, which keeps ticks on the 16 ms grid.
                        long delay = lastTickStart + tickInterval - SystemClock.elapsedRealtime();
                        while (delay < 0)
                            delay += tickInterval;
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        };

        public final synchronized TickTimer start() {
            // Resetting the flag lets a cancelled timer be started again.
            cancelled = false;
            if (interval <= 0) {
                onFinish();
                return this;
            }

            stopTime = SystemClock.elapsedRealtime() + interval;
            handler.sendMessage(handler.obtainMessage(MSG));
            return this;
        }
    }

    private Handler handler;
    private Activity activity;

    /**
     * Time the latest fade started; dismiss ignores calls until animDuration has passed since
     * then.
     */
    private long showTime;
    int animDuration;
    /**
     * Only one fade runs at a time, because animateAlpha cancels the previous timer before
     * replacing it.
     */
    private TickTimer animator;
    /**
     * Window alpha restored on dismiss; the constructor sets it to 1, fully opaque.
     */
    private float dimAlpha;
    private LinearLayout contentLayout;
    private TextView cancelButton;

    private DismissListener dismissListener;
    private ItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private View contentView;
    private String[] items;

    public ActionSheet(Activity context, String... items) {
        super(context);

        this.handler = new Handler();
        this.activity = context;
        this.dimAlpha = 1;
        // This one resource value sets the fade length, the dismiss lockout and the delay before
        // the dismiss listener runs.
        this.animDuration = this.activity.getResources().getInteger(R.integer.qihoo_acction_sheet_interval);
        this.inflater = LayoutInflater.from(context);
        this.contentView = this.inflater.inflate(R.layout.qihoo_accounts_acction_sheet, null);
        this.items = items;

        setContentView(this.contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x0));
        setAnimationStyle(R.style.ActionSheetAnimStyle);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        setupViews();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    public void showAt(View anchorView) {

        // The fade starts from the window's current alpha, so showing during an unfinished fade
        // continues from the partly faded value.
        animateAlpha(getWindowAlpha(), 0.5f);

        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateAlpha(final float from, final float to) {
        showTime = SystemClock.elapsedRealtime();
        cancelAnimator();

        animator = new TickTimer(animDuration, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Linear interpolation by elapsed fraction. Example: from 1, to 0.5, animDuration
                // 300 and 150 ms left give 1 - 0.5 * 150 / 300 = 0.75.
                float alpha = from + (to - from) * (animDuration - millisUntilFinished) / animDuration;
                setWindowAlpha(alpha);
            }

            @Override
            public void onFinish() {
                setWindowAlpha(to);
            }
        };
        animator.start();
    }

    private void setWindowAlpha(float alpha) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.alpha = alpha;
        window.setAttributes(params);
    }

    @Override
    public void dismiss() {

        // Calls within animDuration of the last fade start are dropped, so a tap that arrives
        // while the show fade is still running leaves the sheet open.
        if (SystemClock.elapsedRealtime() - showTime < animDuration)
            return;

        super.dismiss();

        animateAlpha(getWindowAlpha(), dimAlpha);
        // The listener is delayed by animDuration so that it runs after the restoring fade rather
        // than at the moment the popup closes.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dismissListener != null)
                    dismissListener.onDismiss(ActionSheet.this);
            }
        }, animDuration);
    }

    private float getWindowAlpha() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        return attributes.alpha;
    }

    private void setupViews() {
        if (items == null || items.length <= 0) {
            dismiss();
        }

        // Tapping the content background, outside any row, closes the sheet.
        contentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        contentLayout = (LinearLayout) contentView.findViewById(R.id.content_layout);

        // Item rows are added before the cancel row, so the cancel row ends up last.
        for (int i = 0; i < items.length; ++i) {
            addItem(i, items[i]);
        }
        updateCancelText(R.string.qihoo_accounts_dialog_error_btn_cancel);
    }

    public void setCancelText(int id) {
        updateCancelText(id);
    }

    private void updateCancelText(int id) {
        // The cancel row is inflated and attached only on the first call; later calls just change
        // its text.
        if (cancelButton == null) {
            cancelButton = (TextView) inflater.inflate(R.layout.qihoo_accounts_acction_sheet_item, null);
            contentLayout.addView(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // A negative id selects the default cancel string.
        if (id < 0) {
            id = R.string.qihoo_accounts_dialog_error_btn_cancel;
        }

        cancelButton.setText(id);
    }

    private void addItem(final int index, String text) {
        TextView textView = (TextView) inflater.inflate(R.layout.qihoo_accounts_acction_sheet_item, null);
        textView.setText(text);
        contentLayout.addView(textView);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener still runs if dismiss returned early inside the lockout window, and
                // it receives the row's position in the items array.
                dismiss();

                if (itemClickListener != null)
                    itemClickListener.onClick(ActionSheet.this, index);
            }
        });
    }
}
