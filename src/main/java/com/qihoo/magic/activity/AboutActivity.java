/*
 * About screen showing the version, the statement, a thanks row on non-Chinese builds, an update
 * row and a hidden logcat switch. onResume calls refreshState, which sets the update badge from
 * VersionManager and shows or hides the logcat switch from the "logcat_open_state" preference.
 * Tapping the avatar enough times enables logcat and reveals the switch. Changing the switch
 * disables logcat and resets the tap count.
 */
package com.qihoo.magic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.view.CommonWebViewActivity;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.checkbox.CommonCheckBox;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;
import com.qihoo360.mobilesafe.update.UpdateScreen;
import com.qihoo360.mobilesafe.update.UpdateSettings;

import magic.LogcatManager;
import magic.StatisticsReporter;
import magic.TrackedActivity;
import magic.VersionManager;

public class AboutActivity extends TrackedActivity implements View.OnClickListener, CommonCheckBox.OnCheckedChangedListener {
    private static final String tag = AboutActivity.class.getSimpleName();

    private CommonListRowSwitcher logSwitch = null;
    private CommonListRow1 updateRow = null;
    private CommonListRow1 thanksRow;
    private CommonListRow1 statementRow;
    private View dividerLine;

    /**
     * Survives onResume and is reset only from the logcat switch, so taps add up across visits
     * within one activity instance.
     */
    private int avatarClickCount = 0;

    private String statementText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // initTextViews must run first, because initViews uses statementText as the statement row
        // title.
        initTextViews();
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    private void initViews() {

        logSwitch = (CommonListRowSwitcher) findViewById(R.id.about_log_switch);
        logSwitch.setOnCheckedChangedListener(this);

        updateRow = (CommonListRow1) findViewById(R.id.version_update);
        updateRow.setVisibility(View.VISIBLE);
        updateRow.setOnClickListener(this);


        dividerLine = findViewById(R.id.divider_line);

        statementRow = (CommonListRow1) findViewById(R.id.statement);
        statementRow.setOnClickListener(this);
        statementRow.setTitleText(statementText);

        thanksRow = (CommonListRow1) findViewById(R.id.thanks);
        // Chinese builds hide the thanks row and never attach its click listener.
        if (ReleaseConfig.isChinese()) {
            thanksRow.setVisibility(View.GONE);
        } else {
            thanksRow.setVisibility(View.VISIBLE);
            thanksRow.setOnClickListener(this);
        }
        findViewById(R.id.about_back).setOnClickListener(this);
        findViewById(R.id.main_about_ball).setOnClickListener(this);
    }

    private void initTextViews() {
        statementText = ReleaseConfig.isChinese() ? getString(R.string.about_statement) : getString(R.string.about_statement_international);

        TextView txtVersion = (TextView) findViewById(R.id.version);
        // The version, build number and channel are fixed literals passed into the format string.
        txtVersion.setText(getString(R.string.about_version, "1.0.0", "1016", "release"));
    }

    private void refreshState() {
        // Called on every resume, so the badge follows whatever VersionManager reports when the
        // screen returns to the front.
        if (VersionManager.hasNewVersion()) {
            updateRow.setImageRight(R.drawable.update_new);
        } else {
            updateRow.setImageRight(null);
        }

        boolean isLogcatOpen = Pref.getDefaultSharedPreferences().getBoolean("logcat_open_state", false);
        logSwitch.setChecked(isLogcatOpen);
        // The switch and its divider are visible only while the preference says logcat is on, so
        // the switch can normally only be turned off.
        logSwitch.setVisibility(isLogcatOpen ? View.VISIBLE : View.GONE);
        dividerLine.setVisibility(isLogcatOpen ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_back:
                finish();
                break;
            case R.id.main_about_ball:
                // the sixth tap on the avatar turns logcat on
                if (avatarClickCount++ == 5) {
                    LogcatManager.enableLogcat(this);
                    // Rereads the preference, so the switch appears if enableLogcat has set it.
                    refreshState();

                    StatisticsReporter.reportSimpleEvent("click_about_avatar_icon");
                }
                break;
            case R.id.thanks:
                StatisticsReporter.reportSimpleEvent("click_about_thanks");
                AboutThanksActivity.launch(this);
                break;
            case R.id.statement: {
                StatisticsReporter.reportSimpleEvent("click_about_statement");

                Intent statementIntent = new Intent(this, CommonWebViewActivity.class);
                // Packs the page path and the stylesheet path into one string joined by "#####".
                // CommonWebViewActivity receives it unchanged.
                statementIntent.putExtra("url", "file:///android_asset/statement/statement.html#####statement/css/style.css");
                statementIntent.putExtra("title", statementText);
                statementIntent.putExtra("enabled", true);
                startActivity(statementIntent);
            }
            break;
            case R.id.version_update: {
                StatisticsReporter.reportSimpleEvent("click_about_check_update");
                openUpdateScreen();

                // Runs right after the update screen is started. It reapplies the current update
                // settings and reports the build version.
                UpdateSettings.apply(UpdateSettings.current());
                StatisticsReporter.reportBuildVersionFromSetting();
            }
            break;
        }
    }

    private void openUpdateScreen() {
        Intent intent = new Intent(this, UpdateScreen.class);
        intent.putExtra("update_notify_type", 1);

        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(View view, boolean newState) {
        // Any check change on this switch, in either direction, disables logcat.
        if (view.getId() == R.id.about_log_switch) {
            if (ReleaseConfig.forceInternational) {
                Log.i(tag, "onCheckChanged");
            }
            LogcatManager.disableLogcat();
            // Resetting the counter means six more avatar taps are needed to turn logcat on again.
            avatarClickCount = 0;
            refreshState();
        }
    }

}
