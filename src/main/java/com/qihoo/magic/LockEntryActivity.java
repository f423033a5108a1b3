/*
 * Routes a lock request to the right password screen and applies the result. onCreate reads the
 * alias and the from value, then opens LockCheckActivity (from -1) or GateKeeperActivity (from 0),
 * both with request code 2, or forwards to LockSettingActivity (from 1); with no password set it
 * opens SetPasswordActivity with request code 3. onActivityResult stores the unlock flags and
 * saves the returned password for code 2, and turns the lock switch on after a verified result for
 * code 3. It finishes on cancel, on result code 1, and on result code 2 when the returned answer
 * passes the runner check.
 */
package com.qihoo.magic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralerio.helper.Log;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.passwdsdkui.GateKeeperActivity;
import com.qihoo360.mobilesafe.passwdsdkui.SetPasswordActivity;

import magic.CommandRunner;
import magic.FactoryProvider;
import magic.LockHelper;
import magic.PasswordManager;
import magic.StatisticsReporter;

public class LockEntryActivity extends Activity {

    private static final String tag = LockEntryActivity.class.getSimpleName();

    private String passwordAlias = null;

    int from = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_entry);

        Intent intent = getIntent();
        if (intent != null) {
            passwordAlias = intent.getStringExtra("com.qihoo.magic.xposed");
            from = intent.getIntExtra("from", -1);
        }

        if (PasswordManager.getInstance().isPasswordSet()) {
            // from values other than -1, 0 or 1 match no case and leave this activity open with
            // nothing started.
            switch (from) {
                case -1:
                    openLockCheck();
                    break;
                case 0:
                    openGateKeeper();
                    break;
                case 1:
                    Intent intent1 = new Intent(this, LockSettingActivity.class);
                    intent1.putExtra("from", 1);
                    startActivity(intent1);
                    finish();
                    // overridePendingTransition(0, 0) right after finish drops the exit animation,
                    // so the hop through this activity is not seen.
                    overridePendingTransition(0, 0);
                    break;
            }
        } else {
            openSetPassword();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    // Two separate edits, each applied asynchronously; the alias is stored under
                    // lock_mode_last_pkg only when the intent carried one.
                    Pref.getSharedPreferences(null).edit().putBoolean("checked_after_unlock", true).apply();
                    if (passwordAlias != null) {
                        Pref.getSharedPreferences(null).edit().putString("lock_mode_last_pkg", passwordAlias)
                            .apply();
                    }
                    LockHelper.updateLastSetTime();
                    handleUnlockResult(data);
                    break;
                }
                case 3:
                    // The set-password result must pass verifyUnlockIntent before the lock switch
                    // is saved; from 0 then goes on to LockSettingActivity.
                    if (data != null && LockHelper.verifyUnlockIntent(data)) {

                        // Password set
                        Pref.getSharedPreferences(null).edit().putBoolean("lock_switch", true).apply();
                        StatisticsReporter.reportSimpleEvent("lock_open_success");

                        if (from == 0) {
                            startLockSetting();
                        }

                        finish();
                        overridePendingTransition(0, 0);
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            finish();
            overridePendingTransition(0, 0);
        } else if (resultCode == 2) {
            // Result code 2 carries a new password with a question and answer; the runner for the
            // returned alias checks them, and this activity finishes only when that check
            // succeeds.
            String pwdAlias = data.getStringExtra("extra_password_alias");
            String newPwd = data.getStringExtra("extra_password");
            String question = data.getStringExtra("extra_question");
            String answer = data.getStringExtra("extra_answer");
            CommandRunner questionVerifier = FactoryProvider.getFactory().getRunner(pwdAlias);
            if (questionVerifier != null && questionVerifier.executeAll(new String[]{answer}, newPwd)) {
                finish();
                overridePendingTransition(0, 0);
            }
        } else if (resultCode == 1) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private void openSetPassword() {
        // Opened only while no password is set; type 1 is also what LockSettingActivity sends when
        // enabling the lock, while changing a password there sends type 0.
        Intent intent = new Intent(this, SetPasswordActivity.class);
        intent.putExtra("extra_mode", 0);
        intent.putExtra("extra_set_password_type", 1);
        startActivityForResult(intent, 3);
    }
    private void openGateKeeper() {
        Intent intent1 = new Intent(this, GateKeeperActivity.class);
        intent1.putExtra("extra_mode", PasswordManager.getInstance().getLoginMode());
        intent1.putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        startActivityForResult(intent1, 2);
    }
    private void openLockCheck() {
        Intent intent1 = new Intent(this, LockCheckActivity.class);
        intent1.putExtra("extra_mode", PasswordManager.getInstance().getLoginMode());
        intent1.putExtra("extra_password_alias", PasswordManager.getInstance().getAccountKey());
        startActivityForResult(intent1, 2);
    }
    public void startLockSetting() {
        startActivity(new Intent(this, LockSettingActivity.class));
    }
    /**
     * Saves the returned password through setPassword and, only on success, leaves according to
     * from: -1 may show the lock tip dialog first, 0 goes on to LockSettingActivity, and any other
     * value stays open.
     */
    private boolean handleUnlockResult(Intent data) {
        boolean isSuccess = false;
        if (data != null) {
            String pwd = data.getStringExtra("extra_password");
            if (PasswordManager.getInstance().setPassword(pwd)) {
                isSuccess = true;
                if (from == -1) {
                    Log.d(tag, "launch from other");
                    // The tip needs the default lock mode and the dialog flag;
                    // LockTipDialogActivity clears that flag when it is destroyed, so later
                    // unlocks skip it.
                    if (LockHelper.isLockModeDefault() && LockHelper.isLockDialogEnabled()) {
                        startActivity(new Intent(this, LockTipDialogActivity.class));
                    }
                    finish();
                    overridePendingTransition(0, 0);
                } else if (from == 0) {
                    Log.d(tag, "launch from lock setting");
                    startLockSetting();
                    finish();
                    overridePendingTransition(0, 0);
                }
            } else {
                Log.d(tag, "check password failed");
            }
        }
        return isSuccess;
    }
}
