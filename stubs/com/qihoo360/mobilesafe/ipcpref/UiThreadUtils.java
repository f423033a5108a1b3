/*
 * Stand-in for the vendor cross-process preferences library (com.qihoo360.mobilesafe.ipcpref):
 * runs a task on the main (UI) thread.
 */
package com.qihoo360.mobilesafe.ipcpref;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtils {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable task) {
        HANDLER.post(task);
    }
}
