/*
 * Stand-in for the news SDK (com.qihoo360.newssdk): an embedded news list. manualStart fetches the
 * first page of the scene's channel from the news-feed server (http://news.example/list, a
 * placeholder host mapped to this machine) off the main thread and lists the titles; a tap opens
 * the article in the app's browser.
 */
package com.qihoo360.newssdk.exportui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.qihoo.magic.BrowserActivity;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import magic.HttpUtil;

public class NewsEmbedListView extends FrameLayout {

    static final String SERVER = "http://news.example/";

    private final ListView listView;
    private final ArrayAdapter<String> titles;
    private final List<String> urls = new ArrayList<String>();

    public NewsEmbedListView(Context context) {
        this(context, null);
    }

    public NewsEmbedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        titles = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(titles);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void open(int position) {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.setData(Uri.parse(urls.get(position)));
        intent.putExtra("title_name", titles.getItem(position));
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    public void callOnFocus(boolean focus) {
    }

    public void callOnCreate() {
    }

    /** Starts the list for the scene and channel in args. */
    public void manualStart(Bundle args) {
        final Map<String, String> query = new HashMap<String, String>();
        query.put("scene", String.valueOf(args.getInt("extra_key_scene")));
        query.put("subscene", String.valueOf(args.getInt("extra_key_subscene")));
        query.put("channel", String.valueOf(args.getString("extra_key_channel")));
        query.put("page", "0");
        query.put("count", "10");
        new Thread("news-list") {
            @Override
            public void run() {
                final JSONArray items = fetch(getContext(), "list", query, "items");
                if (items != null) {
                    // a Handler, not View.post: a view that is being attached meanwhile would drop the action
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.optJSONObject(i);
                                urls.add(item.optString("url"));
                                titles.add(item.optString("title"));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /** GETs a path of the news-feed server and returns the array under key, or null. */
    public static JSONArray fetch(Context context, String path, Map<String, String> query, String key) {
        try {
            HttpResponse response = HttpUtil.doGet(context, SERVER + path, query, "UTF-8", null);
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")).optJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    public void callOnPause() {
    }

    public void callOnResume() {
    }

    public void callOnDestroy() {
    }
}
