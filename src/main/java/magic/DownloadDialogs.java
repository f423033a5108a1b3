/*
 * Starts downloads of apps described by AppDownloadInfo. The prompt methods pass defaults into
 * showDownloadPromptFull. That method checks the network type and then either shows a toast,
 * starts the download at once, or asks first through a confirm dialog. Each download runs on a new
 * thread through UpdateDownloader, and toasts are posted back through a main-looper Handler. On
 * success the file is copied to the info's local path and then installed as a plugin, handed to
 * the system installer, or left in place. downloadSilently does the same work on the caller's
 * thread, with no toasts and no system-installer fallback.
 */
package magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;
import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.xposek.R;

import java.io.File;

public class DownloadDialogs {
    private static final String TAG = DownloadDialogs.class.getSimpleName();

    public static void showDownloadPrompt(final Activity activity, final AppDownloadInfo appInfo,
            final View.OnClickListener confirm, final View.OnClickListener cancel) {
        // Default: no progress listener, no forced update, and install after download.
        showDownloadPromptFull(activity, appInfo, confirm, cancel, null, false, true);
    }

    public static void showDownloadPromptWithCallback(final Activity activity, final AppDownloadInfo appInfo,
            final View.OnClickListener confirm, final View.OnClickListener cancel, final UpdateDownloader.ProgressListener listener) {
        showDownloadPromptFull(activity, appInfo, confirm, cancel, listener, false, true);
    }

