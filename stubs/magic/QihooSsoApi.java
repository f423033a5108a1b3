/*
 * Stand-in for the sign-in SDK's single-sign-on store: the accounts signed in on this device
 * (recorded by the sign-in host on each success, newest replacing an older entry of the same
 * user), kept as a JSON array in the SDK's own preferences; empty when none was recorded.
 */
package magic;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class QihooSsoApi {

    private static final String PREFS = "qihoo_sso_accounts";
    private final Context context;

    private QihooSsoApi(Context context) {
        this.context = context;
    }

    public static QihooSsoApi getInstance(Context context) {
        return new QihooSsoApi(context.getApplicationContext());
    }

    public AccountInfo[] getAccounts() {
        List<AccountInfo> list = new ArrayList<AccountInfo>();
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("accounts", null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    AccountInfo info = new AccountInfo(array.getJSONObject(i));
                    if (info.isValid()) {
                        list.add(info);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return list.toArray(new AccountInfo[list.size()]);
    }

    public synchronized void remember(AccountInfo account) {
        JSONArray array = new JSONArray();
        for (AccountInfo known : getAccounts()) {
            if (!known.userId.equals(account.userId)) {
                array.put(known.toJson());
            }
        }
        array.put(account.toJson());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("accounts", array.toString()).apply();
    }
}
