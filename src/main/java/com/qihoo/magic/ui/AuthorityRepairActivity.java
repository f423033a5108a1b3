/*
 * Lists up to three permissions (background running, auto start and usage stats) as
 * AuthorityRepairItem rows, and lets the user repair each one or all at once. While openResult is
 * 0, each resume runs refreshState, which queries AccessibilityGuide and AuthGuideHelper for every
 * permission. It hides rows that don't apply, marks the rest repaired or to be repaired, and
 * switches to the all-repaired layout when its conditions hold. openResult, set from the "result"
 * extra or by refreshState, decides whether RESULT_OK is returned on leaving. Statistics events
 * are reported for each state shown.
 */
package com.qihoo.magic.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dralerio.helper.Log;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import magic.AccessibilityChecker;
import magic.AccessibilityGuide;
import magic.AuthGuideHelper;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class AuthorityRepairActivity extends TrackedActivity
        implements View.OnClickListener {

    private static final String TAG = AuthorityRepairActivity.class.getSimpleName();

    private AuthorityRepairItem backgroundItem;
    private AuthorityRepairItem autoStartItem;
    private AuthorityRepairItem usgStatsItem;

    private FrameLayout titleBar;
    private RelativeLayout needRepairLayout;
    private RelativeLayout allRepairLayout;
    private Button oneKeyRepairButton;
    private LinearLayout repairBottomLayout;

    // 用户是否点击过一键修复按钮
    boolean oneKeyClicked = false;

    // 是否所有授权均已开启
    boolean allGranted = true;

    // 各项授权是否已全部修复
    boolean allRepaired = true;

    // 授权开启结果，1 表示已全部开启
    int openResult = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authority_repair);
        Intent intent = getIntent();
        if (intent != null) {
            // A result of 1 means every permission is already open, so the all-repaired view is
            // shown right away and onResume skips refreshState.
            openResult = intent.getIntExtra("result", 0);
            Log.d(TAG, "authority open result: " + openResult);
        }
        bindViews();
        if (openResult == 1) {
            showAllRepaired();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance takes the new result. A value other than 1 resets openResult to 0, so
        // the following onResume refreshes the rows again.
        openResult = intent.getIntExtra("result", 0);
        Log.d(TAG, "authority open result onNewIntent: " + openResult);
        if (openResult == 1) {
            showAllRepaired();
        }
    }

    /**
     * 所有授权都已修复时的处理
     */
    private void showAllRepaired() {
        // Only rows that are still visible are marked repaired and reported, and rows hidden by
        // refreshState stay hidden.
        needRepairLayout.setVisibility(View.GONE);
        allRepairLayout.setVisibility(View.VISIBLE);
        titleBar.setBackgroundColor(getResources().getColor(R.color.authority_title_bar_all_repaired));
        if (backgroundItem.getVisibility() == View.VISIBLE) {
            backgroundItem.setAuthorityState(true);
            StatisticsReporter.reportSimpleEvent("acc_authority_background_repaired");
        }
        if (autoStartItem.getVisibility() == View.VISIBLE) {
            autoStartItem.setAuthorityState(true);
            StatisticsReporter.reportSimpleEvent("acc_authority_auto_start_repaired");
        }
        if (usgStatsItem.getVisibility() == View.VISIBLE) {
            usgStatsItem.setAuthorityState(true);
            StatisticsReporter.reportSimpleEvent("acc_authority_usg_stats_repaired");
        }
        repairBottomLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once openResult reaches 1, from the intent or from an earlier refresh, states are no
        // longer re-queried and the all-repaired screen stays.
        if (openResult == 0) {
            refreshState();
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK tells the caller that all permissions ended up open. Otherwise the framework's
        // default RESULT_CANCELED is returned.
        if (openResult == 1) {
            Log.d(TAG, "set RESULT_OK");
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    private void bindViews() {
        titleBar = (FrameLayout) findViewById(R.id.title_bar);
        needRepairLayout = (RelativeLayout)findViewById(R.id.need_repair_top_layout);
        allRepairLayout = (RelativeLayout)findViewById(R.id.all_repair_top_layout);
        backgroundItem = (AuthorityRepairItem) findViewById(R.id.authority_background);
        autoStartItem = (AuthorityRepairItem) findViewById(R.id.authority_auto_start);
        usgStatsItem = (AuthorityRepairItem) findViewById(R.id.authority_usg_stats);
        findViewById(R.id.back).setOnClickListener(this);
        oneKeyRepairButton = (Button) findViewById(R.id.one_key_repair);
        oneKeyRepairButton.setOnClickListener(this);

        repairBottomLayout = (LinearLayout) findViewById(R.id.repair_bottom_layout);
    }

    /**
     * 刷新授权状态
     */
    private void refreshState() {

        // allRepaired and allGranted are reset on every refresh.
        allRepaired = true;
        // Both flags are then ANDed only with rows that are shown.
        allGranted = true;

        // 后台运行授权
        boolean backgroundGranted = AccessibilityGuide.getInstance().isPermissionAllowed(112);
        boolean backgroundUnknown = AccessibilityGuide.getInstance().isUnknown(112);
        boolean backgroundShou = AccessibilityGuide.getInstance().hasPermissionFlag(112);
        int backgroundState = AuthGuideHelper.getInstance().queryStatus(12);
        // A row applies when its permission state is unknown or flagged, or when the guide
        // supports its status. Otherwise the row is hidden and has no effect on allGranted or
        // allRepaired. Each row pairs an AccessibilityGuide id with an AuthGuideHelper id: 112
        // with 12 here, then 3 with 11 and 124 with 24 below.
        if (backgroundUnknown || backgroundShou || AuthGuideHelper.isGuideSupported(backgroundState)) {
            allGranted &= backgroundGranted;
            // A row counts as repaired when it is granted or when isSpecialOne holds for its
            // status, so allRepaired can be true while allGranted is false.
            if (backgroundGranted || AuthGuideHelper.isSpecialOne(backgroundState)) {
                backgroundItem.setAuthorityState(true);
                StatisticsReporter.reportSimpleEvent("acc_authority_background_repaired");
            } else {
                backgroundItem.setAuthorityState(false);
                StatisticsReporter.reportSimpleEvent("acc_authority_background_need_repair");
                // A tap first tries the automatic repair, and the manual guide dialog for status
                // id 12 opens only if tryAutoRepair returns false. The listener is replaced on
                // every refresh.
                backgroundItem.setRepairClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AccessibilityGuide.getInstance().tryAutoRepair(112)) {
                            AuthGuideHelper.getInstance().getGuideDialog(AuthorityRepairActivity.this,
                                    12, false);
                        }
                    }
                });
            }
            allRepaired &= backgroundItem.getAuthorityState();
        } else {
            backgroundItem.setVisibility(View.GONE);
        }

        // 自启动授权
        boolean autoStartGranted = AccessibilityGuide.getInstance().isPermissionAllowed(3);
        boolean autoStartUnknown = AccessibilityGuide.getInstance().isUnknown(3);
        boolean autoStartShou = AccessibilityGuide.getInstance().hasPermissionFlag(3);
        int autoStartState = AuthGuideHelper.getInstance().queryStatus(11);
        // Follows the same rule as the background row, using ids 3 and 11.
        if (autoStartUnknown || autoStartShou || AuthGuideHelper.isGuideSupported(autoStartState)) {
            allGranted &= autoStartGranted;
            if (autoStartGranted || AuthGuideHelper.isSpecialOne(autoStartState)) {
                autoStartItem.setAuthorityState(true);
                StatisticsReporter.reportSimpleEvent("acc_authority_auto_start_repaired");
            } else {
                autoStartItem.setAuthorityState(false);
                StatisticsReporter.reportSimpleEvent("acc_authority_auto_start_need_repair");
                autoStartItem.setRepairClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AccessibilityGuide.getInstance().tryAutoRepair(3)) {
                            AuthGuideHelper.getInstance().getGuideDialog(AuthorityRepairActivity.this,
                                    11, false);
                        }
                    }
                });
            }
            allRepaired &= autoStartItem.getAuthorityState();
        } else {
            autoStartItem.setVisibility(View.GONE);
        }

        // 使用记录授权
        boolean usgStatsGranted = AccessibilityGuide.getInstance().isPermissionAllowed(124);
        boolean usgStatsUnknown = AccessibilityGuide.getInstance().isUnknown(124);
        boolean usgStatsShou = AccessibilityGuide.getInstance().hasPermissionFlag(124);
        int usgStatsState = AuthGuideHelper.getInstance().queryStatus(24);
        // Follows the same rule again, using ids 124 and 24.
        if (usgStatsUnknown || usgStatsShou || AuthGuideHelper.isGuideSupported(usgStatsState)) {
            allGranted = allGranted & usgStatsGranted;
            if (usgStatsGranted || AuthGuideHelper.isSpecialOne(usgStatsState)) {
                usgStatsItem.setAuthorityState(true);
                StatisticsReporter.reportSimpleEvent("acc_authority_usg_stats_repaired");
            } else {
                usgStatsItem.setAuthorityState(false);
                StatisticsReporter.reportSimpleEvent("acc_authority_usg_stats_need_repair");
                usgStatsItem.setRepairClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AccessibilityGuide.getInstance().
                                tryAutoRepair(124)) {
                            AuthGuideHelper.getInstance().getGuideDialog(AuthorityRepairActivity.this,
                                    24, false);
                        }
                    }
                });
            }
            allRepaired &= usgStatsItem.getAuthorityState();
        } else {
            usgStatsItem.setVisibility(View.GONE);
        }

        // 一键修复按钮
        if (needsOneKeyRepair() && (!AccessibilityChecker.isAccessibilityServiceEnabled(this)
                || !oneKeyClicked)) {
            // The bottom bar shows while a one-key repair is possible and either the accessibility
            // service is off or the button hasn't been tapped yet. After a tap with the service
            // enabled, it hides on the next refresh.
            repairBottomLayout.setVisibility(View.VISIBLE);
            StatisticsReporter.reportSimpleEvent("acc_authority_one_key_repair_show");
        } else {
            repairBottomLayout.setVisibility(View.GONE);
        }

        // If no row applies at all, allGranted keeps its reset value of true, so the all-repaired
        // screen is shown.
        if (allGranted) {
            // 所有权限都已开启
            showAllRepaired();
            openResult = 1;
        }

        // This is a second path to completion: every shown row is repaired and all three statuses
        // are of the special type. Today's date is then stored as "yyyy/MM/dd" under
        // "all_click_time" in the default shared preferences.
        if (allRepaired && AuthGuideHelper.isSpecialType(backgroundState) && AuthGuideHelper.isSpecialType(autoStartState)
                && AuthGuideHelper.isSpecialType(usgStatsState)) {
            // 所有授权均已开启
            SharedPreferences sp = Pref.getDefaultSharedPreferences();
            sp.edit().putString("all_click_time",
                    DateFormat.format("yyyy/MM/dd", System.currentTimeMillis()).toString()).apply();

            showAllRepaired();
            openResult = 1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (openResult == 1) {
                    Log.d(TAG, "set RESULT_OK");
                    setResult(RESULT_OK);
                }
                this.finish();
                break;
            case R.id.one_key_repair:
                // The flag only affects the bottom bar on the next refreshState, which runs in
                // onResume.
                oneKeyClicked = true;
                AccessibilityGuide.getInstance().onAccessibilityConnected();
                StatisticsReporter.reportSimpleEvent("acc_authority_one_key_repair_click");
                break;
        }
    }


    /**
     * Returns true only on a supported ROM, and only when at least one of the three permissions is
     * both unknown and not granted. For example, id 3 unknown and ungranted gives true even if 112
     * and 124 are granted. Because && binds tighter than ||, each pair is tested on its own.
     */
    private boolean needsOneKeyRepair() {

        boolean result = false;

        AccessibilityGuide accGuide = AccessibilityGuide.getInstance();

        boolean isGranted3 = accGuide.isPermissionAllowed(3);
        boolean isGranted112 = accGuide.isPermissionAllowed(112);
        boolean isGranted124 = accGuide.isPermissionAllowed(124);

        boolean isUnknown3 = accGuide.isUnknown(3);
        boolean isUnknown112 = accGuide.isUnknown(112);
        boolean isUnknown124 = accGuide.isUnknown(124);

        if (AccessibilityGuide.getInstance().isRomSupported()) {
            result = isUnknown3 && !isGranted3 || isUnknown112 && !isGranted112
                    || isUnknown124 && !isGranted124;

        } else {
            result = false;
        }

        return result;
    }
}
