/*
 * Builds the settings screen: onCreate inflates the layout and wires the row click listeners once,
 * while onResume re-reads preference flags, feature switches and charge settings every time the
 * screen comes back. Badges therefore reflect changes made in the activities opened from here.
 * onClick routes each row to its target activity, often reporting a statistics event or writing
 * false to a "new" preference flag so that row's badge disappears on the next resume. The charge
 * row is looked up inside refreshStatus, so refreshChargeStatus must run after it, as onResume
 * does.
 */
package com.qihoo.magic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.qihoo.magic.activity.AboutActivity;
import com.qihoo.magic.activity.InvitationCodeInputActivity;
import com.qihoo.magic.activity.ManagerActivity;
import com.qihoo.magic.activity.OtherActivity;
import com.qihoo.magic.activity.SharePrizeGalleryActivity;
import com.qihoo.magic.ui.DisguiseIconActivity;
import com.qihoo.magic.view.HelpActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.charge.plugin.SettingActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.newssdk.EmbedListActivity;
import com.qihoo360.mobilesafe.ui.common.checkbox.CommonCheckable;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;

import magic.ApullAppAdManager;
import magic.AppUtils;
import magic.ChargeEntryPolicy;
import magic.ChargeSettings;
import magic.FeatureConfig;
import magic.FeatureSwitch;
import magic.LogcatManager;
import magic.PackageUtil;
import magic.StatisticsReporter;
import magic.TrackedActivity;
import magic.VersionManager;

public class SetActivity extends TrackedActivity implements View.OnClickListener, CommonCheckable.OnCheckedChangeListener {
	
	private static final String TAG = SetActivity.class.getSimpleName();

	/**
	 * Taps on the version row; onClick compares the value before incrementing, and
	 * onCheckedChanged resets it to 0.
	 */
	private int clickCount = 0;
	
