package magic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralerio.droidplugin.PluginApplication;

/**
 * The one store of the app-lock password: a private prefs file holding a hash of the pattern and
 * of the security answer, the question in clear (so it can be shown) and the login mode.
 */
public class PasswordManager {

    private static final String PREF_NAME = "lock_password";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_MODE = "mode";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_ANSWER = "answer";

    /** The alias under which the lock password is handed out and checked. */
    private static final String ACCOUNT_KEY = "magic_lock";

    private static PasswordManager instance;

    public static synchronized PasswordManager getInstance() {
        if (instance == null) {
            instance = new PasswordManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PluginApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String hash(String s) {
        return Md5Util.md5HexOfString(s);
    }

    public boolean isPasswordSet() {
        return !TextUtils.isEmpty(prefs().getString(KEY_PASSWORD, null));
    }

    public int getLoginMode() {
        return prefs().getInt(KEY_MODE, 0);
    }

    public String getAccountKey() {
        return ACCOUNT_KEY;
    }

    public String getSecurityQuestion() {
        return prefs().getString(KEY_QUESTION, null);
    }

    public boolean registerPassword(String pwd, int mode, String question, String answer) {
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
            return false;
        }
        return prefs().edit()
                .putString(KEY_PASSWORD, hash(pwd))
                .putInt(KEY_MODE, mode)
                .putString(KEY_QUESTION, question)
                .putString(KEY_ANSWER, hash(answer))
                .commit();
    }

    /** Confirms the password a check screen returned: true when it is the stored one. */
    public boolean setPassword(String pwd) {
        return checkPassword(pwd);
    }

    public boolean changePassword(String newPwd) {
        if (TextUtils.isEmpty(newPwd)) {
            return false;
        }
        return prefs().edit().putString(KEY_PASSWORD, hash(newPwd)).commit();
    }

    /** Stores a new security question and answer in place of the old pair. */
    public boolean verifySecurityAnswer(String question, String answer) {
        if (TextUtils.isEmpty(question) || TextUtils.isEmpty(answer)) {
            return false;
        }
        return prefs().edit().putString(KEY_QUESTION, question).putString(KEY_ANSWER, hash(answer)).commit();
    }

    boolean checkPassword(String pwd) {
        String stored = prefs().getString(KEY_PASSWORD, null);
        return !TextUtils.isEmpty(pwd) && stored != null && stored.equals(hash(pwd));
    }

    boolean checkAnswer(String answer) {
        String stored = prefs().getString(KEY_ANSWER, null);
        return !TextUtils.isEmpty(answer) && stored != null && stored.equals(hash(answer));
    }
}
