package magic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class Prefs {
    public static String alipayPatternKey = "hongbao_alipay_default_pattern";
    public static String wechatPatternKey = "hongbao_wechat_default_pattern";
    public static String wechatExtraKey = "hongbao_wechat_default_extra_key";
    public static String wechatExtraValue = "hongbao_wechat_default_extra_value";
    public static String qqPatternKey = "hongbao_qq_default_pattern";

    public static String lastWechatTimeKey = "last_wechat_envelope_time";
    public static String lastAlipayTimeKey = "last_alipay_envelope_time";
    public static String lastQqTimeKey = "last_qq_envelope_time";
    public static String totalHongbaoCountKey = "total_hongbao_count";

    static Class prefsClass = null;
    static Method prefsGetter = null;


    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs = null;

        try {
            if (prefsGetter == null) {
                prefsClass = context.getApplicationContext().getClassLoader().loadClass("com.qihoo360.mobilesafe.ipcpref.Pref");
                prefsGetter = prefsClass.getDeclaredMethod("getSharedPreferences", String.class);
            }

            prefs = (SharedPreferences)prefsGetter.invoke(null, "hongbao_pref");

            if(prefs != null) return prefs;

        }catch(Exception e) {
            Logger.error("Envelope","",e);
        }

        return null;
    }

    public static boolean getBoolean(Context ctx, String key, boolean value) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getBoolean(key, value);
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString(key, defaultValue);
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getInt(key, defaultValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(Context ctx, String key, long value) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static boolean isVersionAssetAvailable(Context context) {
        InputStream ins = null;

        try {
            ins = context.getApplicationContext().getResources().getAssets().open("hongbao_version");
            if (ins != null) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                ins.close();
            } catch (Exception e) {
                Logger.error("EnvelopeAcc", "", e);
            }
        }
    }
}
