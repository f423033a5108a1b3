/*
 * Keeps an ordered list of toolbox entries, each with a package, download URLs, expected md5 and
 * signature, and saves that list as JSON; each entry can also fetch, verify and install its APK in
 * the external "appbox" folder. Entries that still need an icon wait in a pending list.
 * downloadIcons fetches them over Wi-Fi and puts each one into the shown list by order once its
 * icon file is written, and sync then writes both shown and pending entries to toolbox.json.
 * Deleted entries are added to del_tb.json. A timestamp compared with the "tb_ts" preference
 * decides whether the list counts as new. Each entry's progress value is set by download and
 * install callbacks and displayed through a BaseAdapter.
 */
package com.qihoo.magic.toolbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;
import com.qihoo.msdocker.report.MSReporter;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import magic.AppEntry;
import magic.AppItem;
import magic.DownloadDialogs;
import magic.AppDownloadInfo;
import magic.FileUtils;
import magic.HttpClientFactory;
import magic.HttpUtil;
import magic.PackageArchiveUtils;
import magic.PluginHelper;
import magic.UpdateDownloader;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxManager extends AppItem {
    private final static String logTag = ToolboxManager.class.getSimpleName();
    /**
     * Shown entries. Every access locks on this list itself, and saveToFile rewrites each entry's
     * order to its position, so the list sequence becomes the persisted order.
     */
    private final ArrayList<ToolboxManager.ToolboxItem> items = new ArrayList<>();
    /**
     * Version stamp of the list, compared with the stored "tb_ts" preference. In this class only
     * copyFrom assigns it.
     */
    protected String tbTimestamp;

    /**
     * Removes the first entry whose package equals pkg and returns it, or returns null when none
     * matches. Entries with a null pkg are skipped. Returning right after the remove means the
     * for-each iterator is never advanced over the changed list.
     */
    public ToolboxManager.ToolboxItem removePkg(String pkg) {
        synchronized (items) {
            for(ToolboxManager.ToolboxItem item: items) {
                if(item.pkg != null) {
                    if(item.pkg.equals(pkg)) {
                        items.remove(item);
                        Log.i(logTag, "removePkg success:" + pkg);
                        return item;
                    }
                }
            }
        }

        Log.i(logTag, "removePkg failed:" + pkg);
        return null;
    }

    /**
     * An entry counts only when its progress is exactly 100, which a finished download or a
     * successful plugin install sets. A matching package with progress -1 or 0..99 gives false.
     */
    protected boolean isInstalled(String pkg) {
        synchronized (items) {
            for(ToolboxManager.ToolboxItem item: items) {
                if(item.pkg != null) {
                    if(item.pkg.equals(pkg)) {
                        if(item.progress == 100) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns false and leaves the delete list alone when pkg is not shown. Otherwise the removed
     * entry is added to the entries parsed from the delete list, and the whole set is written back
     * to del_tb.json with package names only, so that file keeps growing with every deleted
     * package.
     */
    public boolean deleteToolbox(Context ctx, String pkg) {
        boolean res = false;
        ToolboxManager.ToolboxItem item = removePkg(pkg);

        if(item != null) {
            res = true;
            InputStream in = null;

            try {
                in = ToolboxLoader.openDeleteList(ctx);
                ToolboxManager delTM;
                delTM = ToolboxLoader.parse(ctx, in, false, false);
                // addItem ignores a package that is already listed, so deleting the same package
                // twice leaves one record.
                delTM.addItem(item);
                delTM.saveToFile(ctx, true, "del_tb.json");
            } finally {
                // The delete-list stream is closed whether parsing or saving succeeded or threw.
                FileUtils.closeQuietly((Closeable)in);
            }
        }
        return res;
    }

    /**
     * True when no stamp is stored yet (null or empty) or when the stored one differs from
     * tbTimestamp. For example, stored "5" with current "6" gives true, and it stays true until
     * saveTimestamp records "6". A null tbTimestamp with any stored value also gives true.
     */
    public boolean needsRefresh() {
        String lastTbTimestamp;
        SharedPreferences sp = Pref.getDefaultSharedPreferences();
        lastTbTimestamp = sp.getString("tb_ts", null);
        Log.i(logTag, lastTbTimestamp + ",red=" + (TextUtils.isEmpty(lastTbTimestamp) || !lastTbTimestamp.equals(tbTimestamp)));
        return TextUtils.isEmpty(lastTbTimestamp) || !lastTbTimestamp.equals(tbTimestamp);
    }

    /**
     * Writes asynchronously through apply. Storing a null tbTimestamp removes the key, so
     * needsRefresh keeps returning true afterwards.
     */
    public void saveTimestamp() {
        SharedPreferences.Editor e = Pref.getDefaultSharedPreferences().edit();
        e.putString("tb_ts", tbTimestamp);
        e.apply();
    }

    /**
     * The other manager's entries are added by reference, so both managers then share the same
     * ToolboxItem objects, and changes to an entry's fields show in both.
     */
    public void copyFrom(ToolboxManager m) {
        synchronized (items) {
            items.clear();
            items.addAll(m.items);
            tbTimestamp = m.tbTimestamp;
        }
    }

    /**
     * For each entry in delTM, removes only the first shown entry with the same package and then
     * breaks out. The inner iterator is therefore never used after the list changes, and
     * duplicates are removed one per delete record.
     */
    protected void removeDeleted(ToolboxManager delTM) {
        synchronized (items) {
            for(ToolboxManager.ToolboxItem delItem: delTM.items) {
                for(ToolboxManager.ToolboxItem item: items) {
                    if(item.pkg.equals(delItem.pkg)) {
                        items.remove(item);
                        Log.i(logTag, "removeByDelToolBox:" + item.pkg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts by ascending order. Collections.sort is stable, so entries with equal order keep their
     * relative position: orders 3,1,1 become 1,1,3 with the two 1s in their earlier sequence.
     */
    protected void sortByIndex() {
        synchronized (items) {
            if (items.size() > 0) {
                Collections.sort(items, new Comparator() {
                    public int compareItems(ToolboxManager.ToolboxItem left, ToolboxManager.ToolboxItem right) {
                        return left.order - right.order;
                    }

                    @Override
                    public int compare(Object first, Object second) {
                        return this.compareItems((ToolboxManager.ToolboxItem) first, (ToolboxManager.ToolboxItem) second);
                    }
                });
            }
        }
    }

    /**
     * Fetches pending icons first (only on Wi-Fi), which can move entries into the list, and then
     * starts a silent APK download for every shown entry. downloadSilently itself acts only for
     * action 1 or 2. The calls run while the list lock is held.
     */
    protected void init(Context ctx) {
        downloadIcons(ctx);
        synchronized (items) {
            for(ToolboxManager.ToolboxItem item: items) {
                item.downloadSilently(ctx);
            }
        }
    }

    @Override
    public int getType() {
        // Returns the same type value that ToolboxItem.getType returns.
        return 5;
    }

    /**
     * Builds an entry from an installed app's package info and label and inserts it at pos. The
     * new entry has order 0, no URLs and progress -1. Returns false with no change when there is
     * no packageInfo or the package is already listed. A pos outside 0..size makes ArrayList.add
     * throw.
     */
    public boolean addItemAt(int pos, AppEntry app) {
        if(app.packageInfo == null || containsPkg(app.packageInfo.packageName)) {
            return false;
        } else {
            ToolboxManager.ToolboxItem item = new ToolboxManager.ToolboxItem();
            item.pkg = app.packageInfo.packageName;
            item.name = app.label.toString();
            item.icon = ToolboxLoader.loadPackageIcon(DockerApplication.getAppContext(), app.packageInfo);
            synchronized (items) {
                items.add(pos, item);
                return true;
            }
        }
    }

    /**
     * Appends only when no entry has the same package, which keeps packages unique in the list.
     */
    public void addItem(ToolboxManager.ToolboxItem item) {
        if(!containsPkg(item.pkg)) {
            synchronized (items) {
                items.add(item);
            }
        }
    }

    /**
     * Entries waiting for an icon download. The field is null rather than empty when nothing
     * waits, and downloadIcons returns early on null.
     */
    private ArrayList<ToolboxItem> pendingIcons;

    /**
     * Creates the pending list on first use. The entry stays hidden until downloadIcons succeeds
     * for it.
     */
    protected void addPendingIcon(ToolboxItem item) {
        if(pendingIcons == null) {
            pendingIcons = new ArrayList();
        }
        pendingIcons.add(item);
    }

    /**
     * Returns false without touching the network when the device is not on Wi-Fi or nothing is
     * pending. Otherwise it takes the whole pending list and clears the field in one step, so a
     * second call cannot fetch the same entries. An entry whose URL does not start with "http", or
     * whose download fails, leaves pending without being shown. Returns true if at least one entry
     * was added.
     */
    public boolean downloadIcons(Context context) {
        if (!HttpUtil.isWifiConnected(context)) {
            Log.d(logTag, "not Wifi connected, toolbox stop download icon!");
            return false;
        }

        List<ToolboxManager.ToolboxItem> toDownload;
        synchronized (this) {
            if(pendingIcons == null) {
                return false;
            }
            toDownload = pendingIcons;
            pendingIcons = null;
        }

        Log.i(logTag, "start download toolbox icon...");
        boolean add = false;
        // One client is built for the batch and reused for every icon.
        HttpClient hc = HttpClientFactory.createClient(HttpClientFactory.createParams(context), (int)10000L);

        for (ToolboxItem item : toDownload) {
            String url = item.iconUrl;
            if (url.startsWith("http")) {
                File f = ToolboxLoader.getIconFile(context, item.pkg + ".png");
                // Any earlier icon file for this package is deleted before the new one is written.
                if (f.exists()) {
                    f.delete();
                }

                FileOutputStream fout = null;
                FileInputStream fin = null;
                try {
                    fout = new FileOutputStream(f);
                    // Only a positive byte count counts as success. The output stream is closed
                    // before the file is reopened for reading, so the decoder sees all the written
                    // bytes.
                    if (HttpClientFactory.download(hc, url, fout, null) > 0) {
                        FileUtils.closeQuietly((OutputStream) fout);
                        fout = null;
                        fin = new FileInputStream(f);
                        // BitmapFactory.decodeStream returns null for data it cannot decode. That
                        // gives a drawable without a bitmap instead of an exception, and the entry
                        // is still added.
                        item.icon = new BitmapDrawable(null, BitmapFactory.decodeStream(fin));
                        int i;
                        synchronized (items) {
                            // insert the item before the first one with a higher order
                            for (i = 0; i < items.size(); ++i) {
                                if (items.get(i).order > item.order) {
                                    items.add(i, item);
                                    break;
                                }
                            }

                            // i equals size only when the loop ended without inserting. For
                            // example, with orders 1,2,4 a new order 3 goes in at index 2, while
                            // order 5 falls through and is appended. An equal order lands after
                            // the existing entries.
                            if (i == items.size()) {
                                items.add(item);
                            }
                        }

                        add = true;
                        Log.i(logTag, "Download and Add new icon:" + item.name);
                    }
                } catch(Exception e) {
                    Log.w(logTag, "", e);
                    if (f.exists()) {
                        f.delete();
                    }
                } finally {
                    // fout is null after its early close, so this only closes a stream left open
                    // by a failed write.
                    FileUtils.closeQuietly((OutputStream) fout);
                    FileUtils.closeQuietly((Closeable) fin);
                }
            }
        }
        return add;
    }

    /** Downloads the pending icons and writes back toolbox.json with both the shown and the still-pending items. */
    public void sync(Context ctx) {
        // The pending list is captured before downloadIcons clears the field, so entries whose
        // icon failed are still written. Entries that succeeded are already in items, and addItem
        // skips them as duplicates.
        List<ToolboxItem> pending = pendingIcons;
        downloadIcons(ctx);
        // Sorting a copy leaves this list's sequence unchanged, but saveToFile still renumbers
        // order on the entry objects the two managers share.
        ToolboxManager all = new ToolboxManager();
        all.copyFrom(this);
        if (pending != null) {
            for (ToolboxItem item : pending) {
                all.addItem(item);
            }
        }
        all.sortByIndex();
        // pkgOnly false writes every field of each entry.
        all.saveToFile(ctx, false, "toolbox.json");
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public ToolboxManager.ToolboxItem getItem(int pos) {
        synchronized (items) {
            // Returns null for pos at or past the end. A negative pos makes get throw.
            if (pos >= items.size()) {
                return null;
            } else {
                return items.get(pos);
            }
        }
    }

    /**
     * Linear scan by package name. addItem and addItemAt use it to keep packages unique.
     */
    protected boolean containsPkg(String pkg) {
        synchronized (items) {
            for (ToolboxItem item : items) {
                if (item.pkg.equals(pkg)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes {"tb":[...]} to a file resolved through ToolboxLoader.getIconFile, replacing earlier
     * content. Each entry's order is first renumbered to its 1-based position, so the file and the
     * in-memory entries agree: orders 0,7,9 become 1,2,3. Errors are only logged, and the method
     * returns normally.
     */
    public void saveToFile(Context ctx, boolean pkgOnly, String path) {
        File f = ToolboxLoader.getIconFile(ctx, path);
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(f);
            JSONArray json = new JSONArray();
            synchronized(items) {
                for(int i = 0; i < items.size(); i++) {
                    items.get(i).order = i + 1;
                    json.put(items.get(i).toJson(pkgOnly));
                }
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("tb", json);
            byte[] tmp = jsonObj.toString().getBytes();
            os.write(tmp, 0, tmp.length);
            os.flush();
        } catch (Exception e) {
            Log.w(logTag, "", e);
        } finally {
            FileUtils.closeQuietly((OutputStream)os);
        }
    }

    /**
     * One toolbox entry: where its icon and APK come from, the expected md5 and signature, whether
     * it installs as a plugin, and its download or install progress.
     */
    public static class ToolboxItem extends AppItem {
        public String name;
        protected String iconUrl;
        protected String apkUrl;
        protected String msg;
        public String pkg;
        protected String md5;
        protected String sign;
        protected boolean plugin;
        /**
         * Values 1 and 2 enable downloadSilently, and value 2 is also passed on as its boolean
         * flag.
         */
        protected int action;
        protected boolean hidden;
        /**
         * Key for sorting and insertion. saveToFile rewrites it to the entry's 1-based position.
         */
        protected int order = 0;
        public Drawable icon;
        /**
         * -1 means not started or failed, 0..99 means downloading, and 100 means downloaded or
         * installed. It is volatile because download and install callbacks write it while the UI
         * reads it.
         */
        public volatile long progress = -1;

        public ToolboxItem() {}

        /**
         * Resolves name plus ".apk" inside folder and returns null for any name whose canonical
         * path falls outside the folder. For example, "../x" resolves to the folder's parent and
         * is rejected. Null is also returned when canonicalisation throws, and every caller stops
         * on null.
         */
        private static File getApkFile(File folder, String name) {
            File apkFile = new File(folder, name + ".apk");
            try {
                String base = folder.getCanonicalPath() + File.separator;
                if (apkFile.getCanonicalPath().startsWith(base)) {
                    return apkFile;
                }
            } catch (IOException e) {
                Log.w(logTag, "", e);
            }
            Log.w(logTag, "invalid apk name:" + name);
            return null;
        }

        /**
         * Gives false when the name is rejected, the APK is absent or no sign is known. If
         * PluginHelper.getCachedPlugin returns a path, that file is renamed onto the APK path
         * first, so the signature check runs on whatever file ends up there.
         */
        public boolean verifySignature(Context ctx) {
            boolean res = false;
            String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appbox/";
            File apkFile = getApkFile(new File(apkPath), name);
            if(apkFile != null && apkFile.exists()) {
                if(!TextUtils.isEmpty(sign)) {
                    String pluginPath = PluginHelper.getCachedPlugin(ctx, apkFile.getPath(), new File(apkPath), "tb_app");
                    if (pluginPath != null) {
                        File f = new File(pluginPath);
                        f.renameTo(apkFile);
                    }

                    if (PackageArchiveUtils.hasSignature(ctx, apkFile.getAbsolutePath(), sign)) {
                        res = true;
                    } else {
                        Log.i(logTag, "download apk sign is invalid:" + apkFile.getAbsolutePath());
                    }
                } else {
                    //没有签名，不能验证
                }
            } else {
               Log.i(logTag, "apk is not exists!");
            }

            return res;
        }

        /**
         * Does nothing when the APK is missing or its name is rejected. Plugin entries install
         * through UserPluginHelper with a callback. Other entries open the system package
         * installer with a VIEW intent on a file URI.
         */
        public void install(final Activity activity, final BaseAdapter adapter) {
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appbox/";
            File apkFile = getApkFile(new File(folder), name);
            if(apkFile != null && apkFile.exists()) {
                if(plugin) {
                    Log.i(logTag, "will install:" + apkFile.getAbsolutePath());
                    UserPluginHelper.installPluginWithCallback(activity, apkFile.getAbsolutePath(), new IPackageInstallCallback() {
                        @Override
                        public void onStarted(String packageName) {
                            Log.i(logTag, "onStarted:" + packageName);
                        }

                        @Override
                        public void onProgress(String packageName, int progress) {
                            Log.d(logTag, "onProgress:" + packageName + "->" + progress);
                        }

                        @Override
                        public void onFinished(String packageName, final boolean success) {
                            Log.i(logTag, "onFinished:" + packageName + "->" + success);
                            if(success) {
                                // Only success changes progress, and a failure leaves it as it
                                // was.
                                ToolboxItem.this.progress = 100;
                            }

                            // The toast and the adapter refresh are posted to the UI thread, and
                            // both are skipped once the activity is finishing.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        Toast.makeText(DockerApplication.getAppContext(),
                                                success ? R.string.toolbox_install_success : R.string.toolbox_install_failed,
                                                Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    });
                } else {
                    Intent intent = new Intent();
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    DockerApplication.getAppContext().startActivity(intent);
                }
            }
        }

        /**
         * Deletes any earlier APK, then hands the download to a prompt dialog. The click listener
         * sets progress to 0 so the entry shows as started, and the progress listener moves it
         * forward.
         */
        public void download(final Activity activity, final BaseAdapter adapter) {
            String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/appbox/";
            File destFolder = new File(folderPath);
            if (!destFolder.exists()) {
                destFolder.mkdir();
            }

            File destFile = getApkFile(destFolder, name);
            if (destFile == null) {
                return;
            }

            if (destFile.exists()) {
                destFile.delete();
            }

            AppDownloadInfo info = new AppDownloadInfo(name,
                    destFile.getPath(),
                    apkUrl, md5,
                    0, 0, null, null, pkg, plugin, sign);

            DownloadDialogs.showDownloadPromptWithCallback(activity,
                    info,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToolboxItem.this.progress = 0;
                            Log.i(logTag, "progress:" + ToolboxItem.this.progress);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    },
                    null,
                    new UpdateDownloader.ProgressListener() {
                        @Override
                        public void onProgress(long currentSize, long totalSize) {
                            if(!activity.isFinishing()) {
                                // Completion gives 100 when totalSize is positive and -1
                                // otherwise, so a 0-of-0 report marks the entry as not downloaded.
                                if(currentSize >= totalSize) {
                                    ToolboxItem.this.progress = totalSize > 0L ? 100L : -1L;
                                    Log.i(logTag, "progress:" + currentSize + "/" + totalSize);
                                    if(ToolboxItem.this.progress == 100) {
                                        MSReporter.onEvent(DockerApplication.getAppContext(),
                                                "install_toolbox_app", ToolboxItem.this.pkg, 1);
                                    }
                                } else {
                                    long updateProgress = currentSize * 100L / totalSize;
                                    // Progress moves only in steps of at least 5 points to limit
                                    // refreshes. Starting from 0 with 5 of 200 bytes, the value is
                                    // 2 and the callback returns; at 10 of 200 the value is 5 and
                                    // is stored.
                                    long progressChange = updateProgress - ToolboxItem.this.progress;
                                    if(progressChange < 5L) {
                                        return;
                                    }

                                    Log.i(logTag, "progress:" + currentSize + "/" + totalSize + "---" + updateProgress + "%%");
                                    ToolboxItem.this.progress = updateProgress;
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing()) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    });

            // Plugin entries also have their icon cached through ToolboxLoader.cacheIcon.
            if(this.plugin) {
                ToolboxLoader.cacheIcon(activity, this);
            }
        }

        /**
         * Runs only for action 1 or 2 and only when no APK file exists yet, so an existing file is
         * never replaced here. The download starts only when a network is connected. Progress
         * moves in the same 5-point steps as in download, but no adapter is refreshed.
         */
        private void downloadSilently(Context context) {
            if (this.action == 2 || this.action == 1) {
                String folderPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/appbox/";
                File destFolder = new File(folderPath);

                if (!destFolder.exists()) {
                    destFolder.mkdir();
                }

                File destFile = getApkFile(destFolder, name);
                if (destFile == null) {
                    return;
                }
                if (destFile.exists()) {
                    Log.e(logTag, destFile.getAbsolutePath() + " is exists! don't downloadSilently!");
                } else {
                    Log.e(logTag, "downloadSilently:" + name);

                    AppDownloadInfo info = new AppDownloadInfo(this.name,
                            destFile.getPath(),
                            this.apkUrl, this.md5,
                            0, 0, null, null, this.pkg, this.plugin, this.sign);

                    UpdateDownloader.ProgressListener listener =
                            new UpdateDownloader.ProgressListener() {
                                @Override
                                public void onProgress(long currentSize, long totalSize) {
                                    if (currentSize >= totalSize) {
                                        ToolboxItem.this.progress = totalSize > 0L ? 100L : -1L;
                                        Log.i(logTag, "progress:" + currentSize + "/" + totalSize);
                                        if (ToolboxItem.this.progress == 100) {
                                        }
                                    } else {
                                        long updateProgress = currentSize * 100L / totalSize;
                                        long progressChange = updateProgress - ToolboxItem.this.progress;
                                        if (progressChange < 5L) {
                                            return;
                                        }

                                        Log.i(logTag, "progress:" + currentSize + "/" + totalSize + "---" + updateProgress + "%%");
                                        ToolboxItem.this.progress = updateProgress;
                                    }
                                }
                            };

                    if (HttpUtil.isNetworkConnected(context)) {
                        DownloadDialogs.downloadSilently(info, listener, this.action == 2);
                    }
                }
            }
        }

        /**
         * pkg is always written, and the full form adds the other fields under short keys, with
         * order under "id" and apkUrl under "apk". org.json drops a key whose value is null, so
         * unset fields are left out. progress, hidden and the icon drawable are never written.
         */
        private JSONObject toJson(boolean pkgOnly) {
            JSONObject json = new JSONObject();

            try {
                json.put("pkg", pkg);

                if (!pkgOnly) {
                    json.put("id", order);
                    json.put("name", name);
                    json.put("apk", apkUrl);
                    json.put("md5", md5);
                    json.put("sign", sign);
                    json.put("plugin", plugin);
                    json.put("icon", iconUrl);
                    json.put("msg", msg);
                    json.put("action", action);
                }
            } catch (JSONException e) {
                Log.w(logTag, "", e);
            }
            return json;
        }

        @Override
        public int getType() {
            return 5;
        }
    }
}
