package com.dralerio.droidplugin.interfaces;

import android.app.Notification;

/**
 * Asked whether a space app's notification is to be intercepted.
 */
public interface INotificationInterface {

    boolean isIntercept(String packageName, int id, String tag, Notification notification);
}