    /*
     * install: 下载后是否安装
     */
    public static void showDownloadPromptFull(final Activity activity, final AppDownloadInfo appInfo,
            final View.OnClickListener confirm, final View.OnClickListener cancel,
            final UpdateDownloader.ProgressListener listener, final boolean forceUpdate, final boolean install) {

        byte networkType = NetworkType.getNetworkType(DockerApplication.getAppContext());
        // A type of 99 only shows a failure toast and calls no listener. A type of 1 starts at
        // once without asking. Any other value needs confirmation first.
        if (networkType == 99) {
            Toast.makeText(DockerApplication.getAppContext(), R.string.clean_dialog_connect_network_failed, Toast.LENGTH_SHORT).show();
        } else if (networkType == 1) {
            if (install) {
                downloadAndInstall(appInfo, listener, forceUpdate);
            } else {
                downloadInBackground(appInfo, listener, forceUpdate);
            }
            if (confirm != null) {
                // On the immediate path, confirm receives a null view because no button was
                // clicked.
                confirm.onClick(null);
            }
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(activity, R.string.download_notwifi_title, R.string.download_notwifi_tips);
            // The dialog cannot be cancelled by back or an outside touch, and its option button is
            // hidden, so the user must pick confirm or cancel.
            dialog.setCancelable(false);
            dialog.getButtons().getButtonOption().setVisibility(View.GONE);

            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (install) {
                        downloadAndInstall(appInfo, listener, forceUpdate);
                    } else {
                        downloadInBackground(appInfo, listener, forceUpdate);
                    }
                    // Dismissal is skipped if the activity is no longer valid. The download has
                    // already started either way.
                    if (ActivityUtils.isActivityValid(activity)) {
                        dialog.dismiss();
                    }

                    if (confirm != null) {
                        confirm.onClick(v);
                    }
                }
            });
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (cancel != null) {
                        cancel.onClick(v);
                    }
                }
            });
            dialog.show();
        }
    }

    private static void downloadInBackground(final AppDownloadInfo appInfo,
            final UpdateDownloader.ProgressListener listener, final boolean forceUpdate) {
        // The Handler is bound to the main looper, so the worker thread can show toasts on the UI
        // thread.
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context appContext = DockerApplication.getAppContext();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, appContext.getString(R.string.start_download, appInfo.getName()), Toast.LENGTH_SHORT).show();
                    }
                });

                final UpdateDownloader updateDownloader = new UpdateDownloader(appContext, appInfo);
                if (listener != null) {
                    updateDownloader.setProgressListener(listener);
                }
                // Blocks this worker thread until the download finishes or fails.
                boolean isSuccess = updateDownloader.downloadUpdate(forceUpdate);
                if (!isSuccess) {
                    if (listener != null) {
                        // A progress of (0, 0) tells the listener that the download failed.
                        listener.onProgress(0, 0);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // errorMessage is read when the posted runnable runs. An empty message
                            // falls back to the generic failure string.
                            if (TextUtils.isEmpty(updateDownloader.errorMessage)) {
                                Toast.makeText(DockerApplication.getAppContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DockerApplication.getAppContext(), updateDownloader.errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        }).start();
    }

    private static void downloadAndInstall(final AppDownloadInfo appInfo,
            final UpdateDownloader.ProgressListener listener, final boolean forceUpdate) {
        final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context appContext = DockerApplication.getAppContext();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, appContext.getString(R.string.start_download, appInfo.getName()), Toast.LENGTH_SHORT).show();
                    }
                });

                final UpdateDownloader updateDownloader = new UpdateDownloader(appContext, appInfo);
                if (listener != null) {
                    updateDownloader.setProgressListener(listener);
                }
                boolean isSuccess = updateDownloader.downloadUpdate(forceUpdate);
                if (isSuccess) {
                    String apkFile = updateDownloader.getDownloadPath();

                    // The downloaded file is copied to the info's local path, and that copy is
                    // what gets installed or opened.
                    File curFile = new File(appInfo.getLocalPath());
                    FileUtils.copyFile(new File(apkFile), curFile);
                    if (appInfo.isInstallable()) {

                        File cache = new File(appContext.getFilesDir(), "Update");
                        String cachedApk = PluginHelper.getCachedPlugin(appContext, curFile.getPath(), cache, appInfo.getName());
                        // A cached plugin path from PluginHelper is preferred. Otherwise the
                        // copied file is installed directly.
                        String installPath = cachedApk != null ? cachedApk : curFile.getPath();
                        Log.i(TAG, "will install:" + installPath);
                        UserPluginHelper.installPluginWithCallback(appContext, installPath, new IPackageInstallCallback() {
                            @Override
                            public void onStarted(String packageName) {
                                Log.i(TAG, "onStarted:" + packageName);
                            }

                            @Override
                            public void onProgress(String packageName, int progress) {
                                Log.d(TAG, "onProgress:" + packageName + "->" + progress);
                            }

                            @Override
                            public void onFinished(final String packageName, final boolean success) {
                                Log.i(TAG, "onFinished:" + packageName + "->" + success);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DockerApplication.getAppContext(), success ?
                                                R.string.toolbox_install_success : R.string.toolbox_install_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }

                            @Override
                            public IBinder asBinder() {
                                return null;
                            }
                        });
                        // This toast is posted as soon as installPluginWithCallback returns,
                        // separate from the result toast in onFinished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DockerApplication.getAppContext(),
                                        R.string.toolbox_apk_success,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Intent intent = new Intent();
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(
                                Uri.fromFile(curFile),
                                "application/vnd.android.package-archive");
                        DockerApplication.getAppContext().startActivity(intent);
                    }
                }  else {
                    if (listener != null) {
                        listener.onProgress(0, 0);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(updateDownloader.errorMessage)) {
                                Toast.makeText(DockerApplication.getAppContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DockerApplication.getAppContext(), updateDownloader.errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Runs on the calling thread and blocks it until the download completes. It forces the update
     * through setForceUpdate(true) and then calls startDownload. The file is installed only when
     * it is installable and install is true. Otherwise it is only copied to the local path, and
     * the system installer is never launched.
     */
    public static void downloadSilently(final AppDownloadInfo appInfo,
            final UpdateDownloader.ProgressListener listener, final boolean install) {
        final Context appContext = DockerApplication.getAppContext();
        final UpdateDownloader updateDownloader = new UpdateDownloader(appContext, appInfo);
        if (listener != null) {
            updateDownloader.setProgressListener(listener);
        }
        updateDownloader.setForceUpdate(true);
        boolean isSuccess = updateDownloader.startDownload();
        if (isSuccess) {
            String apkFile = updateDownloader.getDownloadPath();

            File curFile = new File(appInfo.getLocalPath());
            FileUtils.copyFile(new File(apkFile), curFile);
            if (appInfo.isInstallable() && install) {

                File cache = new File(appContext.getFilesDir(), "Update");
                String cachedApk = PluginHelper.getCachedPlugin(appContext, curFile.getPath(), cache, appInfo.getName());
                String installPath = cachedApk != null ? cachedApk : curFile.getPath();
                Log.i(TAG, "will install:" + installPath);
                UserPluginHelper.installPluginWithCallback(appContext, installPath, new IPackageInstallCallback() {
                    @Override
                    public void onStarted(String packageName) {
                        Log.i(TAG, "onStarted:" + packageName);
                    }

                    @Override
                    public void onProgress(String packageName, int progress) {
                        Log.d(TAG, "onProgress:" + packageName + "->" + progress);
                    }

                    @Override
                    public void onFinished(final String packageName, final boolean success) {
                        // The install result is only logged. The caller gets no signal of install
                        // success or failure.
                        Log.i(TAG, "onFinished:" + packageName + "->" + success);
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            }
        } else {
            if (listener != null) {
                // A download failure is reported only through the listener as (0, 0). Without a
                // listener it is silent.
                listener.onProgress(0, 0);
            }
        }
    }
}
