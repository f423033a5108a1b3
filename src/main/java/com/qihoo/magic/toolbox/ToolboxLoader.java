/*
 * Builds toolbox item lists from JSON kept in the app's private "tb_icon" folder and from a
 * "toolbox.json" picked by StreamSelector. getInstance lazily builds one shared manager from
 * red_tb.json. load first runs mergeV5Config, which folds a newer bundled config into the local
 * toolbox.json and adds new hidden items to that shared manager, then parses toolbox.json and
 * drops packages listed in del_tb.json. parse is the common reader behind every path, with flags
 * for validation and icon loading. A stored timestamp file decides whether a merge runs, and icons
 * are cached as <pkg>.png files in the same folder.
 */
package com.qihoo.magic.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dralerio.helper.Log;
import com.qihoo.magic.view.RoundCornerHelper;
import com.qihoo.lanrovex.LanroVex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import magic.AssetCopier;
import magic.FileUtils;
import magic.Md5Util;
import magic.StreamSelector;
import magic.StreamUtils;
import magic.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxLoader {
    private static final String TAG = ToolboxLoader.class.getSimpleName();

    /**
     * Shared manager, filled by getInstance and extended by mergeV5Config; reset clears it so the
     * next getInstance re-reads red_tb.json.
     */
    private static ToolboxManager instance = null;

    public static void reset() {
        instance = null;
    }

    @NonNull
    public static ToolboxManager getInstance(@NonNull Context context) {
        // The fast path returns the cached manager without locking, and the recheck inside the
        // lock means only one thread parses the file.
        if (instance != null) {
            return instance;
        }
        synchronized (ToolboxLoader.class) {
            if (instance == null) {
                InputStream stream = null;
                try {
                    Log.i(TAG, "RED start...");
                    stream = openRedStream(context);
                    // No validation and no icon loading here, so every entry with a non-empty pkg
                    // is kept; a missing red_tb.json gives a null stream and therefore an empty
                    // manager.
                    instance = parse(context, stream, false, false);
                } catch (Exception e) {
                    // Any failure leaves an empty manager instead of null, which keeps the
                    // @NonNull contract.
                    instance = new ToolboxManager();
                } finally {
                    StreamUtils.close(stream);
                }
            }
        }
        Log.i(TAG, "RED size=" + instance.size());
        return instance;
    }

    public static void flush(Context context) {
        ToolboxManager m = load(context);
        // An empty result, for example when no config stream could be opened, is never synced.
        if (m.size() > 0) {
            m.sync(context);
        }
    }

    // Merges the bundled toolbox config into the local copy when the bundled one is newer.
    public static void mergeV5Config(@NonNull Context context) {
        // myTime is 0 when no timestamp file exists, so with time 0 and asTime 100 the merge runs
        // and stores 100.
        long myTime = readTimestamp(context);
        long time = StreamSelector.getFileTimestamp(context, "toolbox.json");
        long asTime = StreamSelector.getAssetTimestamp(context, "toolbox.json");
        Log.i(TAG, "MY:" + myTime + ",v5:" + time + ",as:" + asTime);
        // A merge runs when either source is newer than the last merged stamp; equal or older
        // sources only log.
        if (time > myTime || asTime > myTime) {
            Log.e(TAG, "ToolBox start merge V5...");
            InputStream v5 = null;
            InputStream delStream = null;
            FileInputStream local = null;
            try {
                v5 = StreamSelector.openPreferredStream(context, "toolbox.json");

                // htmljson is true, so installed packages and incomplete entries are dropped from
                // the incoming list.
                ToolboxManager m = parse(context, v5, false, true);

                File file = getIconFile(context, "toolbox.json");
                if (file.exists()) {
                    try {
                        local = new FileInputStream(file);

                    } catch (FileNotFoundException e) {
                        Log.w(TAG, "", e);
                    }
                }
                // If no local copy exists, local stays null and local_m is empty, so every hidden
                // incoming item counts as new.
                ToolboxManager local_m = parse(context, local, false, true);

                delStream = openDeleteList(context);
                ToolboxManager del_m = parse(context, delStream, false, false);

                // This may build the shared manager right now from red_tb.json, before hidden
                // items are added to it.
                ToolboxManager red_m = getInstance(context);
                // Walking from the last index down means removing an entry does not shift indices
                // still to be visited.
                for (int i = m.size() - 1; i >= 0; --i) {
                    ToolboxManager.ToolboxItem item = m.getItem(i);
                    String pkg = item.pkg;
                    if (del_m.containsPkg(pkg)) {
                        m.removePkg(pkg);
                    } else if (item.hidden && !local_m.containsPkg(pkg)) {
                        red_m.addItem(item);
                    }
                }
                m.sortByIndex();
                m.saveToFile(context, false, "toolbox.json");
                red_m.saveToFile(context, true, "red_tb.json");
                // The larger source stamp is stored, e.g. time 200 and asTime 150 store 200, so a
                // later check where neither exceeds 200 skips the merge.
                long mt = time > asTime ? time : asTime;
                writeTimestamp(context, mt);
            } finally {
                StreamUtils.close(v5);
                StreamUtils.close(local);
                StreamUtils.close(delStream);
            }
        } else {
            // Nothing is merged on this path; the branches only log which source matches the
            // stored stamp.
            if (time == myTime) {
                Log.i(TAG, "ToolBox is same with v5:" + time);
            } else if (asTime == myTime) {
                Log.i(TAG, "ToolBox is same with assets:" + asTime);
            } else {
                Log.i(TAG, "ToolBox is same with ???");
            }
        }
    }

    private static long readTimestamp(@NonNull Context context) {
        FileInputStream f = null;
        try {
            // A missing file or a read failure returns 0, which makes any positive source
            // timestamp trigger a merge.
            File file = getIconFile(context, "toolbox.json.timestamp");
            if (file.exists()) {
                f = new FileInputStream(file);
            }
            if (f != null) {
                return FileUtils.readLong(f);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        } finally {
            StreamUtils.close(f);
        }
        return 0;
    }

    private static void writeTimestamp(@NonNull Context context, long timestamp) {
        FileUtils.writeTimestamp(context, "tb_icon" + File.separator + "toolbox.json", timestamp);
    }

    protected static File getIconFile(@NonNull Context context, String name) {
        // Creates the folder on first use so callers can open or write files inside it.
        File dir = new File(context.getFilesDir(), "tb_icon");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir, name);
    }

    protected static InputStream openDeleteList(@NonNull Context context) {
        // Returns null when there is no delete list; parse turns a null stream into an empty
        // manager, so nothing is removed.
        File file = getIconFile(context, "del_tb.json");
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    protected static InputStream openRedStream(@NonNull Context context) {
        File file = getIconFile(context, "red_tb.json");
        if (file.exists()) {
            try {
                Log.i(TAG, "RED open:" + file.getPath());
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "", e);
                return null;
            }
        }
        return null;
    }

    private static InputStream openToolboxStream(@NonNull Context context) {
        // Merging first makes the local toolbox.json reflect any newer source; without a local
        // copy it falls back to the preferred stream, and null if that fails.
        mergeV5Config(context);
        File file = getIconFile(context, "toolbox.json");
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.w(TAG, "", e);
            }
        }
        InputStream v5 = null;
        try {
            v5 = StreamSelector.openPreferredStream(context, "toolbox.json");
        } catch (Exception e) {
            Log.w(TAG, "toolbox.json", e);
        }
        return v5;
    }

    @NonNull
    public static ToolboxManager load(@NonNull Context context) {
        InputStream v5 = null;
        InputStream delStream = null;
        try {
            v5 = openToolboxStream(context);
            // A null stream yields an empty manager, and the delete list is not opened.
            if (v5 != null) {
                delStream = openDeleteList(context);
                ToolboxManager del_m = parse(context, delStream, false, false);

                // Both flags are on: entries are validated, icons are loaded, and tbTimestamp is
                // set from the content hash.
                ToolboxManager m = parse(context, v5, true, true);
                // Deleted packages are removed only after parsing and validation.
                m.removeDeleted(del_m);
                return m;
            } else {
                return new ToolboxManager();
            }
        } finally {
            StreamUtils.close(delStream);
            StreamUtils.close(v5);
        }
    }

    /**
     * Checks the system package manager first, then the LanroVex plugin manager.
     */
    private static boolean isInstalled(@NonNull Context context, String pkg) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(pkg, 0);
            if (info != null) return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A NameNotFoundException from the system lookup falls through to this plugin check.
        return LanroVex.pluginManager().getPackageInfo(pkg, 0) != null;
    }

    @NonNull
    protected static ToolboxManager parse(@NonNull Context context, InputStream stream, boolean downloadIcon, boolean htmljson) {
        // A null stream returns this empty manager without sorting.
        ToolboxManager m = new ToolboxManager();
        if (stream != null) {
            String tbv5 = null;
            try {
                tbv5 = StreamUtils.readString(stream);
                // Empty text returns early, skipping the sort and the hash.
                if (TextUtils.isEmpty(tbv5)) return m;
                JSONObject json = new JSONObject(tbv5);

                JSONArray array = json.optJSONArray("tb");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            ToolboxManager.ToolboxItem item = new ToolboxManager.ToolboxItem();
                            item.pkg = obj.optString("pkg");
                            // Entries with an empty pkg are always skipped; with htmljson,
                            // packages already installed are skipped too.
                            if (TextUtils.isEmpty(item.pkg) || (htmljson && isInstalled(context, item.pkg))) {
                                Log.i(TAG, "toolbox配置非法数据1（可能已经安装）：" + obj.toString());
                                continue;
                            }
                            item.name = obj.optString("name");
                            item.msg = obj.optString("msg");
                            item.apkUrl = obj.optString("apk");
                            item.md5 = obj.optString("md5");
                            item.sign = obj.optString("sign");
                            item.order = obj.optInt("id");
                            item.plugin = obj.optBoolean("plugin", false);
                            item.iconUrl = obj.optString("icon");
                            item.action = obj.optInt("action");
                            // "red" defaults to true when absent, so items are hidden unless the
                            // JSON sets it to false.
                            item.hidden = obj.optBoolean("red", true);
                            // Because && binds tighter than ||, an entry is rejected if name,
                            // iconUrl or msg is empty, or if md5 and sign are both empty; an entry
                            // with an empty md5 but a set sign passes.
                            if (htmljson && (TextUtils.isEmpty(item.name) || TextUtils.isEmpty(item.md5) && TextUtils.isEmpty(item.sign)
                                    || TextUtils.isEmpty(item.iconUrl) || TextUtils.isEmpty(item.msg))) {
                                Log.i(TAG, "toolbox配置非法数据2：" + obj.toString());
                                continue;
                            }
                            // With icon loading, only items whose icon loads are added; http icons
                            // not yet cached go to the pending list, and other icons that fail to
                            // load drop the item.
                            if (downloadIcon) {
                                item.icon = loadIcon(context, item);
                                if (item.icon == null) {
                                    if (item.iconUrl.startsWith("http")) {
                                        m.addPendingIcon(item);
                                        Log.i(TAG, item.name + "->will download");
                                    } else {
                                        Log.i(TAG, item.name + "->icon不存在：" + item.iconUrl);
                                    }
                                } else {
                                    m.addItem(item);
                                }
                            } else {
                                m.addItem(item);
                                Log.i(TAG, item.name == null ? item.pkg : item.name + "->added");
                            }
                        }
                    }
                }
            } catch (JSONException | IOException e) {
                Log.w(TAG, "", e);
            }
            // tbTimestamp holds an MD5 of the raw text rather than a time, and it is set only on
            // the load path.
            if (downloadIcon && htmljson) {
                if (!TextUtils.isEmpty(tbv5)) {
                    m.tbTimestamp = Md5Util.md5HexOfString(tbv5);
                }
            }
            m.sortByIndex();
        }
        return m;
    }

    private static Drawable loadIcon(@NonNull Context context, @NonNull ToolboxManager.ToolboxItem item) {
        InputStream iconStream = null;
        BitmapDrawable icon = null;
        try {
            // http icons come from the cached <pkg>.png; other icons are read from the bundled
            // tb_icon assets by their iconUrl.
            if (item.iconUrl.startsWith("http")) {
                File file = getIconFile(context, item.pkg + ".png");
                if (file.exists()) {
                    // Files of 10 bytes or less are deleted and treated as missing, so an empty
                    // partial file sends the item back to the pending list.
                    if (file.length() > 10) {
                        iconStream = new FileInputStream(file);
                    } else {
                        file.delete();
                    }
                }
            } else {
                iconStream = context.getAssets().open("tb_icon" + File.separator + item.iconUrl);
            }
            if (iconStream != null) {
                icon = new BitmapDrawable(null, BitmapFactory.decodeStream(iconStream));
            }
        } catch (IOException e) {
            Log.w(TAG, "", e.getMessage());
        } finally {
            StreamUtils.close(iconStream);
        }
        return icon;
    }

    protected static Drawable loadPackageIcon(@NonNull Context context, @NonNull PackageInfo info) {
        InputStream iconStream = null;
        Drawable icon = null;
        try {
            File file = getIconFile(context, info.packageName + ".png");
            // A cached <pkg>.png is preferred; files of 10 bytes or less are deleted and give a
            // null icon.
            if (file.exists()) {
                if (file.length() > 10) {
                    iconStream = new FileInputStream(file);
                } else {
                    file.delete();
                }
            } else {
                // With no cached file, it uses the app's own icon, or the default activity icon if
                // that lookup throws, and returns it directly.
                PackageManager pm = context.getApplicationContext().getPackageManager();
                try {
                    icon = pm.getApplicationIcon(info.applicationInfo);
                } catch (Exception e) {
                    icon = pm.getDefaultActivityIcon();
                }
                Bitmap bitmap = UiUtils.drawableToBitmap(icon);
                RoundCornerHelper round = new RoundCornerHelper(bitmap);
                round.setCornerRadius(UiUtils.dpToPx(context, 10.0F));
                return icon;
            }
            if (iconStream != null) {
                icon = new BitmapDrawable(null, BitmapFactory.decodeStream(iconStream));
            }
        } catch (IOException e) {
            Log.w(TAG, "", e.getMessage());
        } finally {
            StreamUtils.close(iconStream);
        }
        return icon;
    }

    protected static void cacheIcon(@NonNull Context context, ToolboxManager.ToolboxItem item) {
        // A null item is ignored and http icons are not copied here; asset icons are copied into
        // <pkg>.png, where loadPackageIcon looks for a cached file.
        if (item != null && !item.iconUrl.startsWith("http")) {
            File file = getIconFile(context, item.pkg + ".png");
            AssetCopier.copy(context, "tb_icon" + File.separator + item.iconUrl, file, false);
        }
    }
}
