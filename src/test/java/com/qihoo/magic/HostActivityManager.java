package com.qihoo.magic;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's answer for process memory, as a device gives it (one entry per pid): Robolectric's
 * ActivityManager answers null. Each process uses 24 MB.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].dalvikPss = 24 * 1024;
        }
        return infos;
    }
}
