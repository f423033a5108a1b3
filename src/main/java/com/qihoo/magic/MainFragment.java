/*
 * Drives the home screen of the plugin host. It lists the added plugin apps in a paged grid, runs
 * the add-app flow, and routes a row of entry buttons to the cleanup, lock, news or storage,
 * benefit or task, and tool box screens. Whenever plugins change, loadApps rebuilds the item list
 * on a worker thread and hands it to the UI thread. There, MainPagerAdapter sizes the pages and
 * each ItemAdapter in pageList gets its slice. The plugin, badge, news-switch and preference
 * receivers all lead back into loadApps or refreshNewsAdState, while onResume chains the startup
 * dialogs and onActivityResult dispatches on the REQ_CODE constants.
 */
package com.qihoo.magic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.qihoo.magic.activity.PromotedOperationActivity;
import com.qihoo.magic.activity.SecuritySearchActivity;
import com.qihoo.magic.ad.SplashAdGate;
import com.qihoo.magic.clean.CleanAnimationActivity;
import com.qihoo.magic.clean.CleanHelper;
import com.qihoo.magic.clean.CleanManager;
import com.qihoo.magic.dialog.LoadingToastDialog;
import com.qihoo.magic.disguise.DisguiseManager;
import com.qihoo.magic.push.PushManager;
import com.qihoo.magic.push.PushPolicy;
import com.qihoo.magic.toolbox.ToolBoxLayout;
import com.qihoo.magic.ui.AuthorityRepairActivity;
import com.qihoo.magic.ui.StorageManagementActivity;
import com.qihoo.magic.ui.TaskManageActivity;
import com.qihoo.magic.view.ProgressViewHolder.IconProgressView;
import com.qihoo.magic.view.PageIndexView;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.newssdk.NewsPageActivity;
import com.qihoo360.mobilesafe.update.UpdateScreen;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import magic.AppEntry;
import magic.AppItem;
import magic.AppUtils;
import magic.AuthGuideHelper;
import magic.AdSwitch;
import magic.AdViewData;
import magic.ApullAppAdManager;
import magic.ActivityUtils;
import magic.BenefitData;
import magic.DeviceUtils;
import magic.FeatureConfig;
import magic.FeatureSwitch;
import magic.HandlerHolder;
import magic.ImageLoader;
import magic.MainPageHost;
import magic.MemoryUtil;
import magic.MultiFuncItem;
import magic.MultiFuncManager;
import magic.NewsSrcManager;
import magic.PasswordManager;
import magic.PendantHolder;
import magic.PendantPrefs;
import magic.PluginLauncher;
import magic.PackageUtil;
import magic.PromotionManager;
import magic.RunningAppUtils;
import magic.ReceiverUtil;
import magic.ShortcutProducer;
import magic.ShortcutProducerFactory;
import magic.StatEvent;
import magic.StatisticsReporter;
import magic.HotWordRepository;
import magic.UiUtils;
import magic.VersionManager;
import magic.FavorUtil;
import magic.AccTipPolicy;

/**
 * One instance serves as the service connection, preference listener, tab listener, click listener
 * and page host, so the same object is registered with the plugin manager, the default preferences
 * and every clickable view in onCreateView.
 */
