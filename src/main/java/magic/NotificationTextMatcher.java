package magic;

import android.app.Notification;
import android.app.PendingIntent;

import com.dralerio.droidplugin.PluginApplication;

/**
 * Whether a chat app notification's text and content intent are the kind the red-envelope helper
 * watches for: the same rule as its accessibility handler applies to that app.
 */
public final class NotificationTextMatcher {
    private NotificationTextMatcher() {
    }

    public static boolean matches(String text, PendingIntent contentIntent) {
        Notification notification = new Notification();
        notification.tickerText = text;
        notification.contentIntent = contentIntent;
        return EnvelopeAccessibilityHandler.matchesNotificationPattern(PluginApplication.getAppContext(), "com.tencent.mm", text, notification);
    }
}
