/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): its request entry point. App-ad templates of a
 * scene come from the news-feed server (http://news.example/apull) off the main thread; the answer
 * (empty when the server has none or cannot be reached) arrives on the main thread.
 */
package com.qihoo360.newssdk.export.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.newssdk.apull.protocol.ApullRequestManager;
import com.qihoo360.newssdk.apull.protocol.model.impl.TemplateApullApp;
import com.qihoo360.newssdk.apull.protocol.model.impl.app.ApullAppItem;
import com.qihoo360.newssdk.apull.protocol.request.ApullRequestBase;
import com.qihoo360.newssdk.exportui.NewsEmbedListView;
import com.qihoo360.newssdk.protocol.model.TemplateBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestExport {

    public static void requestApull(final Context context, int scene, int subScene, int type, String channel,
                                    Object extra, final ApullRequestManager.Listener listener) {
        final ApullRequestBase request = new ApullRequestBase(scene, subScene, channel);
        final Map<String, String> query = new HashMap<String, String>();
        query.put("scene", String.valueOf(scene));
        query.put("subscene", String.valueOf(subScene));
        query.put("channel", String.valueOf(channel));
        new Thread("apull-request") {
            @Override
            public void run() {
                final List<TemplateBase> templates = parse(NewsEmbedListView.fetch(context, "apull", query, "templates"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResponse(request, templates, 0);
                        }
                    }
                });
            }
        }.start();
    }

    private static List<TemplateBase> parse(JSONArray array) {
        List<TemplateBase> templates = new ArrayList<TemplateBase>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONArray apps = array.optJSONObject(i).optJSONArray("app_list");
            TemplateApullApp template = new TemplateApullApp();
            template.app_list = new ArrayList<ApullAppItem>();
            for (int j = 0; apps != null && j < apps.length(); j++) {
                JSONObject a = apps.optJSONObject(j);
                ApullAppItem item = new ApullAppItem();
                item.unique_id = a.optString("unique_id");
                item.app_name = a.optString("app_name");
                item.image_url = a.optString("image_url");
                item.short_desc = a.optString("short_desc");
                item.long_desc = a.optString("long_desc");
                item.form_type = a.optInt("form_type");
                item.banner_click = a.optInt("banner_click");
                template.app_list.add(item);
            }
            templates.add(template);
        }
        return templates;
    }
}
