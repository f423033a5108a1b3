/*
 * Chooses the window type used for the floating window from the SDK level, a blacklist of devices,
 * a ROM check and a debug preference. The current device's lowercase model and brand are read once
 * in a static block, and the blacklist is filled there too. getWindowType matches the current
 * device against that blacklist.
 */
package magic;

import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据 Device 的 SDK 版本， 获取适合的悬浮窗类型.
 */

public class FloatWinTypeUtil {
    private static final List<DeviceInfo> blacklist = new ArrayList<>();
    /**
     * If reading Build fields throws, the exception is only logged and the fields keep whatever
     * DeviceInfo's constructor set.
     */
    private static DeviceInfo deviceInfo = new DeviceInfo();

    static {
        // 初始化当前设备
        try {
            deviceInfo.model = android.os.Build.MODEL.toLowerCase();
            deviceInfo.brand = android.os.Build.BRAND.toLowerCase();
        } catch (Exception e) {
            if (DebugSwitch.debug) {
                Log.d("floatwin", e.toString());
            }
        }

        // Runs after deviceInfo is filled, so blacklist setup happens exactly once when the class
        // loads.
        initBlacklist();
    }

    /**
     * TYPE_TOAST 在 SDK (18, 25) 中使用 (黑名单设备与小米手机除外)
     * TYPE_SYSTEM_ALERT 在其余情况中使用
     *
     * @return app 全局悬浮窗
     */
    public static int getWindowType() {
        // When the debug preference is on, the SDK-range branch is skipped and the result is
        // always TYPE_SYSTEM_ALERT.
        int isDebugMode = FloatPrefs.getBoolean(FloatPrefs.PrefKey.TYPE_DEBUG_MODE, false) ? 0x01 : 0x00;

        int floatWinType;
        if (isDebugMode != 0x01 && isSdkInRange()) {
            floatWinType = WindowManager.LayoutParams.TYPE_TOAST;
            // blacklist.contains relies on DeviceInfo.equals to match the current device.
            if (blacklist.contains(deviceInfo) || RomUtils.isXiaomi()) {
                if (DebugSwitch.debug) {
                    Log.d("floatwin", "此 Device 在黑名单中, 或此 Device 是小米手机， 使用 TYPE_SYSTEM_ALERT.");
                }
                floatWinType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        } else {
            floatWinType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        if (DebugSwitch.debug) {
            Log.d("floatwin", "使用." + ((floatWinType == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST"));
        }
        return floatWinType;
    }

    /**
     * 添加一个 Device 至黑名单
     *
     */
    private static void initBlacklist() {
        DeviceInfo dev = new DeviceInfo();
        blacklist.add(dev);
    }

    /**
     * Strict bounds, so only SDK levels 19 through 24 count as in range.
     */
    public static boolean isSdkInRange() {
        return (Build.VERSION.SDK_INT > 18)
                && (Build.VERSION.SDK_INT < 25);
    }

}
