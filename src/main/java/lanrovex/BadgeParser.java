/*
 * Decodes vendor-specific badge signals into a BadgeInfo of package, class and count. The base
 * class answers null to every input, meaning "not a badge update". The factory returns one
 * subclass per detected ROM, and each subclass overrides only the input kind its launcher uses: an
 * intent action, a provider authority and method, or a MIUI notification field. Any other input
 * falls through to null. A caller therefore gets a non-null result only on the one channel the
 * current ROM uses.
 */
package lanrovex;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;

import magic.RomUtils;

class BadgeParser {
    static class BadgeInfo {
        /**
         * A plain holder whose fields are package-visible, so BadgeManager reads them directly.
         */
        String packageName;
        String className;
        int count;

        BadgeInfo(String packageName, String className, int count) {
            this.packageName = packageName;
            this.className = className;
            this.count = count;
        }
    }

    @Nullable
    BadgeInfo parseIntent(@Nullable Intent intent) {
        // Null is the no-match answer; BadgeManager then stores nothing and reports the input as
        // unhandled.
        return null;
    }

    @Nullable
    BadgeInfo parseProviderCall(String authority, String method, String arg, Bundle extras) {
        return null;
    }

    @Nullable
    BadgeInfo parseNotification(Notification notification) {
        return null;
    }

    static class BadgeParserFactory {
        @NonNull
        static BadgeParser create() {
            // The checks run in this order and the first match wins, so a ROM that passes two
            // checks gets the earlier parser. A device matching none gets the base parser, which
            // decodes nothing.
            if (RomUtils.isSamsung()) {
                return new BadgeUpdateParser();
            } else if (RomUtils.isOppo()) {
                return new AndroidBadgeParser();
            } else if (RomUtils.isVivo()) {
                return new LauncherBadgeParser();
            } else if (RomUtils.isHuawei()) {
                return new HuaweiBadgeParser();
            } else if (RomUtils.isXiaomi()) {
                return new MiuiBadgeParser();
            }
            return new BadgeParser();
        }
    }

    private static class LauncherBadgeParser extends BadgeParser {
        @Override
        public BadgeInfo parseIntent(@Nullable Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    String className = intent.getStringExtra("className");
                    // A missing notificationNum extra is stored as a count of 0 rather than
                    // ignored.
                    int notificationNum = intent.getIntExtra("notificationNum", 0);
                    return new BadgeInfo(packageName, className, notificationNum);
                }
            }
            return null;
        }

    }

    private static class HuaweiBadgeParser extends BadgeParser {
        @Override
        public BadgeInfo parseProviderCall(String authority, String method,
                                           String arg, Bundle extras) {
            if ("com.huawei.android.launcher.settings".equals(authority)
                    && "change_badge".equals(method)) {
                String packageName = extras.getString("package");
                String className = extras.getString("class");
                // The arg parameter is not read, and an absent badgenumber key yields 0.
                int count = extras.getInt("badgenumber");
                return new BadgeInfo(packageName, className, count);
            }
            return super.parseProviderCall(authority, method, arg, extras);
        }

    }

    private static class MiuiBadgeParser extends BadgeParser {
        private Field messageCountField;

        /**
         * The field is looked up once per parser. When the class or field is absent,
         * messageCountField stays null and parseNotification goes straight to the base result.
         */
        public MiuiBadgeParser() {
            try {
                Class<?> cls = Class.forName("android.app.MiuiNotification");
                messageCountField = cls.getDeclaredField("messageCount");
                messageCountField.setAccessible(true);
            } catch (ClassNotFoundException e) {
                //android.app.MiuiNotification only exist in miui system
            } catch (NoSuchFieldException e) {
                //not exist
            } catch (Exception e) {
                //not exist
            }
        }

        @Override
        public BadgeInfo parseNotification(Notification notification) {
            if (messageCountField != null) {
                try {
                    Class<?> notificationCls = notification.getClass();
                    // getDeclaredField searches only the notification's own runtime class, not its
                    // superclasses, and this field is read without setAccessible. A missing field,
                    // an inaccessible field or a null value lands in the catch blocks below, and
                    // the method falls back to null.
                    Field extraNotificationField = notificationCls.getDeclaredField("extraNotification");
                    Object extraNotification = extraNotificationField.get(notification);
                    // only the count is read; package and class name stay empty
                    int count = (Integer) messageCountField.get(extraNotification);
                    return new BadgeInfo(null, null, count);
                } catch (NoSuchFieldException e) {
                    //not exist
                } catch (IllegalAccessException e) {
                    //not exist
                } catch (Throwable e) {
                    //android.app.MiuiNotification only exist in miui system
                }
            }
            return super.parseNotification(notification);
        }

    }

    private static class AndroidBadgeParser extends BadgeParser {
        @Override
        public BadgeInfo parseProviderCall(String authority, String method,
                                           String arg, Bundle extras) {
            if ("com.android.badge".equals(authority)
                    && "setAppBadgeCount".equals(method)) {
                String className = extras.getString("app_shortcut_class_name");
                int count = extras.getInt("app_badge_count");
                // This call carries no package name, so only the class name and count reach the
                // caller.
                return new BadgeInfo(null, className, count);
            }
            return super.parseProviderCall(authority, method, arg, extras);
        }
    }

    private static class BadgeUpdateParser extends BadgeParser{
        @Override
        public BadgeInfo parseIntent(@Nullable Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(action)) {
                    String packageName = intent.getStringExtra("badge_count_package_name");
                    String className = intent.getStringExtra("badge_count_class_name");
                    // As with the launcher intent, an absent badge_count extra becomes 0.
                    int count = intent.getIntExtra("badge_count", 0);
                    return new BadgeInfo(packageName, className, count);
                }
            }
            return null;
        }
    }
}
