package com.qihoo360.mobilesafe.update;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.qihoo.magic.xposek.R;

/** The ongoing notice with the update's progress bar (0-100). */
public class UpdateProgressNotification {
    private static final int ID = 179912;

    private final Context context;
    private final NotificationManager manager;
    private boolean showing;

    public UpdateProgressNotification(Context context) {
        this.context = context;
        this.manager = UpdateNotifier.manager(context);
    }

    public void show(int progress) {
        showing = true;
        updateProgress(progress);
    }

    public boolean isShowing() {
        return showing;
    }

    public void updateProgress(int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UpdateNotifier.CHANNEL)
                .setSmallIcon(R.drawable.update_screen_new_version)
                .setContentTitle(context.getString(R.string.update_screen_upgrade_notification_title))
                .setOngoing(true)
                .setProgress(100, progress, false);
        manager.notify(ID, builder.build());
    }

    public void cancel() {
        showing = false;
        manager.cancel(ID);
    }
}
