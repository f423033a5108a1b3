/*
 * Settings screen for the app lock: an on/off switch, a screen-off row and an exit row that choose
 * the lock mode, and rows to change the password or the security question. Turning the switch on
 * opens SetPasswordActivity with request 4 and saves lock_switch only when the result passes
 * verifyUnlockIntent, then reopens this screen; a cancel turns the switch back off. When opened
 * with from 1 it first opens GateKeeperActivity with request 1 and closes if that is cancelled.
 * The mode rows are redrawn from LockHelper in onResume, so they follow changes made while the
 * screen was hidden.
 */
package com.qihoo.magic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.dralerio.helper.Log;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.passwdsdkui.GateKeeperActivity;
import com.qihoo360.mobilesafe.passwdsdkui.SetPasswordActivity;
import com.qihoo360.mobilesafe.passwdsdkui.SetQuestionActivity;
import com.qihoo360.mobilesafe.ui.common.checkbox.CheckableView;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher;

import magic.LockHelper;
import magic.PasswordManager;
import magic.StatisticsReporter;
import magic.TrackedActivity;

public class LockSettingActivity extends TrackedActivity implements View.OnClickListener,
        CheckableView.OnCheckedChangedListener {
    private static final String tag = LockSettingActivity.class.getSimpleName();

    /**
     * Entry route from the intent: 1 makes the gate keeper check run first; any other value,
     * including the -1 default, skips it.
     */
    private int from;

    private boolean lockEnabled;

    CommonListRowSwitcher lockSwitch;
    CommonListRow1 screenOffRow;
    CommonListRow1 exitRow;
    CommonListRow1 changePasswordRow;
    CommonListRow1 changeQuestionRow;
    LinearLayout opLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setting);
        readFromIntent();
        // Called before initViews, yet the started gate keeper only appears after onCreate
        // returns, so the views below are still built first.
        checkFromGate();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lockEnabled = LockHelper.isLockModeDefault();
        updateModeImages(lockEnabled);
    }

    private void initViews() {
        lockSwitch = (CommonListRowSwitcher) findViewById(R.id.lock_switch);
        lockSwitch.setOnCheckedChangedListener(this);

        screenOffRow = (CommonListRow1) findViewById(R.id.lock_set_screen_off);
        screenOffRow.setOnClickListener(this);
        screenOffRow.setSummaryText(R.string.lock_set_lock_screen_off_content);
        exitRow = (CommonListRow1) findViewById(R.id.lock_set_exit);
        exitRow.setOnClickListener(this);
        exitRow.setSummaryText(R.string.lock_set_lock_exit_content);

        // The switch and the op rows start from the saved lock_switch value, and that state is
        // reported as 1 or 0.
        boolean isLockSet = Pref.getSharedPreferences(null).getBoolean("lock_switch", false);
        lockSwitch.setChecked(isLockSet);
        StatisticsReporter.reportStatusEvent("lock_open_state", isLockSet ? 1 : 0);

        findViewById(R.id.lock_set_back).setOnClickListener(this);

        opLayout = (LinearLayout) findViewById(R.id.op_layout);

        changePasswordRow = (CommonListRow1) findViewById(R.id.lock_set_change_password);
        changePasswordRow.setOnClickListener(this);

        changeQuestionRow = (CommonListRow1) findViewById(R.id.lock_set_change_question);
        changeQuestionRow.setOnClickListener(this);

        setOpLayoutVisible(isLockSet);
    }

    /**
     * true shows the screen-off row checked and the exit row disabled, false the reverse, so
     * exactly one row carries the checked image.
     */
    private void updateModeImages(boolean isScreenOffMode) {
        screenOffRow.setImageRight(isScreenOffMode ? R.drawable.common_checkbox3_checked
                : R.drawable.common_checkbox3_checked_disabled);
        exitRow.setImageRight(!isScreenOffMode ? R.drawable.common_checkbox3_checked
                : R.drawable.common_checkbox3_checked_disabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lock_set_back: {
                finish();
                break;
            }
            case R.id.lock_set_screen_off: {
                StatisticsReporter.reportStatusEvent("lock_set_lock_mode", 1);
                // Each mode row saves the choice through LockHelper and redraws both images at
                // once instead of waiting for onResume.
                LockHelper.setLockModeDefault(true);
                updateModeImages(true);
                break;
            }
            case R.id.lock_set_exit: {
                StatisticsReporter.reportStatusEvent("lock_set_lock_mode", 0);
                LockHelper.setLockModeDefault(false);
                updateModeImages(false);
                break;
            }
            case R.id.lock_set_change_password:
                openSetPassword();
                break;
            case R.id.lock_set_change_question:
                openSetQuestion();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Request 2 comes from changing the password, 3 from setting the question, 4 from
            // enabling the lock with the switch.
            switch (requestCode) {
                case 2:
                    if (verifyPasswordResult(data)) {
                        Log.d(tag, "changed password success");
                    }
                    break;
                case 3:
                    if (saveQuestionResult(data)) {
                        Log.d(tag, "reset question success");
                    }
                    break;
                case 4:
                    // After the lock is enabled, a new LockSettingActivity starts and this one
                    // finishes, so the screen is rebuilt from the saved lock_switch value with the
                    // op rows shown.
                    if (data != null && LockHelper.verifyUnlockIntent(data)) {
                        Pref.getSharedPreferences(null).edit()
                                .putBoolean("lock_switch", true).commit();
                        startLockSetting();
                        finish();
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == 4) {
                Log.d(tag, "start to close switch");
                // Cancelling the enable flow puts the switch back off, since nothing was saved
                // when it was turned on.
                lockSwitch.setChecked(false);
            } else if (requestCode == 1 && from == 1) {
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(View view, boolean statusValue) {
        if (view.getId() == R.id.lock_switch) {
            SharedPreferences pref = Pref.getSharedPreferences(null);
            // Switching on only starts the password flow and saves nothing yet; switching off
            // writes false at once with commit, hides the op rows and resets the mode to default
            // true.
            if (statusValue) {
                openEnableLock();
            } else {
                pref.edit().putBoolean("lock_switch", false).commit();
                setOpLayoutVisible(false);
                LockHelper.setLockModeDefault(true);
            }
        }
    }

    public void setOpLayoutVisible(boolean visible) {
        if (visible) {
            opLayout.setVisibility(View.VISIBLE);
        } else {
            opLayout.setVisibility(View.GONE);
        }
    }

    private void openSetQuestion() {
        Intent intent = new Intent(this, SetQuestionActivity.class);
        intent.putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        startActivityForResult(intent, 3);
    }

    private void openSetPassword() {
        Intent intent1 = new Intent(this, SetPasswordActivity.class);
        intent1.putExtra("extra_mode", 0);
        intent1.putExtra("extra_set_password_type", 0);
        startActivityForResult(intent1, 2);
    }

    /**
     * A missing or empty new password counts as failure and changePassword is not called.
     */
    private boolean verifyPasswordResult(Intent data) {
        boolean isSuccess = false;
        if (data != null) {
            String newPassword = data.getStringExtra("extra_password");
            if (!TextUtils.isEmpty(newPassword)) {
                isSuccess = PasswordManager.getInstance().changePassword(newPassword);
            }
        }
        return isSuccess;
    }

    /**
     * Returns what verifySecurityAnswer reports for the returned question and answer.
     */
    private boolean saveQuestionResult(Intent data) {
        String question = data.getStringExtra("extra_question");
        String answer = data.getStringExtra("extra_answer");
        // The pair is saved only when both question and answer are non-empty.
        if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(answer)) {
            return PasswordManager.getInstance().verifySecurityAnswer(question, answer);
        }
        return false;
    }

    /**
     * Request code 4 routes this result to the switch handling in onActivityResult.
     */
    private void openEnableLock() {
        Intent intent3 = new Intent(this, SetPasswordActivity.class);
        intent3.putExtra("extra_set_password_type", 1);
        intent3.putExtra("extra_mode", 0);
        startActivityForResult(intent3, 4);
    }

    /**
     * Starts a fresh copy of this screen; its caller finishes the current one.
     */
    public void startLockSetting() {
        startActivity(new Intent(this, LockSettingActivity.class));
    }

    private void readFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra("from", -1);
        }
    }

    private void checkFromGate() {
        if (from == 1) {
            openGateKeeper();
        }
    }

    /**
     * Request code 1 lets onActivityResult close this screen when the check is cancelled.
     */
    private void openGateKeeper() {
        Intent intent = new Intent(this, GateKeeperActivity.class);
        intent.putExtra("extra_mode", PasswordManager.getInstance().getLoginMode());
        intent.putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        startActivityForResult(intent, 1);
    }

}
