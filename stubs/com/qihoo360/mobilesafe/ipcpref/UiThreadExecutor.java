/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * runs a task on the main (UI) thread after a delay.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.os.Handler;
import android.os.Looper;

public class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMs) {
        HANDLER.postDelayed(task, delayMs);
    }
}
