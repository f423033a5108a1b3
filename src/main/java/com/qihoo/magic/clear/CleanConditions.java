package com.qihoo.magic.clear;

import android.content.Context;
import android.text.TextUtils;

/**
 * Device and package conditions of the scheduled clean. The code names no restriction, so none
 * applies, and any named package is supported.
 */
class CleanConditions {

    static boolean isRestricted(Context context) {
        return false;
    }

    static boolean isSupported(String pkg) {
        return !TextUtils.isEmpty(pkg);
    }
}
