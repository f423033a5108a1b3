/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): app-ad show/click reports, sent to the
 * news-feed server's report path (http://news.example/report) off the main thread.
 */
package com.qihoo360.newssdk.apull.protocol;

import android.content.Context;

import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;
import com.qihoo360.newssdk.exportui.NewsEmbedListView;

import java.util.HashMap;
import java.util.Map;

public class ApullReportManager {

    private static void report(final Context context, String type, TemplateApullApp app) {
        if (app == null || app.app_list == null) {
            return;
        }
        for (ApullAppItem item : app.app_list) {
            final Map<String, String> query = new HashMap<String, String>();
            query.put("type", type);
            query.put("id", item.unique_id);
            new Thread("apull-report") {
                @Override
                public void run() {
                    NewsEmbedListView.fetch(context, "report", query, "none");
                }
            }.start();
        }
    }

    public static void reportApullSspAppPv(Context context, TemplateApullApp app) {
        report(context, "ssp_pv", app);
    }

    public static void reportApullDjAppPv(Context context, TemplateApullApp app) {
        report(context, "dj_pv", app);
    }

    public static void reportApullWifiDjAppPv(Context context, TemplateApullApp app) {
        report(context, "wifi_dj_pv", app);
    }

    public static void reportApullSspAppDetail(Context context, TemplateApullApp app) {
        report(context, "ssp_detail", app);
    }

    public static void reportApullSspAppClick(Context context, TemplateApullApp app) {
        report(context, "ssp_click", app);
    }

    public static void reportApullDjAppClick(Context context, TemplateApullApp app) {
        report(context, "dj_click", app);
    }

    public static void reportApullWifiDjAppClick(Context context, TemplateApullApp app) {
        report(context, "wifi_dj_click", app);
    }
}