	/**
	 * These rows stay null until initViews runs from onCreate, except chargeRow, which is looked
	 * up in refreshStatus.
	 */
	CommonListRow1 aboutRow = null;
	CommonListRow1 noAdRow = null;
	CommonListRow1 curVersionRow = null;
	CommonListRow1 chargeRow = null;
	CommonListRowSwitcher logSwitch = null;
	CommonListRow1 manageRow = null;
	CommonListRow1 sharePrizeRow = null;
	CommonListRow1 invitationRow = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
		refreshStatus();
		refreshChargeStatus();
	}
	private void initViews() {
		noAdRow = (CommonListRow1) findViewById(R.id.set_no_ad);
		noAdRow.setOnClickListener(this);
		
		manageRow = (CommonListRow1) findViewById(R.id.set_manage);
		manageRow.setOnClickListener(this);
		manageRow.setStatusText(R.string.set_task_manage_etc);
		
		aboutRow = (CommonListRow1) findViewById(R.id.set_about);
		logSwitch = (CommonListRowSwitcher) findViewById(R.id.set_log_switch);

		findViewById(R.id.set_back).setOnClickListener(this);
		findViewById(R.id.set_disguise_icon).setOnClickListener(this);
		findViewById(R.id.set_other).setOnClickListener(this);

		curVersionRow = (CommonListRow1) findViewById(R.id.set_cur_version);

		aboutRow.setVisibility(View.VISIBLE);
		aboutRow.setOnClickListener(this);

		findViewById(R.id.set_help).setOnClickListener(this);
		findViewById(R.id.set_advise).setOnClickListener(this);

		curVersionRow.setVisibility(View.GONE);
		
		sharePrizeRow = (CommonListRow1) findViewById(R.id.share_prize_gallery);
		sharePrizeRow.setOnClickListener(this);
		invitationRow = (CommonListRow1) findViewById(R.id.invitation_code_input);
		invitationRow.setOnClickListener(this);
	}

	/**
	 * Each "new" flag defaults to true when absent, so its badge shows until the matching click
	 * handler in onClick stores false.
	 */
	private void refreshStatus() {
		SharedPreferences sp = Pref.getDefaultSharedPreferences();
		sharePrizeRow.setImageRight(sp.getBoolean("share_activity_new", true) ? R.drawable.update_new : R.drawable.common_icon15);
		invitationRow.setImageRight(sp.getBoolean("input_invitation_new", true) ? R.drawable.update_new : R.drawable.common_icon15);

		boolean hasNewVersion = VersionManager.hasNewVersion();
		if (hasNewVersion) {
			aboutRow.setImageRight(R.drawable.update_new);
		} else {
			aboutRow.setImageRight(R.drawable.common_icon15);
		}

		// The charge row is looked up and given its listener on every resume; setting the listener
		// again replaces the previous one.
		chargeRow = (CommonListRow1) findViewById(R.id.set_charge);
		chargeRow.setSummaryText(R.string.charge_summary);
		chargeRow.setVisibility(FeatureConfig.getInstance().isChargeScreenEnabled() ? View.VISIBLE : View.GONE);
		chargeRow.setOnClickListener(this);

		logSwitch.setVisibility(View.GONE);

		// The no-ad row is hidden when the feature is off. Otherwise it shows a badge until first
		// opened, and after that shows the expiry text during a no-ad period or hides its status
		// view.
		if (!FeatureSwitch.isNoAdServiceEnabled()) {
			noAdRow.setVisibility(View.GONE);
		} else {
			boolean isHaveGot = sp.getBoolean("set_no_ad_service", true);
			if (isHaveGot) {
				noAdRow.setImageRight(R.drawable.update_new);
			} else {
				noAdRow.setImageRight(R.drawable.common_icon15);
				if (ApullAppAdManager.getInstance().isNoAdPeriod()) {
					long endTime = Pref.getDefaultSharedPreferences().getLong("no_ad_end_time", 0);
					String endTimeStr = null;
					// A missing end time reads as 0 and leaves endTimeStr null, which is passed to
					// setStatusText as is.
					if (endTime > 0) {
						String time = AppUtils.formatTimestamp(endTime);
						// The formatted timestamp is immediately followed by the expiry suffix
						// string, with no separator added here.
						endTimeStr = String.format("%s%s", time, getString(R.string.no_ad_expiry));
					}
					noAdRow.setStatusText(endTimeStr);
				} else {
					noAdRow.getStatusView().setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.set_back:
				finish();
				break;
			case R.id.set_disguise_icon:
				Intent intent = new Intent(this, DisguiseIconActivity.class);
				// The disguise screen receives the launchable packages' names in the
				// "addedDataList" extra.
				intent.putStringArrayListExtra("addedDataList", PackageUtil.getPackageNames(UserPluginHelper.getLaunchablePackages(this)));
				startActivity(intent);
				break;
			case R.id.set_no_ad:
				openNoAdService();
				StatisticsReporter.reportSimpleEvent("magicno_ad_service_set");
				break;
		case R.id.set_charge:
			this.openChargeSettings();
			break;
		case R.id.share_prize_gallery:
			startActivity(new Intent(this, SharePrizeGalleryActivity.class));
			// The flag is written after the activity starts; when the user returns, onResume
			// re-reads it and swaps the badge for the plain icon.
			Pref.getDefaultSharedPreferences().edit().putBoolean("share_activity_new", false).apply();
			break;
		case R.id.invitation_code_input:
			startActivity(new Intent(this, InvitationCodeInputActivity.class));
			Pref.getDefaultSharedPreferences().edit().putBoolean("input_invitation_new", false).apply();
			break;
			case R.id.set_manage:
				StatisticsReporter.reportSimpleEvent("click_set_manage");
				startActivity(new Intent(this, ManagerActivity.class));
				break;
			case R.id.set_help:
				StatisticsReporter.reportSimpleEvent("click_set_help");
				startActivity(new Intent(this, HelpActivity.class));
				break;
			case R.id.set_advise:
				startActivity(new Intent(this, FeedbackActivity.class));
				break;
			case R.id.set_about:
				StatisticsReporter.reportSimpleEvent("click_set_about");
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case R.id.set_other:
				startActivity(new Intent(this, OtherActivity.class));
				break;
			case R.id.set_cur_version:
				// Post-increment means taps one to five see 0 to 4, and only the sixth tap sees 5
				// and enables logcat. Later taps see values above 5 and do nothing until the
				// counter is reset.
				if((clickCount++) == 5){
					LogcatManager.enableLogcat(this);
					refreshStatus();
				}
				break;
			default:
				break;
		}
	}

	private void openNoAdService() {
		startActivity(new Intent(this, EmbedListActivity.class));
		// Clearing this flag switches the no-ad row from the badge to its expiry or hidden status
		// on the next refreshStatus.
		Pref.getDefaultSharedPreferences().edit().putBoolean("set_no_ad_service", false).apply();
	}

	@Override
	public void onCheckedChanged(View switcher, boolean isChecked) {
		switch (switcher.getId()) {
			case R.id.set_log_switch:
				if (ReleaseConfig.forceInternational) {
					Log.i(TAG, "onCheckChanged");
				}
				
				LogcatManager.disableLogcat();
				
				clickCount = 0;
				
				refreshStatus();
				break;
			default:
				break;
		}
	}

	private void openChargeSettings() {
		startActivity(new Intent(this, SettingActivity.class));
	}
	
	private void refreshChargeStatus() {
		// More than two startups selects the "value" text. For example, a count of 3 shows
		// charge_startup_value, while 2 shows charge_startup_not_value.
		boolean chargeValue = (ChargeSettings.getStartupCount(this) > 2);
		if (chargeValue) {
			chargeRow.setStatusText(R.string.charge_startup_value);
		} else {
			chargeRow.setStatusText(R.string.charge_startup_not_value);
		}
		// This runs after refreshStatus may have made the row visible, so the entry policy
		// overrides the feature config.
		if (ChargeEntryPolicy.shouldHide()) {
			chargeRow.setVisibility(View.GONE);
		}
	}
}
