/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): its network-state helper.
 */
package com.qihoo360.newssdk.utils;

import android.content.Context;

import magic.HttpUtil;

public class NetUtil {

    public static boolean isConnected(Context context) {
        return HttpUtil.isNetworkConnected(context);
    }
}
