/*
 * Holds the push configuration as a lazily created process-wide singleton: a notice and a
 * promotion parsed from the push_config.dat JSON. The constructor loads it once, and
 * reloadIfUpdated loads it again when the stored file's timestamp is newer than the time saved
 * after the last load. Each load records that time in the default shared preferences. When the
 * notice has an icon URL, each load also downloads the icon on a background thread into the app's
 * files directory, named after the URL's last path segment, where the notification code looks for
 * it.
 */
package com.qihoo.magic.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import magic.HttpUtil;
import magic.StreamSelector;
import magic.StreamUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushConfig {
    private static final String TAG = PushConfig.class.getSimpleName();
    /**
     * Preference key for the timestamp that saveLastLoadTime writes and reloadIfUpdated compares
     * against.
     */
    private static String lastLoadTimeKey = "LAST_LOAD_TIME";

    public Notice getNotice() {
        return notice;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    private Notice notice;
    private Promotion promotion;
    
    private volatile static PushConfig instance;
    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance is
     * published, and the second null check inside the lock stops two racing threads from each
     * building one.
     */
    public static PushConfig getInstance(){
        if(instance == null){
            synchronized (PushConfig.class) {
                if(instance == null){
                    instance = new PushConfig();
                }
            }
        }
        return instance;
    }
    
    private PushConfig(){
        loadConfig();
    }
    
    /**
     * Reloads only when a load has been recorded before (stored time above zero) and the file is
     * newer. For example, a stored 1000 with a file timestamp of 2000 reloads, while a stored 0
     * never does, so the first load has to come from the constructor.
     */
    public void reloadIfUpdated() {
        long last = StreamSelector.getFileTimestamp(DockerApplication.getAppContext(), "push_config.dat");
        SharedPreferences preferences = DockerApplication.getAppContext()
                .getSharedPreferences((String) null, Context.MODE_PRIVATE);
        long lastLoadTime = preferences.getLong(lastLoadTimeKey, 0l);
        if(lastLoadTime > 0l && last > lastLoadTime){
            loadConfig();
        }
    }

    /**
     * Returns the parsed root object, or null when the stream is empty or anything fails while
     * opening, reading or parsing; the stream is closed in every case.
     */
    private static JSONObject readConfig() {
        InputStream stream = null;
        try {
            stream = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), "push_config.dat");
            String json = StreamUtils.readString(stream);
            if(TextUtils.isEmpty(json)){
                return null;
            }
            return new JSONObject(json);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(),e , new Object[0]);
        } finally {
            StreamUtils.closeQuietly((Closeable) stream);
        }
        return null;
    }
    
    /**
     * A missing "notify" or "promotion" object leaves the earlier value in place, while one that
     * fails to parse replaces it with null. The load time is saved only when the root JSON was
     * read.
     */
    private void loadConfig() {
        JSONObject json = readConfig();
        if(json != null){
            JSONObject jsonNotice = json.optJSONObject("notify");
            if(jsonNotice != null){
                notice = Notice.parse(jsonNotice);
            }
            Log.d(TAG, "Notice: " + notice);
            JSONObject jsonPromotion = json.optJSONObject("promotion");
            if(jsonPromotion != null){
                promotion = Promotion.parse(jsonPromotion);
            }
            Log.d(TAG, "Promotion: " + promotion);
            saveLastLoadTime();
            
            if(notice != null && !TextUtils.isEmpty(notice.iconUrl)) {
                //check icon existence, and download if necessary
                String base = null;
                try{
                    // The text after the last slash becomes the file name, so an icon URL ending
                    // in /img/bell.png gives bell.png; a URL ending in a slash gives an empty name
                    // and no download.
                    base = notice.iconUrl.substring(notice.iconUrl.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(base)){
                    final File file = new File(DockerApplication.getAppContext().getFilesDir(), base);
                    // Downloads only if the icon is not already cached and a network is connected;
                    // the request runs on its own thread, so loadConfig does not wait for it.
                    if(!file.exists() && HttpUtil.isNetworkConnected(DockerApplication.getAppContext())){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DefaultHttpClient client = new DefaultHttpClient();
                                    HttpGet getMethod = new HttpGet(notice.iconUrl);
                                    HttpResponse response = client.execute(getMethod);
                                    int statusCode = response.getStatusLine().getStatusCode();
                                    // Only a 200 response is written; any other code leaves no
                                    // file, so a later load tries again.
                                    if(statusCode == HttpStatus.SC_OK){
                                        InputStream is = response.getEntity().getContent();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        byte[] buff = new byte[1024];
                                        int len = 0;
                                        while((len = is.read(buff)) != -1){
                                            fos.write(buff, 0, len);
                                        }
                                        is.close();
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Removes a partly written file so the exists check above does
                                    // not later take it for a cached icon.
                                    file.delete();
                                }
                            }
                        }).start();
                    }
                }
                
            }
        }
    }

    private void saveLastLoadTime() {
        SharedPreferences preferences = DockerApplication.getAppContext()
                .getSharedPreferences((String) null, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the larger of the file and asset timestamps; for file 1200 and asset 900 it
        // stores 1200.
        editor.putLong(lastLoadTimeKey, getLastModifiedTime());
        editor.commit();
    }

    public static long getLastModifiedTime() {
        return Math.max(StreamSelector.getFileTimestamp(DockerApplication.getAppContext(), "push_config.dat"),
                StreamSelector.getAssetTimestamp(DockerApplication.getAppContext(), "push_config.dat"));
    }

    /**
     * Notice settings. When "enabled" is false every other field keeps its default: type -1, times
     * 0, customizeIcon false and strings null.
     */
    public static final class Notice {
        public final boolean enabled;
        public final long startTime;
        public final long endTime;
        public final int type;
        public final String iconUrl;
        public final boolean customizeIcon;
        public final String title;
        public final String content;
        public final String plugin;
        public final String dest;
        public final String url;
        
        private Notice(JSONObject json) throws JSONException {
            // "enabled" is read with getBoolean, so a missing value throws. When enabled, a
            // missing title, content, dest or url also throws, and parse then returns null instead
            // of a partial notice.
            enabled = json != null ? json.getBoolean("enabled") : false;
            startTime = enabled ? json.optLong("startTime") : 0l;
            endTime = enabled ? json.optLong("endTime") : 0l;
            type = enabled ? json.optInt("type", 0) : -1;
            customizeIcon = enabled ? json.optBoolean("customizeIcon") : false;
            iconUrl = enabled ? json.optString("iconUrl") : null;
            title = enabled ? json.getString("title") : null;
            content = enabled ? json.getString("content") : null;
            plugin = enabled ? json.optString("plugin") : null;
            dest = enabled ? json.getString("dest") : null;
            url = enabled ? json.getString("url") : null;
        }
        
        private static Notice parse(JSONObject json){
            Notice notice = null;
            if(json != null){
                try {
                    notice = new Notice(json);
                } catch (JSONException e) {
                    Log.w(TAG, "PushNotify.parse failed!!!");
                }
            }
            return notice;
        }
        
    }

    /**
     * Promotion dialog settings. When disabled, the type is -1 and the button labels fall back to
     * OK and Cancel.
     */
    public static final class Promotion {
        public final boolean enabled;
        public final long startTime;
        public final long endTime;
        public final int type;
        public final String title;
        public final String content;
        public final String plugin;
        public final String dest;
        public final String url;
        public final String ok;
        public final String cancel;
        
        private Promotion(JSONObject json) throws JSONException {
            enabled = json != null ? json.getBoolean("enabled") : false;
            startTime = enabled ? json.optLong("startTime") : 0l;
            endTime = enabled ? json.optLong("endTime") : 0l;
            type = enabled ? json.optInt("type", 0) : -1;
            title = enabled ? json.getString("title") : null;
            content = enabled ? json.getString("content") : null;
            plugin = enabled ? json.optString("plugin") : null;
            dest = enabled ? json.getString("dest") : null;
            url = enabled ? json.getString("url") : null;
            ok = enabled ? json.getString("ok") : "OK";
            cancel = enabled ? json.getString("cancel") : "Cancel";
        }
        
        private static Promotion parse(JSONObject json){
            Promotion promotion = null;
            if(json != null){
                try {
                    promotion = new Promotion(json);
                } catch (JSONException e) {
                    Log.w(TAG, "PushNotify.parse failed!!!");
                }
            }
            return promotion;
        }
        
    }
}
