package com.dralerio.droidplugin.interfaces;

import android.app.Notification;
import android.os.IInterface;

/**
 * Asked whether a space app's notification is to be intercepted.
 */
public interface INotificationInterface extends IInterface {

    boolean isIntercept(String packageName, int id, String tag, Notification notification);
}
