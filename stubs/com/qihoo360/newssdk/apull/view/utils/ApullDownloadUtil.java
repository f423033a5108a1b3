/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): downloads the app of an app ad.
 * There is no ad service here (requests answer empty, so no ad is ever shown): nothing to download.
 */
package com.qihoo360.newssdk.apull.view.utils;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;

public class ApullDownloadUtil {

    public static void startDownloadApp(Context context, TemplateApullApp app, ApullAppItem item) {
    }
}