public class MainFragment extends MainActivity.MainPage implements ServiceConnection,
        SharedPreferences.OnSharedPreferenceChangeListener, ActionBar.TabListener, View.OnClickListener, MainPageHost {
    private static final boolean isDebug = ReleaseConfig.forceInternational;
    private static final String TAG = isDebug ? "MainPage" : MainFragment.class.getSimpleName();

    // Slots taken on the first page before the app items start.
    private static final int APP_INDEX_OFFSET = 3;
    /**
     * Each pager page has nine slots. Because of APP_INDEX_OFFSET, the first page holds 9 - 3 = 6
     * items and every later page holds nine.
     */
    private static final int APP_CNT_PER_PAGE = 9;

    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PageIndexView pageIndexView;

    private View redHotView;
    private String hotword;
    private ShortcutProducer disguiseHelper;

    private RelativeLayout authorityTipLayout;
    private View rootView;

    private PromotionManager.Promotion promotion;

    private ApullAppAdManager.ResultCallback apkScanListener;
    private AdViewData latestApkResult;

    private ImageView benefitIcon;
    private TextView benefitTitle;
    private MultiFuncItem benefitItem;

    private ImageView newsIcon;
    private TextView newsTitle;
    /**
     * Read once when the fragment is built and rewritten by refreshNewsAdState. When true, the
     * page indicator has one extra leading dot, so pager position p lights indicator dot p + 1 and
     * the indicator shows one dot more than the pager has pages.
     */
    private boolean newsAdEnabled = FeatureConfig.getInstance().isTodayNewsEnabled()
            && Pref.getDefaultSharedPreferences().getBoolean("set_no_news_ad", true);

    /**
     * Long-lived tool box model kept across reloads. The first loadApps pass stores its freshly
     * loaded manager here; later passes copy their new manager into this one on the UI thread, so
     * anything holding this reference sees the new contents.
     */
    private com.qihoo.magic.toolbox.ToolboxManager toolBoxAdapter;

    /**
     * Page grid adapters indexed by pager position, and an entry may be null. loadApps trims this
     * list when pages disappear and refills each adapter it finds with that page's slice of items.
     */
    private final List<ItemAdapter> pageList = new ArrayList<ItemAdapter>();

    /**
     * Static so that requestUpdateCheck can reach the fragment from anywhere. The weak-reference
     * holder is recreated in each onCreateView and delivers its messages to handleMessage.
     */
    private static HandlerHolder.WeakRefHandler uiHandler;

    private ImageView authorityGuideIcon;

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. ADD_PACKAGE and
     * ADD_PKG_SINGLE share handleAddResult and differ only in the statistics event reported after
     * a launch.
     */
    private static final int REQ_CODE_ADD_PACKAGE = 0;
    private static final int REQ_CODE_INSTALL_RELEVANCE = 1;
    private static final int REQ_CODE_SET_ACTIVITY = 2;
    private static final int REQ_CODE_LOCK_PASSWORD = 3;
    private static final int REQ_CODE_SHOW_PROMOTION = 4;
    private static final int REQ_CODE_AUTHORITY_REPAIR = 5;
    private static final int REQ_CODE_ADD_PKG_SINGLE = 6;

    /**
     * Main-looper handler used to defer work until the current lifecycle callback or UI event has
     * returned, and to run the timed steps of the add and pendant flows.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a package name to the progress overlay started for it after an add. handleAddResult's
     * delayed task removes the entry two seconds later.
     */
    private Map<String, IconProgressView> iconProgressViews = new HashMap<String, IconProgressView>();

    /**
     * Guards against repeated add taps. startAddPackage clears it, and handleAddResult or the next
     * onResume sets it back.
     */
    private boolean addEnabled = true;

    private View findChild(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // Bails out before any receiver, listener or dialog is set up when the host activity is
        // absent or already finishing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // Replaced on every view creation, so the static handler always targets the instance whose
        // views exist now.
        uiHandler = new HandlerHolder.WeakRefHandler<>(this);

        rootView = LayoutInflater.from(activity).inflate(R.layout.activity_main, container, false);

        // Register for preference change.
        Pref.getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        pageIndexView = (PageIndexView) findChild(R.id.pager_index);
        // The pager starts on page 0, which is indicator dot 1 when the news slot is counted.
        pageIndexView.setCurPageIndex(newsAdEnabled ? 1 : 0);

        redHotView = rootView.findViewById(R.id.redhot);

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) findChild(R.id.pager_pkg);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator in step with swipes. For example, with news enabled, pager
                // page 2 lights indicator dot 3.
                pageIndexView.setCurPageIndex(newsAdEnabled ? position + 1 : position);
            }
        });

        final View navContainer = findChild(R.id.dopen_set);
        navContainer.setOnClickListener(this);

        findChild(R.id.layout_main_search_box).setOnClickListener(this);

        ImageView addButton = (ImageView) findChild(R.id.btn_main_add);
        addButton.setOnClickListener(this);
        // Wraps the layout image in a pressed-state drawable so the button gives visual feedback
        // on touch.
        addButton.setImageDrawable(UiUtils.createPressedStateDrawable(addButton.getDrawable()));

        ImageView speedUpButton = (ImageView) findChild(R.id.btn_main_speed_up);
        speedUpButton.setOnClickListener(this);
        speedUpButton.setImageDrawable(UiUtils.createPressedStateDrawable(speedUpButton.getDrawable()));

        benefitIcon = (ImageView) findChild(R.id.btn_main_benefit_zone);
        benefitIcon.setOnClickListener(this);
        benefitTitle = (TextView) findChild(R.id.btn_main_benefit_title);

        ImageView lockButton = (ImageView) findChild(R.id.btn_main_lock);
        lockButton.setOnClickListener(this);
        lockButton.setImageDrawable(UiUtils.createPressedStateDrawable(lockButton.getDrawable()));

        newsIcon = (ImageView) findChild(R.id.btn_main_news);
        newsIcon.setOnClickListener(this);

        newsTitle = (TextView) findChild(R.id.btn_main_news_title);

        loadPendantImage(activity);

        // Register package add/remove broadcast receiver.
        packageReceiver.registerPackageReceiver(DockerApplication.getAppContext());
        LanroVex.pluginManager().addServiceConnection(this);

        // Installed plugins are upgraded only while the app_resolve_upgrade_bug flag is still
        // false. onServiceConnected repeats the same check.
        if (!Pref.getDefaultSharedPreferences().getBoolean("app_resolve_upgrade_bug", false)) {
            UserPluginHelper.upgradeInstalledPlugins(activity);
        }

        // The loading toast stays up until the first loadApps pass reaches the UI thread, or until
        // onStop. Both paths null the field afterwards, so the toast is dismissed only once.
        loadingDialog = new LoadingToastDialog(activity, R.string.dopen_loading_app);
        loadingDialog.show();

        disguiseHelper = ShortcutProducerFactory.createProducer(activity);
        findChild(R.id.toolbox_bg).setOnClickListener(this);

        authorityGuideIcon = (ImageView) findChild(R.id.authority_guide_icon);
        // When the tip policy asks for it, the authority guide icon is shown and the promotion
        // thumbnail is hidden. showPromotion skips promotions while this icon is visible, and the
        // floating tip bubble appears only the first time the policy reports it unshown.
        if (AccTipPolicy.shouldShowTip()) {
            authorityGuideIcon.setVisibility(View.VISIBLE);
            StatisticsReporter.reportSimpleEvent("acc_authority_guide_icon_show");
            authorityGuideIcon.setOnClickListener(this);
            if (AccTipPolicy.isAccTipNotShown()) {
                AccTipPolicy.markAccTipShown();
                showAuthorityTip();
            }

            findChild(R.id.img_promotion_thumbnail).setVisibility(View.GONE);
        }

        registerNewsReceiver();

        return rootView;
    }

    // BEGIN awareness of news entry enable/disable
    public static final String ACTION_NEWS_ENABLE_CHANGE = "action_news_enable_change";
    /**
     * Re-reads the news preference when the in-app news switch broadcast arrives. A null intent or
     * any other action is ignored.
     */
    private BroadcastReceiver newsEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                return;
            }

            if (ACTION_NEWS_ENABLE_CHANGE.equals(intent.getAction())) {
                refreshNewsAdState();
            }
        }
    };

    /**
     * Registered on the application context, so it outlives the view and has to be removed through
     * unregisterNewsReceiver in onDestroy.
     */
    void registerNewsReceiver() {
        final IntentFilter filter = new IntentFilter(
                ACTION_NEWS_ENABLE_CHANGE);
        DockerApplication.getAppContext().registerReceiver(newsEnableReceiver, filter);
    }

    void unregisterNewsReceiver() {
        // Unregistering a receiver that is not registered throws, so any failure is caught here
        // and logged only in debug builds.
        try {
            DockerApplication.getAppContext().unregisterReceiver(newsEnableReceiver);
        } catch (Exception e) {
            if (isDebug) {
                android.util.Log.e(TAG, "unregisterNewsEnableChangeReceiver: ", e);
            }
        }
    }

    // END

    private void loadPendantImage(final FragmentActivity activity) {
        // 中文版显示吊坠

        if (AppUtils.isChineseLocale() && PendantHolder.canShowPendant(activity)) {
            View pendant = findChild(R.id.pendant_id);
            final String localPath = PendantPrefs.getIconPath();
            // The pendant appears only when a downloaded icon path is stored. Otherwise the view
            // keeps the visibility set in the layout.
            if (!TextUtils.isEmpty(localPath)) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the file as though it were a 240 dpi asset and scales it to the screen
                // density. On a 480 dpi screen, a 100 px wide image is drawn 200 px wide.
                options.inTargetDensity = activity.getBaseContext().getResources().getDisplayMetrics().densityDpi;
                options.inDensity = 240;
                Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
                ((ImageView) pendant).setImageBitmap(bitmap);
                pendant.setVisibility(View.VISIBLE);
                pendant.setOnClickListener(this);
                StatisticsReporter.reportSimpleEvent("rob_ticket_pv");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If loading has not finished when the fragment stops, the toast is dismissed here and the
        // field cleared, so loadApps does not touch it again.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public boolean handleAddPackageIntent(Intent intent) {
        // Consumes the launch action that asks for the add screen straight away, and returns true
        // so the caller treats the intent as handled. The add guide is turned off with a
        // synchronous commit before the screen opens.
        if (intent != null && "launch_add_package_immediately".equals(intent.getAction())) {
            Pref.getSharedPreferences(null).edit().putBoolean("show_add_pkg_guide", false).commit();

            // The start is posted so it runs after the current callback returns, and it is skipped
            // if the activity has begun finishing by then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        startActivityForResult(new Intent(activity, AddAnimationActivity.class), REQ_CODE_ADD_PACKAGE);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void handlePerformAdd(FragmentActivity activity) {
        Intent intent = activity.getIntent();
        // perform_add is a one-shot flag on the activity's own intent. It is reset to false before
        // the add screen starts, so a later onResume with the same intent does not open it again.
        if (null != intent &&
                intent.getBooleanExtra("perform_add", false)) {
            intent.putExtra("perform_add", false);
            startAddPackage(activity, REQ_CODE_ADD_PKG_SINGLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge receiver is live only while the fragment is resumed and is removed in onPause.
        // Every badge change triggers a plain reload.
        ReceiverUtil.registerReceiver(getActivity(), "package",
                badgeReceiver, "com.qihoo.lanrovex.badge_change");

        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Re-enables the add button in case the add screen closed without a result reaching
        // handleAddResult.
        addEnabled = true;

        // The red dot shows when an update is known or the safe-access entry is on. For example,
        // with no new version but set_no_ad_service true and the feature switch enabled, the dot
        // is still shown.
        boolean needShowSafeAccess = Pref.getDefaultSharedPreferences()
                .getBoolean("set_no_ad_service", true)
                && FeatureSwitch.isSafeAccessEnabled();
        if (VersionManager.hasNewVersion() || needShowSafeAccess) {
            redHotView.setVisibility(View.VISIBLE);
        } else {
            redHotView.setVisibility(View.GONE);
        }

        // Only this caller passes reload true, which also lets loadApps request a fresh ad.
        loadApps(null, true);

        // The dialogs are posted so they open after onResume has returned, and the finishing check
        // is repeated because the activity may have started closing in the meantime.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    showStartupDialogs(activity);
                }
            }
        });

        updateSearchHint();

        handlePerformAdd(activity);

        refreshEntryViews();
    }

    /**
     * Chooses what the two configurable entry buttons show: benefits or task management in one
     * slot, and news or storage management in the other. onClick tests the same conditions, so
     * each button opens what it currently shows.
     */
    private void refreshEntryViews() {
        if (FeatureConfig.getInstance().isBenefitsEnabled()
                && !ReleaseConfig.isChinese()) {
            // 显示福利专区
            benefitIcon.setImageResource(R.drawable.main_benefits);
            benefitTitle.setText(R.string.benefit_zone_text);

            final SharedPreferences preferences = Pref.getDefaultSharedPreferences();
            // The welfare superscript stays visible until the first benefit click writes false to
            // this preference.
            boolean showSuperscript = preferences.getBoolean("show_welfare_superscript", true);
            if (showSuperscript) {
                View v = findChild(R.id.welfare_superscript);
                v.setVisibility(View.VISIBLE);
            } else {
                View v = findChild(R.id.welfare_superscript);
                v.setVisibility(View.GONE);
            }
        } else {
            // 显示任务管理
            benefitIcon.setImageResource(R.drawable.main_task_management);
            benefitTitle.setText(R.string.task_management_title);

        }

        // Uses the same test as newsAdEnabled. A configured news source due for display supplies
        // its own title; otherwise the generic news label is used.
        if (FeatureConfig.getInstance().isTodayNewsEnabled()
                && Pref.getDefaultSharedPreferences()
                        .getBoolean("set_no_news_ad", true)) {

            newsIcon.setImageResource(R.drawable.main_news);
            if (NewsSrcManager.getInstance().shouldShowNews()) {
                newsTitle.setText(NewsSrcManager.getInstance().getTitle());
            } else {
                newsTitle.setText(R.string.today_news);
            }
        } else {
            newsIcon.setImageResource(R.drawable.main_storage);
            newsTitle.setText(R.string.storage_management);
        }

        // The pressed-state wrappers are rebuilt here because the image resources set above
        // replaced the previous wrappers.
        benefitIcon.setImageDrawable(UiUtils.createPressedStateDrawable(benefitIcon.getDrawable()));
        newsIcon.setImageDrawable(UiUtils.createPressedStateDrawable(newsIcon.getDrawable()));
    }
    
    /**
     * Holds whichever startup dialog showStartupDialogs opened, so onPause and the next startup
     * pass can dismiss it.
     */
    private Dialog popupDialog = null;

    @Override
    public void onPause() {
        // The receiver is removed and any startup popup closed before the superclass pause runs.
        ReceiverUtil.unregisterReceiver(getActivity(), badgeReceiver);
        dismissPopup();
        super.onPause();
    }

    private void dismissPopup() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab positions map one-to-one onto pager positions.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click this fragment registered, by view id. Nothing runs once the host
        // activity is gone or finishing.
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.dopen_set:
                openSettings(activity);
                break;

            case R.id.layout_main_search_box:
                StatisticsReporter.reportSimpleEvent("click_mainpage_searchbox");
                intent = new Intent(activity, SecuritySearchActivity.class);
                intent.putExtra("extra_hotword", hotword);
                startActivity(intent);
                break;

            case R.id.btn_main_speed_up:
                intent = new Intent(activity, CleanAnimationActivity.class);

                // dialog_type tells the cleanup screen what to show. With killable processes it is
                // the configured clean mode, except that mode 0 becomes 4 while the splash ad gate
                // is closed. With nothing to kill it is 2.
                CleanManager cmr = CleanManager.getInstance();
                if (cmr.hasKillableProcesses()) {
                    int clearMode = CleanHelper.getCleanMode();
                    if (clearMode == 0 && !SplashAdGate.isOpen()) {
                        clearMode = 4;
                    }
                    intent.putExtra("dialog_type", clearMode);
                } else {
                    intent.putExtra("dialog_type", 2);
                }
                startActivity(intent);
                StatisticsReporter.reportSleep();
                break;

            case R.id.btn_main_benefit_zone:
                // Uses the same condition as refreshEntryViews, so the click matches the label.
                // The first visit clears the welfare superscript, which disappears on the next
                // refresh.
                if (FeatureConfig.getInstance().isBenefitsEnabled()
                        && !ReleaseConfig.isChinese()) {
                    // 「福利专区」
                    SharedPreferences preferences = Pref.getDefaultSharedPreferences();
                    boolean showSuperscript = preferences.getBoolean("show_welfare_superscript", true);
                    if (showSuperscript) {
                        preferences.edit().putBoolean("show_welfare_superscript", false).apply();
                    }
                    intent = new Intent(activity, BrowserActivity.class);
                    final String bzUrl = "https://engine.lvehaisen.com/index/activity?appKey=YOUR_APP_KEY&adslotId=1803";
                    intent.setData(Uri.parse(bzUrl));
                    intent.putExtra("title_name", getString(R.string.benefit_zone_text));
                    intent.putExtra("handle_back_button", true);
                    startActivity(intent);
                    final String action = "click_benefits_zone";
                    StatisticsReporter.reportSimpleEvent(action);
                } else {
                    // 「任务管理」
                    startActivity(new Intent(activity, TaskManageActivity.class));
                    final String action = "click_enter_task_management";
                    StatisticsReporter.reportSimpleEvent(action);
                }
                break;

            case R.id.btn_main_add:
                // The add guide is switched off on any tap. A tap while an add is still in
                // progress only reports the statistics event.
                Pref.getSharedPreferences(null)
                        .edit()
                        .putBoolean("show_add_pkg_guide", false)
                        .apply();
                if (addEnabled) {
                    startAddPackage(activity, REQ_CODE_ADD_PACKAGE);
                }
                StatisticsReporter.reportSimpleEvent(StatisticsReporter.ADD_PACKAGE_EVENT);
                break;

            case R.id.btn_main_lock:
                SharedPreferences preferences = Pref.getSharedPreferences(null);

                boolean lockSwitch = preferences.getBoolean("lock_switch", false);
                boolean isPasswordSet = PasswordManager.getInstance().isPasswordSet();

                // Without a password, or with the lock switch on, the lock entry screen opens.
                // Only a password that is set with the switch off goes straight to lock settings.
                if (!isPasswordSet || lockSwitch) {
                    openLockEntry(activity);
                } else {
                    openLockSettings(activity);
                }
                break;

            case R.id.btn_main_news:
                // When news is enabled, a source due for display opens in the in-app browser and
                // its shown-today mark is cleared; otherwise the news feed page opens. When news
                // is off, the slot opens storage management.
                if (FeatureConfig.getInstance().isTodayNewsEnabled()
                        && Pref.getDefaultSharedPreferences()
                                .getBoolean("set_no_news_ad", true)) {
                    if (NewsSrcManager.getInstance().shouldShowNews()) {
                        NewsSrcManager.getInstance().clearShownToday();
                        startActivity(new Intent(activity, BrowserActivity.class)
                                .putExtra("title_name",
                                        NewsSrcManager.getInstance().getTitle())
                                .setData(Uri.parse(
                                        NewsSrcManager.getInstance().getSourceUrl())));
                    } else {
                        ApullAppAdManager.getInstance();
                        startActivity(new Intent(activity, NewsPageActivity.class));
                    }
                    StatisticsReporter.reportSimpleEvent("click_main_today_news");
                } else {
                    startActivity(new Intent(activity, StorageManagementActivity.class));
                    final String action = "click_enter_storage_management";
                    StatisticsReporter.reportSimpleEvent(action);
                }
                break;

            case R.id.img_promotion_thumbnail:
                StatisticsReporter.reportEventConfirm("promotion_thumbnail");
                intent = new Intent(activity, PromotedOperationActivity.class);
                intent.putExtra("promotion", promotion);
                startActivity(intent);
                break;

            case R.id.authority_guide_icon:
                intent = new Intent(activity, AuthorityRepairActivity.class);
                // The tip bubble is removed on click. The guide icon itself stays until the repair
                // screen returns RESULT_OK.
                startActivityForResult(intent, REQ_CODE_AUTHORITY_REPAIR);
                hideAuthorityTip();
                StatisticsReporter.reportSimpleEvent("acc_authority_guide_icon_click");
                break;

            case R.id.pendant_id:
                StatisticsReporter.reportSimpleEvent("rob_ticket_click");
                handlePendantClick(activity);
                break;

            case R.id.toolbox_bg:
                // Tapping the backdrop behind the tool box closes it.
                closeToolBox();
                break;
            default:
                break;
        }
    }



    /**
     * Acts on the pendant type stored in PendantPrefs. Type 0 opens its URL in the in-app browser,
     * type 1 shows an install prompt, and type 2 hands the URL to any app that can view it; other
     * types do nothing. An empty URL or install path shows a toast instead.
     */
    private void handlePendantClick(final FragmentActivity activity) {
        if (PendantPrefs.getType() == 0) {
            // jump to web url
            Intent intent = new Intent();
            String webUrl = PendantPrefs.getWebUrl();
            if (TextUtils.isEmpty(webUrl)) {
                Toast.makeText(activity, R.string.pendant_invalid_activities_hit, Toast.LENGTH_SHORT).show();
            } else {
                intent.setClass(activity, BrowserActivity.class);
                intent.setData(Uri.parse(webUrl));
                intent.putExtra("handle_back_button", true);
                if (!TextUtils.isEmpty(PendantPrefs.getTitle())) {
                    intent.putExtra("title_name", PendantPrefs.getTitle());
                }
                startActivity(intent);
            }
        } else if (PendantPrefs.getType() == 1) {
            // show dialog
            View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_pendant_hint, null, false);
            // Builds an untitled dialog from the pendant layout, filled with the stored title,
            // hint text and button label.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.common_dialog_shape);
            dialog.setContentView(contentView);

            ((TextView) contentView.findViewById(R.id.title_id)).setText(PendantPrefs.getTitle());
            ((TextView) contentView.findViewById(R.id.content_id)).setText(PendantPrefs.getHit());
            ((Button) contentView.findViewById(R.id.go_id)).setText(PendantPrefs.getClickText());

            contentView.findViewById(R.id.go_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    String path = PendantPrefs.getInstallPath();
                    if (TextUtils.isEmpty(path)) {
                        Toast.makeText(activity, R.string.pendant_invalid_activities_hit, Toast.LENGTH_SHORT).show();
                    } else {
                        // Install type 0 hands the file to the system installer through a file URI
                        // with the APK MIME type. Other types install it into the plugin host and
                        // reload the grid when the callback reports success.
                        if (PendantPrefs.getInstallType() == 0) {
                            Uri uri = Uri.fromFile(new File(path));
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            startActivity(intent);
                        } else {
                            boolean installed = UserPluginHelper.installPluginWithCallback(activity, path,
                                    new IPackageInstallCallback.Stub() {
                                        @Override
                                        public void onStarted(String packageName) {

                                        }

                                        @Override
                                        public void onProgress(String packageName, int progress) {

                                        }

                                        @Override
                                        public void onFinished(String packageName, boolean successful) {
                                            if (successful) {
                                                loadApps(null, false);
                                            }
                                        }
                                    });
                            // The installing toast appears only when the install request was
                            // accepted.
                            if (installed) {
                                Toast.makeText(activity, R.string.pendant_inner_installing_hit, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The install path is cleared whatever the outcome, so the prompt offers
                        // it once. The pendant is hidden one second later.
                        PendantPrefs.clearInstallPath();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findChild(R.id.pendant_id).setVisibility(View.GONE);
                            }
                        }, 1000L);
                    }
                }
            });

            contentView.findViewById(R.id.close_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (PendantPrefs.getType() == 2) {
            String url = PendantPrefs.getWebUrl();
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(activity, R.string.pendant_invalid_activities_hit, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    /**
     * Opens the add screen for the given request code after disabling the add button. While the
     * first-start guide is still pending, it checks whether any plugin already has a launcher
     * activity and is not a Google app. If one exists, the guide flag is cleared, so the start
     * tips after this add do not show.
     */
    private void startAddPackage(FragmentActivity activity, int reqCode) {
        addEnabled = false;

        if (Pref.getSharedPreferences(null).getBoolean("show_start_first_guide", true)) {
            final List<PackageInfo> modPackages = UserPluginHelper.getInstalledPackages(activity);
            PackageManager pm = activity.getPackageManager();

            List<PackageInfo> modPackages2 = new ArrayList<PackageInfo>();

            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            for (PackageInfo info : modPackages) {
                launchIntent.setPackage(info.packageName);
                // Resolves launcher activities through the system PackageManager, whereas loadApps
                // asks the plugin manager.
                List<ResolveInfo> infos = pm.queryIntentActivities(launchIntent, 0);
                if (infos != null && infos.size() > 0 && !PackageUtil.isGoogleApp(info)) {
                    modPackages2.add(info);
                }
            }

            if (modPackages2.size() > 0) {
                Pref.getSharedPreferences(null).edit().putBoolean("show_start_first_guide", false).apply();
            }
        }
        startActivityForResult(new Intent(activity, AddAnimationActivity.class), reqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        switch (requestCode) {
            case REQ_CODE_ADD_PACKAGE:
            case REQ_CODE_ADD_PKG_SINGLE:
                handleAddResult(resultCode, activity, data, requestCode);
                break;

            case REQ_CODE_INSTALL_RELEVANCE:
                if (resultCode == Activity.RESULT_OK) {
                    // Each relevant package the user picked is launched, and a launched package
                    // that is not a Google package also gets a disguised shortcut. Each package
                    // that fails to launch shows its own long toast.
                    for (String s : RelevantInstallActivity.getRelevantPackages2(data)) {
                        if (PluginLauncher.launchPackage(activity, s)) {
                            if (!PackageUtil.isGooglePackageName(s)) {
                                DisguiseManager.createShortcut(disguiseHelper, s, 1);
                            }
                        } else {
                            Toast.makeText(activity,
                                    getString(R.string.dopen_install_relevance_fail_hit,
                                            getString(com.qihoo360.newssdk.R.string.app_name)),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case REQ_CODE_SET_ACTIVITY:
                // Page adapters are redrawn only when the settings screen returned OK and reported
                // a change.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean isChanged = data.getBooleanExtra("isChanged", false);

                    if (isChanged) {
                        for (ItemAdapter adapter : pageList) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case REQ_CODE_LOCK_PASSWORD:
                if (data != null) {
                    // Lock setup data is applied whatever the result code, as long as an intent
                    // came back.
                    applyLockSettings(data);
                }
                break;

            case REQ_CODE_SHOW_PROMOTION:
                // A declined or cancelled auto-shown promotion falls back to the thumbnail in the
                // top bar. RESULT_OK leaves the thumbnail hidden.
                if (resultCode != Activity.RESULT_OK) {
                    ImageView promotionIcon = (ImageView) findChild(R.id.img_promotion_thumbnail);
                    ImageLoader.getInstance().displayImage(promotionIcon, promotion.iconUrl);
                    promotionIcon.setOnClickListener(this);
                    promotionIcon.setVisibility(View.VISIBLE);
                    StatisticsReporter.reportEventShown("promotion_thumbnail");
                }
                break;

            case REQ_CODE_AUTHORITY_REPAIR:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful repair removes the guide icon, which in turn lets the next
                    // showPromotion show promotions again.
                    if (authorityGuideIcon.getVisibility() == View.VISIBLE) {
                        authorityGuideIcon.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final String PROMOTION_KEY = "promotion";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current promotion is saved so the REQ_CODE_SHOW_PROMOTION result can still show its
        // icon after the fragment is recreated.
        super.onSaveInstanceState(outState);
        if (promotion != null) {
            Log.i(TAG, "sapr");
            outState.putParcelable(PROMOTION_KEY, promotion);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            Parcelable p = savedInstanceState.getParcelable(PROMOTION_KEY);
            if (p != null) {
                // Round-trips the restored parcelable through a Parcel and Promotion.CREATOR,
                // producing a Promotion instance built from whatever was saved under the key.
                Parcel parcel = Parcel.obtain();
                p.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                promotion = PromotionManager.Promotion.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
        }
    }

    private void handleAddResult(int resultCode, final FragmentActivity activity,
            Intent data, int reqCode) {
        // Reset before checking the result, so a cancelled add does not leave the button dead.
        addEnabled = true;
        // Result code 1 means the add screen returned a package, whose PackageInfo sits in the
        // packageInfo entry of the packageInfoBundle extra. A successful launch brings a data
        // directory, a statistics event per request code, a shortcut for apps that are not Google
        // apps, a two-second progress overlay and, if relevant packages exist, the relevance
        // install screen.
        if (resultCode == 1) {
            Bundle b = data.getBundleExtra("packageInfoBundle");
            final PackageInfo packageInfo = (PackageInfo) b.getParcelable("packageInfo");

            if (packageInfo != null) {
                AppUtils.createPluginDataDir(activity, packageInfo.packageName);

                if (PluginLauncher.launchPackage(activity, packageInfo.packageName)) {
                    if (reqCode == REQ_CODE_ADD_PACKAGE) {
                        StatEvent.reportCountSecondary(StatEvent.F3_14);
                    } else if (reqCode == REQ_CODE_ADD_PKG_SINGLE) {
                        StatEvent.reportCountSecondary(StatEvent.F3_15);
                    }
                    if (!PackageUtil.isGoogleApp(packageInfo)) {
                        DisguiseManager.createShortcut(disguiseHelper, packageInfo.packageName, 1);
                    }

                    final IconProgressView progressView =
                            new IconProgressView(activity);
                    iconProgressViews.put(packageInfo.packageName, progressView);
                    progressView.startProgress(2000L);

                    // Once the two-second overlay has run, the start tips are shown if the
                    // first-start guide is still pending.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final boolean b = Pref.getSharedPreferences(null)
                                    .getBoolean("show_start_first_guide", true);
                            if (b) {
                                showStartTips();
                            }
                            // Removes the overlay only if the map still holds this instance. A
                            // second add of the same package within two seconds replaces the
                            // entry, and the older task then leaves the newer overlay alone.
                            if (progressView == iconProgressViews.get(packageInfo.packageName)) {
                                iconProgressViews.remove(packageInfo.packageName);
                            }
                        }
                    }, 2000L);

                    // 判断新安装的包是否有关联包
                    String[] list = LanroVex.pluginManager().getRelevantPackages(
                            packageInfo.packageName);
                    if (list != null && list.length > 0) {
                        // 有关联包，则启动关联安装页面
                        Intent i = new Intent(activity, RelevantInstallActivity.class);
                        // The new package is passed to the relevance screen as a package: URI. Its
                        // result comes back under REQ_CODE_INSTALL_RELEVANCE.
                        i.setData(Uri.parse("package:" + packageInfo.packageName));
                        startActivityForResult(i, REQ_CODE_INSTALL_RELEVANCE);
                    }
                } else {
                    Toast.makeText(activity,
                            getString(R.string.dopen_install_fail_hit,
                                    getString(com.qihoo360.newssdk.R.string.app_name)),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registers the password, mode, and recovery question and answer returned by the lock setup
     * screen, with mode defaulting to 0 when the extra is absent. Returns whether PasswordManager
     * accepted them, or false when there is no data.
     */
    private boolean applyLockSettings(Intent data) {
        boolean ret = false;
        if (data != null) {
            int mode = data.getIntExtra("extra_mode", 0);
            String password = data.getStringExtra("extra_password");
            String question = data.getStringExtra("extra_question");
            String answer = data.getStringExtra("extra_answer");
            ret = PasswordManager.getInstance().registerPassword(password, mode, question, answer);
        }

        return ret;
    }

    private void openSettings(FragmentActivity activity) {
        startActivity(new Intent(activity, SetActivity.class));
    }

    /**
     * Hides the open tool box and its backdrop, reloads the grid if the box contents changed, and
     * plays a 500 ms shrink from full size to zero around toolBoxLocation. Returns true only when
     * it closed something, which lets handleBackPressed consume the back key.
     */
    private boolean closeToolBox() {
        if (rootView == null) {
            return false;
        }

        ToolBoxLayout toolBoxLayout = (ToolBoxLayout) findChild(R.id.toolbox);

        if (toolBoxLayout.getVisibility() == View.VISIBLE) {
            toolBoxLayout.setVisibility(View.GONE);
            findChild(R.id.toolbox_bg).setVisibility(View.GONE);
            if (toolBoxLayout.isChanged()) {
                loadApps(null, false);
            }
            ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, toolBoxLocation[0],
                    toolBoxLocation[1]);
            anim.setDuration(500L);
            toolBoxLayout.startAnimation(anim);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return closeToolBox();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only set_no_news_ad matters here. Other keys, and null arguments, are ignored.
        if (sharedPreferences == null || key == null
                || !"set_no_news_ad".equals(key)) {
            return;
        }

        refreshNewsAdState();
    }

    /**
     * Tells the host activity to update its news visibility, then re-reads the preference,
     * realigns the indicator and refreshes the entry buttons.
     */
    private void refreshNewsAdState() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((MainActivity) getActivity()).updateNewsVisibility();
        }

        newsAdEnabled = Pref.getDefaultSharedPreferences().getBoolean("set_no_news_ad",
                true);
        // Enabled news adds one leading slot, so the indicator keeps pointing at the pager page.
        pageIndexView.setCurPageIndex((newsAdEnabled ? 1 : 0) + viewPager.getCurrentItem());

        refreshEntryViews();
    }

    /**
     * Static entry for code that finishes an update check. It does nothing until a view has been
     * created, and it sends message 1028, the only code handleMessage acts on.
     */
    public static void requestUpdateCheck() {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(1028);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1028) {

            handleUpdateCheckFinished();
        }
    }

    /**
     * Shows the first-start tip popup under the superscript of the first grid cell. It runs only
     * when the pager has exactly one page and that cell and its superscript exist, and a missing
     * piece ends it silently.
     */
    private void showStartTips() {
        com.dralerio.helper.Log.i(TAG, "showStartTips");
        // getItem builds a new fragment on each call, so this line only tests the single-page
        // condition.
        Fragment frag1 = pagerAdapter.getCount() == 1 ? pagerAdapter.getItem(0) : null;

        if (frag1 == null) {
            return;
        }

        GridView gridView = (GridView) findChild(R.id.gridview);
        if (gridView == null) {
            return;
        }

        View item = gridView.getChildAt(0);
        if (item == null) {
            return;
        }

        View itemSuperscript = item.findViewById(R.id.item_superscript);

        if (itemSuperscript == null) {
            return;
        }

        final View tipsView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_show_tips, null, false);
        final PopupWindow mPopup = new PopupWindow(tipsView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setAnimationStyle(R.style.ShowTipsAnimation);
        // Tapping the tip, or touching outside it, dismisses it and clears the guide flag, which
        // stops the delayed check in handleAddResult from calling this again.
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup.dismiss();
                Pref.getSharedPreferences(null).edit().putBoolean("show_start_first_guide", false).apply();
            }
        });

        mPopup.setFocusable(false);
        mPopup.setOutsideTouchable(true);
        // A background drawable is set because PopupWindow needs one for outside-touch dismissal
        // on older Android releases.
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mPopup.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopup.dismiss();
                    Pref.getSharedPreferences(null).edit().putBoolean("show_start_first_guide", false).apply();
                }
                // Returning false lets the popup handle the touch normally after the outside
                // check.
                return false;
            }
        });

        int[] location = new int[2];
        itemSuperscript.getLocationOnScreen(location);
        // Measures the tip with unconstrained width and height so it gets its natural size before
        // showing.
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tipsView.measure(width, width);
        // Showing against a view without a window token throws, so the popup is skipped when the
        // cell is detached.
        if (null != itemSuperscript.getWindowToken()) {
            mPopup.showAsDropDown(itemSuperscript, 0, 0);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The service is now bound, so plugin queries can succeed. This repeats the conditional
        // upgrade from onCreateView, then loads the grid.
        if (!Pref.getDefaultSharedPreferences().getBoolean("app_resolve_upgrade_bug", false)) {
            UserPluginHelper.upgradeInstalledPlugins(getActivity());
        }
        loadApps(null, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations from onCreateView and resets the ad manager to enabled before
        // the superclass teardown.
        LanroVex.pluginManager().removeServiceConnection(this);
        packageReceiver.unregisterPackageReceiver(DockerApplication.getAppContext());
        // Clearing the listener makes pending 300 ms ad callbacks drop their result instead of
        // reloading into a destroyed fragment.
        apkScanListener = null;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ApullAppAdManager.getInstance().setEnabled(true);
        unregisterNewsReceiver();
        super.onDestroy();
    }

    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    /**
     * Notifies each page adapter that holds at least one item of view type 5, once per adapter.
     * Pages without such an item are not redrawn.
     */
    private void refreshToolboxAdapters() {
        for (ItemAdapter adapter : pageList) {
            if (adapter == null) {
                continue;
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemViewType(i) == 5) {
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * The two plugin-host package actions trigger reloads. The system package-added action instead
     * updates the tool box when the box held that package.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {

        void registerPackageReceiver(Context ctx) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.dralerio.doirplugin.PACKAGE_ADDED");
            i.addAction("com.dralerio.doirplugin.PACKAGE_REMOVED");
            i.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Once a data scheme is added, the filter matches only intents carrying a package:
            // URI, so the plugin broadcasts must carry one too.
            i.addDataScheme("package");
            ctx.registerReceiver(this, i);
        }

        void unregisterPackageReceiver(Context ctx) {
            ctx.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dralerio.doirplugin.PACKAGE_ADDED".equals(intent.getAction())) {
                try {
                    // Marks the added plugin as ready before reloading. An exception is printed
                    // and the reload is skipped.
                    PluginLauncher.notifyPackageReady(
                            AppUtils.getPackageNameFromIntent(intent));
                    loadApps(null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.dralerio.doirplugin.PACKAGE_REMOVED".equals(intent.getAction())) {
                loadApps(null, false);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String pkgName = intent.getData().getSchemeSpecificPart();

                // removePkg returns non-null only when the tool box held the package, so unrelated
                // installs are ignored. isRed then decides whether the plugin entry is removed or
                // only marked as updated.
                if (toolBoxAdapter != null && toolBoxAdapter.removePkg(pkgName) != null) {
                    refreshToolboxAdapters();
                    ToolBoxLayout toolBoxLayout = (ToolBoxLayout) findChild(R.id.toolbox);
                    if (toolBoxLayout.isRed(pkgName)) {
                        toolBoxLayout.removePlugin(context, pkgName);
                    } else {
                        toolBoxLayout.markUpdated(pkgName);
                    }
                }
            }
        }
    }

    /**
     * Pages the item list nine slots at a time, with three slots reserved on the first page. It
     * creates one PageFragment per position, which learns its number from the PAGE_NUMBER
     * argument.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        private List<AppItem> items = new ArrayList<AppItem>();
        private boolean pendingUpdate = false;
        private int pageCount = 0;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Recomputes the page count as ceil((items + 3) / 9). For 10 items that is 13, giving 2
         * pages; for 6 items it is exactly 9, giving 1 page. A drop below the previous count sets
         * pendingUpdate so the next notifyDataSetChanged removes the surplus pages.
         */
        public void setItems(List<AppItem> items) {
            this.items = items;

            int count = this.items.size() + APP_INDEX_OFFSET;
            if (count % APP_CNT_PER_PAGE != 0) {
                count = count / APP_CNT_PER_PAGE + 1;
            } else {
                count = count / APP_CNT_PER_PAGE;
            }
            if (count < pageCount) {
                pendingUpdate = true;
            }
            pageCount = count;
        }

        List<AppItem> getItems() {
            return items;
        }

        @Override
        public int getItemPosition(Object object) {
            // While a shrink is pending, pages numbered past the new last index are reported gone
            // so the pager destroys them; going from 3 pages to 2 drops page 2. All other pages
            // keep their place.
            if (pendingUpdate && ((PageFragment) object).getPageNumber() > pageCount - 1) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 第一页不销毁
            if (position == 0) {
                return;
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // The pending flag lasts one update pass and is cleared once the pager has applied its
            // changes.
            pendingUpdate = false;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
            com.dralerio.helper.Log.d(TAG, "container container.id:%s", container.toString());
        }

        @Override
        public Fragment getItem(int position) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("PAGE_NUMBER", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Uses the same formula as setItems but reads items directly. It also updates the
            // indicator's dot count, one higher when news is enabled.
            int count = items.size() + APP_INDEX_OFFSET;
            if (count % APP_CNT_PER_PAGE != 0) {
                count = count / APP_CNT_PER_PAGE + 1;
            } else {
                count = count / APP_CNT_PER_PAGE;
            }

            pageIndexView.setPageCnt(newsAdEnabled ? count + 1 : count);
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Section x";
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Called on the UI thread after loadApps has pushed the new items into the pager and the page
     * adapters.
     */
    interface LoadCallback {
        public void onComplete();
    }

    private LoadingToastDialog loadingDialog = null;
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the badge-change action reloads the grid, without requesting an ad.
            if (!TextUtils.isEmpty(action) && action.equals("com.qihoo.lanrovex.badge_change")) {
                loadApps(null, false);
            }
        }
    };

    // Pivot of the tool box close animation.
    public int[] toolBoxLocation = new int[2];

    /**
     * Rebuilds the grid off the main thread. It collects launchable plugins that are not Google
     * apps, splits them between the grid and the tool box, and appends the optional ad, tool box
     * and benefit items before applying everything on the UI thread. It then reports memory
     * figures and downloads tool box icons, refreshing affected pages when any were fetched.
     */
    public void loadApps(final LoadCallback callback, final boolean reload) {
        new Thread("ApkScanner") {

            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The ad listener is installed once per fragment. Each result is applied 300 ms
                // later on the main thread through a non-reload pass that picks up
                // latestApkResult.
                if (apkScanListener == null) {
                    apkScanListener = new ApullAppAdManager.ResultCallback() {
                        @Override
                        public void onDrawableReady(final AdViewData result) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (apkScanListener != null) {
                                        latestApkResult = result;
                                        loadApps(null, false);
                                    }
                                }
                            }, 300L);
                        }
                    };
                    ApullAppAdManager.getInstance().setListener(apkScanListener);
                }

                final List<PackageInfo> modPackages = UserPluginHelper.getInstalledPackages(activity);
                // A new ad is requested only on reload passes, only when at least one plugin
                // exists, and only while ads are switched on.
                if (reload && modPackages != null && modPackages.size() > 0
                        && AdSwitch.getInstance().isEnabled()) {
                    ApullAppAdManager.getInstance().requestAd();
                }

                final List<AppItem> items = new ArrayList<AppItem>();
                // The list starts with a PluginDisplayInfo item ahead of any plugin entries.
                items.add(new com.qihoo.magic.xposed.PluginDisplayInfo());
                List<PackageInfo> modPackages2 = new ArrayList<PackageInfo>();

                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                for (PackageInfo info : modPackages) {
                    launchIntent.setPackage(info.packageName);
                    // Launcher activities are resolved through the plugin manager, so only plugins
                    // with a launcher entry reach the grid.
                    List<ResolveInfo> infos = LanroVex.pluginManager()
                            .queryIntentActivities(launchIntent, null, 0);
                    if (infos != null && infos.size() > 0 && !PackageUtil.isGoogleApp(info)) {
                        modPackages2.add(info);
                    }
                }

                com.qihoo.magic.toolbox.ToolboxManager mToolBox =
                    com.qihoo.magic.toolbox.ToolboxLoader.load(activity);
                int insertIndex = 0;
                for (PackageInfo packageInfo : modPackages2) {
                    // Plugins whose package is installed on the device go into the grid, and the
                    // rest go into the tool box in their original order, because insertIndex
                    // advances only when addItemAt accepts an entry. With A, B and C not installed
                    // and B rejected, A lands at 0 and C at 1.
                    if (PackageUtil.isPackageInstalled(activity, packageInfo.packageName)) {
                        items.add(new AppEntry(activity, packageInfo, packageInfo.applicationInfo.publicSourceDir));

                    } else { // !installed.
                        final boolean b = mToolBox.addItemAt(insertIndex, new AppEntry(activity,
                                packageInfo, packageInfo.applicationInfo.publicSourceDir));
                        if (b) {
                            insertIndex++;
                        }
                    }
                }

                // The cached ad joins the list only when there are plugins and ads are still
                // enabled.
                if (modPackages2.size() > 0 && latestApkResult != null
                        && AdSwitch.getInstance().isEnabled()) {
                    items.add(latestApkResult);
                }

                if (FeatureConfig.getInstance().isToolBoxEnabled()
                        && mToolBox.size() > 0) {
                    items.add(mToolBox);
                }

                // The first pass adopts its own manager as the long-lived tool box model.
                if (toolBoxAdapter == null) {
                    toolBoxAdapter = mToolBox;
                }

                final com.qihoo.magic.toolbox.ToolboxManager toolboxManager = mToolBox;
                com.dralerio.helper.Log.i(TAG, "ToolBox size:" + mToolBox.size());

                if (MultiFuncManager.getInstance().isWeChatAvailable()) {
                    BenefitData benefitData = MultiFuncManager.getInstance().nextCard();

                    if (benefitData != null) {
                        if (benefitData.getType() == 1) {
                            StatisticsReporter.reportShowWechatAccount((String) benefitData.getData());
                        }
                        benefitItem = new MultiFuncItem(benefitData);
                        items.add(benefitItem);
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Compares this pass's manager with the stored one. A different instance
                        // has its contents copied into the stored adapter so existing references
                        // stay valid.
                        if (!toolBoxAdapter.equals(toolboxManager)) {
                            toolBoxAdapter.copyFrom(toolboxManager);
                        }

                        DisguiseManager.applyDisguise(items);

                        // setItems must run before notifyDataSetChanged, so that getItemPosition
                        // sees the new page count and the pending-shrink flag.
                        pagerAdapter.setItems(items);

                        pagerAdapter.notifyDataSetChanged();

                        final int count = items.size();
                        final int size = pagerAdapter.getCount();

                        // Drops adapters for pages that no longer exist. With 4 adapters and 2
                        // pages, diff is 2, and index 2 is removed twice.
                        if (size < pageList.size()) {
                            int diff = pageList.size() - size;
                            do {
                                pageList.remove(size);
                            } while (--diff > 0);
                        }

                        for (int i = 0; i < size; i++) {
                            final List<AppItem> items2 = new ArrayList<AppItem>();
                            // Page 0 takes items 0 to 5, because three of its nine slots are
                            // reserved. Page i from 1 onward starts at i * 9 - 3, so page 1 holds
                            // items 6 to 14 and page 2 holds 15 to 23.
                            if (i == 0) {
                                for (int j = 0; j < 6 && j < count; j++) {
                                    items2.add(items.get(j));
                                }
                            } else {
                                int jstart = i * APP_CNT_PER_PAGE - APP_INDEX_OFFSET;
                                for (int j = jstart; j < jstart + APP_CNT_PER_PAGE && j < count; j++) {
                                    items2.add(items.get(j));
                                }
                            }
                            // Pages with no adapter in pageList (past its end or an empty slot)
                            // are skipped. This loop only updates or trims pageList and never adds to it.
                            if (i < pageList.size() && pageList.get(i) != null) {
                                ItemAdapter pageAdapter = pageList.get(i);
                                pageAdapter.setItems(items2);
                                pageAdapter.notifyDataSetChanged();
                            }
                        }

                        // The first pass to reach here closes the startup loading toast.
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        if (callback != null) {
                            callback.onComplete();
                        }

                    }
                });

                // The activity is checked again because the UI work above was only posted and the
                // fragment may have been detached since.
                final FragmentActivity activity2 = getActivity();
                if (activity2 == null || activity2.isFinishing()) {
                    return;
                }

                // Reports total memory divided by 1024 and rounded up, together with the app's
                // memory in MB. Nothing is reported when the app figure is 0 or less.
                int fgAppMem = RunningAppUtils.getAppMemoryMb();
                if (fgAppMem > 0) {
                    StatisticsReporter.reportUserMemInfo(
                            (int) Math.ceil(MemoryUtil.getTotalMemory() / 1024f), fgAppMem);
                }

                // When any icons were fetched, the pages showing view type 5 items are refreshed
                // on the UI thread.
                if (toolBoxAdapter.downloadIcons(activity2)) {
                    activity2.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = getActivity();
                            if (activity == null || activity.isFinishing()) {
                                return;
                            }
                            refreshToolboxAdapters();
                            com.dralerio.helper.Log.i(TAG, "icon download done!");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Stops at the first prompt from the launcher-permission check or the daily authorization
     * guide, trying guide 12 before 11. Otherwise, while no update is pending, it shows the
     * promotion and then at most one of the rating request, the push dialog or the news guide, in
     * that order.
     */
    private void showStartupDialogs(final FragmentActivity activity) {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }

        if (disguiseHelper != null) {
            if (disguiseHelper.showConfirmLauncherPermDialog(getActivity())) {
                return;
            }
        }

        // auth guide
        final long currentTime = System.currentTimeMillis();
        final long lastRecordedTime = AppUtils.getRecordedTime("auth_dialog_timestamp");
        final long timeDiff = currentTime - lastRecordedTime;
        // show once per day as earliest.
        final boolean showAuth = timeDiff > 24 * 3600 * 1000L;
        if (showAuth) {
            // change recorded time.
            AppUtils.recordCurrentTime("auth_dialog_timestamp");

            final List<PackageInfo> modPackages = UserPluginHelper.getInstalledPackages(activity);
            if (modPackages != null && modPackages.size() > 0
                    && Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
                popupDialog = AuthGuideHelper.getInstance().getGuideDialog(activity,
                        12, true, true, false);
                if (popupDialog != null) {
                    return; // showed a dialog. no next step conditions.
                }

                popupDialog = AuthGuideHelper.getInstance().getGuideDialog(activity,
                        11, true, true, false);
                if (popupDialog != null) {
                    return; // ibid.
                }
            }
        }

        if (!UpdateScreen.isUpdatePending()) {
            showPromotion(activity);
            if (FavorUtil.shouldShowFavor()) {
                FavorUtil.openCommentActivity(activity);
            } else if (PushPolicy.shouldShowPush()) {
                // PUSH
                PushManager pm = new PushManager();
                // The push dialog is stored in popupDialog so onPause and the next startup pass
                // can dismiss it.
                popupDialog = pm.showDialog(activity);
            } else if (Pref.getDefaultSharedPreferences().getBoolean(
                    "set_no_news_ad", true)) {
                ((MainActivity) activity).showNewsGuide();
            }
        }
    }

    /**
     * Runs when message 1028 arrives. A negative check result is reset to 0 and nothing is shown.
     * Otherwise the red dot is posted to the UI thread when a new version is known, the view
     * exists, the version is 0 or more and the update text is not empty.
     */
    private void handleUpdateCheckFinished() {
        com.dralerio.helper.Log.i(TAG, "handleUpdateCheckFinished");

        String info = com.qihoo360.mobilesafe.update.UpdateInfo.getUpdateInfo();
        int version = com.qihoo360.mobilesafe.update.UpdateInfo.getVersionCode();

        if (com.qihoo360.mobilesafe.update.UpdateInfo.getCheckResult() < 0) {
            com.qihoo360.mobilesafe.update.UpdateInfo.setCheckResult(0);
            return;
        }

        if (VersionManager.hasNewVersion() && redHotView != null && version >= 0
                && !TextUtils.isEmpty(info)) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FragmentActivity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        redHotView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * With the news preference off, the hint falls back to the default text and no hot word is
     * passed to search. Otherwise a stored random hot word is shown, if there is one, and fresh
     * words are fetched in the background at most every 30 minutes.
     */
    private void updateSearchHint() {
        TextView searchHint = (TextView) findChild(R.id.txt_main_search_box);

        if (!Pref.getDefaultSharedPreferences().getBoolean("set_no_news_ad", true)) {
            hotword = null;
            searchHint.setText(R.string.main_search_box_default);
            return;
        }

        hotword = HotWordRepository.getRandomHotWord();
        if (!TextUtils.isEmpty(hotword)) {
            searchHint.setText(hotword);
        }

        final SharedPreferences preferences = Pref.getDefaultSharedPreferences();
        final long now = System.currentTimeMillis();
        long lastUpdate = preferences.getLong("hotword_update_timestamp", 0L);
        // update at most once every 30 minutes.
        if (now - lastUpdate > 30 * 60 * 1000L || lastUpdate > now) {
            preferences.edit().putLong("hotword_update_timestamp", now).apply();
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Newly downloaded words are saved for later calls; the hint already set
                        // during this call stays as it is.
                        HotWordRepository.saveHotWords(HotWordRepository.downloadLatestHotWords(activity));
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The thumbnail is hidden first on every call. A loaded promotion either opens full screen for
     * a result when autoShow is set or appears as a thumbnail, and either way counts as shown.
     * Nothing is shown while the authority guide icon is visible.
     */
    private void showPromotion(final FragmentActivity activity) {
        promotion = PromotionManager.loadPromotion(activity);
        ImageView promotionIcon = (ImageView) findChild(R.id.img_promotion_thumbnail);
        promotionIcon.setVisibility(View.GONE);
        if (authorityGuideIcon.getVisibility() == View.GONE) {
            //authority_guide open,we don't show promotion
            if (promotion != null) {
                if (promotion.autoShow) {
                    Intent intent = new Intent(activity, PromotedOperationActivity.class);
                    intent.putExtra("promotion", promotion);
                    startActivityForResult(intent, REQ_CODE_SHOW_PROMOTION);
                } else {
                    ImageLoader.getInstance().displayImage(promotionIcon, promotion.iconUrl);
                    promotionIcon.setOnClickListener(this);
                    promotionIcon.setVisibility(View.VISIBLE);
                }
                StatisticsReporter.reportEventShown("promotion_thumbnail");
            }
        }
    }

    private void showAuthorityTip() {
        Context context = DockerApplication.getAppContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        authorityTipLayout = (RelativeLayout) inflater
                .inflate(R.layout.layout_authority_guide_icon_tip, null, false);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout mainPageLayout = (RelativeLayout) findChild(R.id.main_top_layout);

        // Places the tip 147 dp from the right screen edge and 66 dp down minus the status bar
        // height. On a 1080 px wide, 3x density screen with a 72 px status bar, left is 1080 - 441
        // = 639 px and top is 198 - 72 = 126 px.
        layoutParams.leftMargin = DeviceUtils.getScreenWidth(context) - ActivityUtils.dpToPx(context, 147.0f);
        layoutParams.topMargin =
                (ActivityUtils.dpToPx(context, 66.0f) - DeviceUtils.getStatusBarHeight(context));

        mainPageLayout.addView(authorityTipLayout, layoutParams);
    }

    private void hideAuthorityTip() {
        // Removal errors are logged and swallowed, so a click on the guide icon still proceeds.
        if (authorityTipLayout != null) {
            RelativeLayout mainPageLayout = (RelativeLayout) findChild(R.id.main_top_layout);
            try {
                mainPageLayout.removeView(authorityTipLayout);
            } catch (Exception e) {
                com.dralerio.helper.Log.e(TAG, "", e, new Object[0]);
            }
        }
    }

    /**
     * These accessors return the live fields rather than copies, so changes made through them act
     * on this fragment's state.
     */
    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    public Map<String, IconProgressView> getIconProgressViews() {
        return iconProgressViews;
    }

    public MainPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public List<ItemAdapter> getPageList() {
        return pageList;
    }

    public ShortcutProducer getDisguiseHelper() {
        return disguiseHelper;
    }

    private void openLockEntry(final FragmentActivity activity) {
        Intent intent = new Intent(activity, LockEntryActivity.class);
        // The lock entry screen receives 0 in its from extra when it is opened from here.
        intent.putExtra("from", 0);
        startActivity(intent);
    }

    private void openLockSettings(final FragmentActivity activity) {
        startActivity(new Intent(activity, LockSettingActivity.class));
    }
}
