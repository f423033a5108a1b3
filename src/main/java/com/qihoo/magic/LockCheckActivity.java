/*
 * Hosts the password-entry fragment and hands the entered password back to the caller. The
 * fragment calls checkPassword, which runs the CommandRunner obtained for the password alias from
 * the intent, and onCheckResult returns alias and password as RESULT_OK only when useFingerprint
 * is true. A forgotten password opens RetrievePasswordActivity with request code 1000; if the
 * returned alias, new password, question and answer pass the checks, the new password is returned
 * the same way.
 */
package com.qihoo.magic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.passwdsdkui.RetrievePasswordActivity;

import magic.BaseFragmentActivity;
import magic.CommandRunner;
import magic.FactoryProvider;
import magic.LockCheckFragment;
import magic.PasswordInputFragment;

public class LockCheckActivity extends BaseFragmentActivity implements PasswordInputFragment.Callback
{
    private static final String tag = LockCheckActivity.class.getSimpleName();

    private int mode;

    private String passwordAlias;

    private PasswordInputFragment passwordFragment;

    private CommandRunner passwordChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_check);

        // A restored activity keeps the restored fragment, with itself as the callback.
        passwordFragment = (LockCheckFragment) getSupportFragmentManager().findFragmentById(R.id.lock_container);
        boolean restored = passwordFragment != null;
        if (!restored)
        {
            passwordFragment = new LockCheckFragment();
        }
        passwordFragment.setCallback(this);

        passwordAlias = getIntent().getStringExtra("extra_password_alias");
        if (passwordAlias != null)
        {
            // Without an alias no runner is made, and checkPassword then rejects every input.
            passwordChecker = FactoryProvider.getFactory().getRunner(passwordAlias);
        }

        // Adding only for a fresh start stops a second fragment from being stacked in the
        // container after recreation, when the fragment manager has already restored the old one.
        if (!restored)
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.lock_container, passwordFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean checkPassword(String inputPassword)
    {
        // False when no runner exists; otherwise the runner's execute decides.
        return passwordChecker != null && passwordChecker.execute(inputPassword);
    }

    @Override
    public void onCheckResult(String s, boolean useFingerprint)
    {
        if (useFingerprint)
        {
            Intent intent = new Intent();
            intent.putExtra("extra_mode", mode);
            intent.putExtra("extra_password_alias", passwordAlias);
            intent.putExtra("extra_password", s);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onForgotPassword()
    {
        Intent intent = new Intent(this, RetrievePasswordActivity.class);
        intent.putExtra("extra_mode", mode);
        intent.putExtra("extra_password_alias", passwordAlias);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1000)
        {
            if (data != null)
            {
                String pwdAlias = data.getStringExtra("extra_password_alias");
                String newPwd = data.getStringExtra("extra_password");
                String question = data.getStringExtra("extra_question");
                String answer = data.getStringExtra("extra_answer");
                // Any missing or empty field, or an alias other than the one this activity was
                // opened with, drops the result and leaves this activity open.
                if (passwordAlias == null || !passwordAlias.equals(pwdAlias) || newPwd == null || newPwd.isEmpty() || question == null || question.isEmpty() || answer == null || answer.isEmpty())
                {
                    return;
                }

                CommandRunner questionVerifier = FactoryProvider.getFactory().getRunner(pwdAlias);
                // executeAll gets the answer as a one-element array plus the new password; on
                // success the received data intent is sent back with extra_password set to the new
                // password.
                if (questionVerifier != null && questionVerifier.executeAll(new String[]{answer}, newPwd))
                {
                    new Intent();
                    data.putExtra("extra_password", newPwd);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back also starts the home screen, so the user lands there instead of on whatever started
        // the lock check.
        goHome();
        setResult(RESULT_CANCELED);
    }

    public void goHome()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
