package com.qihoo.magic.account;

import static com.qihoo.magic.activity.ShareAndPrizeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;
import com.qihoo360.accounts.ui.v.BaseTitleLayout;
import com.qihoo360.accounts.ui.v.QAccountEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import localserver.AccountServer;
import magic.QihooSsoApi;

/**
 * The sign-in screens from AccountHelper.startLogin, against the sign-in service stand-in:
 * registration, password and SMS sign-in, their error paths, the account list and the country
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    private Activity host;

    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        host = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void signOut() throws Exception {
        Field current = AccountHelper.class.getDeclaredField("currentAccount");
        current.setAccessible(true);
        current.set(null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("acc", 0).edit().clear().commit();
    }

    private static String testPath(String path) throws Exception {
        InputStream in = new URL("http://accounts.example/test/" + path).openStream();
        return new Scanner(in).next();
    }

    /** The sign-in screen as AccountHelper opens it for the host, on a device with no known account. */
    private AccountLoginActivity openSignIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("qihoo_sso_accounts", 0).edit().clear().commit();
        AccountHelper.startLogin(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
    }

    private static BaseTitleLayout page(Activity activity) {
        return ((com.qihoo360.accounts.ui.activity.AddAccountActivity) activity).getCurrentPage();
    }

    private static void waitForPage(final Activity activity, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tag.equals(page(activity).getTag());
            }
        });
    }

    private static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void waitForErrorDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.add_accounts_dialog_error_ok_btn) != null;
            }
        });
    }

    private static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        if (view instanceof QAccountEditText) {
            ((QAccountEditText) view).setText(text);
        } else {
            ((EditText) view).setText(text);
        }
    }

    private static void signInWith(AccountLoginActivity activity, String account, String password) {
        type(activity, R.id.login_qaet_account, account);
        type(activity, R.id.login_password, password);
        activity.findViewById(R.id.login_click).performClick();
    }

    private String toastAfter(Runnable action) throws Exception {
        ShadowToast.reset();
        action.run();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** "Having trouble signing in?" and an item of its action sheet (0 password, 1 SMS). */
    private static void pickFromTroubleSheet(Activity activity, int item) {
        activity.findViewById(R.id.qihoo_accounts_have_problem).performClick();
        android.widget.PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.view.ViewGroup items = (android.view.ViewGroup) sheet.getContentView().findViewById(R.id.content_layout);
        assertEquals(3, items.getChildCount());
        items.getChildAt(item).performClick();
    }

    /** Registers an e-mail account through the registration pages and returns signed in. */
    private void registerByEmail(String email, String password) throws Exception {
        final AccountLoginActivity activity = openSignIn();
        activity.findViewById(R.id.qihoo_accounts_top_right).performClick();
        assertEquals("regist_down_sms", page(activity).getTag());
        activity.findViewById(R.id.register_email_button).performClick();
        assertEquals("regist_email", page(activity).getTag());
        type(activity, R.id.register_qaet_account, email);
        type(activity, R.id.register_email_password, password);
        activity.findViewById(R.id.register_email_click).performClick();
        waitForFinish(activity);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("login", false));
    }

    @Test
    public void registeredAccountSignsInWithItsPasswordAndIsSaved() throws Exception {
        registerByEmail("ann@mail.example", "secret1");
        signOut();
        assertFalse(AccountHelper.isLoggedIn(host));

        AccountLoginActivity activity = openSignIn();
        assertEquals("login_view", page(activity).getTag());
        signInWith(activity, "ann@mail.example", "secret1");
        waitForFinish(activity);
        assertEquals(-101, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("login", false));
        assertTrue(AccountHelper.isLoggedIn(host));
        assertEquals("user100000", AccountHelper.getUserName());
        assertEquals("100000", AccountHelper.getUserId());
        assertEquals("user100000", QihooSsoApi.getInstance(host).getAccounts()[0].userName);
    }

    @Test
    public void wrongPasswordCountsDownThenAsksForTheCaptcha() throws Exception {
        registerByEmail("bob@mail.example", "secret1");
        final AccountLoginActivity activity = openSignIn();
        Runnable wrong = new Runnable() {
            @Override
            public void run() {
                signInWith(activity, "bob@mail.example", "wrong-1");
            }
        };
        assertEquals(activity.getString(R.string.qihoo_accounts_login_pwd_error_first) + "4", toastAfter(wrong));
        toastAfter(wrong);
        toastAfter(wrong);
        // After three failures the server wants a captcha: the row shows with an image.
        wrong.run();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.login_captcha_layout).getVisibility() == View.VISIBLE;
            }
        });
        final android.widget.ImageView image = (android.widget.ImageView) activity.findViewById(R.id.login_captcha_imageView);
        final Object first = image.getDrawable();
        type(activity, R.id.login_captcha_text, "0000");
        assertEquals(activity.getString(R.string.qihoo_accounts_login_error_captcha), toastAfter(wrong));

        // A wrong answer brings a new captcha.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != first;
            }
        });
        type(activity, R.id.login_captcha_text, testPath("captcha?id=c2"));
        signInWith(activity, "bob@mail.example", "secret1");
        waitForFinish(activity);
        assertTrue(AccountHelper.isLoggedIn(host));
    }

    @Test
    public void tooOldClientIsSentToTheDownload() throws Exception {
        testPath("min_version?v=999999");
        AccountLoginActivity activity = openSignIn();
        signInWith(activity, "nobody@mail.example", "secret1");
        waitForErrorDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.qihoo_accounts_error_155000),
                ((TextView) dialog.findViewById(R.id.add_accounts_dialog_error_message)).getText().toString());
        dialog.findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://accounts.example/download/app.apk", download.getDataString());
        assertFalse(AccountHelper.isLoggedIn(host));
    }

    @Test
    public void unactivatedEmailLeadsToTheActivationPage() throws Exception {
        final AccountLoginActivity activity = openSignIn();
        activity.findViewById(R.id.qihoo_accounts_top_right).performClick();
        activity.findViewById(R.id.register_email_button).performClick();
        // A client that asks for activation first (its "add_email_type" setting).
        android.os.Bundle args = com.qihoo360.accounts.ui.v.RegisterEmailView.createArguments(true);
        args.putInt("add_email_type", 1);
        page(activity).setArguments(args);
        type(activity, R.id.register_qaet_account, "cat@mail.example");
        type(activity, R.id.register_email_password, "secret1");
        activity.findViewById(R.id.register_email_click).performClick();
        waitForPage(activity, "regist_email_active");
        assertEquals("cat@mail.example", ((TextView) activity.findViewById(R.id.register_email_addr)).getText().toString());

        // Still unactivated: signing in shows the activation dialog, whose OK opens the page.
        activity.finish();
        AccountLoginActivity again = openSignIn();
        signInWith(again, "cat@mail.example", "secret1");
        waitForErrorDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        assertEquals("regist_email_active", page(again).getTag());

        testPath("activate?account=" + URLEncoder.encode("cat@mail.example", "UTF-8"));
        again.findViewById(R.id.register_email_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        waitForFinish(again);
        assertTrue(AccountHelper.isLoggedIn(host));
    }

    @Test
    public void smsCodeSignsInARegisteredPhone() throws Exception {
        // Register the phone first: number + password, then the texted code.
        final AccountLoginActivity reg = openSignIn();
        reg.findViewById(R.id.qihoo_accounts_top_right).performClick();
        type(reg, R.id.register_down_sms_tel_text, "13900001111");
        type(reg, R.id.register_down_sms_password_text, "secret1");
        reg.findViewById(R.id.register_down_sms_reg).performClick();
        waitForPage(reg, "regist_down_sms_captcha");
        type(reg, R.id.register_down_sms_captcha_text, testPath("code?account=%2B8613900001111"));
        reg.findViewById(R.id.register_down_sms_captcha_commit).performClick();
        waitForFinish(reg);
        signOut();

        // The same number again is refused as registered.
        final AccountLoginActivity again = openSignIn();
        again.findViewById(R.id.qihoo_accounts_top_right).performClick();
        type(again, R.id.register_down_sms_tel_text, "13900001111");
        type(again, R.id.register_down_sms_password_text, "secret1");
        again.findViewById(R.id.register_down_sms_reg).performClick();
        waitForErrorDialog();
        assertEquals(again.getString(R.string.qihoo_accounts_error_201013, "+8613900001111"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        again.finish();

        // "Having trouble" > SMS sign-in: send the code, type it, signed in.
        final AccountLoginActivity sms = openSignIn();
        pickFromTroubleSheet(sms, 1);
        type(sms, R.id.sms_verify_login_mobile_text, "13900001111");
        sms.findViewById(R.id.sms_verify_send_click).performClick();
        waitForPage(sms, "sms_code_login_view");
        type(sms, R.id.sms_verify_captcha_text, testPath("code?account=%2B8613900001111"));
        sms.findViewById(R.id.sms_verify_login_click).performClick();
        waitForFinish(sms);
        assertTrue(AccountHelper.isLoggedIn(host));
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
        final AccountLoginActivity reg = openSignIn();
        reg.findViewById(R.id.qihoo_accounts_top_right).performClick();
        type(reg, R.id.register_down_sms_tel_text, "13900002222");
        type(reg, R.id.register_down_sms_password_text, "secret1");
        reg.findViewById(R.id.register_down_sms_reg).performClick();
        waitForPage(reg, "regist_down_sms_captcha");
        type(reg, R.id.register_down_sms_captcha_text, testPath("code?account=%2B8613900002222"));
        reg.findViewById(R.id.register_down_sms_captcha_commit).performClick();
        waitForFinish(reg);
        signOut();

        final AccountLoginActivity activity = openSignIn();
        type(activity, R.id.login_qaet_account, "13900002222");
        pickFromTroubleSheet(activity, 0);
        assertEquals("13900002222", ((TextView) activity.findViewById(R.id.findpwd_by_mobile_text)).getText().toString());
        activity.findViewById(R.id.findpwd_by_mobile_next).performClick();
        waitForPage(activity, "findpwd_by_phone_captch");
        type(activity, R.id.findpwd_by_mobile_captcha_text, testPath("code?account=%2B8613900002222"));
        type(activity, R.id.findpwd_by_mobile_savePwd_passwd_input, "newpass1");
        activity.findViewById(R.id.findpwd_by_mobile_savePwd_click).performClick();
        waitForFinish(activity);
        assertTrue(AccountHelper.isLoggedIn(host));
        signOut();

        // The new password signs in, here on the overseas page: number + the chosen dialling code.
        AccountLoginActivity login = openSignIn();
        login.openPage("overse_login_view", null, true);
        assertEquals("China +86", ((TextView) login.findViewById(R.id.qihoo_accounts_select_country_show)).getText().toString());
        signInWith(login, "13900002222", "newpass1");
        waitForFinish(login);
        assertTrue(AccountHelper.isLoggedIn(host));
    }

    @Test
    public void knownAccountsAreListedAndAPickSignsIn() throws Exception {
        registerByEmail("eve@mail.example", "secret1");
        signOut();
        AccountHelper.startLogin(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ShowAccountsActivity.class.getName(), intent.getComponent().getClassName());
        ShowAccountsActivity list = Robolectric.buildActivity(ShowAccountsActivity.class, intent).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        ListView listView = (ListView) root.getChildAt(0);
        assertEquals(1, listView.getAdapter().getCount());
        listView.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(AccountHelper.isLoggedIn(host));
        assertEquals("user100000", AccountHelper.getUserName());
    }

    @Test
    public void countryPickerLoadsTheListAndItsPickSetsThePhoneRule() throws Exception {
        final AccountLoginActivity activity = openSignIn();
        pickFromTroubleSheet(activity, 1);
        // The country row shows only for clients with overseas support.
        android.os.Bundle args = new android.os.Bundle();
        args.putBoolean("support_oversea_type", true);
        page(activity).setArguments(args);
        activity.findViewById(R.id.qihoo_accounts_select_country_item_view).performClick();
        assertEquals("select_countries", page(activity).getTag());
        final ListView list = (ListView) activity.findViewById(R.id.qihoo_accounts_select_country_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        assertEquals("sms_code_send_view", page(activity).getTag());
        assertEquals("United States +1",
                ((TextView) activity.findViewById(R.id.qihoo_accounts_select_country_show)).getText().toString());

        // An 11-digit number is refused for +1; a 10-digit one goes to the server (no account).
        type(activity, R.id.sms_verify_login_mobile_text, "13900001111");
        assertEquals(activity.getString(R.string.qihoo_accounts_findpwd_valid_phone), toastAfter(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.sms_verify_send_click).performClick();
            }
        }));
        type(activity, R.id.sms_verify_login_mobile_text, "2025550123");
        assertEquals("this phone number has no account", toastAfter(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.sms_verify_send_click).performClick();
            }
        }));
    }
}
