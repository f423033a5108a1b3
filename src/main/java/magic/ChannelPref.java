package magic;

import android.content.Context;

import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * Keeps the channel id in the default prefs.
 */
public class ChannelPref {

    private static final String KEY_CID = "channel_id";

    /** The stored channel id, or -1 if none is stored. */
    public static int loadCid() {
        return Pref.getDefaultSharedPreferences().getInt(KEY_CID, -1);
    }

    public static void saveCid(Context context, int cid) {
        Pref.getDefaultSharedPreferences().edit().putInt(KEY_CID, cid).apply();
    }
}
