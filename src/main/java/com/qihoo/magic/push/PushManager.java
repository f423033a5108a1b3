/*
 * Presents the push configuration to the user: showNotify posts the notice as a custom-layout
 * notification, and showDialog shows the promotion as a confirm dialog. Both choose an action by
 * type: type 3 means a plugin activity named by package and class, and other types use an intent
 * from buildIntent. Notification taps go through a PendingIntent to PushTransferService, which
 * performs the launch. A receiver on the application context cancels the posted notification when
 * the plugin package it targets is reported removed.
 */
package com.qihoo.magic.push;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.UserPluginHelper;
import com.qihoo.magic.dialog.ConfirmCancelDialog;
import com.qihoo.magic.xposek.R;

import java.io.File;

import magic.PluginLauncher;
import magic.StatisticsReporter;

public class PushManager {

    private static final String TAG = ReleaseConfig.forceInternational
            ? "PushManager" : PushManager.class.getSimpleName();

    private Context context;
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder notificationBuilder;

    /**
     * Package of the plugin that the current notification launches; removals are compared against
     * it, and it stays null until a plugin-type notice is shown.
     */
    private String pluginPackage = null;
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            if(ReleaseConfig.forceInternational) {
                Log.d(TAG, "onReceive: action = " + intent.getAction());
            }

