/*
 * Keeps the signed-in account for the app. The account is stored as JSON in a private preferences
 * file, encrypted with a key built from the package name, and is cached in a static field once it
 * is loaded or saved. The getters read only that cache, so they return null until loadAccount,
 * isLoggedIn or saveAccount has filled it. ensureInitialized runs AccountsEnvironment.init once,
 * before any SSO or stored-account work. startLogin opens the account picker when the SSO API
 * reports accounts, and the login screen otherwise.
 */
package com.qihoo.magic.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.helper.Log;

import java.util.Map;

import magic.AccountInfo;
import magic.AccountsEnvironment;
import magic.CryptoUtil;
import magic.QihooSsoApi;

import org.json.JSONObject;

public class AccountHelper {
    private static final String tag = AccountHelper.class.getSimpleName();
    /**
     * This is computed when the class loads, so PluginApplication.getAppContext() must already
     * return a context the first time this class is touched.
     */
    private static final String cryptKey = "YOUR_CRYPT_KEY_PREFIX" + PluginApplication.getAppContext().getPackageName();

    private static String prefName = "acc";
    private static boolean initialized = false;
    /**
     * Assigned only by loadAccount and saveAccount and never reset to null here, so once it is set
     * every later load returns it without reading preferences.
     */
    private static AccountInfo currentAccount = null;

    /**
     * The method is synchronized, so concurrent first calls run init only once. The flag is set
     * after init, so if init throws, the next call tries again.
     */
    private static synchronized void ensureInitialized() {
        if (!initialized) {
            AccountsEnvironment.init("YOUR_CLIENT_FROM", "YOUR_SIGN_KEY", "YOUR_CRYPT_KEY");
            initialized = true;
        }
    }

    @Nullable
    public static String getToken() {
        // No load happens here. The result is null until something else has filled currentAccount.
        return currentAccount != null ? currentAccount.token : null;
    }

    @Nullable
    public static String getUserName() {
        return currentAccount != null ? currentAccount.userName : null;
    }

    @Nullable
    public static String getUserId() {
        return currentAccount != null ? currentAccount.userId : null;
    }

    /**
     * This goes through loadAccount, so finding a valid stored account also caches it. It returns
     * false when nothing is stored, when decryption yields nothing, or when the stored account is
     * not valid.
     */
    public static boolean isLoggedIn(Context context) {
        ensureInitialized();
        AccountInfo accountInfo = loadAccount(context);
        return accountInfo != null && accountInfo.isValid();
    }

    @Nullable
    public static AccountInfo loadAccount(Context context) {
        // A cached account wins, so preference changes made outside saveAccount are not seen here.
        if (currentAccount != null) {
            return currentAccount;
        }
        ensureInitialized();
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        final Map<String, ?> map = sp.getAll();
        // A missing key returns null without logging.
        if (map == null || !sp.contains("login_account_id")) {
            return null;
        }
        String str = map.get("login_account_id").toString();
        AccountInfo acct = null;
        if (!TextUtils.isEmpty(str)) {
            str = CryptoUtil.decrypt(str, cryptKey);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject json = new JSONObject(str);
                    // Any Throwable from parsing or from the constructor is swallowed and leaves
                    // acct null, so nothing gets cached.
                    acct = new AccountInfo(json);
                } catch (Throwable oops) {// ignored
                }
            }
        }
        // Fires when the stored value or the decrypted text is empty. A JSON failure is not
        // logged.
        if (TextUtils.isEmpty(str)) {
            Log.e(tag, "decrypt is empty");
        }
        // only a valid stored account becomes the cached one
        if (acct != null && acct.isValid()) {
            currentAccount = acct;
        }

        // Returns the cache rather than acct, so an account that parses but is not valid still
        // gives null.
        return currentAccount;
    }

    /**
     * A null account, null JSON, an empty JSON string or an empty ciphertext each leave both the
     * cache and the preferences untouched. Unlike loadAccount, this does not check isValid.
     */
    public static void saveAccount(Context context, AccountInfo accountInfo) {
        if (accountInfo != null) {
            JSONObject json = accountInfo.toJson();
            if (json != null) {
                String str = json.toString();
                if (!TextUtils.isEmpty(str)) {
                    final String encrypt = CryptoUtil.encrypt(str, cryptKey);
                    if (!TextUtils.isEmpty(encrypt)) {
                        // The cache is set before the asynchronous apply(), so readers in this
                        // process see the new account at once.
                        currentAccount = accountInfo;
                        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString("login_account_id", encrypt).apply();
                    }
                    if (TextUtils.isEmpty(encrypt)) {
                        Log.e(tag, "encrypt is empty");
                    }
                }
            }
        }
    }

    /**
     * If the SSO API returns a non-empty account array, the picker gets it as the "accounts"
     * extra. Otherwise the login screen opens in login mode.
     */
    public static void startLogin(Context context, int requestCode) {
        ensureInitialized();
        Intent intent;
        QihooSsoApi qihooSsoApi = QihooSsoApi.getInstance(context.getApplicationContext());
        AccountInfo[] accountInfoArray = qihooSsoApi.getAccounts();
        if (accountInfoArray != null && accountInfoArray.length > 0) {
            intent = new Intent(context, ShowAccountsActivity.class);
            intent.putExtra("accounts", accountInfoArray);
        } else {
            intent = new Intent(context, AccountLoginActivity.class);
            intent.putExtra(AccountConstants.LOGIN_TYPE_KEY, AccountConstants.TYPE_LOGIN);
        }

        // A result is requested only for a positive code from an Activity. For example,
        // OtherActivity passes 0 and so gets a plain startActivity.
        if (requestCode > 0 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

}
