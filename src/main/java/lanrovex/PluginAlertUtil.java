/*
 * Keeps a blocklist of hot-patch files for one hard-coded plugin package and stops the plugin's
 * patch service from starting when a requested patch matches an entry. checkTinkerService is the
 * entry point: it filters the service and intent, builds the list with getMergedAlerts (the
 * entries parsed from the config file plus the static alertList), and compares each entry by
 * package, size, version code and a short or full hash. Every path that gets as far as reading the
 * patch file also reports it through sendAlertBroadcast, which sends a broadcast on actionName;
 * isAlertAction recognises that action. registerDebugReceiver installs debugReceiver, which edits
 * the static list and works on the plugin's patch directory by numbered command.
 */
package lanrovex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.PluginApplication;
import com.dralerio.droidplugin.core.PluginAppLoader;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.droidplugin.utils.IntentUtils;
import com.qihoo.plugin.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginAlertUtil {
    /*格式 {"data":[{"pkg":"", "ver_code":111, "patch_name":"","length":222},{...}...]}*/
    private static List<PatchAlert> alertList = parseAlerts(
            "{\"data\":[" +
                    "{\"pkg\":\"com.tencent.mm\", \"ver_code\":1100, \"patch_name\":\"patch-fe2f1d4c.apk\",\"length\":10998" +
                    "},{\"pkg\":\"com.tencent.mm\", \"ver_code\":1100, \"patch_name\":\"a23313d9\",\"length\":1650279" +
                    "}]}");
    /**
     * The host package name is appended, so only broadcasts meant for this host app pass
     * isAlertAction.
     */
    private final static String actionName = "ACTION_APP_UPGRADE_ALERT_" + PluginApplication.getAppContext().getPackageName();
    /**
     * Handles "alert_debug" broadcasts. The int extra "type" picks the command, and the string or
     * int extras p1 to p4 carry its arguments.
     */
    private final static BroadcastReceiver debugReceiver = new BroadcastReceiver() {
        // Computed once, when the receiver object is created in the current process. Types below
        // 60 act only in the core-service process, and types 60 and above act only in any other
        // process where the receiver is registered.
        private final boolean notCoreService = !PluginApplication.getProcessName().equals("com.qihoo.magic:CoreService");

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);
            // The banner is logged only in the process that actually handles this type, so the
            // other registered process stays quiet.
            if (type < 60 && !notCoreService || type >= 60 && notCoreService) {
                Log.e("PluginAlertUtil", "----------WXTest Print Begin----------" + type);
            }
            switch (type) {
                case 0:  //跳过某版本
                    if (!notCoreService) {
                        reportOldVersion("com.tencent.mm", "6.2.4", 120, intent.getStringExtra("p1"), intent.getIntExtra("p2", -1));
                    }
                    break;
                case 1:  //拷贝tinker目录
                    if (!notCoreService) {
                        copyTinkerToSdcard(context, null, null);
                    }
                    break;
                case 2:  //备份patch.info
                    if (!notCoreService) {
                        backupPatchInfo(context);
                    }
                    break;
                case 3: //恢复patch.info
                    if (!notCoreService) {
                        restorePatchInfo(context);
                    }
                    break;
                case 4: //删除patch.info
                    if (!notCoreService) {
                        deletePatchInfo(context);
                    }
                    break;
                case 5:  //打印tinker
                    if (!notCoreService) {
                        printTinkerTree(context);
                    }
                    break;
                case 6: //删除tinker补丁
                    if (!notCoreService) {
                        deleteTinker(context);
                    }
                    break;
                case 60:  // 模拟崩溃，产生一个空指针异常
                    if (notCoreService) {
                        // The sleep gives the log time to show the command before the worker
                        // thread throws a NullPointerException and crashes the process.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                String s = null;
                                if (s.length() > 8) {
                                    Log.v("PluginAlertUtil", "CRASH done");
                                }
                            }
                        }).start();
                    }
                    break;
                case 61: //  添加补丁文件，并加载    参数1：patch路径或者patch名
                    if (notCoreService) {
                        String param1 = intent.getStringExtra("p1");
                        if (TextUtils.isEmpty(param1)) {
                            Log.i("PluginAlertUtil", "参数不正确！");
                            break;
                        }
                        // The path is resolved in stages: the argument as given, then the argument
                        // under the update-download directory, then, for names starting "patch-",
                        // the patch directory named by the part before the first dot. For example
                        // "patch-1234abcd.apk" resolves to
                        // tinker/patch-1234abcd/patch-1234abcd.apk.
                        String patchPath = param1;
                        if (!new File(patchPath).exists()) {
                            patchPath = "/storage/emulated/0/tencent/MicroMsg/CheckResUpdate/" + param1;
                            if (!new File(patchPath).exists()) {
                                if (param1.startsWith("patch-")) {
                                    patchPath =
                                            "/data/data/com.qihoo.magic/Plugin/com.tencent.mm/data/com.tencent.mm/tinker/"
                                                    + param1.substring(0, param1.indexOf('.'))
                                                    + "/" + param1;
                                } else {
                                    patchPath = param1;
                                }
                            }
                            // A 32-character result is taken as a full hash name. Only its first 8
                            // characters are kept to build
                            // tinker/patch-XXXXXXXX/patch-XXXXXXXX.apk.
                            if (patchPath.length() == 32) {
                                String md5 = patchPath.substring(0, 8);
                                patchPath = "/data/data/com.qihoo.magic/Plugin/com.tencent.mm/data/com.tencent.mm/tinker/patch-"
                                        + md5 + "/patch-" + md5 + ".apk";
                            }
                        }
                        Log.i("PluginAlertUtil", patchPath + "exists:" + new File(patchPath).exists());
                        runTinkerPatchService(PluginAppLoader.getPluginApplication("com.tencent.mm"), patchPath);
                    }
                    break;
                case 62: //检查插件的补丁加载情况
                    if (notCoreService) {
                        String loadString = PluginAppLoader.getPluginClassLoader("com.tencent.mm").toString();
                        Log.i("PluginAlertUtil", loadString);
                        int tinkerIndex = loadString.indexOf("tinker");
                        if (tinkerIndex < 0) {
                            Log.e("PluginAlertUtil", "wx没有加载热补丁!");
                        } else {
                            Log.e("PluginAlertUtil", "加载补丁为：" + loadString.substring(tinkerIndex, loadString.indexOf("apk", tinkerIndex) + 3));
                        }
                    }
                    break;
                case 63: //设置黑名单  参数p1：packageName, p2：versioncode, p3：patch名或patch-xxx或patch(包含路径)  p4：patch大小
                    if (notCoreService) {
                        String pkgName = intent.getStringExtra("p1");
                        int versionCode = intent.getIntExtra("p2", -1);
                        String patchName = intent.getStringExtra("p3");
                        // An absent p2 reads as -1, so a version code of -1 cannot be blocklisted
                        // by this command, matching the rule parseAlerts applies.
                        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(patchName) || versionCode == -1) {
                            Log.i("PluginAlertUtil", "参数不正确！");
                            break;
                        }
                        long patchLength = 0;
                        String md5 = null;
                        String lengthStr = intent.getStringExtra("p4");
                        // Without p4, p3 is treated as a file path and its size is read.
                        // File.length gives 0 for a missing file, which sends control into the
                        // name-based lookup below.
                        if (TextUtils.isEmpty(lengthStr)) {
                            patchLength = new File(patchName).length();
                        } else {
                            patchLength = Long.parseLong(lengthStr);
                        }
                        if (patchLength == 0) {  //长度为0，从路径或补丁名获取
                            String path = patchName;
                            // A 32-character name maps to its patch-<first 8 chars> directory. A
                            // name ending ".apk" maps to the directory named by the text before
                            // its first dot. Anything else is looked up in the update-download
                            // directory.
                            if (patchName.length() == 32) {
                                String patchDir = "patch-" + patchName.substring(0, 8);
                                path = "/data/data/com.qihoo.magic/Plugin/com.tencent.mm/data/com.tencent.mm/tinker/"
                                        + patchDir + "/" + patchDir + ".apk";
                            } else if (patchName.endsWith(".apk")) {
                                path = "/data/data/com.qihoo.magic/Plugin/com.tencent.mm/data/com.tencent.mm/tinker/"
                                        + patchName.substring(0, patchName.indexOf('.')) + "/" + patchName;
                            } else {
                                path = "/storage/emulated/0/tencent/MicroMsg/CheckResUpdate/" + patchName;
                            }
                            File file = new File(path);
                            Log.i("PluginAlertUtil", "find file:" + path + ":" + file.exists());
                            patchLength = file.length();
                            // The hash is computed only for a non-empty file. Otherwise md5 stays
                            // null and the entry falls back to the file name.
                            if (patchLength > 0) {
                                md5 = StringUtils.getFileMd5(file);
                            }
                        } else {   //已知补丁路径和大小，计算补丁md5
                            File file = new File(patchName);
                            Log.i("PluginAlertUtil", "patch file:" + patchName + ":" + file.exists());
                            if (file.exists()) {
                                md5 = StringUtils.getFileMd5(file);
                            }
                        }
                        if (alertList == null) {
                            alertList = new ArrayList<>();
                        }
                        // The entry is keyed by the computed hash when there is one, otherwise by
                        // the last path segment of p3.
                        PatchAlert alert = new PatchAlert(pkgName, versionCode, TextUtils.isEmpty(md5) ? new File(patchName).getName() : md5, patchLength);
                        boolean allAdd = true;
                        // Duplicates are checked with isSameAlert, so the same name with a
                        // different size or version code is still added.
                        for (PatchAlert item : alertList) {
                            if (item.isSameAlert(alert)) {
                                allAdd = false;
                                break;
                            }
                        }
                        if (allAdd) {
                            alertList.add(alert);
                            Log.i("PluginAlertUtil", "黑名单添加成功！");
                        } else {
                            Log.i("PluginAlertUtil", "黑名单重复，未添加！");
                        }
                    }
                    break;
                case 64:  //从黑名单中删除 参数p1：patchname
                    if (notCoreService) {
                        String patchName = intent.getStringExtra("p1");
                        if (TextUtils.isEmpty(patchName)) {
                            Log.i("PluginAlertUtil", "参数不正确！");
                            break;
                        }
                        boolean del = false;
                        if (alertList != null) {
                            // Iterating from the end keeps the remaining indices valid while
                            // entries are removed.
                            for (int i = alertList.size() - 1; i >= 0; i--) {
                                PatchAlert alert = alertList.get(i);
                                // The match is a substring match, so a short argument such as an
                                // 8-character prefix removes every entry whose name contains it.
                                if (alert.patchName.contains(patchName)) {
                                    alertList.remove(alert);
                                    del = true;
                                    Log.i("PluginAlertUtil", "黑名单删除成功:" + alert.toString());
                                }
                            }
                        }
                        if (!del) {
                            Log.i("PluginAlertUtil", "黑名单删除失败！");
                        }
                    }
                    break;
                case 65://打印黑名单数量及内容
                    if (notCoreService) {
                        // Prints the merged view that checkTinkerService would use, not just the
                        // in-memory list.
                        List<PatchAlert> list = getMergedAlerts();
                        Log.i("PluginAlertUtil", "黑名单数量:" + (list == null ? 0 : list.size()));
                        if (list != null) {
                            for (PatchAlert alert : list) {
                                Log.i("PluginAlertUtil", "------" + alert.toString());
                            }
                        }
                    }
                    break;
                default:
                    if (!notCoreService) {
                        Log.e("PluginAlertUtil", "调试广播未知类型：" + type);
                    }
                    break;
            }

            if (type < 60 && !notCoreService || type >= 60 && notCoreService) {
                Log.e("PluginAlertUtil", "----------WXTest Print End------------");
            }
        }
    };

    /**
     * The config file holds a JSON object whose "alert" member is itself a JSON string in the same
     * format as alertList. Returns null when the file is empty, is not JSON, or yields no valid
     * entries.
     */
    public synchronized static List<PatchAlert> loadAlerts(Context context) {
        String config = PluginUpgradeManager.readConfigFile(context);
        List<PatchAlert> alerts = null;
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject json = new JSONObject(config);
                alerts = parseAlerts(json.optString("alert"));
            } catch (JSONException e) {
            }
        }
        return alerts;
    }

    /**
     * Returns null rather than an empty list when no entry is valid. A JSONException stops the
     * parse but keeps any entries already added, because the catch sits outside the loop.
     */
    public synchronized static List<PatchAlert> parseAlerts(String alertStr) {
        List<PatchAlert> list = null;
        try {
            JSONObject json = new JSONObject(alertStr);
            JSONArray array = json.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String pkgName = obj.optString("pkg");
                    int versionCode = obj.optInt("ver_code", -1);
                    String patchName = obj.optString("patch_name");
                    long length = obj.optLong("length", 0);
                    // Entries without a package, without a patch name, or without a version code
                    // are skipped. A missing length defaults to 0.
                    if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(patchName) && versionCode != -1) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(new PatchAlert(pkgName, versionCode, patchName, length));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("PluginAlertUtil", "", e);
        }
        return list;
    }

    /**
     * Returns quietly when the call does not concern a patch-service start for the blocked
     * package. It throws ServiceBlockedException when an entry matches, so the caller must treat
     * that exception as the block signal. The cheap checks run first, and the file hash is
     * computed only once an entry passes them.
     */
    public synchronized static void checkTinkerService(Intent intent, @NonNull ServiceInfo srvInfo) throws ServiceBlockedException {
        if (intent == null) {
            Log.i("PluginAlertUtil", "intent is null");
            return;
        }
        String srvPkgName = srvInfo.packageName;
        if (TextUtils.isEmpty(srvPkgName)) {
            Log.i("PluginAlertUtil", "ServiceInfo: no packageName");
            return;
        }
        // Services of any other package are not checked and not reported.
        if (!isWeChatPackage(srvPkgName)) {
            return;
        }
        if (!"com.tencent.tinker.lib.service.TinkerPatchService".equals(srvInfo.name)) {
            Log.i("PluginAlertUtil", "not tinker service:" + srvInfo.toString());
            return;
        }
        String path = IntentUtils.getStringExtra(intent, "patch_path_extra");
        if (TextUtils.isEmpty(path)) {
            Log.i("PluginAlertUtil", "Intent: no patch_path_extra," + intent.toString());
            return;
        }
        File file = new File(path);
        Log.i("PluginAlertUtil", "patchFile: " + path + "," + file.exists());
        long patchSize = file.length();
        // The list is rebuilt on every call, so config-file changes and debug edits take effect
        // without restarting.
        List<PatchAlert> list = getMergedAlerts();
        String patchMd5 = null;
        if (list != null && list.size() > 0) {
            PackageInfo pkgInfo = PackageManagerHolder.getInstance().getPackageInfo(srvPkgName, 0);
            // Without package info no version comparison is possible. The patch is reported and
            // allowed.
            if(pkgInfo == null){
                Log.i("PluginAlertUtil", "getPackageInfo return null!");
                if (!reportPatchAlert(srvPkgName, file.getAbsolutePath(), patchMd5, patchSize)) {
                    Log.i("PluginAlertUtil", "report patch alert failed1!");
                }
                return;
            }
            int versionCode = pkgInfo.versionCode;
            String fileName = file.getName();
            for (PatchAlert alert : list) {
                if (!srvPkgName.equals(alert.pkgName)) {
                    Log.i("PluginAlertUtil", "ignore1:" + alert.toString());
                    continue;
                }
                // Size is compared exactly against the current file length. A missing file has
                // length 0 and can only match entries stored with length 0.
                if (patchSize != alert.length) {
                    Log.i("PluginAlertUtil", "ignore2:" + alert.toString());
                    continue;
                }
                // An entry with a version code of 0 or below matches every installed version.
                if ((alert.versionCode > 0) && (versionCode != alert.versionCode)) {
                    Log.i("PluginAlertUtil", "ignore3:" + alert.toString());
                    continue;
                }
                // The hash is computed at most once per call, and only after an entry has passed
                // the package, size and version checks.
                if (patchMd5 == null) {
                    patchMd5 = getPatchMd5(file.getAbsolutePath());
                }
                // This reads as (hash present and hash matches) or (file name equals the entry
                // name), so a name-only entry can block even when no hash was derived.
                if (patchMd5 != null && alert.matchesPatchName(patchMd5) || fileName.equals(alert.patchName)) {
                    Log.w("PluginAlertUtil", "Found:" + alert.toString());
                    Log.e("PluginAlertUtil", "Block Srv:" + srvInfo.toString());
                    if (!reportPatchAlert(srvPkgName, file.getAbsolutePath(), patchMd5, patchSize)) {
                        Log.i("PluginAlertUtil", "report patch alert failed0!");
                    }
                    // The report goes out before the throw, so a blocked patch is still reported
                    // to the host.
                    throw new ServiceBlockedException();
                } else {
                    Log.i("PluginAlertUtil", "ignore4:patch(" + fileName + ") is not equal " + alert.toString());
                }
            }
        }
        // An allowed patch is reported too. When patchMd5 is still null here, reportPatchAlert
        // moves the hashing and sending to a background thread.
        if (!reportPatchAlert(srvPkgName, file.getAbsolutePath(), patchMd5, patchSize)) {
            Log.i("PluginAlertUtil", "report patch alert failed1!");
        }
        Log.e("PluginAlertUtil", "Don't Block Srv:" + srvInfo.toString());
    }

    /**
     * One blocklist entry. patchName may be a file name, an 8-character short hash or a
     * 32-character full hash.
     */
    private static class PatchAlert {
        String pkgName;
        int versionCode;
        String patchName;
        long length;

        PatchAlert(@NonNull String pkgName, int versionCode, @NonNull String patchName, long len) {
            this.patchName = patchName;
            this.pkgName = pkgName;
            this.length = len;
            this.versionCode = versionCode;
        }

        /**
         * Equality on all four fields, with null-tolerant comparison for the two strings. It is
         * used both to avoid duplicate debug additions and to merge the two lists.
         */
        boolean isSameAlert(PatchAlert alert) {
            return versionCode == alert.versionCode
                    && length == alert.length
                    && ((patchName != null && patchName.equals(alert.patchName)) || (patchName == null && alert.patchName == null))
                    && ((pkgName != null && pkgName.equals(alert.pkgName)) || (pkgName == null && alert.pkgName == null));
        }

        @Override
        public String toString() {
            return pkgName + ":" + versionCode + "->" + patchName + "(" + length + ")";
        }

        /**
         * Also accepts a short form against a full form. For example, an entry named by a
         * 32-character hash matches a computed 8-character value equal to its first 8 characters,
         * and the reverse. Two 8-character values must be equal.
         */
        private boolean matchesPatchName(@NonNull String patchName2) {
            return patchName.equals(patchName2)
                    || (patchName.length() == 32 && patchName2.length() == 8 && patchName.startsWith(patchName2))
                    || (patchName.length() == 8 && patchName2.length() == 32 && patchName2.startsWith(patchName));
        }
    }

    /**
     * Config-file entries come first, then static entries that are not already present by
     * isSameAlert.
     */
    private static List<PatchAlert> getMergedAlerts() {
        List<PatchAlert> listForCompare = loadAlerts(PluginApplication.getAppContext());
        // With no config entries, the static list itself is returned, not a copy. Callers only
        // read it.
        if (listForCompare == null) {
            listForCompare = alertList;
        } else if (alertList != null) {
            int iSize = alertList.size();
            for (int i = 0; i < iSize; i++) {
                int j = 0;
                for (; j < listForCompare.size(); j++) {
                    if (listForCompare.get(j).isSameAlert(alertList.get(i))) {
                        break;
                    }
                }
                // The inner loop ran to the end without a match, so the static entry is new to the
                // merged list.
                if (j == listForCompare.size()) {
                    listForCompare.add(alertList.get(i));
                }
            }
        }
        return listForCompare;
    }

    /**
     * Moves the backup from the host's files directory back into the plugin's patch directory. It
     * does nothing if patch.info already exists there or no backup exists.
     */
    public static void restorePatchInfo(Context context) {
        File pathFile = new File(PluginDirHelper.getPluginDataDir(context, "com.tencent.mm")
                + File.separator + "tinker/patch.info");
        if (!pathFile.exists()) {
            File bakFile = new File(context.getFilesDir(), "patch.info");
            if (bakFile.exists()) {
                boolean done = bakFile.renameTo(pathFile);
                Log.i("PluginAlertUtil", "restore patch result:" + done + "," + bakFile.getPath());
            }
        } else {
            Log.i("PluginAlertUtil", "don't need restore patch : exists " + pathFile.getPath());
        }
    }

    public static void deletePatchInfo(Context context) {
        File pathFile = new File(PluginDirHelper.getPluginDataDir(context, "com.tencent.mm")
                + File.separator + "tinker/patch.info");
        if (pathFile.exists()) {
            boolean del = pathFile.delete();
            Log.i("PluginAlertUtil", "delete patch result:" + del + "," + pathFile.getPath());
        }
    }

    /**
     * Removes the plugin's whole patch directory tree, not just patch.info.
     */
    public static void deleteTinker(Context context) {
        String tinkerPath = PluginDirHelper.getPluginDataDir(context, "com.tencent.mm")
                + File.separator + "tinker";
        StringUtils.deletePath(tinkerPath);
        Log.i("PluginAlertUtil", "delete tinker:" + tinkerPath + "," + new File(tinkerPath).exists());
    }

    /**
     * Moves patch.info out of the plugin's patch directory into the host's files directory under
     * the same name. It is a rename, so the original disappears when it succeeds.
     */
    public static void backupPatchInfo(Context context) {
        String tinkerPath = PluginDirHelper.getPluginDataDir(context, "com.tencent.mm")
                + File.separator + "tinker/patch.info";
        File pathFile = new File(tinkerPath);
        if (pathFile.exists()) {
            File bakFile = new File(context.getFilesDir(), pathFile.getName());
            // An older backup is deleted first, so the rename has a free target.
            if (bakFile.exists()) {
                bakFile.delete();
            }
            boolean done = pathFile.renameTo(bakFile);
            Log.i("PluginAlertUtil", "bak patch:" + done + "," + bakFile.getPath() + "," + bakFile.exists());
        } else {
            Log.e("PluginAlertUtil", tinkerPath + ": not exists!");
        }
    }

    /**
     * Logs the raw contents of patch.info, then each top-level entry of the patch directory and
     * everything below it, indented by depth.
     */
    public static void printTinkerTree(Context context) {
        printPatchInfo(context);
        String tinkerRoot = PluginDirHelper.getPluginDataDir(context, "com.tencent.mm") + File.separator + "tinker/";
        Log.i("PluginAlertUtil", "root:" + tinkerRoot);
        File tinkerFile = new File(tinkerRoot);
        if (tinkerFile.exists()) {
            String[] files = tinkerFile.list();
            for (String file : files) {
                File f = new File(tinkerFile.getAbsolutePath(), file);
                printFileTree(0, f);
            }
        } else {
            Log.e("PluginAlertUtil", "tinker dir no exists!");
        }
    }

    /**
     * Recursive copy of the plugin's patch directory. Top-level calls pass null for input and
     * output, and the recursion passes matching subdirectory pairs.
     */
    public static void copyTinkerToSdcard(Context context, File input, File output) {
        File target = output;
        if (target == null) {
            target = new File("/sdcard/360/lanrovex/tinker/");
        }
        if (target.isFile()) {
            target.delete();
        }
        // Only the parent chain of the target is created here.
        if (!target.exists()) {
            target.getParentFile().mkdirs();
        }
        // A null output marks the top-level call, so the start and end lines are logged once
        // rather than for every subdirectory.
        if (output == null) {
            Log.i("PluginAlertUtil", "copyTinkerToSdcard: start");
        }
        if (input == null) {
            input = new File(PluginDirHelper.getPluginDataDir(context, "com.tencent.mm") + File.separator + "tinker/");
        }
        String[] files = input.list();
        if (files == null) {
            Log.e("PluginAlertUtil", "tinker dir no exists!");
            return;
        }
        // Files are copied under the same name into target. Subdirectories recurse with both input
        // and target extended by the entry name.
        for (String file : files) {
            File f = new File(input, file);
            if (f.isFile()) {
                magic.FileCopyHelper.copyFile(f, new File(target, file));
            } else if (f.isDirectory()) {
                copyTinkerToSdcard(context, new File(input, file), new File(target, file));
            }
        }
        if (output == null) {
            Log.i("PluginAlertUtil", "copyTinkerToSdcard: end");
        }
    }

    /**
     * Logs the whole file as read by StringUtils.readStream. An unreadable or missing file is
     * logged as an error, and the stream is closed in every case.
     */
    private static void printPatchInfo(Context context) {
        String pathFile = PluginDirHelper.getPluginDataDir(context, "com.tencent.mm")
                + File.separator + "tinker/patch.info";
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pathFile);
            Log.i("PluginAlertUtil", StringUtils.readStream(inputStream));
        } catch (Exception e) {
            Log.e("PluginAlertUtil", "open patch.info failed:" + e.getLocalizedMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Indentation is depth+1 dashes of four, so depth 0 prints "----name" and depth 1 prints
     * "--------name". Files get their size in bytes in parentheses.
     */
    private static void printFileTree(int depth, File file) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= depth; i++) {
            builder.append("----");
        }
        builder.append(file.getName());
        if (file.isFile()) {
            builder.append("(").append(file.length()).append(")");
        }
        Log.i("PluginAlertUtil", builder.toString());
        if (file.isDirectory()) {
            String[] files = file.list();
            for (String f : files) {
                printFileTree(depth + 1, new File(file.getAbsolutePath(), f));
            }
        }
    }

    /**
     * Sends a type-0 alert. When versionName is empty or versionCode is negative,
     * sendAlertBroadcast substitutes the installed package's values.
     */
    public static boolean reportOldVersion(String pkgName,
                                           String oldName, int oldCode,
                                           String versionName, int versionCode) {
        return sendAlertBroadcast(pkgName, 0, oldName, oldCode, null, null, 0, versionName, versionCode);
    }

    /**
     * Returns false only when an immediate send fails. When no hash is supplied, the send, which
     * may hash the file, runs on a new thread and this returns true at once.
     */
    public static boolean reportPatchAlert(final String pkgName, final String patchPath, String md5, final long length) {
        boolean done = true;
        if (TextUtils.isEmpty(md5)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!sendAlertBroadcast(pkgName, 1, null, -1, patchPath, null, length, null, -1)) {
                        Log.e("PluginAlertUtil", "Thread report alert patch failed!");
                    } else {
                        Log.i("PluginAlertUtil", "Thread report alert patch success!");
                    }
                }
            }).start();
        } else {
            done = sendAlertBroadcast(pkgName, 1, null, -1, patchPath, md5, length, null, -1);
        }
        return done;
    }

    /**
     * Builds and sends the alert broadcast. Type 0 needs the old version name and code, types 1
     * and 2 need a patch path, and any other type returns false without sending.
     */
    private static boolean sendAlertBroadcast(String pkgName, int type,
                                              String oldVersionName, int oldVersionCode, String patchPath, String patchMd5, long patchLength,
                                              String versionName, int versionCode) {
        Log.i("PluginAlertUtil", "report start...");
        Intent intent = new Intent();
        // The installed package's name and code replace both values when either one is missing,
        // and sending fails when the package is unknown.
        if (TextUtils.isEmpty(versionName) || versionCode < 0) {
            PackageInfo pkgInfo = PackageManagerHolder.getInstance().getPackageInfo(pkgName, 0);
            if (pkgInfo == null) {
                Log.i("PluginAlertUtil", "sendAlertInfo: pkgInfo is null");
                return false;
            }
            versionName = pkgInfo.versionName;
            versionCode = pkgInfo.versionCode;
        }
        switch (type) {
            case 0:  //旧版本
                // A missing old version name or a negative old version code means there is nothing
                // to report.
                if (TextUtils.isEmpty(oldVersionName) || oldVersionCode < 0) {
                    Log.i("PluginAlertUtil", "sendAlertInfo: " + oldVersionCode + "," + oldVersionName);
                    return false;
                }
                intent.putExtra("old_name", oldVersionName);
                intent.putExtra("old_code", String.valueOf(oldVersionCode));
                break;
            case 1:  //补丁
            case 2:
                if (TextUtils.isEmpty(patchPath)) {
                    Log.i("PluginAlertUtil", "sendAlertInfo: patch is null");
                    return false;
                }
                // An empty hash is derived here, and a null result is sent as an empty string, so
                // the "md5" extra is always present.
                if (TextUtils.isEmpty(patchMd5)) {
                    patchMd5 = getPatchMd5(patchPath);
                }
                intent.putExtra("length", patchLength);
                intent.putExtra("file", patchPath);
                intent.putExtra("md5", patchMd5 == null ? "" : patchMd5);
                break;
            default:
                Log.i("PluginAlertUtil", "sendAlertInfo: type=" + type);
                return false;
        }
        intent.putExtra("type", type);
        intent.putExtra("pkg", pkgName);
        // Version codes are sent as strings, while "length" is a long extra.
        intent.putExtra("code", String.valueOf(versionCode));
        intent.putExtra("name", versionName);
        intent.setAction(actionName);
        PluginApplication.getAppContext().sendBroadcast(intent);
        Log.i("PluginAlertUtil", "report:" + pkgName + "," + versionName + "," + versionCode + ":" + intent.getAction());
        return true;
    }

    /**
     * For an existing file, returns the hash from StringUtils.getFileMd5. Otherwise it takes the 8
     * characters after the first '-' in the file name. For example "patch-1234abcd.apk" gives
     * "1234abcd", because its length of 18 is more than 5+9. It returns an empty string when
     * neither applies.
     */
    private static String getPatchMd5(@NonNull String patchPath) {
        String md5 = "";
        /*补丁存在时md5为补丁文件的md5；补丁不存在，md5为补丁文件名中的一部分*/
        File patchFile = new File(patchPath);
        if (patchFile.exists() && patchFile.isFile()) {
            md5 = StringUtils.getFileMd5(patchFile);
        } else {
            String name = patchFile.getName();
            int markIdx = name.indexOf('-');
            // The name must extend past the 8 characters after the dash, so exactly
            // "patch-1234abcd" (length 14) yields nothing.
            if (markIdx >= 0 && name.length() > markIdx + 9) {
                md5 = name.substring(markIdx + 1, markIdx + 9);
            }
        }
        return md5;
    }

    /**
     * A null intent or a null action compares as not equal and gives false.
     */
    public static boolean isAlertAction(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        return actionName.equals(action);
    }

    private static boolean isWeChatPackage(String pkgName) {
        return "com.tencent.mm".equals(pkgName);
    }

    /**
     * Registers the debug receiver only in the plugin process itself and in the core-service
     * process. These are the two processes whose notCoreService values split the commands between
     * them.
     */
    public static void registerDebugReceiver() {
        String pname = PluginApplication.getCurrentProcessName();
        if ("com.tencent.mm".equals(pname) || "com.qihoo.magic:CoreService".equals(pname)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("alert_debug");
            // Only apps holding the app's signature permission may send it.
            PluginApplication.getAppContext().registerReceiver(debugReceiver, filter, "com.qihoo.magic.xposed.permission.V5_SDK_BROADCAST", null);
            Log.i("PluginAlertUtil", "registerDebugAlert done!");
        }
    }

    /**
     * Starts the plugin's patch service through its own classes, using a method found by
     * signature.
     */
    public static void runTinkerPatchService(Context wxContext, String path) {
        try {
            Method runTinkerService = null;
            // The class is loaded through the plugin context's class loader, so the plugin's copy
            // of the class is found rather than one visible to the host.
            Class cl = wxContext.getClassLoader().loadClass("com.tencent.tinker.lib.service.TinkerPatchService");
            Method[] methods = cl.getMethods();
            for (Method m : methods) {
                if (m.getReturnType().getName().equals("void") && (m.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
                    Class[] params = m.getParameterTypes();
                    // The match is on a public static void method taking (Context, String). If
                    // several match, the last one in getMethods order is used.
                    if (params.length == 2 && params[0].equals(Context.class) && params[1].equals(String.class)) {
                        Log.i("PluginAlertUtil", "Found:" + m.toString());
                        runTinkerService = m;
                    }
                }
            }
            // When no method matches, nothing is invoked. Any failure during loading or invocation
            // is only logged.
            if (runTinkerService != null) {
                runTinkerService.invoke(null, wxContext, path);
            }
        } catch (Throwable ex) {
            Log.e("PluginAlertUtil", "", ex);
        }
    }
}
