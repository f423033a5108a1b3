/*
 * Holds a lazily created singleton that force-stops running plugin packages not on the white list
 * and measures the memory freed, plus a check for whether any plugin packages are running.
 */
package com.qihoo.magic.clean;

import com.dralerio.helper.Log;
import com.qihoo.lanrovex.LanroVex;

import java.util.List;
import java.util.Set;

import magic.RunningAppUtils;

public class CleanManager {
    private static final String TAG = CleanManager.class.getSimpleName();

    private static volatile CleanManager instance = null;

    private CleanManager() {}

    public static CleanManager getInstance() {
        // Double-checked locking. The volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (CleanManager.class) {
                if (instance == null) {
                    instance = new CleanManager();
                }
            }
        }

        return instance;
    }

    /**
     * 清理插件进程内存，白名单中的进程除外.
     * @return 清理前后已用内存的差值
     */
    public int cleanMemory() {
        int prev = RunningAppUtils.getUsedMemoryMb();

        List<String> pkgNames = RunningAppUtils.getRunningPackageNames();

        Set<String> whiteNames = WhiteListManager.getInstance().getPackages();

        if (pkgNames != null && pkgNames.size() > 0) {
            for (String pkgName : pkgNames) {
                // getPackages must not return null. Each package not on the list is killed through
                // handleForceKill with both flags true.
                if (!whiteNames.contains(pkgName)) {
                    Log.d(TAG, "force stop " + pkgName);
                    LanroVex.pluginManager().handleForceKill(pkgName, true, true);
                }
            }
        }

        int after = RunningAppUtils.getUsedMemoryMb();

        Log.d(TAG, "before " + prev + "  after " + after);
        // The difference can be zero or negative if other memory use grows meanwhile. For example,
        // 900 before and 910 after gives -10, which CleanAnimationActivity treats as nothing
        // cleaned.
        return prev - after;
    }


    /**
     * 判断当前是否有正在运行的插件进程.
     * @return 有运行中的进程返回true，否则返回false
     */
    public boolean hasKillableProcesses() {
        List<String> pkgNames = RunningAppUtils.getRunningPackageNames();
        return pkgNames != null && pkgNames.size() > 0;
    }
}
