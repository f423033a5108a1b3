/*
 * Runs a background update pipeline chosen by the integer extra "update_screen_extra_start_type".
 * Type 1 runs an UpdateChecker for the com.qihoo.magic.xposed package; its callback stores the
 * release it finds in UpdatePrefs, or clears it, and then uses ServiceHandler to start a second
 * download stage (task id 3) 300 ms later. Type 2 starts a full download at once, type 3 only asks
 * for a system notification when a stage finishes, and type 4 schedules a delayed reminder. The
 * public static flags are the state shared across these calls: they stop a stage from starting
 * twice and are reset in onCreate and onDestroy. Stage changes and progress go out as
 * "com.qihoo.action.UPDATE_NOTIFY" broadcasts, and the service stops itself only when the full
 * download ends.
 */
package com.qihoo360.mobilesafe.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.magic.xposek.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import magic.SilentUpdateMessage;
import magic.UpdateChecker;

public class UpdateScreenHiddenService extends Service
{
    private final static String TAG = UpdateScreenHiddenService.class.getSimpleName();
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Set when a type-1 check starts and cleared in XposedCheckCallback.onFinished, so repeated
     * type-1 starts during a check are ignored rather than creating a second checker.
     */
    public static boolean isXposedUpdating = false;
    /**
     * Set when a type-2 full download starts and cleared in FullUpdateCallback.onFinished,
     * blocking a second concurrent full download.
     */
    public static boolean isFullUpdating = false;
    /**
     * Only a type-3 start sets this, and starting a check or a full download resets it to false. A
     * type-3 intent therefore has to arrive after the stage it refers to has begun, or the
     * finished callbacks will skip the notification.
     */
    public static boolean isNotifyNeeded = false;

    private UpdateChecker xposedChecker;
    private UpdateDownloader virusDbUpdater;
    private UpdateDownloader fullUpdater;
    private Context context;
    private UpdateProgressNotification progressNotifier;
    /**
     * Created lazily the first time a check finishes, then reused for every later check in this
     * service instance.
     */
    private ServiceHandler handler = null;
    private UpdateNotifier notifier;