            // The removed package arrives as the data URI's scheme-specific part, so
            // "package:com.example.app" yields com.example.app; missing data throws and is caught
            // below.
            if("com.dralerio.doirplugin.PACKAGE_REMOVED".equals(intent.getAction())) {
                try{
                    String removedPkg = intent.getData().getSchemeSpecificPart();
                    if(ReleaseConfig.forceInternational) {
                        Log.d(TAG, "onReceive: removed pkg = " + removedPkg);
                    }
                    if(!TextUtils.isEmpty(removedPkg) && removedPkg.equals(pluginPackage)) {
                        cancelNotification();
                    }
                } catch (Exception e) {
                    if(ReleaseConfig.forceInternational) {
                        Log.e(TAG, "onReceive: ", e);
                    }
                }
            }
        }
    };

    /**
     * Registers the removal receiver on the application context, so it is not tied to any
     * Activity's lifetime.
     */
    public PushManager(){
        context = DockerApplication.getAppContext();
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(DockerApplication.getAppContext());
        registerReceiver2();
    }

    public void showNotify(){
        com.dralerio.helper.Log.d(TAG, "start to show notify");
        PushConfig.Notice notify = PushConfig.getInstance().getNotice();
        if(notify != null){
            RemoteViews notifyRemoteView = new RemoteViews(DockerApplication.getAppContext().getPackageName(),
                    R.layout.push_notify_layout);
            notifyRemoteView.setTextViewText(R.id.notifytitle, notify.title);
            notifyRemoteView.setTextViewText(R.id.notifytext, notify.content);
            // The custom icon is used only if the file that the config loader caches under the
            // URL's last path segment already exists; otherwise the layout's image is left
            // unchanged.
            if(notify.customizeIcon && !TextUtils.isEmpty(notify.iconUrl)) {
                String base = null;
                try{
                    base = notify.iconUrl.substring(notify.iconUrl.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(base)){
                    File file = new File(DockerApplication.getAppContext().getFilesDir(), base);
                    if(file.exists()) {
                        notifyRemoteView.setImageViewBitmap(R.id.notifyimage, BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                }
            }

            notificationBuilder
                    .setContentTitle(notify.title)
                    .setContentText(notify.content)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.app_icon);
            
            notificationBuilder.setContent(notifyRemoteView);
            Intent transferIntent = new Intent(context, PushTransferService.class);
            // Type 3 launches a plugin activity; any other type needs buildIntent to return an
            // intent, or nothing is posted.
            boolean isPluginType = notify.type == 3;
            transferIntent.putExtra("IS_PLUGIN", isPluginType);
            if(isPluginType){
                // A plugin notice is posted only when both package and class are set and the
                // plugin's state is 2; otherwise the method returns without a notification.
                if(TextUtils.isEmpty(notify.plugin)
                        || TextUtils.isEmpty(notify.dest)){
                    return;
                }

                if(UserPluginHelper.getPluginState(DockerApplication.getAppContext(), notify.plugin)
                        != 2) {
                    return;
                }

                // Remembered so that removal of this package cancels the notification.
                pluginPackage = notify.plugin;
                registerReceiver2();

                transferIntent.putExtra("PLUGIN_PKG", notify.plugin);
                transferIntent.putExtra("PLUGIN_CLS", notify.dest);
            }else{
                Intent realIntent = buildIntent(notify.type, notify.dest, notify.url, notify.title);
                if(realIntent == null) {
                    StatisticsReporter.reportSimpleEvent("push_notify_failed");
                    return;
                }
                transferIntent.putExtra("REAL_INTENT", realIntent);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the latest notice's target wins.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context,
                    0,
                    transferIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.getNotification().flags|= Notification.FLAG_AUTO_CANCEL;
            if(pendingIntent != null) {
                StatisticsReporter.reportSimpleEvent("push_notify_show");
                notificationBuilder.setContentIntent(pendingIntent);
                // A fixed id makes each new notice replace the previous one and lets
                // cancelNotification remove it.
                notificationManager.notify(179912, notificationBuilder.build());
                PushRecord.onNotifyShown();
            }
        } else {
            com.dralerio.helper.Log.d(TAG, "notify is null");
        }
    }

    /**
     * Returns the dialog it showed, or null when there is no promotion, or when a plugin promotion
     * lacks its package or class or its plugin is not in state 2.
     */
    public Dialog showDialog(final Context context){
        ConfirmCancelDialog dialog = null;
        final PushConfig.Promotion promotion = PushConfig.getInstance().getPromotion();
        if(promotion == null){
            return null;
        }
        boolean isPluginType = promotion.type == 3;
        if(isPluginType && (TextUtils.isEmpty(promotion.plugin)
                || TextUtils.isEmpty(promotion.dest)
                || UserPluginHelper.getPluginState(DockerApplication.getAppContext(), promotion.plugin)
                != 2)){ // 没有安装
            return null;
        }

        // Type 0 is informational: no cancel label is passed, and confirming only dismisses.
        if(promotion.type == 0){
            final ConfirmCancelDialog confirmDialog = new ConfirmCancelDialog(context, promotion.content, promotion.title,
                    promotion.ok, null);
            dialog = confirmDialog;
            dialog.setListener(new ConfirmCancelDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    confirmDialog.dismiss();
                }
            });

        } else {
            final ConfirmCancelDialog confirmDialog = new ConfirmCancelDialog(context, promotion.content,
                    promotion.title, promotion.ok, promotion.cancel);
            dialog = confirmDialog;
            // For plugin promotions, confirming launches the plugin activity through the
            // application context.
            if(isPluginType){
                dialog.setListener(new ConfirmCancelDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        PluginLauncher.startAppActivity(DockerApplication.getAppContext(),
                                promotion.plugin,
                                promotion.dest,
                                null);
                    }
                });
            } else {
                // The intent is built once, when the dialog is created; if it is null, confirming
                // only reports the click and dismisses.
                final Intent intent = buildIntent(promotion.type, promotion.dest, promotion.url, promotion.title);
                dialog.setListener(new ConfirmCancelDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        StatisticsReporter.reportSimpleEvent("push_dialog_btn_ok_click");
                        if(intent != null){
                            context.startActivity(intent);
                        }
                        confirmDialog.dismiss();
                    }
                });
            }

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    confirmDialog.dismiss();
                }
            });
        }

        if(dialog != null) {
            StatisticsReporter.reportSimpleEvent("push_dialog_show");
            dialog.show();
            PushRecord.onDialogShown();
        }
        return dialog;
    }
    
    /**
     * Type 1 loads dest as a class name from this app's class loader and returns an explicit
     * intent to it. Type 2 opens url in BrowserActivity, titled when a title is given. Any other
     * type, a null argument for the chosen type, or an unknown class gives null; type 1 with a
     * class that does not exist, for example, logs and returns null.
     */
    public Intent buildIntent(int type, String dest, String url, String title){
        if(type == 1 && dest != null){
            try {
                Class<?> cls = context.getClassLoader().loadClass(dest);
                return new Intent(context, cls);
            } catch (ClassNotFoundException e) {
                com.dralerio.helper.Log.e(TAG, "", e.getMessage());
            }
        } else if(type == 2 && url != null){
            Uri uri = Uri.parse(url);
            Intent realIntent = new Intent(context, BrowserActivity.class);
            realIntent.setData(uri);
            realIntent.putExtra("handle_back_button", true);
            if(!TextUtils.isEmpty(title)){
                realIntent.putExtra("title_name", title);
            }
            return realIntent;
        }
        return null;
    }

    private void registerReceiver2() {
        if(ReleaseConfig.forceInternational) {
            Log.d(TAG, "registerPushCancelRegister: ");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralerio.doirplugin.PACKAGE_REMOVED");
        // A filter with a data scheme only matches intents whose data URI uses that scheme, so
        // broadcasts without a package: URI are not delivered.
        filter.addDataScheme("package");
        DockerApplication.getAppContext().registerReceiver(packageRemovedReceiver, filter);
    }

    private void cancelNotification() {
        if(ReleaseConfig.forceInternational) {
            Log.d(TAG, "cancelPushNotification: ");
        }
        // Cancels by the same fixed id used when posting.
        if(notificationManager != null) {
            notificationManager.cancel(179912);
        }
    }

}
