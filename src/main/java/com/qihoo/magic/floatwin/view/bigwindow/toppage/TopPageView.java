/*
 * Builds the full-screen app page of the floating window: a dimmed overlay with a one-row grid of
 * app tiles, an add tile and a memory-clean button. AppListController loads the tiles in the
 * background and returns them through setItems. Tapping a checked app launches it; an unchecked
 * one is installed first while a progress ring shows, and the add tile opens MainActivity. The
 * back key and launchCallback close the page by sending FloatIconManager a dismiss-page message
 * and then a show-icon message. Attaching and detaching set the page-open flag and register or
 * unregister the home-key and badge receivers as a pair.
 */
package com.qihoo.magic.floatwin.view.bigwindow.toppage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralerio.droidplugin.client.IActivityCallback;
import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.floatwin.service.FloatIconManager;
import com.qihoo.magic.floatwin.view.RocketView;
import com.qihoo.magic.ui.LaunchingFloatView;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.List;

import magic.AppEntry;
import magic.AppItem;
import magic.ClickTimer;
import magic.DeviceUtils;
import magic.DebugSwitch;
import magic.FloatWinPermissionUtil;
import magic.FloatWinPrefs;
import magic.HomeKeyReceiver;
import magic.MainThreadPoster;
import magic.StatEvent;
import magic.ReceiverUtil;
import magic.UiUtils;

public class TopPageView extends FrameLayout implements AdapterView.OnItemClickListener, AppListView, MainLayoutProvider {

    Context context;

    GridView appGrid;
    AppLaunchController controller;
    /**
     * Created during field initialization with the application context, before the constructor
     * body runs, so initViews can attach it to the grid.
     */
    AppAdapter adapter = new AppAdapter(DockerApplication.getAppContext());
    RocketView rocket;

    private int mainLayoutTop;
    /**
     * Launch window set by launchCallback on a finished cold launch and stopped in
     * onActivityCreate; the two callbacks share it.
     */
    private LaunchingFloatView launcher;

    public TopPageView(Context context) {
        super(context);

        this.context = context;
        initViews();

        // The controller is built after initViews; the rocket's click listener only reads it at
        // click time. loadApps is asynchronous, so the grid stays empty until setItems runs.
        controller = new AppListController(context);
        controller.loadApps(this);

    }

