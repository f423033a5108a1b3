/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): app-ad show/click reports.
 * There is no ad server here (requests answer empty), so there is nothing to send.
 */
package com.qihoo360.newssdk.apull.protocol;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;

public class ApullReportManager {

    public static void reportApullSspAppPv(Context context, TemplateApullApp app) {
    }

    public static void reportApullDjAppPv(Context context, TemplateApullApp app) {
    }

    public static void reportApullWifiDjAppPv(Context context, TemplateApullApp app) {
    }

    public static void reportApullSspAppDetail(Context context, TemplateApullApp app) {
    }

    public static void reportApullSspAppClick(Context context, TemplateApullApp app) {
    }

    public static void reportApullDjAppClick(Context context, TemplateApullApp app) {
    }

    public static void reportApullWifiDjAppClick(Context context, TemplateApullApp app) {
    }
}
