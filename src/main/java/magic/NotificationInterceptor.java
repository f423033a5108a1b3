package magic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dralerio.droidplugin.interfaces.INotificationInterface;
import com.qihoo.lanrovex.LanroVex;

import java.lang.reflect.Field;

/**
 * Watches notifications from the one package compared below. Matching ones are forwarded as a
 * broadcast, and nothing is ever blocked.
 */
public class NotificationInterceptor extends Binder implements INotificationInterface {

    private static final String TAG = NotificationInterceptor.class.getSimpleName();

    @Override
    public boolean isIntercept(String packageName, final int id, String tag, Notification notify) {
        if (TextUtils.equals(packageName, "com.tencent.mm")) {
            try {
                // extras are read by reflection. A missing field or a null Bundle ends in the
                // catch below.
                final Field field = Class.forName("android.app.Notification").getDeclaredField("extras");
                final Object obj = field.get(notify);
                Bundle bundle = (Bundle) obj;
                String text = (String) bundle.get("android.text");
                if (!TextUtils.isEmpty(text)) {
                    PendingIntent itemClassPdgItent = notify.contentIntent;
                    if (NotificationTextMatcher.matches(text, itemClassPdgItent)) {
                        final Intent itent = new Intent("com.qihoo.magic.RECEIVE_NOTIFICATION");
                        itent.putExtra("luckymoney_notify", notify);
                        // The whole Notification is sent, so the receiver can use its
                        // contentIntent.
                        LanroVex.pluginManager().broadcastIntent(-2, itent, null, null, null, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        // Always returns false, so the notification is shown as usual.
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

}
