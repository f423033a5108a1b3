/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): downloads the app of an app ad.
 * The SDK's download service is not rebuilt here: an ad click's download has no effect.
 */
package com.qihoo360.newssdk.apull.view.utils;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;

public class ApullDownloadUtil {

    public static void startDownloadApp(Context context, TemplateApullApp app, ApullAppItem item) {
    }
}
