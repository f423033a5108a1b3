/*
 * Runs the pendant download cycle on a private worker thread: every step is a Message to
 * MessageHandler, so steps run one at a time in order. The constructor merges the config file
 * cloud_config.json, restores the saved wait list and arms timers. A check message (6) goes ahead
 * only on Wi-Fi and downloads the icon first (9), otherwise the first waiting APK (7), whose
 * outcome comes back as an install-finished message (4). That handler drops the finished item,
 * saves the list and rearms the check for 30 minutes, while failures retry after 10. pendantList
 * is guarded by synchronized(this), and downloading blocks a second download until resetState
 * clears it.
 */
package magic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.toolbox.ToolboxLoader;
import com.qihoo.lanrovex.LanroVex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendantManager {
    private HandlerThread      workThread;
    private Handler            handler;
    /**
     * Waiting APKs in order; the head is the next download and stays there until its install
     * result removes it. Null until a config or a saved list supplies one.
     */
    private List<ApkInfo>      pendantList;
    private Context            context;
    private BroadcastReceiver  stateReceiver  = null;
    /**
     * Non-null only while registered for Wi-Fi state broadcasts; resetState unregisters it and
     * sets it back to null.
     */
    private BroadcastReceiver  wifiReceiver   = null;
    /**
     * Set by startTask when a download message is posted, and cleared by resetState or by
     * downloadIcon's installed-package return, so repeated checks can't queue a second download.
     */
    private AtomicBoolean      downloading    = new AtomicBoolean(false);

    public PendantManager(Context context) {
        this.context = context;
        workThread = new HandlerThread("pendant_activities");
        workThread.start();
        // The handler must exist before loadFile, since loadFile may post an immediate check.
        handler = new MessageHandler(workThread.getLooper());
        loadFile("cloud_config.json");
        String waitInstallList = PendantPrefs.getWaitInstallList();
        // Null means nothing was ever saved; otherwise the saved list replaces whatever loadFile
        // put in memory.
        if (waitInstallList != null) {
            pendantList = PendantParser.parseWaitList(waitInstallList, context);
        }
        scheduleTimers();
    }

    /**
     * Tells the callback, on the main thread, that the pendant can be shown: its icon has been
     * downloaded. Nothing is called while there is no icon.
     */
    public static void showPendant(Context context, final ViewFactory.ViewCallback callback) {
        String iconPath = PendantPrefs.getIconPath();
        if (!TextUtils.isEmpty(iconPath) && new File(iconPath).exists()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onViewReady();
                }
            });
        }
    }

    /** The pendant as a view: its downloaded icon above its title, or null without an icon. */
    @Nullable
    public static View getPendantView(Context context) {
        Bitmap icon = TextUtils.isEmpty(PendantPrefs.getIconPath()) ? null : BitmapFactory.decodeFile(PendantPrefs.getIconPath());
        if (icon == null) {
            return null;
        }
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(PendantPrefs.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), icon), null, null);
        return view;
    }

    public void refresh() {
        handler.sendEmptyMessage(10);
    }

    private void scheduleTimers() {
        handler.sendEmptyMessageDelayed(10, 10000);
        // 下载apk的定时器
        long interval = getTimeSinceLastCheck();
        // Clearing pending checks first keeps exactly one delayed check queued.
        handler.removeMessages(6);
        // Negative means 30 minutes or more since the last check, or no check ever, so the check
        // runs after 6 s. Otherwise the rest of the interval is waited out: 20 minutes elapsed
        // gives 1,800,000 - 1,200,000 = 600,000 ms.
        if (interval < 0) {
            handler.sendEmptyMessageDelayed(6, 6000);
        } else {
            handler.sendEmptyMessageDelayed(6, 1800000L - interval);
        }
    }

    public void addTask(SilentUpdateMessage updateMessage) {
        Message msg = Message.obtain();
        msg.what = 1;
        // onParse reads only the file name from this ApkInfo and passes it to
        // PendantParser.parseConfig.
        msg.obj = new ApkInfo(updateMessage.packageName, updateMessage.fileName, null, updateMessage.downloadUrl, updateMessage.fileSize, updateMessage.md5, null);
        // Only the newest pending parse request is kept.
        handler.removeMessages(1);
        handler.sendMessage(msg);
    }

    private void onTimerAlarm(Message msg) {
        Log.i("pendant", "doTimerAlarm");
        // Without Wi-Fi nothing is downloaded; the receiver reposts the check once Wi-Fi connects.
        if (HttpUtil.isWifiConnected(context)) {
            startTask();
        } else if (!HttpUtil.isWifiConnected(context)) {
            registerWifiReceiver();
        }
    }

    private void startTask() {
        boolean hasIconDownload = hasIconDownload();
        ApkInfo task = getFirstTask();
        if (ReleaseConfig.forceInternational)
            Log.d("pendant", "startTask: hasIconDownload = " + hasIconDownload + "， apkInfo = " + task);
        // A missing icon takes priority over the APK queue; the first check after the icon is
        // stored moves on to the APKs.
        if (task != null || hasIconDownload) {
            // While a download is in flight, this check does nothing.
            if (!downloading.get()) {
                downloading.set(true);
                Message msg = Message.obtain();
                if (hasIconDownload) {
                    // 优先下载icon
                    msg.what = 9;
                } else {
                    msg.what = 7;
                    msg.obj = task;
                }
                if (ReleaseConfig.forceInternational) Log.d("pendant", "msg.what = " + msg.what);
                handler.sendMessage(msg);
            }
        }
    }

    private boolean hasIconDownload() {
        String iconPath = PendantPrefs.getIconPath();
        // True only when no icon is stored yet, an icon URL is configured and the promoted package
        // is absent from the plugin manager. applyCloudData clears the icon path, which makes this
        // true again after each new config.
        return TextUtils.isEmpty(iconPath) && !TextUtils.isEmpty(PendantPrefs.getIconUrl())
                && (PendantPrefs.getPackageName() == null
                || LanroVex.pluginManager().getPackageInfo(PendantPrefs.getPackageName(), 0) == null);
    }

    private void registerWifiReceiver() {
        // Registered at most once; repeated checks without Wi-Fi reuse the same receiver.
        if (wifiReceiver == null) {
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // onReceive runs on the main thread, so it only posts a check to the worker
                    // and downloads nothing here.
                    Parcelable parcelable = IntentExtras.getParcelableExtraSafe(intent, WifiManager.EXTRA_NETWORK_INFO);
                    if (parcelable != null) {
                        NetworkInfo info = (NetworkInfo) parcelable;
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            // Wifi已连接
                            scheduleCheck();
                        }
                    } else if (HttpUtil.isWifiConnected(context)) {
                        scheduleCheck();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, intentFilter);
        }
    }

    private void scheduleCheck() {
        Message msg = Message.obtain();
        msg.what = 6;
        handler.removeMessages(6);
        handler.sendMessage(msg);
    }

    private void loadFile(String fileName) {
        if (ReleaseConfig.forceInternational) Log.d("pendant", "doParser: fileName = " + fileName);
        // Runs on the constructor's thread, not the worker; the lock in mergeAndSave covers the
        // list.
        mergeAndSave(PendantParser.parseConfig(fileName, context));
        // Checks at once only when 30 minutes or more have passed; otherwise the timer from
        // scheduleTimers covers it.
        if (getTimeSinceLastCheck() < 0) {
            // 立即计算下载更新项目
            scheduleCheck();
        }
    }

    private void onParse(Message msg) {
        Log.i("pendant", "doParser");
        // Does the same merge as loadFile, but on the worker, for a config file named by addTask.
        mergeAndSave(PendantParser.parseConfig(((ApkInfo) msg.obj).getFileName(), context));
        if (getTimeSinceLastCheck() < 0) {
            // 立即计算下载更新项目
            scheduleCheck();
        }
    }

    private void mergeAndSave(@Nullable List<ApkInfo> newList) {
        if (ReleaseConfig.forceInternational) Log.d("pendant", "mergeAndSave: list.size = " + (newList == null ? 0 : newList.size()));
        synchronized (this) {
            // Entries whose name equals a new one, ignoring case, are replaced, and new ones are
            // appended: old [A, B] with new [b, C] becomes [A, b, C]. Removal walks backwards so
            // the indices stay valid.
            if (newList != null && newList.size() > 0 && pendantList != null) {
                for (int i = 0; i < newList.size(); i++) {
                    ApkInfo newApk = newList.get(i);
                    for (int j = pendantList.size() - 1; j >= 0; j--) {
                        if (newApk.getName().equalsIgnoreCase(pendantList.get(j).getName())) {
                            // 先移除老列表中以新列表相同的包名项目
                            pendantList.remove(j);
                        }
                    }
                }
                pendantList.addAll(newList);
            } else if (pendantList == null) {
                // 初始化等待列表
                pendantList = newList;
            }
            // A null newList with an existing list merges nothing and only re-saves, which
            // onInstallFinished relies on; when both are null nothing is written.
            if (pendantList != null) {
                // 每次更新都要写入磁盘
                PendantPrefs.setWaitInstallList(PendantParser.toJson(pendantList));
            }
        }
    }

    private void downloadIcon() {
        String pendantIconUrl = PendantPrefs.getIconUrl();
        // Without a URL the state is reset and no retry is scheduled.
        if (TextUtils.isEmpty(pendantIconUrl)) {
            // 无法下载
            resetState();
            return;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(pendantIconUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            int responseCode = connection.getResponseCode();
            // Any non-200 reply retries after 10 minutes.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 请求失败
                resetState();
                handler.sendEmptyMessageDelayed(6, 600000L);
                if (connection != null) {
                    connection.disconnect();
                }
                return;
            }

            InputStream inputStream = connection.getInputStream();
            // The icon always goes to the same file under the app's files directory, replacing the
            // previous one.
            File tempFile = new File(context.getFilesDir(), "pendant_icon");
            AppUtils.writeStreamToFile(inputStream, tempFile);
            inputStream.close();
            if (tempFile.exists()) {
                if (PendantPrefs.getPackageName() != null) {
                    PackageInfo packageInfo = LanroVex.pluginManager().getPackageInfo(PendantPrefs.getPackageName(), 0);
                    // If the promoted package is already in the plugin manager, the pendant is
                    // turned off, the icon path is not saved and no further check is scheduled
                    // here.
                    if (packageInfo != null) {
                        PendantPrefs.setPendantEnable(false);
                        downloading.set(false);
                        if (connection != null) {
                            connection.disconnect();
                        }
                        return;
                    }
                }
                PendantPrefs.setIconPath(tempFile.getAbsolutePath());
                if (connection != null) {
                    connection.disconnect();
                }
                // Clears the in-flight flag before the 60 ms recheck, so that check can start the
                // APK download.
                resetState();
                // icon已就绪，马上再次检查
                handler.sendEmptyMessageDelayed(6, 60L);
                return;
            } else {
                resetState();
                handler.sendEmptyMessageDelayed(6, 600000L);
                if (connection != null) {
                    connection.disconnect();
                }
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Throwable th) {
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }

        resetState();
        handler.sendEmptyMessageDelayed(6, 600000L);
    }

    private void onDownloadAndInstall(@NonNull Message msg) {
        Log.i("pendant", "doDownloadAndInstall");
        // Status codes sent from here: 1 means downloaded and not yet installed, 3 means
        // downloaded and already installed, and 2 means failed.
        ApkInfo apkInfo = (ApkInfo) msg.obj;
        if (apkInfo == null) {
            sendInstallResult(2, null, null, null);
            return;
        }
        ApkUpdateDownloader downloader = new ApkUpdateDownloader(context, apkInfo);
        boolean downloaded = downloader.download();
        String localPath = downloader.getLocalPath();
        if (downloaded) {
            // A file the package manager can't read as an APK archive counts as failed.
            PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(localPath, 0);
            if (archiveInfo == null) {
                sendInstallResult(2, apkInfo.getName(), null, localPath);
                return;
            } else if (PendantPrefs.getInstallType() == 0) {
                try {
                    File externPath = new File(Environment.getExternalStorageDirectory(), "360Docker");
                    if (!externPath.exists()) {
                        externPath.mkdirs();
                    }
                    String dstPath;
                    if (externPath.exists()) {
                        dstPath = externPath.getAbsolutePath() + File.separator + "temp.apk";
                        AppUtils.copyFile(localPath, dstPath);
                        PackageInfo setupInfo = null;
                        try {
                            // Looks up the archive's own package name; a NameNotFoundException
                            // leaves setupInfo null, which means not installed.
                            setupInfo = context.getPackageManager().getPackageInfo(archiveInfo.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (setupInfo == null) {
                            // 未安装
                            sendInstallResult(1, apkInfo.getName(), archiveInfo.packageName, dstPath);
                            return;
                        } else {
                            // 已安装
                            sendInstallResult(3, apkInfo.getName(), archiveInfo.packageName, dstPath);
                            return;
                        }
                    }

                    // Reached only when the directory still doesn't exist; the catch turns this
                    // into the failure result at the end.
                    throw new IOException("Not found sdcard");
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } else {
                // This branch checks the configured package name from PendantPrefs, not the
                // archive's, and reports the original download path.
                PackageInfo setupInfo = LanroVex.pluginManager().getPackageInfo(PendantPrefs.getPackageName(), 0);
                if (setupInfo != null) {
                    // 已安装
                    sendInstallResult(3, apkInfo.getName(), archiveInfo.packageName, localPath);
                } else {
                    sendInstallResult(1, apkInfo.getName(), archiveInfo.packageName, localPath);
                }
                return;
            }
        } else {
            sendInstallResult(2, apkInfo.getName(), null, localPath);
            return;
        }

        sendInstallResult(2, apkInfo.getName(), null, localPath);
        return;
    }

    /**
     * packageKey carries the ApkInfo name that onInstallFinished matches against the wait list;
     * the result is handled on the worker after any messages already queued.
     */
    private void sendInstallResult(int status, String packageKey, String appName, String filePath) {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = new InstallResult(packageKey, appName, filePath);
        msg.arg1 = status;
        handler.sendMessage(msg);
    }

    private void onInstallFinished(Message msg) {
        Log.i("pendant", "doInstallFinished");
        // Statuses 1 and 3 are only sent with the ApkInfo name as packageKey, so the match below
        // has a key.
        if (msg.arg1 == 1 || msg.arg1 == 3) {
            InstallResult installResult = (InstallResult) msg.obj;
            String packageKey = installResult.packageKey;
            synchronized (this) {
                if (pendantList != null) {
                    for (int i = pendantList.size() - 1; i >= 0; i--) {
                        if (packageKey.equalsIgnoreCase(pendantList.get(i).getName())) {
                            pendantList.remove(i);
                        }
                    }
                    // 重新保存剩下的列表
                    mergeAndSave(null);
                    // Stamping the time makes getTimeSinceLastCheck non-negative for 30 minutes,
                    // so loadFile and onParse don't force an early check.
                    PendantPrefs.markLastTime();
                    handler.sendEmptyMessageDelayed(6, 1800000L);
                    // The install path is recorded only for a fresh install (1) that empties the
                    // queue, and it points at that last APK.
                    if (msg.arg1 == 1 && pendantList.size() == 0) {
                        PendantPrefs.setInstallPath(installResult.filePath);
                    }
                }
            }
        } else {
            // Failures leave the item at the head, so it is retried after 10 minutes.
            handler.sendEmptyMessageDelayed(6, 600000L);
        }
        // Runs on every outcome so the next check can start a download.
        resetState();
    }

    private void resetState() {
        if (wifiReceiver != null) {
            // unregisterReceiver throws if the receiver isn't registered; the null check and the
            // reset keep it to one call per registration.
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        downloading.set(false);
    }

    /**
     * Runs on workThread, so every step below executes one at a time, off the main thread.
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        // 1: 解析, 4: 安装完成, 6: 定时检查, 7: 下载安装, 9: 下载icon, 10: 刷新工具箱
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onParse(msg);
                    break;
                case 6:
                    onTimerAlarm(msg);
                    break;
                case 4:
                    onInstallFinished(msg);
                    break;
                case 10:
                    ToolboxLoader.flush(context);
                    break;
                case 7:
                    onDownloadAndInstall(msg);
                    break;
                case 9:
                    downloadIcon();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Payload of message 4; the status travels separately in arg1.
     */
    static class InstallResult {
        String packageKey;
        String appName;
        String filePath;

        InstallResult(String key, String name, String path) {
            packageKey = key;
            appName = name;
            filePath = path;
        }
    }

    /**
     * Peeks without removing; the item leaves the list only in onInstallFinished, so a failing
     * head is retried on every check.
     */
    private ApkInfo getFirstTask() {
        synchronized (this) {
            if (pendantList != null && pendantList.size() != 0) {
                return pendantList.get(0);
            }
            return null;
        }
    }

    private long getTimeSinceLastCheck() {
        long lastTime = PendantPrefs.getLastTime();
        long now = java.lang.System.currentTimeMillis();
        long interval = now - lastTime;
        // Returns the elapsed milliseconds when they are below 30 minutes, else -1. With the
        // default last time of 0 the result is -1, so the first check is immediate; a clock set
        // back gives a negative value, which callers treat the same way.
        return interval >= 1800000L ? -1L : interval;
    }

}