    @Override
    public void onCreate()
    {
        super.onCreate();
        isRunning = true;
        isNotifyNeeded = false;
        isXposedUpdating = false;
        isFullUpdating = false;
        // The application context is kept instead of the service, and every helper, string lookup
        // and broadcast below goes through it.
        context = getApplicationContext();
        progressNotifier = new UpdateProgressNotification(context);
        notifier = new UpdateNotifier();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        if (intent != null)
        {
            // A missing extra yields 0, which matches no branch, so such an intent does nothing; a
            // null intent is ignored the same way.
            int startType = intent.getIntExtra("update_screen_extra_start_type", 0);
            if (startType == 1)
            {
                if (!isXposedUpdating)
                {
                    isNotifyNeeded = false;
                    isXposedUpdating = true;
                    xposedChecker = new UpdateChecker(context, new XposedCheckCallback());
                    HashMap<String, String> extra = new HashMap<String, String>();
                    extra.put("OPT_V5_SERVER", getServerUrl());
                    extra.put("CLOUD_HDR_PRODUCT_ID", "YOUR_PRODUCT_ID");
                    extra.put("UPDATE_SCENE", "2");
                    // Task id 1 is the check; its result arrives in
                    // XposedCheckCallback.onFinished, which chains into the task-3 download.
                    xposedChecker.start(1, null, extra, null);
                }
            }
            else if (startType == 2)
            {
                if (!isFullUpdating)
                {
                    isNotifyNeeded = false;
                    isFullUpdating = true;
                    fullUpdater = new UpdateDownloader(context, new FullUpdateCallback());
                    HashMap<String, String> extra = new HashMap<String, String>();
                    extra.put("OPT_V5_SERVER", getServerUrl());
                    extra.put("CLOUD_HDR_PRODUCT_ID", "YOUR_PRODUCT_ID");
                    extra.put("UPDATE_SCENE", "2");
                    // This flag is set by FullUpdateCallback when an earlier full run reported
                    // status -1, so the next full run requests a full package.
                    if (UpdatePrefs.isForceFullUpdate()) {
                        extra.put("FORCE_APK_UPDATE_FULL", "1");
                    }
                    // Task id 2 is the full download; its events go to FullUpdateCallback, whose
                    // onFinished stops the service.
                    fullUpdater.start(2, null, extra, null);
                }
            }
            else if (startType == 3)
            {
                // Only flips the flag; the notification itself is shown later by
                // VirusDbCallback.onFinished or FullUpdateCallback.onFinished.
                isNotifyNeeded = true;
            }
            else if (startType == 4)//5 minites
            {
                // The Handler binds to the looper of the thread running onStart. The delay is 5 *
                // 60 * 1000 = 300000 ms, and the runnable reads UpdatePrefs only when it fires, so
                // it sees whatever the stages stored in the meantime.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (notifier != null) {
                            String virusVersion = UpdatePrefs.getVersionName();
                            // The reminder is shown only when a version is stored and it differs
                            // from "1.0.0.1016", the same constant VirusDbCallback treats as
                            // already up to date. It reuses notify type 5 and id 179911, the
                            // values FullUpdateCallback uses.
                            if (!TextUtils.isEmpty(virusVersion) && !virusVersion.equalsIgnoreCase("1.0.0.1016")) {
                                String title = context.getString(R.string.update_screen_notify_install_failed);
                                String ticker = context.getString(R.string.update_screen_notify_install);
                                Intent intent = new Intent(context, UpdateScreen.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("update_notify_type", 5);
                                notifier.showNotification(179911, title, ticker, ticker, R.drawable.update_screen_new_version, null, intent);
                            }
                        }
                    }
                }, 5 * 60 * 1000);
            }
        }
    }

    private String getServerUrl() {
        // The host depends on ReleaseConfig.readInternationalFlag(); every stage passes this URL
        // as OPT_V5_SERVER.
        return String.format("http://%s/safe_update", com.qihoo.magic.ReleaseConfig.readInternationalFlag() ? "config-intl.example" : "config.example");
    }

    /**
     * Receives the type-1 check result, saves the matching release into UpdatePrefs and then
     * triggers the second download stage.
     */
    private class XposedCheckCallback implements UpdateChecker.Callback
    {
        @Override
        public void onStart()
        {
            // Broadcasts notify type 1 as the check begins.
            sendNotifyType(1);
        }

        @Override
        public void onFinished(ArrayList<SilentUpdateMessage> messageList, int resultCode)
        {
            // Cleared first so that a new type-1 start is accepted even if the code below throws.
            isXposedUpdating = false;
            boolean isNeedUpdate = false;
            if (messageList != null)
            {
                // Each matching message overwrites every field, so if several messages name the
                // package the last one wins; messages for other packages are ignored.
                for (SilentUpdateMessage message : messageList)
                {
                    if(!TextUtils.isEmpty(message.packageName) && message.packageName.equalsIgnoreCase("com.qihoo.magic.xposed"))
                    {
                        isNeedUpdate = true;
                        // The last-check time is updated only when a matching release is found.
                        UpdatePrefs.setLastCheckTime(System.currentTimeMillis());
                        UpdatePrefs.setVersionName(message.versionName);
                        UpdatePrefs.setFileSize(message.fileSize);
                        UpdatePrefs.setFileMd5(message.fileMd5);
                        UpdatePrefs.setPatchSize(message.patchSize);
                        UpdatePrefs.setPatchMd5(message.patchMd5);
                        UpdatePrefs.setDownloadUrl(message.downloadUrl);
                        UpdatePrefs.setVersionCode(message.versionCode);
                        UpdatePrefs.setSavePath(message.savePath);
                        UpdatePrefs.setStatusCode(message.statusCode);
                    }
                }
            }
            // Clearing the stored release when nothing matched means later readers see an empty
            // version name. VirusDbCallback then shows the already-latest notice, and the type-4
            // reminder stays silent.
            if (!isNeedUpdate)
            {
                UpdatePrefs.setVersionName(null);
                UpdatePrefs.setFileSize(0L);
                UpdatePrefs.setFileMd5(null);
                UpdatePrefs.setPatchSize(0L);
                UpdatePrefs.setPatchMd5(null);
                UpdatePrefs.setDownloadUrl(null);
                UpdatePrefs.setVersionCode(0);
                UpdatePrefs.setSavePath(null);
                UpdatePrefs.setStatusCode(0);
            }
            // The result code is stored whether or not a release was found.
            UpdatePrefs.setResultCode(resultCode);

            if (handler == null)
            {
                handler = new ServiceHandler(new WeakReference<UpdateScreenHiddenService>(UpdateScreenHiddenService.this));
            }
            // startVirusDbUpdate runs 300 ms later on the handler's looper, and only if the
            // service object is still reachable.
            handler.sendEmptyMessageDelayed(ServiceHandler.MSG_VIRUS_DB_UPDATE_START, 300);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isRunning = false;
        isXposedUpdating = false;
        isFullUpdating = false;
        isNotifyNeeded = false;
        // Cancels the progress bar and, for each helper, stops it when it is still running before
        // releasing it. An in-flight task is therefore ended rather than left reporting to a
        // destroyed service.
        if (progressNotifier != null && progressNotifier.isShowing())
        {
            progressNotifier.cancel();
        }
        if (xposedChecker != null)
        {
            if (xposedChecker.isRunning())
            {
                xposedChecker.stop();
            }
            xposedChecker.release();
        }
        if (virusDbUpdater != null)
        {
            if (virusDbUpdater.isRunning())
            {
                virusDbUpdater.stop();
            }
            virusDbUpdater.release();
        }
        if (fullUpdater != null)
        {
            if (fullUpdater.isRunning())
            {
                fullUpdater.stop();
            }
            fullUpdater.release();
        }
    }

    /**
     * Static and holding only a WeakReference, so a pending delayed message does not keep a
     * destroyed service alive; if the reference is cleared, the message is dropped.
     */
    private static class ServiceHandler extends Handler
    {
        public static final int MSG_VIRUS_DB_UPDATE_START = 0x01;
        final WeakReference<UpdateScreenHiddenService> serviceRef;

        public ServiceHandler(WeakReference<UpdateScreenHiddenService> ref)
        {
            this.serviceRef = ref;
        }

        @Override
        public void handleMessage(Message msg)
        {
            UpdateScreenHiddenService service = serviceRef.get();
            if (service == null)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_VIRUS_DB_UPDATE_START:
                {
                    service.startVirusDbUpdate();
                }
            }
        }
    }

    /**
     * Starts task id 3 with the same server extras. No flag guards it, so each handler message
     * creates a new downloader and replaces the field.
     */
    private void startVirusDbUpdate()
    {
        virusDbUpdater = new UpdateDownloader(context, new VirusDbCallback());
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("OPT_V5_SERVER", getServerUrl());
        extra.put("CLOUD_HDR_PRODUCT_ID", "YOUR_PRODUCT_ID");
        extra.put("UPDATE_SCENE", "2");
        virusDbUpdater.start(3, null, extra, null);
    }

    private class VirusDbCallback implements UpdateDownloader.Callback
    {
        @Override
        public void onStart()
        {
            // The bar is shown at 0 and moved to 30 right away, because 0 to 30 stands for the
            // finished check phase and the download fills 30 to 100.
            if (progressNotifier != null)
            {
                progressNotifier.show(0);
            }
            // Notify type 2 carries check-progress extras; the sizes are 0 because no download
            // data exists yet.
            sendCheckProgress(2, 30, 0, 0);
            if (progressNotifier != null && progressNotifier.isShowing())
            {
                progressNotifier.updateProgress(30);
            }
        }

        @Override
        public void onProgress(ArrayList<SilentUpdateMessage> messageList)
        {
            if (messageList != null)
            {
                long allSize = 0;
                long downloadSize = 0;
                for (SilentUpdateMessage message : messageList)
                {
                    // The patch size counts when a patch exists, otherwise the full file size.
                    // Downloaded bytes likewise prefer patch bytes once any have arrived.
                    if (message.patchSize > 0)
                    {
                        allSize += message.patchSize;
                    }
                    else
                    {
                        allSize += message.fileSize;
                    }
                    if (message.patchDownloadedSize > 0)
                    {
                        downloadSize += message.patchDownloadedSize;
                    }
                    else
                    {
                        downloadSize += message.downloadedSize;
                    }
                }
                // Skipped when the total is 0, which avoids a division by zero and sends no
                // update.
                if (allSize > 0)
                {
                    // Example: 5 MB done of 20 MB gives 25, clamped to 0..100, then 30 + 25 * 0.7
                    // = 47.5, truncated to 47. At 100 the result is exactly 100.
                    int precent = (int) (downloadSize * 100 / allSize);
                    if (precent < 0)
                    {
                        precent = 0;
                    }
                    if (precent > 100)
                    {
                        precent = 100;
                    }
                    // the first 30% of the bar is reserved for the check phase
                    precent = (int) (30 + precent * 0.7);
                    if (precent > 100)
                    {
                        precent = 100;
                    }
                    sendCheckProgress(2, precent, downloadSize, allSize);
                    if (progressNotifier != null && progressNotifier.isShowing())
                    {
                        progressNotifier.updateProgress(precent);
                    }
                }
            }
        }

        @Override
        public void onFileDownloaded(SilentUpdateMessage message)
        {
            // A negative status is recorded as the download error code; either way, any non-null
            // message is rebroadcast.
            if (message != null && message.statusCode < 0)
            {
                UpdatePrefs.setDownloadErrorCode(message.statusCode);
            }
            if (message != null) {
                // The message travels as an intent extra, and only receivers holding the
                // V5_SDK_BROADCAST permission get the broadcast.
                Intent intent = new Intent("ACTION_SILENCE_UPDATE_ON_FILE_DOWNLOADED");
                intent.putExtra("KEY_SILENCE_UPDATE_ON_FILE_DOWNLOADED", message);
                context.sendBroadcast(intent, "com.qihoo.magic.xposed.permission.V5_SDK_BROADCAST");
            }
        }

        @Override
        public void onFinished(ArrayList<SilentUpdateMessage> messageList, int resultCode)
        {
            if (progressNotifier != null && progressNotifier.isShowing())
            {
                progressNotifier.cancel();
            }
            // Overwrites the result code stored by the check stage with this stage's result.
            UpdatePrefs.setResultCode(resultCode);
            if (isNotifyNeeded && notifier != null)
            {
                String virusVersion = UpdatePrefs.getVersionName();

                // An empty stored version, or one equal to "1.0.0.1016", gives the already-latest
                // notice (type 4). Anything else gives the new-version notice (type 3). Both use
                // id 179910.
                if (TextUtils.isEmpty(virusVersion) || virusVersion.equalsIgnoreCase("1.0.0.1016"))
                {
                    String title = context.getString(R.string.update_screen_notify_update_already_latest);
                    String ticker = context.getString(R.string.update_screen_notify_update_virusdb, "1.0.0.1016");
                    Intent intent = new Intent(context, UpdateScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("update_notify_type", 4);
                    notifier.showNotification(179910, title, ticker, ticker, R.drawable.update_screen_new_version, null, intent);
                }
                else
                {
                    String title = null;
                    if (!TextUtils.isEmpty(virusVersion))
                    {
                        title = context.getString(R.string.update_screen_notify_new_version_avail, context.getString(com.qihoo360.newssdk.R.string.app_name));
                    }
                    // The MD5 stored in prefs is compared with the file at the stored download
                    // path, and the ticker text is chosen by whether they match.
                    String size = UpdatePrefs.getMd5();
                    String downloadedFilePath = UpdatePrefs.getDownloadedFilePath();
                    String ticker = null;
                    if (hasMatchingMd5(downloadedFilePath, size))
                    {
                        ticker = context.getString(R.string.update_screen_notify_wifi_new_version);
                    }
                    else
                    {
                        ticker = context.getString(R.string.update_screen_notify_new_version);
                    }
                    Intent intent = new Intent(context, UpdateScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("update_notify_type", 3);
                    notifier.showNotification(179910, title, ticker, ticker, R.drawable.update_screen_new_version, null, intent);
                }
            }
            // Notify type 3 is broadcast whether or not a notification was shown. The service
            // keeps running after this stage, unlike after the full download.
            sendNotifyType(3);
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding is refused, so the service runs only through start intents.
        return null;
    }

    /**
     * Handles the type-2 full download. Unlike the task-3 stage, its progress uses the whole 0 to
     * 100 range, and its end stops the service.
     */
    private class FullUpdateCallback implements UpdateDownloader.Callback
    {
        @Override
        public void onStart()
        {
            // Broadcasts notify type 4, then shows the bar at 0 with no 30% offset.
            sendNotifyType(4);
            if (progressNotifier != null)
            {
                progressNotifier.show(0);
            }
        }

        /**
         * Intentionally empty: per-file results of the full download are not rebroadcast.
         */
        @Override
        public void onFileDownloaded(SilentUpdateMessage message)
        {
        }

        @Override
        public void onFinished(ArrayList<SilentUpdateMessage> messageList,
                      int resultCode)
        {
            isFullUpdating = false;

            if (progressNotifier != null && progressNotifier.isShowing())
            {
                progressNotifier.cancel();
            }

            if (messageList != null)
            {
                for (SilentUpdateMessage message : messageList)
                {
                    if(!TextUtils.isEmpty(message.packageName) && message.packageName.equalsIgnoreCase("com.qihoo.magic.xposed"))
                    {
                        // A status of -1 sets the force flag, so the next type-2 start adds
                        // FORCE_APK_UPDATE_FULL.
                        if(message.statusCode == -1)
                        {
                            UpdatePrefs.setForceFullUpdate(true);
                        }
                        // Stored fields are overwritten only for matching messages. Nothing is
                        // cleared when none match, so the previous values remain.
                        UpdatePrefs.setVersionName(message.versionName);
                        UpdatePrefs.setFileSize(message.fileSize);
                        UpdatePrefs.setFileMd5(message.fileMd5);
                        UpdatePrefs.setPatchSize(message.patchSize);
                        UpdatePrefs.setPatchMd5(message.patchMd5);
                        UpdatePrefs.setDownloadUrl(message.downloadUrl);
                        UpdatePrefs.setVersionCode(message.versionCode);
                        UpdatePrefs.setSavePath(message.savePath);
                        UpdatePrefs.setStatusCode(message.statusCode);
                    }
                }
            }

            UpdatePrefs.setResultCode(resultCode);

            // Always uses notify type 5 and id 179911. The title stays null when no version is
            // stored, and the ticker depends on the stored MD5 matching the downloaded file.
            if (isNotifyNeeded && notifier != null)
            {
                String title = null;
                String virusVersion = UpdatePrefs.getVersionName();
                if (!TextUtils.isEmpty(virusVersion))
                {
                    title = context.getString(R.string.update_screen_notify_new_version_avail, context.getString(com.qihoo360.newssdk.R.string.app_name));
                }
                String size = UpdatePrefs.getMd5();
                String downloadedFilePath = UpdatePrefs.getDownloadedFilePath();
                String ticker = null;
                if (hasMatchingMd5(downloadedFilePath, size))
                {
                    ticker = context.getString(R.string.update_screen_notify_wifi_new_version);
                }
                else
                {
                    ticker = context.getString(R.string.update_screen_notify_new_version);
                }
                Intent intent = new Intent(context, UpdateScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("update_notify_type", 5);
                notifier.showNotification(179911, title, ticker, ticker, R.drawable.update_screen_new_version, null, intent);
            }

            // Notify type 6 marks the end. stopSelf then leads to onDestroy, which resets all
            // flags and releases every helper.
            sendNotifyType(6);
            stopSelf();
        }

        @Override
        public void onProgress(ArrayList<SilentUpdateMessage> messageList)
        {
            if (messageList != null)
            {
                long allSize = 0;
                long downloadSize = 0;
                for (SilentUpdateMessage message : messageList)
                {
                    // The patch size counts toward the total only once patch bytes have started
                    // arriving; before that the full file size is used.
                    if (message.patchDownloadedSize > 0 && message.patchSize > 0)
                    {
                        allSize += message.patchSize;
                    }
                    else
                    {
                        allSize += message.fileSize;
                    }
                    if (message.patchDownloadedSize > 0)
                    {
                        downloadSize += message.patchDownloadedSize;
                    }
                    else
                    {
                        downloadSize += message.downloadedSize;
                    }
                }
                if (allSize > 0)
                {
                    // Example: 3 MB of 12 MB gives 25, sent as-is after clamping to 0..100.
                    int precent = (int) (downloadSize * 100 / allSize);
                    if (precent < 0)
                    {
                        precent = 0;
                    }
                    if (precent > 100)
                    {
                        precent = 100;
                    }
                    sendDownloadProgress(5, precent, downloadSize, allSize);
                    if (progressNotifier != null && progressNotifier.isShowing())
                    {
                        progressNotifier.updateProgress(precent);
                    }
                }
            }
        }
    }

    /**
     * Progress for the full download, tagged with notify type 5 and the DOWNLOAD_PROGRESS extra
     * keys.
     */
    private void sendDownloadProgress(int notifyType, int progress, long downloadSize, long backupSize)
    {
        Intent intent = new Intent("com.qihoo.action.UPDATE_NOTIFY");
        intent.putExtra("com.qihoo.action.UPDATE_NOTIFY_EXTRA_TYPE", notifyType);
        intent.putExtra("com.qihoo.action.UPDATE_DOWNLOAD_PROGRESS", progress);
        intent.putExtra("com.qihoo.action.UPDATE_DOWNLOAD_PROGRESS_DOWNLOADSIZE", downloadSize);
        intent.putExtra("com.qihoo.action.UPDATE_DOWNLOAD_PROGRESS_ALLSIZE", backupSize);
        context.sendBroadcast(intent);
    }

    /**
     * Same action as sendDownloadProgress but with CHECK_PROGRESS keys, so receivers tell the two
     * stages apart by key and type.
     */
    private void sendCheckProgress(int notifyType, int progress, long downloadSize, long backupSize)
    {
        Intent intent = new Intent("com.qihoo.action.UPDATE_NOTIFY");
        intent.putExtra("com.qihoo.action.UPDATE_NOTIFY_EXTRA_TYPE", notifyType);
        intent.putExtra("com.qihoo.action.UPDATE_CHECK_PROGRESS", progress);
        intent.putExtra("com.qihoo.action.UPDATE_CHECK_PROGRESS_DOWNLOADSIZE", downloadSize);
        intent.putExtra("com.qihoo.action.UPDATE_CHECK_PROGRESS_ALLSIZE", backupSize);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the stage marker alone. The values used are 1 (check started), 3 (second stage
     * finished), 4 (full download started) and 6 (full download finished), while 2 and 5 come with
     * progress.
     */
    private void sendNotifyType(int notifyType)
    {
        Intent intent = new Intent("com.qihoo.action.UPDATE_NOTIFY");
        intent.putExtra("com.qihoo.action.UPDATE_NOTIFY_EXTRA_TYPE", notifyType);
        context.sendBroadcast(intent);
    }

    /**
     * Returns false for an empty path or MD5. Otherwise it computes the file's MD5 with
     * StringUtils.getFileMd5 and compares it to md5 ignoring case; an empty computed value also
     * yields false.
     */
    static boolean hasMatchingMd5(String filePath, String md5)
    {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(md5))
        {
            return false;
        }
        File file = new File(filePath);
        if (file != null)
        {
            String realMd5 = com.qihoo.plugin.StringUtils.getFileMd5(file);
            if (!TextUtils.isEmpty(realMd5) && realMd5.equalsIgnoreCase(md5))
            {
                return true;
            }
        }
        return false;
    }
}
