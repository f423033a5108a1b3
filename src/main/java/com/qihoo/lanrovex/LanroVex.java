/*
 * Holds constants shared across the plugin host and two static entry points. pluginManager() and
 * badgeManager() each return a lazily created singleton, so callers reach plugin and badge
 * services through this class instead of constructing them. The two volatile fields are plain
 * public flags that any thread may read or write.
 */
package com.qihoo.lanrovex;

@SuppressWarnings("unused")
public class LanroVex {

    /**
     * Fixed negative value used as a user-handle marker; it sits outside the range of non-negative
     * handles.
     */
    public static final int EXTERN_USER_HANDLE_OTHER = -1;

    public static final String EXTERN_EXTRA_BROADCAST_PARAM = "com.dralerio.droidplugin.broadcast.param";


    /**
     * Volatile so a write on one thread is seen by reads on other threads without locking; it
     * starts false.
     */
    public static volatile boolean isShareEnabled = false;

    public static volatile String appVersionName = "1.0.0";

    /**
     * Returns the interface type, so callers depend only on MSPluginManager; the package-private
     * implementation is reached through here.
     */
    public static MSPluginManager pluginManager() {
        return MSPluginManagerImpl.getInstance();
    }

    /**
     * Each call returns the same lazily created instance.
     */
    public static MSBadgeManager badgeManager() {
        return MSBadgeManager.getInstance();
    }

    public static final String EXTRA_360OS_KILL_TYPE = "type";

    public static final String EXTRA_APP_CLICK_START = "app_start";
    public static final String EXTRA_INITIATIVE_START = "initiative_start";
    public static final String ACTION_360_OS_ONE_KEY_CLEAN = "com.qihoo.magic.onekeyclean";

    public static final String MMBAKCHAT_START = "MMBakchatServiceStart";
    public static final String MMBAKCHAT_STOP = "MMBakchatServiceStop";

    // 0 注入成功
    @SuppressWarnings("unused")
    public static final int INJECT_SUCCESS = 0;
    // 1-9错误码注入插件初始化错误
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_PARAM = 1;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_NOT_REGISTERED = 2;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_FILE_NOT_EXISTS = 3;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_ADD_ASSETS1 = 4;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_ADD_ASSETS2 = 5;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_ADD_DEX = 6;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_ADD_SET = 7;
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_OUTREF = 8;
    /**
     * Codes 1 through 9 are all used by initialization errors, so that band has no free slot; the
     * class error sits alone at 10.
     */
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_VERSION = 9;
    // 10 注入Class错误
    @SuppressWarnings("unused")
    public static final int INJECT_ERR_CLZ = 10;
}
