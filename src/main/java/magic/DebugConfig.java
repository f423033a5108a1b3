package magic;

import android.content.Context;

/**
 * Debug settings of the shared helpers and the permission-guide code: the debug switch (off in this
 * build), the log tags, and the host app's context, package, name and guide listener, which the host
 * sets before a ROM guide runs.
 */
public class DebugConfig {
    public static final boolean DEBUG = false;
    public static final String LOG_TAG = "magic";
    public static final String TAG = "AuthGuide";

    public static Context context;
    public static String packageName;
    public static String appName;
    public static GuideListener guideListener;

    public interface GuideListener {
        /** A guide page was opened: kind of guide, permission code and the tip text's name. */
        void onGuide(int kind, int authCode, String tipKey);
    }
}
