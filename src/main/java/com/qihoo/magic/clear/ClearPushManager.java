/*
 * Loads clear_push_dialog_config.json into two shared lists: cleanup-dialog entries whose jump
 * target is usable, and bundled plugin entries whose install is still pending, which go to
 * PluginInstaller. A lazily created singleton loads the config once on construction.
 * checkAndReload later compares the newest asset or file timestamp with the stored one and, when
 * it is newer, rebuilds both lists on a background worker. A package receiver rebuilds only the
 * dialog list when a listed plugin is added or removed, and lookups by package name read that
 * list.
 */
package com.qihoo.magic.clear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo360.mobilesafe.ipcpref.BackgroundWorker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import magic.ImageLoader;
import magic.StreamSelector;
import magic.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClearPushManager {
    private static final String TAG = ClearPushManager.class.getSimpleName();

    private static volatile ClearPushManager instance;
    /**
     * Newest config timestamp seen at the last full load; it is -1 only until the constructor sets
     * it.
     */
    private long configTimestamp = -1;

    /**
     * Synchronized lists, because the receiver, background reloads and lookups reach them from
     * different threads.
     */
    private final List<ClearPushNode> clearNodes = Collections.synchronizedList(new ArrayList<ClearPushNode>());

    private final List<PluginPushNode> pluginNodes = Collections.synchronizedList(new ArrayList<PluginPushNode>());

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The package name comes from the package: URI in the intent data. Only a match
            // against a pending plugin entry triggers a refresh, and the loop stops at the first
            // match.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            Uri data = intent.getData();
            String packageName = data.getSchemeSpecificPart();
            for (PluginPushNode node : pluginNodes) {
                if (TextUtils.equals(packageName, node.pkg)) {
                    refreshClearNodes();
                    return;
                }
            }
        }
    };

    public void registerPackageReceiver(Context ctx) {
        IntentFilter iFilter = new IntentFilter();
        // These are the plugin framework's own package actions, not the system ones. With a data
        // scheme in the filter, only intents carrying a package: URI are delivered.
        iFilter.addAction("com.dralerio.doirplugin.PACKAGE_ADDED");
        iFilter.addAction("com.dralerio.doirplugin.PACKAGE_REMOVED");
        iFilter.addDataScheme("package");
        ctx.registerReceiver(packageReceiver, iFilter);
    }

    private ClearPushManager() {
        configTimestamp = getConfigTimestamp();
        loadConfig();
    }

    /**
     * Double-checked locking on the volatile field builds a single instance. The first call
     * performs the config load on the calling thread.
     */
    public static ClearPushManager getInstance() {
        if (instance == null) {
            synchronized (ClearPushManager.class) {
                if (instance == null) {
                    instance = new ClearPushManager();
                }
            }
        }

        return instance;
    }

    private void loadConfig() {
        JSONObject jConfig = readConfigJson();
        if (jConfig != null) {
            try {
                parseClearNodes(jConfig);
                parsePluginNodes(jConfig);
                // Dialog entries are parsed before plugin entries, and the installer runs only
                // when at least one pending plugin entry survived parsing.
                if (pluginNodes.size() > 0) {
                    PluginInstaller.installInnerPlugins(pluginNodes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static JSONObject readConfigJson() {
        InputStream is = null;
        try {
            is = StreamSelector.openPreferredStream(DockerApplication.getAppContext(), "clear_push_dialog_config.json");
            String sConfig = StreamUtils.readString(is);
            if (!TextUtils.isEmpty(sConfig)) {
                return new JSONObject(sConfig);
            }
        } catch (Throwable t) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, t.getMessage(), t);
            }
        } finally {
            StreamUtils.closeQuietly(is);
        }
        return null;
    }

    private void parsePluginNodes(@NonNull JSONObject jConfig) throws JSONException {
        JSONArray arrayNodes = jConfig.optJSONArray("pluginNodes");
        if (arrayNodes != null) {
            for (int i = 0; i < arrayNodes.length(); i++) {
                JSONObject entry = arrayNodes.optJSONObject(i);
                if (entry != null) {
                    PluginPushNode node = PluginPushNode.parse(entry);
                    // Entries whose install flag is already false are dropped, so finished plugins
                    // are not installed again.
                    if (node != null && PluginInstaller.isInstallPending(node.pkg)) {
                        pluginNodes.add(node);
                    }
                }
            }
        }
    }

    private void parseClearNodes(@NonNull JSONObject jConfig) throws JSONException {
        JSONArray arrayNodes = jConfig.optJSONArray("clearNodes");
        if (arrayNodes != null) {
            for (int i = 0; i < arrayNodes.length(); i++) {
                JSONObject entry = arrayNodes.optJSONObject(i);
                if (entry != null) {
                    final ClearPushNode node = ClearPushNode.parse(entry);
                    // 线程只被创建，未被启动
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (node.iconUrl != null && node.iconUrl.startsWith("http")) {
                                ImageLoader.getInstance().loadBitmap(node.iconUrl);
                            }
                        }
                    });
                    // A malformed entry parses to null and is skipped. So is an entry whose jump
                    // target is not a link, not the xposed target and not an installed plugin
                    // package.
                    if (node != null && isPackageAvailable(node.jumpTarget)) {
                        clearNodes.add(node);
                    }
                }
            }
        }
    }

    /**
     * 跳转目标为链接、xposed或已安装的应用时可用
     */
    private static boolean isPackageAvailable(String jumpTarget) {
        return jumpTarget != null
                && (jumpTarget.startsWith("http") || jumpTarget.equals("com.qihoo.magic.xposed")
                || PluginInstaller.isPackageInstalled(DockerApplication.getAppContext(), jumpTarget));

    }

    /**
     * 获取配置的时间戳
     */
    private long getConfigTimestamp() {
        // Takes the later of the asset and file timestamps, so a change to either copy counts as
        // an update.
        return Math.max(StreamSelector.getAssetTimestamp(DockerApplication.getAppContext(), "clear_push_dialog_config.json"), StreamSelector.getFileTimestamp(DockerApplication.getAppContext(), "clear_push_dialog_config.json"));
    }

    /**
     * 如果配置文件已经修改，则进行重新加载
     */
    public void checkAndReload() {
        // The timestamp check and any reload run on BackgroundWorker, off the calling thread.
        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                if (isConfigUpdated()) {
                    if (ReleaseConfig.forceInternational) {
                        Log.d(TAG, "Config file is updated, reloading...");
                    }
                    reload();
                }
            }
        });
    }

    private boolean isConfigUpdated() {
        return getConfigTimestamp() > configTimestamp;
    }

    /**
     * Stores the new timestamp first, then empties both lists and reloads, which may start another
     * plugin install pass.
     */
    private synchronized void reload() {
        configTimestamp = getConfigTimestamp();
        clearAll();
        loadConfig();
    }

    /**
     * Unlike reload, this leaves the plugin list and the timestamp alone. It rebuilds only the
     * dialog list, re-checking which jump targets are installed.
     */
    synchronized void refreshClearNodes() {
        clearNodes.clear();//删除已有数据
        JSONObject jConfig = readConfigJson();
        if (jConfig != null) {
            try {
                parseClearNodes(jConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void removeClearNode(@NonNull String pkgName) {
        for (ClearPushNode node : clearNodes) {
            if (pkgName.equals(node.pkgName)) {
                // Returning right after the removal means the iterator is never advanced over the
                // changed list. Only the first matching entry is removed.
                clearNodes.remove(node);
                return;
            }
        }
    }

    private void clearAll() {
        clearNodes.clear();
        pluginNodes.clear();
    }

    /**
     * Linear search that returns the first entry with that package name, or null when none matches
     * or the list is empty.
     */
    final ClearPushNode findClearNode(@NonNull String pkgName) {
        if (clearNodes.size() != 0) {
            for (ClearPushNode node : clearNodes) {
                if (pkgName.equals(node.pkgName)) {
                    return node;
                }
            }
        }

        return null;
    }

    static final class PluginPushNode {
        public final String label; // 显示的名称
        public final String apk; // apk文件名
        public final String pkg; // 应用包名
        public final String sign; // 签名信息，用于判断内置的插件是否可信

        /**
         * getString throws on any missing key, so all four fields are required; parse turns that
         * failure into null.
         */
        private PluginPushNode(JSONObject jNode) throws JSONException {
            this.label = jNode.getString("label");
            this.apk = jNode.getString("apk");
            this.pkg = jNode.getString("pkg");
            this.sign = jNode.getString("sign");
        }

        private static PluginPushNode parse(JSONObject jNode) {
            try {
                if (jNode != null) {
                    return new PluginPushNode(jNode);
                }
            } catch (JSONException e) {
                com.dralerio.helper.Log.w(TAG, "PluginPushNode.parse failed!!!");
            }

            return null;
        }
    }

    static final class ClearPushNode {
        public final String pkgName; // 目标应用包名
        public final String title; // 对话框标题
        public final String content; // 清理内容描述
        public final String subContent; // 影响内容描述
        public final String cancelText; // 取消按钮文案描述
        public final String confirmText; // 确定按钮文案描述
        public final String iconUrl; // 目标应用图标地址
        public final String jumpTarget; // 主动跳转的目标
        public final String jumpComponent; // 打开的组件名称
        public final int successiveCancelCount; // 连续点击取消的次数

        /**
         * Required keys use getString and throw when absent. subContent and iconUrl fall back to
         * empty strings, and successiveCancelCount falls back to 0.
         */
        private ClearPushNode(JSONObject jNode) throws JSONException {
            pkgName = jNode.getString("pkgName");
            title = jNode.getString("title");
            content = jNode.getString("content");
            subContent = jNode.optString("subContent");
            cancelText = jNode.getString("cancelText");
            confirmText = jNode.getString("confirmText");
            iconUrl = jNode.optString("iconUrl");
            String jumpUrl = jNode.getString("jumpUrl");
            // A link keeps the whole URL as the target, with no component. Otherwise the value
            // must be "package/component": "com.example.app/.Main" gives target "com.example.app"
            // and component ".Main". Any other number of slash-separated parts leaves both null,
            // which isPackageAvailable rejects.
            if (jumpUrl == null || jumpUrl.startsWith("http")) {
                jumpTarget = jumpUrl;
                jumpComponent = null;
            } else {
                String []strs=jumpUrl.split("/");
                if (strs.length==2) {
                    jumpTarget = strs[0];
                    jumpComponent=strs[1];
                } else {
                    jumpTarget = null;
                    jumpComponent = null;
                }
            }
            successiveCancelCount = jNode.optInt("successiveCancelCount");
        }

        private static ClearPushNode parse(JSONObject jNode) {
            try {
                if (jNode != null) {
                    return new ClearPushNode(jNode);
                }
            } catch (JSONException e) {
                com.dralerio.helper.Log.w(TAG, "ClearPushNode.parse failed!!!");
            }

            return null;
        }
    }
}
