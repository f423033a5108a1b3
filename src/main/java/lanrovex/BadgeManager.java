/*
 * Turns launcher badge signals from an app (a broadcast intent, a content-provider call or a
 * notification) into a stored badge count. One lazily created instance holds a single BadgeParser
 * picked for the device ROM, and each handle method asks that parser to decode its own kind of
 * input. On a match the count is written through PackageManagerHolder under the id from
 * DockerClient.getVuid() and true is returned; otherwise nothing is stored and false is returned.
 */
package lanrovex;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.dralerio.droidplugin.client.DockerClient;
import com.dralerio.droidplugin.pm.PackageManagerHolder;
import com.dralerio.helper.Log;

public class BadgeManager {
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile BadgeManager instance;
    private final BadgeParser parser;
    private static final String TAG = BadgeManager.class.getSimpleName();

    private BadgeManager() {
        // The parser is chosen once, when the singleton is built, and is kept for the life of the
        // instance.
        parser = BadgeParser.BadgeParserFactory.create();
    }

    public static BadgeManager getInstance() {
        if (instance == null) {
            synchronized (BadgeManager.class) {
                if (instance == null) {
                    instance = new BadgeManager();
                }
            }
        }

        return instance;
    }

    public boolean handleBroadcast(Intent intent) {
        boolean handle = false;
        BadgeParser.BadgeInfo badge;
        if ((badge = parser.parseIntent(intent)) != null) {
            Log.d(TAG, "broadcast badge number " + badge.packageName + ", " +
                    badge.className + ", " + badge.count);
            // Package or class name can be null here when the intent lacks that extra, and it is
            // passed on as is.
            PackageManagerHolder.getInstance().setBadgeCount(DockerClient.getVuid(), badge.packageName, badge.className, badge.count);
            handle = true;
        }
        return handle;

    }

    public boolean handleProviderCall(String authority, String method, String arg, Bundle extras) {
        boolean handle = false;
        BadgeParser.BadgeInfo badge;
        if ((badge = parser.parseProviderCall(authority, method, arg, extras)) != null) {
            Log.d(TAG, "provider call badge number " + badge.packageName + ", " +
                    badge.className + ", " + badge.count);
            PackageManagerHolder.getInstance().setBadgeCount(DockerClient.getVuid(), badge.packageName, badge.className, badge.count);
            handle = true;
        }
        return handle;
    }

    public boolean handleNotification(Notification notification) {
        boolean handle = false;
        BadgeParser.BadgeInfo badge;
        if ((badge = parser.parseNotification(notification)) != null) {
            Log.d(TAG, "notification badge number " + badge.packageName + ", " +
                    badge.className + ", " + badge.count);
            PackageManagerHolder.getInstance().setBadgeCount(DockerClient.getVuid(), badge.packageName, badge.className, badge.count);
            handle = true;
        }
        return handle;
    }
}