    private void initViews() {
        // 0xC0000000 is black at about three-quarters alpha, which dims whatever lies behind the
        // page.
        setBackgroundColor(0xC0000000);
        LayoutInflater.from(getContext()).inflate(R.layout.big_page_main, this, true);
        appGrid = (GridView) findViewById(R.id.app_list);
        appGrid.setOnItemClickListener(this);
        appGrid.setHorizontalFadingEdgeEnabled(false);
        appGrid.setAdapter(adapter);

        rocket = (RocketView) findViewById(R.id.ic_accelerate);
        rocket.setTextView((TextView)findViewById(R.id.clean_state));
        rocket.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests cleaning through the controller, which also reports a statistics event,
                // then starts the rocket animation.
                controller.cleanMemory();
                rocket.startCleanAnimation(3000);
            }
        });

        // Focus lets this page receive the back key in dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(new PageTouchListener(this.getContext(), this));

        int extraY = 0;
        // Two device models checked by DeviceUtils get an extra 30 dp offset.
        if (DeviceUtils.isMeizuM9() || DeviceUtils.isMeizuMx())
            extraY = UiUtils.dpToPx(getContext(), 30.0f);

        // Example: a 1920 px screen and a 1080 px dialog width give 840; on a matched device at
        // density 3, the extra 90 px makes it 930.
        mainLayoutTop = DeviceUtils.getScreenHeight(getContext()) - FloatWinPermissionUtil.getDialogWidthPx(getContext()) + extraY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Marks the page open and starts listening for the home key and for badge-change
        // broadcasts; onDetachedFromWindow undoes each of these.
        FloatWinPrefs.setFloatPageOpen(true);
        HomeKeyReceiver.getInstance().register(getContext());

        ReceiverUtil.registerReceiver(context, "package",
                badgeReceiver, "com.qihoo.lanrovex.badge_change");
        StatEvent.reportCountSecondary(StatEvent.F3_1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ClickTimer.setLastClickTime(0L);

        // Undoes onAttachedToWindow: clears the page-open flag and unregisters the home-key and
        // badge receivers registered there.
        FloatWinPrefs.setFloatPageOpen(false);
        HomeKeyReceiver.getInstance().unregister(getContext());

        ReceiverUtil.unregisterReceiver(context, badgeReceiver);

        if (DebugSwitch.enabled) Log.d("floatwin", "大窗已关闭");

        // Requests a garbage collection once the page closes; any Throwable it raises is
        // swallowed.
        try {
            System.gc();
        } catch (Throwable e) {}

    }

    @Override
    public int getMainLayoutTop() {
        // Returns the value computed once in initViews.
        return this.mainLayoutTop;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The plain tag holds the AppItem because getView sets it last on every bind. The id-keyed
        // tags used for child views are kept apart from this one.
        final AppItem item = (AppItem) view.getTag();
        int type = item.getType();

        // Type 1 is an app entry and type 6 is the add tile, matching AppAdapter.getItemViewType.
        // Clicks on other types do nothing.
        if (type == 1) {
            final AppEntry ae = (AppEntry) item;
            if (ae.packageInfo == null || TextUtils.isEmpty(ae.packageInfo.packageName))
                return;

            // Checked entries launch at once. Unchecked ones are installed first, and only when
            // the plugin state is 0; any other state makes the click do nothing.
            if (ae.checked) {
                StatEvent.reportCountWithValue(StatEvent.F3_11, ae.packageInfo.packageName);
                controller.launchApp(context, ae, launchCallback);
            } else {
                // The ring is found inside the clicked tile and captured by the install callback
                // below.
                final InstallerProcessView processView = (InstallerProcessView)view.findViewById(R.id.item_layer);
                int state = UserPluginHelper.getPluginState(context, ae.packageInfo.packageName);

                if (DebugSwitch.enabled) Log.d("fw-clone", "onItemclick " + ae.packageInfo.packageName + " state:"+state);

                if (state == 0) {

                    if ("com.tencent.mm".equals(ae.packageInfo.packageName)) {
                        StatEvent.reportCountSecondary(StatEvent.F3_6);
                    } else if ("com.tencent.mobileqq".equals(ae.packageInfo.packageName)) {
                        StatEvent.reportCountSecondary(StatEvent.F3_8);
                    }

                    // These callbacks may arrive off the main thread, so every view change is
                    // posted through MainThreadPoster.
                    IPackageInstallCallback callback = new IPackageInstallCallback.Stub() {
                        @Override
                        public void onStarted(String pkg) {
                            if (DebugSwitch.enabled) Log.d("fw-clone", "onStart--pkg "+ pkg);
                            MainThreadPoster.postToMainThread(new Runnable() {

                                @Override
                                public void run() {
                                    processView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onProgress(String pkg, final int progress) {
                            if (DebugSwitch.enabled) Log.d("fw-clone" , "onProgress--pkg:"+ pkg + " progress:"+progress);
                            MainThreadPoster.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    processView.setProcess(progress);
                                }
                            });
                        }

                        @Override
                        public void onFinished(String pkg, boolean successful) {
                            if ("com.tencent.mm".equals(pkg)) {
                                StatEvent.reportCountSecondary(StatEvent.F3_9);
                            } else if ("com.tencent.mobileqq".equals(pkg)) {
                                StatEvent.reportCountSecondary(StatEvent.F3_10);
                            }
                            if (DebugSwitch.enabled) Log.d("fw-clone" , "onFinished--pkg:"+ pkg + " success:"+successful);
                            // A failed install removes the plugin again. The delayed step below
                            // still hides the ring and attempts the launch in either case.
                            if (!successful){
                                UserPluginHelper.removePlugin(context, pkg, null);
                            }
                            // Hiding the ring and launching happen together on the main thread 100
                            // ms later.
                            MainThreadPoster.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    processView.setVisibility(View.GONE);
                                    controller.launchApp(context, ae, launchCallback);

                                }
                            }, 100L);
                        }
                    };
                    // The controller also creates the shortcut when the install succeeds; the
                    // callback above drives the ring from this point on.
                    controller.installApp(ae.packageInfo, callback);
                }
            }
        } else if (type == 6) {
            StatEvent.reportCountSecondary(StatEvent.F3_13);
            // Opens MainActivity with perform_add set; NEW_TASK lets the start work from a context
            // that is not an activity.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("perform_add", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Closes the page and shows the floating icon again, with the same pair of messages
            // the back key and launchCallback use.
            FloatIconManager.sendDismissPageMsg(getContext());
            FloatIconManager.sendShowIconMsg(getContext());
        }
    }

    /**
     * Acts only on the badge-change action. Refreshing the adapter rebinds every tile, so getView
     * queries each badge count again.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DebugSwitch.enabled) {
                Log.d("floatwin", "onReceive: action = " + action);
            }
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("com.qihoo.lanrovex.badge_change")) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Passed to every launchApp call from this page. As an AIDL stub, its methods can be called on
     * a binder thread, which is why view work is posted to the main thread.
     */
    private IActivityCallback launchCallback = new IActivityCallback.Stub() {
        @Override
        public void onColdLaunch( boolean launchFinished, Intent launchIntent) {
            if (DebugSwitch.enabled) Log.d("floatwin", "onLaunchFinished---onColdLaunch isCold "+ launchFinished);

            // A finished cold launch opens a launch window on the main thread and keeps it in
            // launcher; otherwise the page closes at once.
            if (launchFinished) {
                final Intent intent = launchIntent;
                MainThreadPoster.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        launcher = UserPluginHelper.createLaunchWindow(context, intent, 2);
                    }
                });
            }  else {

                FloatIconManager.sendDismissPageMsg(getContext());
                FloatIconManager.sendShowIconMsg(getContext());
            }
        }

        @Override
        public void onActivityCreate() {
            // Closes the page only if a launch window was created; while launcher is null, the
            // page stays open.
            if (launcher != null) {
                launcher.stopLoading();

                FloatIconManager.sendDismissPageMsg(getContext());
                FloatIconManager.sendShowIconMsg(getContext());
            }

        }
    };

    @Override
    public void setItems(List<AppItem> items) {
        // Sizes the grid to fit all items in one row: n * 80 dp plus (n - 1) * 4 dp wide, and 100
        // dp high. Three items at density 2 give 3 * 160 + 2 * 8 = 496 px by 200 px; an empty list
        // gives 0 by 0.
        int appListWidth = 0;
        int appListHeight = 0;

        adapter.setItems(items);

        if (items.size() > 0) {
            int appItemWidth = UiUtils.dpToPx(DockerApplication.getAppContext(), 80.0f);
            int appGridVerSpacing = UiUtils.dpToPx(DockerApplication.getAppContext(), 4.0f);
            appListWidth = items.size() * appItemWidth + (items.size() - 1) * appGridVerSpacing;
            appListHeight = UiUtils.dpToPx(DockerApplication.getAppContext(), 100.0f);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(appListWidth, appListHeight);
        appGrid.setLayoutParams(layoutParams);
        // One column per item keeps every tile in a single row.
        appGrid.setNumColumns(items.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of the back key closes the page and is consumed. Its up event,
        // its repeats and all other keys go through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            FloatIconManager.sendDismissPageMsg(getContext());

            FloatIconManager.sendShowIconMsg(getContext());
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }


    /**
     * Adapter over the loaded items. setItems replaces the whole list reference, and views are
     * recycled separately for each of the two view types.
     */
    private class AppAdapter extends BaseAdapter implements View.OnClickListener {

        private List<AppItem> items = new ArrayList<>();

        private LayoutInflater inflater;
        /**
         * View-type ids must lie between 0 and getViewTypeCount() - 1, so they are 0 and 1 with a
         * count of 2.
         */
        private int typeApp = 0;
        private int typeAdd = 1;

        AppAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        void setItems(List<AppItem> list) {
            items = list;
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type = items.get(position).getType();

            // Type 6 maps to the add layout; type 1 and every other type use the app layout.
            return type == 1 ? typeApp : type == 6 ? typeAdd : typeApp;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppItem item = (AppItem) getItem(position);

            int type = getItemViewType(position);

            // New app views cache their picture, label and plus views in id-keyed tags, so
            // rebinding a recycled view skips those lookups.
            if (convertView == null) {
                if (type == typeApp) {
                    convertView = inflater.inflate(R.layout.float_gridview_item, parent, false);
                    convertView.setTag(R.id.picture, convertView.findViewById(R.id.picture));
                    convertView.setTag(com.qihoo360.newssdk.R.id.text, convertView.findViewById(com.qihoo360.newssdk.R.id.text));
                    convertView.setTag(R.id.ic_add, convertView.findViewById(R.id.ic_add));
                } else if (type == typeAdd) {
                    convertView = inflater.inflate(R.layout.float_gridview_add_item, parent, false);
                    // Reported only when an add view is inflated, not when a recycled one is
                    // rebound.
                    StatEvent.reportCountSecondary(StatEvent.F3_12);
                }
            }

            if (type == typeApp) {
                AppEntry entry = (AppEntry) item;
                ImageView icon = (ImageView) convertView.getTag(R.id.picture);
                TextView text = (TextView) convertView.getTag(com.qihoo360.newssdk.R.id.text);
                View plus = (View) convertView.getTag(R.id.ic_add);

                text.setText(entry.label);
                icon.setImageDrawable(entry.icon);
                // The plus sign shows only on unchecked entries, which a click installs first.
                plus.setVisibility(entry.checked ? View.GONE : View.VISIBLE);

                int num = LanroVex.badgeManager().queryBadgeCount(entry.packageInfo.packageName);
                if (DebugSwitch.enabled) {
                    Log.d("floatwin", "getView: num = " + num);
                }

                // Both badge views are hidden before either is shown, because a recycled view may
                // still show the previous item's badge.
                convertView.findViewById(R.id.img_red_hot_1).setVisibility(View.GONE);
                convertView.findViewById(R.id.img_red_hot_2).setVisibility(View.GONE);
                if (num > 0) {
                    // Counts 1 to 9 use img_red_hot_1 and counts of 10 or more use img_red_hot_2.
                    // A count of 0 leaves both hidden.
                    if (num < 10) {
                        TextView tv = (TextView) convertView.findViewById(R.id.img_red_hot_1);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(String.valueOf(num));
                    } else {
                        TextView tv = (TextView) convertView.findViewById(R.id.img_red_hot_2);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(String.valueOf(num));
                    }
                }

                // For the two fixed fallback packages, an unchecked tile reports an event on every
                // bind, including rebinds after notifyDataSetChanged.
                if ("com.tencent.mm".equals(entry.packageInfo.packageName)) {
                    if (!entry.checked) {
                        StatEvent.reportCountSecondary(StatEvent.F3_5);
                    }
                } else if ("com.tencent.mobileqq".equals(entry.packageInfo.packageName)) {
                    if (!entry.checked) {
                        StatEvent.reportCountSecondary(StatEvent.F3_7);
                    }
                }

            }

            // Set last so onItemClick can read the item back from the clicked view.
            convertView.setTag(item);

            return convertView;
        }
    }

}
