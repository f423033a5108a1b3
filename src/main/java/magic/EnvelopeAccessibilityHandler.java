/*
 * Watches accessibility events for red-envelope notifications from three messaging and payment
 * packages, opens the matching chat through the notification's PendingIntent, then reads the
 * window that opens to record whether money was received. Notification events pass a chain of
 * checks in handleNotificationEvent: platform support, feature switch, regex match, phone state,
 * idle status, mute window, per-app switch and screen state. When all pass, the shared
 * EnvelopeStatus is set to statusOpening and the content intent is fired. Window-state events go
 * to openPacket2 only while that state holds; it looks for success or failure keywords, parses the
 * amount, stores a row, shows a toast and resets the status to idle. Broadcasts with action
 * HONGBAO_FROM_ROMAD and a numeric type report each step, and Prefs supplies every switch, pattern
 * and counter.
 */
package magic;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvelopeAccessibilityHandler {
    /**
     * Regex text decoded from the stored alipay pattern preference. matchesNotificationPattern
     * overwrites this static on each call, so it holds the pattern used by the most recent check.
     */
    public static String alipayPattern = "";
    public static String alipayPatternDefault = "Lioo5Zyo576k6IGK5Lit5Y+R5LqG5LiA5Liq57qi5YyFfOWPkeadpeS4gOS4que6ouWMhSkk";
    public static String wechatPattern = "";
    public static String wechatPatternDefault = "KC4rPykoOlxzKXsxfVxb5b6u5L+h57qi5YyFXF0uKz8=";
    /**
     * Intent extra name read from the chat's PendingIntent in matchesNotificationPattern. Each
     * call replaces it with the stored preference, using the current value as the default.
     */
    public static String wechatExtraKey = "MainUI_User_Last_Msg_Type";
    /**
     * Expected value of that extra, compared through toString(). A different value rejects the
     * notification, while a missing extra lets it through.
     */
    public static String wechatExtraValue = "436207665";
    /**
     * Decoded qq regex, refreshed from Prefs on every matchesNotificationPattern call like the
     * other two patterns.
     */
    public static String qqPattern = "";
    public static String qqPatternDefault = "XFtRUee6ouWMhVxdKC4qPykk";
    /**
     * These ids are the keys of packageIdNames and the "appId" values in broadcasts.
     * insertEnvelopeRecord repeats 1, 3 and 5 by hand, so all three must stay in step. The map is
     * static and rebuilt by each constructor.
     */
    public static Map<String, Integer> packageAppIds;
    /**
     * Status values held by EnvelopeStatus. The idle state 0 is written as a bare literal
     * everywhere in this class.
     */
    private final int statusNotified = 1;
    /**
     * Set when a notification's content intent is sent. While status reads this value,
     * window-state events are forwarded to openPacket2.
     */
    private final int statusOpening = 2;
    private final String shareDialogActivityName = "com.qihoo360.mobilesafe.paysafe.hongbao.OpenShareDialogActivity";
    /**
     * The Base64 texts below are decoded once in the constructor into the static field of the same
     * role. Each encoded array must have the same length as its static counterpart, or the
     * constructor's index runs past the end of the static array.
     */
    private final String wechatMarkerEncoded = "W+W+ruS/oee6ouWMhV0=";
    private final String[] wechatKeywordsEncoded = new String[]{
        "5bey5a2Y5YWl6Zu26ZKx77yM5Y+v55u05o6l6L2s6LSm",
        "5bey5a2Y5YWl6Zu26ZKx77yM5Y+v55u05o6l5raI6LS5",
        "5bey5a2Y5YWl6Zu26ZKx77yM5Y+v55u05o6l5o+Q546w",
        "5bey5a2Y5YWl6Zu26ZKx77yM5Y+v55So5LqO5Y+R57qi5YyF",
    };
    /**
     * Failure keywords are checked with checkAll true in openPacket2, so every entry must appear
     * on screen before a miss is recorded.
     */
    private final String[] wechatFailKeywordsEncoded = new String[]{
        "5omL5oWi5LqG77yM57qi5YyF5rS+5a6M5LqG",
        "55yL55yL5aSn5a6255qE5omL5rCU",
    };
    private final String alipayMarkerEncoded = "5Y+R5p2l5LiA5Liq57qi5YyF";
    private final String alipayAltMarkerEncoded = "5Zyo576k6IGK5Lit5Y+R5LqG5LiA5Liq57qi5YyF";
    /**
     * Success keywords are checked with checkAll false, so any one entry on screen is enough.
     */
    private final String[] alipayKeywordsEncoded = new String[]{
        "5bey5a2Y5YWl5L2Z6aKd",
    };
    private final String[] alipayFailKeywordsEncoded = new String[]{
        "5p2l5pma5LqG77yM57qi5YyF5bey6aKG5a6M",
        "55yL55yL5pyL5Y+L5omL5rCU",
    };
    private final String qqMarkerEncoded = "W1FR57qi5YyFXQ==";
    private final String[] qqKeywordsEncoded = new String[]{
        "5bey5a2Y5YWl5L2Z6aKd",
    };
    private final String[] qqFailKeywordsEncoded = new String[]{
        "5p2l5pma5LiA5q2l77yM57qi5YyF6KKr6aKG5a6M5LqG",
    };
    private final String openButtonText = "领取红包";
    private final String openButtonAltText = "拆红包";
    private final String confirmButtonText = "确定";
    /**
     * Unit suffix searched for in the result window; the TextView just before it holds the amount.
     * showResultToast also appends it to a positive amount.
     */
    private final String yuanUnit = "元";
    /**
     * Toast pieces combined by showResultToast: this prefix goes with either oneEnvelopeText or an
     * amount and unit, while missedEnvelopeText is shown on its own.
     */
    private final String toastPrefix = "安全助手帮您抢到";
    private final String oneEnvelopeText = "一个红包";
    private final String missedEnvelopeText = "真可惜，红包被抢光了";
    /**
     * Sound file looked up directly under the external storage root by playNotificationSound.
     */
    private final String ringtoneFileName = "goldfallen.mp3";
    /**
     * The decoded marker and keyword holders are static, so each constructor call rewrites them in
     * place. The array sizes are fixed here and must match the encoded arrays.
     */
    private static String wechatMarker = "";
    private static final String[] wechatKeywords = new String[]{"", "", "", ""};
    private static final String[] wechatFailKeywords = new String[]{"", ""};
    private static String alipayMarker = "";
    private static String alipayAltMarker = "";
    private static final String[] alipayKeywords = new String[]{""};
    private static final String[] alipayFailKeywords = new String[]{"", ""};
    private static String qqMarker = "";
    private static final String[] qqKeywords = new String[]{""};
    private static final String[] qqFailKeywords = new String[]{""};
    /**
     * Registered for PHONE_STATE broadcasts in the constructor. handleNotificationEvent asks it
     * whether the phone is busy before opening anything.
     */
    EnvelopePhoneStateReceiver phoneStateReceiver = new EnvelopePhoneStateReceiver();
    private Context context;
    private AccessibilityService service;
    /**
     * Maps an app id back to its package name. It mirrors packageAppIds except for the entry with
     * id 0.
     */
    private Map<Integer, String> packageIdNames;
    /**
     * The one state shared by notification handling and window handling. handleNotificationEvent
     * only starts a run when it reads 0, and onAccessibilityEvent forwards window events only
     * while it reads statusOpening.
     */
    private EnvelopeStatus status = new EnvelopeStatus();
    /**
     * Readable names for the accessibility event type constants, keyed by each constant's value.
     */
    private Map<Integer, String> eventTypeNames;

    /**
     * Builds the lookup maps, decodes all keyword texts and registers the phone-state receiver, so
     * it must finish before any event is handled. The stored context is the application context,
     * and the receiver is registered on it.
     */
    public EnvelopeAccessibilityHandler(AccessibilityService service) {
        this.service = service;
        context = service.getApplicationContext();
        packageIdNames = new HashMap<Integer, String>();
        packageIdNames.put(3, "com.tencent.mm");
        packageIdNames.put(4, "com.sina.weibo");
        packageIdNames.put(1, "com.eg.android.AlipayGphone");
        packageIdNames.put(2, "com.qihoo.appstore");
        packageIdNames.put(5, "com.tencent.mobileqq");

        packageAppIds = new HashMap<String, Integer>();
        packageAppIds.put("com.qihoo360.mobilesafe", 0);
        packageAppIds.put("com.tencent.mm", 3);
        packageAppIds.put("com.eg.android.AlipayGphone", 1);
        packageAppIds.put("com.sina.weibo", 4);
        packageAppIds.put("com.qihoo.appstore", 2);
        packageAppIds.put("com.tencent.mobileqq", 5);

        eventTypeNames = new HashMap<Integer, String>();
        eventTypeNames.put(AccessibilityEvent.TYPE_VIEW_CLICKED, "TYPE_VIEW_CLICKED");
        eventTypeNames.put(AccessibilityEvent.TYPE_VIEW_FOCUSED, "TYPE_VIEW_FOCUSED");
        eventTypeNames.put(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "TYPE_VIEW_TEXT_CHANGED");
        eventTypeNames.put(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "TYPE_WINDOW_STATE_CHANGED");
        eventTypeNames.put(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "TYPE_NOTIFICATION_STATE_CHANGED");
        eventTypeNames.put(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "TYPE_WINDOW_CONTENT_CHANGED");
        eventTypeNames.put(AccessibilityEvent.TYPE_VIEW_SCROLLED, "TYPE_VIEW_SCROLLED");
        eventTypeNames.put(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, "TYPE_VIEW_TEXT_SELECTION_CHANGED");

        // Decoding uses Base64.DEFAULT and the platform default charset. The resulting strings are
        // what the node-text searches look for.
        wechatMarker = new String(Base64.decode(wechatMarkerEncoded, Base64.DEFAULT));

        // index is reset before each loop so that each static array is filled from position 0 in
        // encoded order.
        int index = 0;
        for (String keyword : wechatKeywordsEncoded) {
            wechatKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }
        index = 0;
        for (String keyword : wechatFailKeywordsEncoded) {
            wechatFailKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }
        alipayMarker = new String(Base64.decode(alipayMarkerEncoded, Base64.DEFAULT));
        alipayAltMarker = new String(Base64.decode(alipayAltMarkerEncoded, Base64.DEFAULT));

        index = 0;
        for (String keyword : alipayKeywordsEncoded) {
            alipayKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }
        index = 0;
        for (String keyword : alipayFailKeywordsEncoded) {
            alipayFailKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }
        qqMarker = new String(Base64.decode(qqMarkerEncoded, Base64.DEFAULT));

        index = 0;
        for (String keyword : qqKeywordsEncoded) {
            qqKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }
        index = 0;
        for (String keyword : qqFailKeywordsEncoded) {
            qqFailKeywords[index++] = new String(Base64.decode(keyword, Base64.DEFAULT));
        }

        // This registers the receiver on every construction, because phoneStateReceiver is a
        // per-instance field.
        context.registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    /**
     * Entry point for all events: notification events may start a run, and window-state events
     * continue one. Any exception from either path is logged here and dropped, and status keeps
     * whatever value it had when the exception was thrown.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Logger.debug("n", "200");
        try {
            switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                handleNotificationEvent(event);
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            	// getStatus may itself reset to 0 when the opening state is older than 10 s. In
            	// that case the window event is ignored.
            	if (status.getStatus() == statusOpening) {
                    openPacket2(event);
                }
            	break;
            }
        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "", e);
        }
    }

    /**
     * Runs the checks in a fixed order and returns at the first one that fails. Only when all pass
     * does it set status to statusOpening, fire the notification's content intent, report the
     * status and send a type 1 broadcast. The order matters: some checks write Prefs (the
     * last-notification time, the per-app pop counters) even when the notification is dropped
     * later.
     */
    public void handleNotificationEvent(AccessibilityEvent event) {
    	Logger.debug("n", "210");
        if (event == null || event.getPackageName() == null) {
            return;
        }

        Logger.debug("EnvelopeAccessibility", "identifyPacket()");
        // For a notification event the parcelable data is the Notification itself. Without it
        // there is no content intent to fire.
        Parcelable parcelable = event.getParcelableData();
        Notification notification;
        if (parcelable == null) {
            Logger.debug("EnvelopeAccessibility", "notification null");
            return;
        }

        // event.getText() is a List, so msg is its bracketed toString form; a single entry abc
        // becomes [abc]. The alipay branch of matchesNotificationPattern matches against this
        // form.
        String msg = event.getText().toString();
        String packageName = event.getPackageName().toString();
        Logger.debug("EnvelopeAccessibility", "notificatioin text : " + msg);

        if (msg != null) {
            // When isServiceSupported returns true (SDK 18 or higher with the version asset
            // present), this handler returns without acting on the notification.
            if (isServiceSupported(context)) {
                Logger.debug("EnvelopeAccessibility", "notification should be running, ignore accService");
                return;
            }

            // check if hongbao function is enable
            if (!isHongbaoFunctionOn()) {
                Logger.debug("EnvelopeAccessibility", "hongbao function switch off");
                return;
            }

            // check the notification pattern of the app
            notification = (Notification) parcelable;
            if (!matchesNotificationPattern(context, packageName, msg, notification)) {
                Logger.debug("EnvelopeAccessibility", "no app notification key word and return");
                return;
            }
            
        	Logger.debug("n", "219");

            // Records when the last matching notification arrived for the app. This happens before
            // the busy, idle, mute and per-app checks, so the time is stored even if the
            // notification is dropped afterwards. timeKey is always set here, because
            // matchesNotificationPattern rejects every other package.
            String timeKey = "";
            if (packageName.equals("com.tencent.mm")) {
                timeKey = Prefs.lastWechatTimeKey;
            } else if (packageName.equals("com.eg.android.AlipayGphone")) {
                timeKey = Prefs.lastAlipayTimeKey;
            } else if (packageName.equals("com.tencent.mobileqq")) {
                timeKey = Prefs.lastQqTimeKey;
            }
            Prefs.putLong(context, timeKey, System.currentTimeMillis());

            // ignore if phone is busy
            if (phoneStateReceiver.isPhoneBusy2(context)) {
                Logger.debug("EnvelopeAccessibility", "phone is busy and return");
                return;
            }
            // Only one envelope is handled at a time. A second notification that arrives while a
            // run is open, within the 10 s timeout, is dropped and not queued.
            if (EnvelopeAccessibilityHandler.this.status.getStatus() != 0) {
                // ignore if there's process running
                Logger.debug("EnvelopeAccessibility", "current EnvelopeAccessibility busy processing other status, igore this one and return");
                return;
            }
            // check if in mute time interval
            if (isInMuteInterval(System.currentTimeMillis())) {
                Logger.debug("EnvelopeAccessibility", "in mute time interval and return");
                return;
            }

            // check if notification ignored
            if (isNotificationIgnored(packageName)) {
                Logger.debug("EnvelopeAccessibility", "ignore notification");
                return;
            }

        	Logger.debug("n", "220");
            // Three screen cases: screen off sends the intent and reports unlock 1; screen on and
            // unlocked sends it with unlock 0; screen on and locked does nothing.
            if (!isScreenOn2()) {
                Logger.debug("EnvelopeAccessibility", "screen off");
                if (isRingSwitchOn()) {
                    ringIfEnabled(packageName);
                    Logger.debug("EnvelopeAccessibility", "ring ...");
                }
                try {
                    // Status is set before send() so that the window-state event raised by the
                    // opened activity already sees statusOpening. sender is fixed to "-1" because
                    // the notification supplies no sender.
                    EnvelopeAccessibilityHandler.this.status.setStatus(EnvelopeAccessibilityHandler.this.statusOpening);
                    EnvelopeAccessibilityHandler.this.status.sender = "-1";
                    EnvelopeAccessibilityHandler.this.status.packageName = packageName;
                    notification.contentIntent.send();
                    Logger.debug("EnvelopeAccessibility", "notification intent sent");

                    Logger.debug("n", "221");
                    DeviceUtil.reportStatus(service.getApplicationContext(), "", "", packageName, "-1", "-1");

                    // Broadcast type 1 announces that a notification was opened. appId comes from
                    // packageAppIds, for example 5 for com.tencent.mobileqq.
                    Intent i = new Intent();
                    i.setAction("HONGBAO_FROM_ROMAD");
                    i.putExtra("type", 1);
                    i.putExtra("appId", packageAppIds.get(packageName));
                    i.putExtra("unlock", 1);
                    context.sendBroadcast(i);
                } catch (PendingIntent.CanceledException e) {
                    Logger.error("EnvelopeAccessibility", "", e);
                }
            } else if (!isScreenLocked()) {
                Logger.debug("EnvelopeAccessibility", "screen on");
                try {
                    if (isRingSwitchOn()) {
                        ringIfEnabled(packageName);
                        Logger.debug("EnvelopeAccessibility", "ring ...");
                    }
                    EnvelopeAccessibilityHandler.this.status.setStatus(EnvelopeAccessibilityHandler.this.statusOpening);
                    EnvelopeAccessibilityHandler.this.status.sender = "-1";
                    EnvelopeAccessibilityHandler.this.status.packageName = packageName;
                    notification.contentIntent.send();
                    Logger.debug("EnvelopeAccessibility", "notification intent sent");

                    Logger.debug("n", "223");
                    DeviceUtil.reportStatus(service.getApplicationContext(), "", "", packageName, "-1", "-1");

                    Intent i = new Intent();
                    i.setAction("HONGBAO_FROM_ROMAD");
                    i.putExtra("type", 1);
                    i.putExtra("appId", packageAppIds.get(packageName));
                    i.putExtra("unlock", 0);
                    context.sendBroadcast(i);
                } catch (PendingIntent.CanceledException e) {
                    Logger.error("EnvelopeAccessibility", "", e);
                }
            } else {
                Logger.debug("EnvelopeAccessibility", "screen on and locked");
                return;
            }
        }
    }

    /**
     * Returns true only when SDK_INT is at least 18 and Prefs reports the version asset as
     * available. Any SDK below 18 returns false, whatever Prefs says.
     */
    public static boolean isServiceSupported(Context context) {
        boolean supportService = true;
        // android version restriction, requires at least Jelly Bean MR2
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 16) {
            supportService = false;
        } else if (!Prefs.isVersionAssetAvailable(context)) {
            supportService = false;
        }

        if (sdkInt < 18) {
            supportService = false;
        }
        return supportService;
    }

    /**
     * Decides whether a notification looks like an envelope for its package. Patterns are read
     * from Prefs as Base64 with built-in defaults, decoded with NO_WRAP and stored in the static
     * fields before matching. Each regex must match the whole text, because the code calls
     * matches() and not find(). Only the three known packages can return true.
     */
    static boolean matchesNotificationPattern(Context context, String packageName, String msg, Notification notification) {
        boolean isMatch = true;
        if (TextUtils.isEmpty(msg)) {
            return false;
        }

        // The patterns are reloaded on every call, so a pattern changed in Prefs takes effect on
        // the next notification.
        String wechatPatternKey = Prefs.getString(context, Prefs.wechatPatternKey, "KC4rPykoOlxzKXsxfVxb5b6u5L+h57qi5YyFXF0uKz8=");
        Logger.debug("EnvelopeAccessibility", "decode pattern string wechat : " + wechatPatternKey);
        wechatPattern = new String(Base64.decode(wechatPatternKey, Base64.NO_WRAP));
        Logger.debug("EnvelopeAccessibility", "wechat pattern : " + wechatPattern);

        wechatExtraKey = Prefs.getString(context, Prefs.wechatExtraKey, wechatExtraKey);
        wechatExtraValue = Prefs.getString(context, Prefs.wechatExtraValue, wechatExtraValue);

        Logger.debug("EnvelopeAccessibility", "DEFAULT_INTENT_EXTRA_KEY_WECHAT " + wechatExtraKey + " DEFAULT_INTENT_EXTRA_VALUE_WECHAT " + wechatExtraValue);

        String qqPatternKey = Prefs.getString(context, Prefs.qqPatternKey, "XiguKj8pXFtRUee6ouWMhVxdKC4qPykk");
        Logger.debug("EnvelopeAccessibility", "decode pattern string qq : " + qqPatternKey);
        qqPattern = new String(Base64.decode(qqPatternKey, Base64.NO_WRAP));
        Logger.debug("EnvelopeAccessibility", "qq pattern : " + qqPattern);

        String alipayPatternKey = Prefs.getString(context, Prefs.alipayPatternKey, "XiguKj8pKOWcqOe+pOiBiuS4reWPkeS6huS4gOS4que6ouWMhXzlj5HmnaXkuIDkuKrnuqLljIUpKC4qPykk");
        Logger.debug("EnvelopeAccessibility", "decode pattern string alipay : " + alipayPatternKey);
        alipayPattern = new String(Base64.decode(alipayPatternKey, Base64.NO_WRAP));
        Logger.debug("EnvelopeAccessibility", "alipay pattern : " + alipayPattern);

        // 此通知是否为微信
        if (packageName.equals("com.tencent.mm")) {
            Pattern pattern = Pattern.compile(wechatPattern);
            // This branch and the qq branch test tickerText, while the alipay branch tests the
            // trimmed event text.
            Matcher matcher = pattern.matcher(notification.tickerText);

            if (!matcher.matches()) {
                Logger.debug("EnvelopeAccessibility", "ticker text not match pattern");
                isMatch = false;
            } else {
                // 继续判断消息类型
                PendingIntent pi = notification.contentIntent;
                // PendingIntent.getIntent is not public API, so it is called through reflection
                // and only on SDK 17 or higher. On older SDKs the ticker match decides the result
                // on its own.
                Object intent = (Object) pi;
                if (Build.VERSION.SDK_INT >= 17) {
                    // A null or non-Intent result skips the extra check and leaves isMatch true.
                    Object obj = invokeMethod(PendingIntent.class.getName(), "getIntent", intent, null);
                    Intent notificationInt;
                    if (obj instanceof Intent) {
                        Logger.debug("EnvelopeAccessibility", "get intent of PendingIntent in wechat");
                        notificationInt = (Intent) obj;
                        // The extra is compared by its string form, so an integer extra equal to
                        // the stored number still matches the default value string.
                        Object obj2 = notificationInt.getExtras().get(wechatExtraKey);
                        if (obj2 != null) {
                            Logger.debug("EnvelopeAccessibility", "wechat extra value : " + obj2.toString());
                            if (obj2.toString().equals(wechatExtraValue)) {
                                Logger.debug("EnvelopeAccessibility", "wechat message type true");
                            } else {
                                Logger.debug("EnvelopeAccessibility", "wechat message type false");
                                isMatch = false;
                            }
                        } else {
                            Logger.debug("EnvelopeAccessibility", "wechat extra value null");
                        }
                    }
                }
            }
        } else if (packageName.equals("com.eg.android.AlipayGphone")) {
            // Trimming strips only the outer whitespace; the list brackets from msg stay part of
            // the matched text.
            String trimmedMsg = msg.trim();
            Pattern pattern = Pattern.compile(alipayPattern);
            Matcher matcher = pattern.matcher(trimmedMsg);
            Logger.debug("EnvelopeAccessibility", "pattern alipay : " + alipayPattern + " ticker : " + notification.tickerText + " noti string : " + msg);
            if (!matcher.matches()) {
                Logger.debug("EnvelopeAccessibility", "ticker text not match pattern");
                isMatch = false;
            }
        } else if (packageName.equals("com.tencent.mobileqq")) {
            Pattern pattern = Pattern.compile(qqPattern);
            Matcher matcher = pattern.matcher(notification.tickerText);

            if (!matcher.matches()) {
                Logger.debug("EnvelopeAccessibility", "ticker text not match pattern");
                isMatch = false;
            }
        } else {
            // Any other package never matches, including the ones that have entries in
            // packageAppIds.
            isMatch = false;
        }
        return isMatch;
    }

    /**
     * Calls a public method by name on entity through reflection. conditionTypes is passed to
     * getMethod as the parameter type list, so null finds a method with no parameters. It returns
     * the method's result, or null when entity is null or when any lookup or invocation step
     * throws; the exception is only logged.
     */
    public static Object invokeMethod(String className, String methodName, Object entity, Class<?>[] conditionTypes, Object... params) {
        Object resultObject = null;
        try {
            if (entity != null) {
                Class<?> clazz = Class.forName(className);
                if (clazz != null) {
                    Method method = clazz.getMethod(methodName, conditionTypes);
                    if (method != null) {
                        method.setAccessible(true);
                        resultObject = method.invoke(entity, params);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "invokeStaticMethod got Exception:", e);
        }
        return resultObject;
    }

    /**
     * Examines the window that opened after the notification intent. For the event's package it
     * first looks for any success keyword; if one is found and a node with yuanUnit exists, it
     * parses the amount, records the result and resets status to idle. Otherwise it requires all
     * failure keywords before recording a miss. If neither test passes, status stays at
     * statusOpening so that the next window event tries again, until getStatus times it out.
     */
    private void openPacket2(AccessibilityEvent event) {
        if (event == null) {
            return;
        }

        Logger.debug("EnvelopeAccessibility", "openPacket()");
        try {
            AccessibilityNodeInfo source = event.getSource();
            // The source node is the root searched for keywords, and the package name chooses the
            // branch, so both are required.
            if (source == null || event.getPackageName() == null) {
                Logger.debug("EnvelopeAccessibility", "event.getSource() || package name is null in openPacket()");
                return;
            }
            String pkgName = event.getPackageName().toString();
            if (pkgName != null && pkgName.equals("com.tencent.mm")) {
                boolean found = containsKeywords(source, wechatKeywords, false);
                Logger.debug("EnvelopeAccessibility", "check wechat word success returns " + found);
                if (found) {
                    // The quick-open broadcast is sent only when this window appears within 3 s of
                    // the intent being sent.
                    if (shouldShowFiveSecondDialog()) {
                        showQuickOpenDialog(pkgName);
                    }
                    // Only the first node carrying yuanUnit is used, and its parent's children are
                    // scanned in order.
                    List<AccessibilityNodeInfo> list = source.findAccessibilityNodeInfosByText(yuanUnit);
                    if (list != null && list.size() != 0) {
                        AccessibilityNodeInfo parent = list.get(0).getParent();
                        double finalMoney = 0.0f;
                        String potentialMoney = "";
                        // Keeps the text of the latest TextView seen and parses it when the unit
                        // TextView is reached. Example: children TextView "1.23" then TextView
                        // yuanUnit give 1.23. If the unit comes first, the empty string fails to
                        // parse, and the exception ends the method through the outer catch without
                        // resetting status.
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            AccessibilityNodeInfo node = parent.getChild(i);
                            if (node.getClassName().equals("android.widget.TextView")) {
                                if (node.getText().toString().equals(yuanUnit)) {
                                    finalMoney = Double.valueOf(potentialMoney);
                                    Logger.debug("EnvelopeAccessibility", "parse money " + finalMoney);
                                    break;
                                } else {
                                    potentialMoney = node.getText().toString();
                                }
                            }
                        }
                        // When no unit TextView is among the children, or the amount is zero,
                        // finalMoney stays 0.0 and is only logged. Status is reset in either case.
                        if (finalMoney > 0.0f) {
                            insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), finalMoney, 0);
                            Logger.debug("EnvelopeAccessibility", "get envelope of wechat, insert record to db");

                            showResultToast(0.0);
                            sendOpenedBroadcast(pkgName);
                        } else {
                            Logger.debug("EnvelopeAccessibility", "get envelope money of wechat err");
                        }
                        // Resetting to 0 clears sender and packageName and lets the next
                        // notification start a run.
                        EnvelopeAccessibilityHandler.this.status.setStatus(0);
                        Logger.debug("EnvelopeAccessibility", "status has been reset");
                        return;
                    }
                }
                // Reached when no success keyword is present, or when a success keyword was found
                // but no node carries yuanUnit.
                found = containsKeywords(source, wechatFailKeywords, true);
                Logger.debug("EnvelopeAccessibility", "check wechat word failure returns " + found);
                if (found) {
                    // Misses are stored with money 0.0 and result 1, and no opened broadcast is
                    // sent for them.
                    insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), 0.0, 1);
                    showResultToast(-1.0);
                    Logger.debug("EnvelopeAccessibility", "miss envelope of wechat, insert record to db");

                    EnvelopeAccessibilityHandler.this.status.setStatus(0);
                    Logger.debug("EnvelopeAccessibility", "status has been reset");
                    return;
                }
            } else if (pkgName != null && pkgName.equals("com.eg.android.AlipayGphone")) {
                boolean found = containsKeywords(source, alipayKeywords, false);
                Logger.debug("EnvelopeAccessibility", "check alipay word success returns " + found);
                if (found) {
                    if (shouldShowFiveSecondDialog()) {
                        showQuickOpenDialog(pkgName);
                    }
                    // This amount parsing is the same in all three branches, so a change to one
                    // must be made in the others.
                    List<AccessibilityNodeInfo> list = source.findAccessibilityNodeInfosByText(yuanUnit);
                    if (list != null && list.size() != 0) {
                        AccessibilityNodeInfo parent = list.get(0).getParent();
                        double finalMoney = 0.0f;
                        String potentialMoney = "";
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            AccessibilityNodeInfo node = parent.getChild(i);
                            if (node.getClassName().equals("android.widget.TextView")) {
                                if (node.getText().toString().equals(yuanUnit)) {
                                    finalMoney = Double.valueOf(potentialMoney);
                                    Logger.debug("EnvelopeAccessibility", "parse money " + finalMoney);
                                    break;
                                } else {
                                    potentialMoney = node.getText().toString();
                                }
                            }
                        }
                        if (finalMoney > 0.0f) {
                            insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), finalMoney, 0);
                            Logger.debug("EnvelopeAccessibility", "get envelope of alipay, insert record to db");

                            showResultToast(0.0);
                            sendOpenedBroadcast(pkgName);
                        } else {
                            Logger.debug("EnvelopeAccessibility", "get envelope money of alipay err");
                        }
                        EnvelopeAccessibilityHandler.this.status.setStatus(0);
                        Logger.debug("EnvelopeAccessibility", "status has been reset");
                        return;
                    }
                }
                found = containsKeywords(source, alipayFailKeywords, true);
                Logger.debug("EnvelopeAccessibility", "check alipay word failure returns " + found);
                if (found) {
                    insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), 0.0, 1);
                    showResultToast(-1.0);
                    Logger.debug("EnvelopeAccessibility", "miss envelope of alipay, insert record to db");

                    EnvelopeAccessibilityHandler.this.status.setStatus(0);
                    Logger.debug("EnvelopeAccessibility", "status has been reset");
                    return;
                }
            } else if (pkgName != null && pkgName.equals("com.tencent.mobileqq")) {
                boolean found = containsKeywords(source, qqKeywords, false);
                Logger.debug("EnvelopeAccessibility", "check QQ word success returns " + found);
                if (found) {
                    if (shouldShowFiveSecondDialog()) {
                        showQuickOpenDialog(pkgName);
                    }
                    List<AccessibilityNodeInfo> list = source.findAccessibilityNodeInfosByText(yuanUnit);
                    if (list != null && list.size() != 0) {
                        AccessibilityNodeInfo parent = list.get(0).getParent();
                        double finalMoney = 0.0f;
                        String potentialMoney = "";
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            AccessibilityNodeInfo node = parent.getChild(i);
                            if (node.getClassName().equals("android.widget.TextView")) {
                                if (node.getText().toString().equals(yuanUnit)) {
                                    finalMoney = Double.valueOf(potentialMoney);
                                    Logger.debug("EnvelopeAccessibility", "parse money " + finalMoney);
                                    break;
                                } else {
                                    potentialMoney = node.getText().toString();
                                }
                            }
                        }
                        if (finalMoney > 0.0f) {
                            insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), finalMoney, 0);
                            Logger.debug("EnvelopeAccessibility", "get envelope of qq, insert record to db");

                            showResultToast(0.0);
                            sendOpenedBroadcast(pkgName);
                        } else {
                            Logger.debug("EnvelopeAccessibility", "get envelope money of qq err");
                        }
                        EnvelopeAccessibilityHandler.this.status.setStatus(0);
                        Logger.debug("EnvelopeAccessibility", "status has been reset");
                        return;
                    }
                }
                // A window that shows neither keyword set falls out of this if chain and keeps the
                // opening state.
                found = containsKeywords(source, qqFailKeywords, true);
                Logger.debug("EnvelopeAccessibility", "check qq word failure returns " + found);
                if (found) {
                    insertEnvelopeRecord(pkgName, status.sender, System.currentTimeMillis(), 0.0, 1);
                    showResultToast(-1.0);
                    Logger.debug("EnvelopeAccessibility", "miss envelope of qq, insert record to db");
                    EnvelopeAccessibilityHandler.this.status.setStatus(0);
                    Logger.debug("EnvelopeAccessibility", "status has been reset");
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "", e);
        }
    }

    /**
     * Broadcast type 4 reports a successful open with the app's id. It is sent only after a
     * positive amount has been recorded.
     */
    private void sendOpenedBroadcast(String packageName) {
        Intent i = new Intent();
        i.setAction("HONGBAO_FROM_ROMAD");
        i.putExtra("type", 4);
        i.putExtra("appId", packageAppIds.get(packageName));
        context.sendBroadcast(i);
    }

    /**
     * Searches the subtree of nodeInfo for each keyword by its text. With checkAll false it
     * returns true at the first keyword found. With checkAll true, count tracks how many keywords
     * from the start were found in a row, so true needs every keyword. Example with two keywords:
     * found then missing ends with count 1 against a length of 2, so false; missing then found
     * returns false at the second keyword. An empty array returns true in both modes, because
     * count 0 equals length 0.
     */
    public boolean containsKeywords(AccessibilityNodeInfo nodeInfo, String[] keywords, boolean checkAll) {
        // The joined keyword list is built only for logging.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String s : keywords) {
            sb.append(s + " ");
        }
        sb.append("]");
        Logger.debug("EnvelopeAccessibility", "check key array : " + sb.toString());
        int count = 0;
        for (int i = 0; i < keywords.length; i++) {
            List<AccessibilityNodeInfo> list = nodeInfo.findAccessibilityNodeInfosByText(keywords[i]);
            if (list == null || list.size() == 0) {
                // A missing keyword after unbroken finds leaves count equal to i. The next found
                // keyword then fails the count == i test, and if none follows, the final length
                // check rejects the result.
                if (checkAll && i != count) {
                    return false;
                } else {
                    continue;
                }
            } else {
                if (checkAll) {
                    if (i == 0) {
                        count++;
                    } else {
                        if (count == i) {
                            count++;
                        } else {
                            return false;
                        }
                    }
                } else {
                    System.out.println("found one first and return true");
                    return true;
                }
            }
        }
        if (count == keywords.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only while status is statusOpening and less than 3000 ms have passed since its last
     * change. getStatus may first reset a stale state, which gives false.
     */
    private boolean shouldShowFiveSecondDialog() {
        Logger.debug("EnvelopeAccessibility", "checkShow5sDialog()");
        if (EnvelopeAccessibilityHandler.this.status.getStatus() == EnvelopeAccessibilityHandler.this.statusOpening) {
            long now = System.currentTimeMillis();
            if (Math.abs(now - EnvelopeAccessibilityHandler.this.status.getLastChangeTime()) < 3000) {
                Logger.debug("EnvelopeAccessibility", "returns true");
                return true;
            }
        }
        Logger.debug("EnvelopeAccessibility", "return false");
        return false;
    }

    /**
     * Sends broadcast type 3 with the seconds between the last status change and now. Example:
     * 1500 ms gives 1.5, and anything above 5.0 is sent as -1. iconId is always 1.
     */
    private void showQuickOpenDialog(String packageName) {
        Logger.debug("EnvelopeAccessibility", "showLessThan5sDialog()");
        long now = System.currentTimeMillis();
        float seconds = (now - EnvelopeAccessibilityHandler.this.status.getLastChangeTime()) / 1000.0f;
        if (seconds > 5.0f) {
            seconds = -1;
        }
        Intent i = new Intent();
        i.setAction("HONGBAO_FROM_ROMAD");
        i.putExtra("type", 3);
        Logger.debug("EnvelopeAccessibility", "seconds " + seconds);
        i.putExtra("seconds", seconds);
        i.putExtra("iconId", 1);
        i.putExtra("appId", packageAppIds.get(packageName));
        context.sendBroadcast(i);
        Logger.debug("EnvelopeAccessibility", "send broadcast done");
    }

    /**
     * Checks the voice switch, which defaults to true here, and plays the alert. It returns null
     * on every path, because the player is created inside playNotificationSound.
     */
    private MediaPlayer ringIfEnabled(String packageName) {
        Logger.debug("EnvelopeAccessibility", "ring()");
        MediaPlayer mediaPlayer = null;
        try {
            boolean isEnabled = Prefs.getBoolean(context, "hongbao_voice_notify_switch", true);
            if (!isEnabled) {
                Logger.debug("EnvelopeAccessibility", "sound off");
                return mediaPlayer;
            }

            playNotificationSound();
        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "ring() error", e);
        }
        return mediaPlayer;
    }

    // 播放提示声
    public void playNotificationSound() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        } else if (mode != AudioManager.RINGER_MODE_SILENT) {
            // only play when notification volume is up and a notification ringtone is set
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
                if (RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null) {
                    MediaPlayer mPlayer;
                    String path;
                    try {
                        // A failure to open or prepare the file is logged, and the vibration check
                        // still runs afterwards.
                        mPlayer = new MediaPlayer();
                        path = Environment.getExternalStorageDirectory().getAbsolutePath().concat(
                                File.separator).concat(ringtoneFileName);
                        Logger.debug("EnvelopeAccessibility", "ringtone path : " + path);
                        mPlayer.reset();
                        mPlayer.setDataSource(path);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        mPlayer.setLooping(false);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (Exception e) {
                        Logger.error("EnvelopeAccessibility", "", e);
                    }
                }
            }

            if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON) {
                Vibrator vibrator01 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator01.vibrate(500);
            }
        }
    }

    /**
     * Reports whether PowerManager considers the screen on. False sends handleNotificationEvent to
     * its screen-off branch.
     */
    private boolean isScreenOn2() {
        Logger.debug("EnvelopeAccessibility", "checkScreenOn()");
        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isScreenOn();
        Logger.debug("EnvelopeAccessibility", "screenOn " + screenOn);
        return screenOn;
    }

    /**
     * True while the keyguard restricts input. A lit but locked screen makes
     * handleNotificationEvent return without acting.
     */
    private boolean isScreenLocked() {
        Logger.debug("EnvelopeAccessibility", "checkScreenLocked()");
        KeyguardManager keyguardManager = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        Logger.debug("EnvelopeAccessibility", "locked " + locked);
        return locked;
    }

    /**
     * Defaults to false, so when no value is stored ringIfEnabled is never reached from
     * handleNotificationEvent.
     */
    private boolean isRingSwitchOn() {
        Logger.debug("EnvelopeAccessibility", "checkRingSwitch()");
        return Prefs.getBoolean(context, "hongbao_voice_notify_switch", false);
    }

    /**
     * Returns true, meaning drop the notification, when the app's switch is false or the package
     * has no switch. It returns false when the switch is true. For the three envelope apps a true
     * switch also increments that app's pop counter; for example, hongbao_qq_pop_count goes from 4
     * to 5.
     */
    private boolean isNotificationIgnored(String packageName) {
        boolean ignore = true;
        Logger.debug("EnvelopeAccessibility", "checkIgnoreNotification()");
        ignore = false;
        if (packageName.equals("com.eg.android.AlipayGphone")) {
            ignore = Prefs.getBoolean(context, "hongbao_alipay_notify_switch", false);
            if (ignore) {
                Logger.debug("EnvelopeAccessibility", "alipay pop count +1");
                int count = Prefs.getInt(context, "hongbao_alipay_pop_count", 0);
                Prefs.putInt(context, "hongbao_alipay_pop_count", ++count);
            }
        } else if (packageName.equals("com.qihoo.appstore")) {
            ignore = Prefs.getBoolean(context, "hongbao_qihoo_appstore_notify_switch", false);
        } else if (packageName.equals("com.sina.weibo")) {
            ignore = Prefs.getBoolean(context, "hongbao_sina_weibo_notify_switch", false);
        } else if (packageName.equals("com.tencent.mm")) {
            ignore = Prefs.getBoolean(context, "hongbao_wechat_notify_switch", false);
            if (ignore) {
                Logger.debug("EnvelopeAccessibility", "wechat pop count +1");
                int count = Prefs.getInt(context, "hongbao_wechat_pop_count", 0);
                Prefs.putInt(context, "hongbao_wechat_pop_count", ++count);
            }
        } else if (packageName.equals("com.tencent.mobileqq")) {
            ignore = Prefs.getBoolean(context, "hongbao_qq_notify_switch", false);
            if (ignore) {
                Logger.debug("EnvelopeAccessibility", "qq pop count +1");
                int count = Prefs.getInt(context, "hongbao_qq_pop_count", 0);
                Prefs.putInt(context, "hongbao_qq_pop_count", ++count);
            }
        }
        Logger.debug("EnvelopeAccessibility", "package name : " + packageName + " return " + (!ignore));
        return ignore ? false : true;
    }

    /**
     * Master switch for the whole feature. It defaults to false, so nothing runs until it is
     * stored as true.
     */
    public boolean isHongbaoFunctionOn() {
        boolean switchOn = Prefs.getBoolean(context, "hongbao_function_switch", false);
        Logger.debug("EnvelopeAccessibility", "checkHongbaoFunctionSwitch() returns " + switchOn);
        return switchOn;
    }

    /**
     * Returns true when notificationTime falls between today's start and end times from Prefs,
     * 01:00 to 07:00 by default, with both ends included. If start is later than end, the window
     * wraps past midnight: with 23:00 and 06:00, 23:30 and 05:00 are muted while 12:00 is not. A
     * disabled switch or an empty time gives false, and a parse error gives true.
     */
    private boolean isInMuteInterval(long notificationTime) {
        boolean inMuteInterval;
        try {
            Logger.debug("EnvelopeAccessibility", "checkMuteTimeInterval()");

            boolean isOn = Prefs.getBoolean(context, "hongbao_undisturb_time_notify_switch", true);
            if (!isOn) {
                Logger.debug("EnvelopeAccessibility", "mute off");
                return false;
            }

            Date date = new Date();
            // The times are stored as HH:mm, so today's date is put in front of them to build full
            // timestamps in the default time zone.
            String dateNow = new SimpleDateFormat("yyyy-MM-dd").format(date);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String startString = Prefs.getString(context, "hongbao_undisturb_time_notify_start", "01:00");
            String endString = Prefs.getString(context, "hongbao_undisturb_time_notify_end", "07:00");

            // 此处让总能通知
            if (startString.equals("") || endString.equals("")) {
                Logger.debug("EnvelopeAccessibility", "parse HongbaoPref hongbao_undisturb_time_notify_start hongbao_undisturb_time_notify_end error");
                Logger.debug("EnvelopeAccessibility", "checkMuteTimeInterval() returns false");
                return false;
            }
            Date startDateTime = dateFormat.parse(dateNow + " " + startString);
            Date endDateTime = dateFormat.parse(dateNow + " " + endString);
            if (startDateTime.getTime() > endDateTime.getTime()) {
                if (notificationTime >= startDateTime.getTime() || notificationTime <= endDateTime.getTime()) {
                    Logger.debug("EnvelopeAccessibility", "in mute time interval so do nothing");
                    inMuteInterval = true;
                    return inMuteInterval;
                }
            } else {
                // End is the first millisecond of the end minute, so with the default 07:00, a
                // notification at 07:00:30 is no longer muted.
                if (notificationTime >= startDateTime.getTime() && notificationTime <= endDateTime.getTime()) {
                    Logger.debug("EnvelopeAccessibility", "in mute time interval so do nothing");
                    inMuteInterval = true;
                    return inMuteInterval;
                }
            }

            inMuteInterval = false;

        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "", e);
            Logger.debug("EnvelopeAccessibility", "checkMuteTimeInterval() returns true");
            inMuteInterval = true;
        }
        return inMuteInterval;
    }

    // result = 1 [miss]; result = 0 [got the money]
    private void insertEnvelopeRecord(String packageName, String sender, long date, double money, int result) {
        Logger.debug("EnvelopeAccessibility", "insertEnvelopeRecord() " + packageName + " " + sender + " " + money + " result");

        long appId = 0;
        if (packageName.equals("com.eg.android.AlipayGphone")) {
            appId = 1;
        } else if (packageName.equals("com.tencent.mm")) {
            appId = 3;
        } else if (packageName.equals("com.tencent.mobileqq")) {
            appId = 5;
        }

        ContentValues values = new ContentValues();
        values.put("appId", appId);
        values.put("sender", sender);
        values.put("date", date);
        values.put("money", money);
        values.put("result", result);

        HongbaoDatabase db = HongbaoDatabase.getInstance(service.getApplicationContext());
        try {
            long waitTime = System.currentTimeMillis() - this.status.getLastChangeTime();
            int totalCount = Prefs.getInt(context, Prefs.totalHongbaoCountKey, 0);
            ++totalCount;
            Prefs.putInt(context, Prefs.totalHongbaoCountKey, totalCount);

            db.insert("hongbao_history", values);

            DeviceUtil.reportStatus(service.getApplicationContext(), "", "", packageName, "-1", String.valueOf(waitTime));
        } catch (Exception e) {
            Logger.error("EnvelopeAccessibility", "", e);
        }
    }

    /**
     * 0 shows the prefix with oneEnvelopeText, a negative value shows missedEnvelopeText, and a
     * positive amount shows the prefix, the amount and the unit; for example, 0.5 gives the prefix
     * followed by 0.5 and yuanUnit. openPacket2 passes 0.0 on success and -1.0 on a miss.
     */
    private void showResultToast(double money) {
        String toastMessage;
        if (money == 0) {
            toastMessage = toastPrefix + oneEnvelopeText;
        } else if (money < 0) {
            toastMessage = missedEnvelopeText;
        } else {
            toastMessage = toastPrefix + money + yuanUnit;
        }

        Logger.debug("EnvelopeAccessibility", toastMessage + " sender : " + this.status.sender + " package : " + this.status.packageName);

        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the run state together with the time it last changed. A non-zero state that is read
     * after more than 10 s without a change snaps back to 0, so a run that never sees its result
     * window does not block later notifications.
     */
    class EnvelopeStatus {
        private final long resetTimeoutMs = 10000;

        private long lastChangeTime;
        private int status;
        /**
         * Set to "-1" when a run starts, and cleared together with packageName when the state
         * returns to 0.
         */
        public String sender;
        public String packageName;

        EnvelopeStatus() {
            lastChangeTime = System.currentTimeMillis();
            status = 0;
            sender = "";
        }

        // falls back to the idle status when nothing changed within the timeout
        public int getStatus() {
            // Math.abs makes a large clock change in either direction count as elapsed time.
            // Example: a state set at t and read at t + 10001 ms is reset to 0, and the time is
            // stamped again.
            if ((Math.abs(System.currentTimeMillis() - EnvelopeAccessibilityHandler.this.status.getLastChangeTime()) > resetTimeoutMs) && (status != 0)) {
                lastChangeTime = System.currentTimeMillis();
                status = 0;
                Logger.debug("EnvelopeAccessibility", "status hasn't been changed for a while, reset status and last change time");
            }
            return status;
        }

        /**
         * Every call, even one with the same value, stamps lastChangeTime again. This restarts the
         * 10 s timeout and the 3 s and 5 s windows measured from it.
         */
        public void setStatus(int s) {
            lastChangeTime = System.currentTimeMillis();
            status = s;
            if (status == 0) {
                sender = "";
                packageName = "";
            }
        }

        public long getLastChangeTime() {
            return lastChangeTime;
        }
    }
}
