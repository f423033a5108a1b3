/*
 * Shows an authorization tip in two forms at once: a long Toast and a pair of overlay windows at
 * the bottom of the screen. showTip queues the text to a lazily created singleton, whose
 * background Looper thread builds both. The overlay is a full-width tip that collapses into a
 * small corner float, either on a timer or by tapping. It is removed by its close control or by
 * the second activity-change broadcast after a tip appears. The views and the receiver live in
 * static fields, so each new tip replaces the previous overlay.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.xposek.R;

public class TipToastHelper {
    public static final String TAG = TipToastHelper.class.getSimpleName();

    /**
     * Uses message type 2, which the worker handler treats like 1. Returns at once; the tip is
     * shown later on the worker thread.
     */
    public static void showTip(String tip) {
        ShowTipToastHelper.getInstance().sendShowToastMessage(2, tip);
    }

    private static class ShowTipToastHelper {
        private static ShowTipToastHelper instance = null;
        /**
         * Empty until the first activity-change broadcast after a tip. Once it is set, the next
         * such broadcast tears the overlay down.
         */
        private static String lastPackageName = "";
        /**
         * Registered at most once at a time. Both removal paths unregister it and set it to null,
         * so the next tip registers a fresh one.
         */
        private static BroadcastReceiver activityChangeReceiver = null;
        /**
         * Full-width tip view and its collapsed counterpart, kept static so a later tip or a
         * receiver can remove them.
         */
        private static RelativeLayout tipLayout = null;
        private static RelativeLayout toastFloatLayout = null;

        /**
         * Assigned on the worker thread after Looper.prepare; callers on other threads depend on
         * the constructor's wait for it.
         */
        Handler handler = null;
        Thread thread = null;

        private ShowTipToastHelper() {
            Logger.debug(TAG, "ShowTipToastHelper()");
            thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Must come before new Handler(), because the no-argument Handler binds to the
                    // calling thread's Looper and throws without one.
                    Looper.prepare();
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // Messages without a tip entry are ignored; any other value is shown
                            // through toString.
                            Object object = msg.getData().get("tip");
                            if (object != null) {
                                String tip = object.toString();

                                // both message types show the toast and the floating tip
                                switch (msg.what) {
                                    case 1:
                                    case 2:
                                        try {
                                            // Both views are built on this worker thread. An
                                            // exception from either is swallowed, and a failure in
                                            // showToast's inflation also skips showFloatTip.
                                            showToast(DockerApplication.getAppContext(), tip);
                                            showFloatTip(tip);
                                        } catch (Exception e) {
                                        }
                                        break;
                                }
                            }
                        }
                    };
                    try {
                        // Blocks for the life of the thread and dispatches every later tip;
                        // nothing here quits the Looper.
                        Looper.loop();
                    } catch (Exception e) {
                    }
                }
            };

            thread.start();
            // wait up to one second for the handler thread to be ready
            for (int i = 0; i < 10; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // Polls every 100 ms and leaves as soon as the worker has set handler. After ten
                // tries the constructor returns even if handler is still null.
                if (handler != null) {
                    break;
                }
            }
        }

        /**
         * Double-checked creation under the class lock. The first call also starts the worker
         * thread and may block for about a second.
         */
        public static ShowTipToastHelper getInstance() {
            Logger.debug(TAG, "getInstance()");
            if (instance == null) {
                synchronized (ShowTipToastHelper.class) {
                    if (instance == null) {
                        instance = new ShowTipToastHelper();
                    }
                }
            }
            return instance;
        }


        /**
         * Requires handler to be set. The tip travels in a Bundle under the key tip, which is the
         * key the worker's handleMessage reads.
         */
        public void sendShowToastMessage(int what, String tip) {
            Logger.debug(TAG, "sendShowToastMessage()");

            Message msg = handler.obtainMessage(what);
            Bundle tipData = new Bundle();
            tipData.putString("tip", tip);
            msg.setData(tipData);
            msg.sendToTarget();
        }

        private void showToast(Context context, String string) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This local shadows the static tipLayout, so the toast uses its own copy and leaves
            // the overlay alone. Its text is authguide_float_tip_nothing followed directly by the
            // tip.
            RelativeLayout tipLayout = (RelativeLayout) inflater.inflate(R.layout.auth_guide_tip_layout, null, false);
            ((TextView) tipLayout.findViewById(R.id.auth_guide_text)).setText(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_nothing).concat(string));

            try {
                Toast toast = new Toast(DockerApplication.getAppContext());
                // Bottom, full width and raised 18 dp, the same offset the overlay uses.
                toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, ActivityUtils.dpToPx(DockerApplication.getAppContext(), 18.0F));
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(tipLayout);
                toast.show();
            } catch (Exception e) {
            }
        }

        /**
         * Called on the worker thread, whose Looper the local Handler below binds to.
         */
        private static void showFloatTip(String tip) {
            // TYPE_TOAST windows that are not focusable and not touch-modal, so touches outside
            // the overlay still reach the app beneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST);
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.gravity = Gravity.BOTTOM;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.y = ActivityUtils.dpToPx(DockerApplication.getAppContext(), 18.0F);

            final WindowManager wm = (WindowManager) DockerApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater inflater = (LayoutInflater) DockerApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Removes a previous tip's views first, so only one tip and one float exist at a time.
            if (tipLayout != null) {
                wm.removeView(tipLayout);
            }
            if (toastFloatLayout != null) {
                wm.removeView(toastFloatLayout);
            }

            tipLayout = (RelativeLayout) inflater.inflate(R.layout.auth_guide_tip_layout, null, false);
            toastFloatLayout = (RelativeLayout) inflater.inflate(R.layout.auth_guide_toast_float_layout, null, false);

            ((TextView) tipLayout.findViewById(R.id.auth_guide_text)).setText(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_nothing).concat(tip));

            RelativeLayout openLayout = (RelativeLayout) tipLayout.findViewById(R.id.auth_guide_toast_float_open_layout);

            final ImageView closeButton = (ImageView) tipLayout.findViewById(R.id.auth_guide_img);
            final ImageView openButton = (ImageView) toastFloatLayout.findViewById(R.id.auth_guide_toast_float_close_float_windows);
            final TextView openButtonText = (TextView) toastFloatLayout.findViewById(R.id.auth_guide_toast_float_small_text);

            // The tip is added at full width at the bottom. The same params object is then changed
            // so the float gets wrap-content width at the bottom-right corner.
            wm.addView(tipLayout, params);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            wm.addView(toastFloatLayout, params);

            tipLayout.setVisibility(View.VISIBLE);
            // Only one view of the pair is visible at a time; the listeners and the timer below
            // switch between them.
            toastFloatLayout.setVisibility(View.GONE);

            // Collapses the tip into the float.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipLayout.setVisibility(View.GONE);
                    toastFloatLayout.setVisibility(View.VISIBLE);
                }
            });
            // Tapping the float's text expands the tip again.
            openButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipLayout.setVisibility(View.VISIBLE);
                    toastFloatLayout.setVisibility(View.GONE);
                }
            });

            /**
             * 点关闭则关闭掉提示浮窗
             */
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removes the whole overlay: it unregisters the receiver and removes and
                        // clears both views, so the next tip starts from scratch.
                        LocalBroadcastManager.getInstance(DockerApplication.getAppContext()).unregisterReceiver(activityChangeReceiver);
                        activityChangeReceiver = null;

                        if (tipLayout != null) {
                            wm.removeView(tipLayout);
                            tipLayout = null;
                        }
                        if (toastFloatLayout != null) {
                            wm.removeView(toastFloatLayout);
                            toastFloatLayout = null;
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Resetting here restarts the counting of activity-change broadcasts with every tip.
            lastPackageName = "";

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qihoo360.mobilesafe.api.ACTIVITY_CHANGE_EVENT");

            // A receiver left registered by an earlier tip is reused. It reads the static fields,
            // so it acts on the current views.
            if (activityChangeReceiver == null) {
                activityChangeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean received = intent.getAction().equals("com.qihoo360.mobilesafe.api.ACTIVITY_CHANGE_EVENT");

                        try {
                            if (received) {
                                /**
                                 * 记住广播进来的第一次报名
                                 */
                                if (lastPackageName.equals("")) {
                                    // Example: after a tip, the first event stores its package
                                    // name and leaves the overlay up. The second event, whatever
                                    // its package, removes both views and unregisters the
                                    // receiver.
                                    lastPackageName = intent.getStringExtra("packageName");
                                } else {
                                    LocalBroadcastManager.getInstance(DockerApplication.getAppContext()).unregisterReceiver(activityChangeReceiver);
                                    activityChangeReceiver = null;
                                    if (tipLayout != null) {
                                        wm.removeView(tipLayout);
                                        tipLayout = null;
                                    }
                                    if (toastFloatLayout != null) {
                                        wm.removeView(toastFloatLayout);
                                        toastFloatLayout = null;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };

                // Registered with LocalBroadcastManager, so only broadcasts sent through the
                // in-process manager reach it.
                LocalBroadcastManager.getInstance(DockerApplication.getAppContext()).registerReceiver(activityChangeReceiver, filter);
            }

            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        if (msg.what == 1) {
                            closeButton.setVisibility(View.VISIBLE);
                        } else if (msg.what == 2) {
                            // Collapses only if the tip still exists and openLayout is not GONE; a
                            // tip already removed is left alone.
                            if (tipLayout != null && openLayout.getVisibility() != View.GONE) {
                                tipLayout.setVisibility(View.GONE);
                                toastFloatLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // show the close button after 2 s, collapse the tip after another 6 s
            Thread thread = new Thread(new Runnable() {
                // The waiting happens on a separate thread so the worker Looper keeps dispatching;
                // the messages come back to the handler above.
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);

                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);

                        Thread.sleep(6000);
                        Message msg2 = new Message();
                        msg2.what = 2;
                        handler.sendMessage(msg2);

                    } catch (InterruptedException e) {
                    }
                }
            });

            // Each tip starts its own timer thread; an interrupt skips the remaining messages.
            thread.start();
        }
    }
}
