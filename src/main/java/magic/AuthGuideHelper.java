/*
 * Wraps one AuthHelper in a lazily built singleton and turns its permission status into guide
 * dialogs. The constructor builds the AuthHelper with the application context and local callbacks.
 * Only if that succeeds does it fill a SparseArray with one AbstractGuide per auth type: 11, 24,
 * 12 and 26. Each guide supplies a title and a ROM- or region-specific tip. getGuideDialog looks
 * up the guide, which checks adaptation and status and may apply a once-a-day, three-in-total
 * limit kept in default preferences. The guide then either shows a dialog or starts the guide
 * directly. The public wrappers swallow exceptions and return fallbacks.
 */
package magic;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.dialog.NoAdDialog;
import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AuthGuideHelper {
    private static final String TAG = AuthGuideHelper.class.getSimpleName();
    private static AuthGuideHelper instance;
    /**
     * Stays null when the AuthHelper constructor throws. Every wrapper below then hits a
     * NullPointerException inside its own try block and returns its fallback.
     */
    private AuthHelper authHelper = null;
    /**
     * Ignores the passed Context and resolves each preference file by name through Pref.
     */
    private AuthHelper.SharedPrefProvider sharedPrefProvider = new AuthHelper.SharedPrefProvider() {
        @Override
        public SharedPreferences getSharedPreferences(Context context, String name) {
            return Pref.getSharedPreferences(name);
        }
    };

    private AuthHelper.BroadcastRegistrar broadcastRegistrar = new AuthHelper.BroadcastRegistrar() {
        @Override
        public void sendBroadcast(Context context, Intent intent) {
        }

        @Override
        public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        }
    };

    /**
     * Suggestions from AuthHelper are only logged, and only when ReleaseConfig.forceInternational
     * is set.
     */
    private AuthHelper.SuggestCallback suggestCallback =
            new AuthHelper.SuggestCallback() {
                @Override
                public void onSuggest(int i, int i1, String s) {
                    if (ReleaseConfig.forceInternational) {
                        Logger.debug(TAG, "suggest type " + i + " authCode " + i1 + " extra " + s);
                    }
                }
            };

    private AuthHelper.AuthCallback authCallback = new AuthHelper.AuthCallback() {
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public byte[] requestData(String s, List<String> list, long l) {
            return null;
        }
    };

    @NonNull
    public static AuthGuideHelper getInstance() {
        if (null == instance) {
            synchronized (AuthGuideHelper.class) {
                if (null == instance) {
                    instance = new AuthGuideHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by auth type; getGuideDialog returns null for any type without an entry. Null when
     * AuthHelper could not be built, because the map is filled only after that succeeds.
     */
    private SparseArray<GuideDialogProvider> guideMap;

    private AuthGuideHelper() {
        // A failure here is only logged; construction still finishes, so getInstance returns an
        // object with no AuthHelper and no guides.
        try {
            authHelper = new AuthHelper(DockerApplication.getAppContext(), false, sharedPrefProvider,
                    broadcastRegistrar,
                    suggestCallback,
                    authCallback);
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "AuthGuideHelper: ", e);
            }
        }
        if (authHelper != null) {
            guideMap = new SparseArray<>(2);

            // The type number is used three ways: as the map key, as the status query argument and
            // as the suffix of this guide's preference keys.
            guideMap.put(11, new AbstractGuide(authHelper,
                    11) {
                @Override
                protected int getTitleRes() {
                    return R.string.important_permission_denied;
                }

                @Override
                public String getTipText() {
                    Context appContext = DockerApplication.getAppContext();
                    // The first ROM group and the final fallback produce the same default text;
                    // only the next two checks pick other strings.
                    if (RomUtils.isOppo() || RomUtils.isVivo() || RomUtils.isMeizu() || RomUtils.isXiaomi() || RomUtils.isGionee() || RomUtils.isLetv5()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_default_autostart),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isSamsung()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_samsung_autostart),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));

                    } else if (RomUtils.isHuawei()) {
                        // EMUI 5 and later use a different tip
                        if (RomUtils.getEmuiMajor() <= 4) {
                            return String.format(appContext.getString(R.string.authguide_float_tip_huawei_autostart),
                                    appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                        } else {
                            return String.format(appContext.getString(R.string.authguide_float_tip_huawei_autostart_emui5),
                                    appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                        }
                    }
                    return String.format(appContext.getString(R.string.authguide_float_tip_default_autostart),
                            appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                }
            });
            // One tip for every ROM, formatted with the app name.
            guideMap.put(24, new AbstractGuide(authHelper,
                    24) {
                @Override
                protected int getTitleRes() {
                    return R.string.important_permission_denied;
                }

                @Override
                public String getTipText() {
                    return String.format(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_usg_stats),
                            DockerApplication.getAppContext().getString(com.qihoo360.newssdk.R.string.app_name));
                }
            });
            guideMap.put(12, new AbstractGuide(authHelper,
                    12) {

                @Override
                protected int getTitleRes() {
                    return R.string.cannot_receive_message_timely;
                }

                @Override
                public Dialog createDialog(Context context, boolean isAccept, boolean isEverLimit,
                                           boolean isInstall) {
                    // Once the default preference auth_backgroud_guided is true, this type yields
                    // neither a dialog nor a direct guide, whatever the flags.
                    if (Pref.getDefaultSharedPreferences().getBoolean("auth_backgroud_guided", false)) {
                        return null;
                    }
                    return super.createDialog(context, isAccept, isEverLimit, isInstall);
                }

                @Override
                public String getTipText() {

                    Context appContext = DockerApplication.getAppContext();
                    if (RomUtils.isOppo()) {
                        // Returned unformatted, so this tip gets no app name.
                        return appContext.getString(R.string.authguide_float_tip_oppo_background);
                    } else if (RomUtils.isVivo()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_vivo_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isXiaomi()) {

                        // other MIUI versions fall through to the checks below
                        switch (RomUtils.getMiuiMajor()) {
                            case 7:
                                return String.format(appContext.getString(R.string.authguide_float_tip_miuiv7_background),
                                        appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                            case 8:
                                return appContext.getString(R.string.authguide_float_tip_miuiv8_background);
                        }
                    }
                    if (RomUtils.isMeizu()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_meizu_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isSamsung()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_samsung_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isLetv5()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_letv_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isGionee()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_gionee_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RomUtils.isHuawei()) {
                        return String.format(appContext.getString(R.string.authguide_float_tip_huawei_background),
                                appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                    }

                    // ROMs not matched above reuse the string of the second check.
                    return String.format(appContext.getString(R.string.authguide_float_tip_vivo_background),
                            appContext.getString(com.qihoo360.newssdk.R.string.app_name));
                }
            });
            guideMap.put(26, new AbstractGuide(authHelper,
                    26) {
                @Override
                protected int getTitleRes() {
                    return R.string.tips_shortcut_permission_dialog;
                }

                @Override
                public String getTipText() {
                    if (RegionUtils.isChineseRegion()) {
                        return String.format(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_vivo_shortcut),
                                DockerApplication.getAppContext().getString(com.qihoo360.newssdk.R.string.app_name));
                    } else if (RegionUtils.isDomesticRegion()) {
                        // Exactly major version 4 gets a formatted tip; any other value gets a
                        // fixed string without the app name.
                        if (RomUtils.getEmuiMajor() == 4) {
                            return String.format(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_emotion4_shortcut),
                                    DockerApplication.getAppContext().getString(com.qihoo360.newssdk.R.string.app_name));
                        }
                        return DockerApplication.getAppContext().getString(R.string.authguide_float_tip_huawei_shortcut);
                    } else {
                        return String.format(DockerApplication.getAppContext().getString(R.string.authguide_float_tip_xiaomi_shortcut),
                                DockerApplication.getAppContext().getString(com.qihoo360.newssdk.R.string.app_name));
                    }
                }
            });
        }
    }

    /**
     * Only the calendar day matters: lastDate is compared as a yyyy-MM-dd string, so the daily
     * limit lifts as soon as the default-time-zone date changes.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * False both when AuthHelper reports the device as not adapted and when the call throws.
     */
    public boolean checkAdapted() {
        try {
            return authHelper.isAdapted();
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "isAdapted: ", e);
            }
        }
        return false;
    }

    /**
     * Returns AuthHelper's status for the type, or 3 on any exception, which is the one value
     * isGuideSupported rejects.
     */
    public int queryStatus(int type) {
        // 3 is reported when the status cannot be queried
        int status = 3;
        try {
            status = authHelper.queryStatus(type);
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "queryStatus: ", e);
            }
        }
        return status;
    }

    /**
     * Failures are logged only under forceInternational and otherwise dropped, so callers get no
     * signal that the guide did not start.
     */
    public void startAuthGuide(int type) {
        try {
            authHelper.startAuthGuide(type);
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "startAuthGuide: ", e);
            }
        }
    }

    /**
     * Passes neverGuide and isInstall as false, so the daily and total limit is skipped and the
     * dialog gets no install tip.
     */
    public Dialog getGuideDialog(Context ctx, int guideType,final boolean isTopActivity) {
        return getGuideDialog(ctx, guideType, isTopActivity, false, false);
    }

    /**
     * neverGuide is passed on as isEverLimit: true turns on the once-a-day, getMaxTimes-total
     * limit. Returns null in four cases: the type is unmapped, the guide declines to show, the
     * guide was started without a dialog, or anything throws, including a null guideMap.
     */
    public Dialog getGuideDialog(Context ctx, int guideType, boolean isTopActivity,
                                 boolean neverGuide, boolean isInstall) {
        Dialog dialog = null;
        try {
            GuideDialogProvider provider = guideMap.get(guideType);
            if (provider != null) {
                dialog = provider.createDialog(ctx, isTopActivity, neverGuide, isInstall);
            }
        } catch (Exception e) {
            if (ReleaseConfig.forceInternational) {
                Log.e(TAG, "guideAuthority: ", e);
            }
        }
        return dialog;
    }

    /**
     * False only for 3, the status given when it cannot be queried.
     */
    public static boolean isGuideSupported(int status) {
        return status != 3;
    }

    /**
     * Inverse of isSpecialType; 6 and 1 are also the statuses for which AbstractGuide.createDialog
     * shows nothing.
     */
    public static boolean isNotSpecialType(int authType) {
        return authType != 6 && authType != 1;
    }

    /**
     * True only when authType is 1.
     */
    public static boolean isSpecialOne(int authType) {
        return authType != 6 && authType == 1;
    }

    public static boolean isSpecialType(int authType) {
        return authType == 6 || authType == 1;
    }

    /**
     * createDialog may return null; getTipText supplies the text TipToastHelper shows once the
     * guide has started.
     */
    interface GuideDialogProvider {
        Dialog createDialog(Context ctx, boolean isTopActivity,
                            boolean isEverLimit, boolean isInstall);

        String getTipText();
    }

    /**
     * Keeps per-type rate-limit state in default preferences under keys built from guideType.
     * Subclasses supply only the title and the tip text, and type 12 also wraps createDialog.
     */
    private abstract static class AbstractGuide implements GuideDialogProvider {
        private AuthHelper authHelper;
        private String timesKey;
        private String lastDateKey;
        private final int guideType;

        AbstractGuide(AuthHelper authHelper, int guideType) {
            this.authHelper = authHelper;
            this.guideType = guideType;
            // For type 11 these become auth_guide_times_11 and auth_guide_last_date_11, so each
            // type keeps its own count and date.
            timesKey = "auth_guide_times_" + guideType;
            lastDateKey = "auth_guide_last_date_" + guideType;
        }

        /**
         * Total number of limited showings per type. goToGuide writes this value to mark the type
         * as done.
         */
        protected int getMaxTimes() {
            return 3;
        }

        @Override
        public Dialog createDialog(Context ctx, boolean isTopActivity,
                                   boolean isEverLimit, boolean isInstall) {
            Dialog dialog = null;
            // Nothing is shown unless the device is adapted and the queried status is neither 6
            // nor 1. The status is queried once for each comparison.
            if (authHelper.isAdapted()) {
                if (authHelper.queryStatus(guideType) != 6 && authHelper.queryStatus(guideType) != 1) {
                    // Without the limit flag, the dialog or guide appears every time and the
                    // counters are neither read nor changed.
                    if (!isEverLimit) {
                        dialog = showGuideDialog(ctx, isTopActivity, isInstall);
                    } else {
                        // limited to one guide per day, up to getMaxTimes() in total
                        SharedPreferences sharedPreferences = Pref.getDefaultSharedPreferences();
                        int times = sharedPreferences.getInt(timesKey, 0);
                        // Example: stored times 0 and no date. The first limited call today stores
                        // today's date and times 1, then shows. A second call the same day finds
                        // the date equal and returns null. The next day times becomes 2, and once
                        // it reaches 3 nothing more is shown.
                        if (times < getMaxTimes()) {
                            String lastDate = sharedPreferences.getString(lastDateKey, null);
                            String today = DATE_FORMAT.format(Calendar.getInstance().getTime());
                            if (lastDate == null || !lastDate.equals(today)) {
                                lastDate = today;
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString(lastDateKey, lastDate);
                                editor.putInt(timesKey, times + 1);
                                editor.apply();
                                // The counter is bumped before showing, so a showing counts even
                                // if the user dismisses the dialog.
                                dialog = showGuideDialog(ctx, isTopActivity, isInstall);
                            }
                        }
                    }
                }
            }
            return dialog;
        }

        /**
         * When the caller is not the top activity, no dialog is built: the guide starts at once
         * and null is returned. Otherwise the dialog is created, shown and returned.
         */
        private Dialog showGuideDialog(Context ctx, boolean isTopActivity, boolean isInstall) {
            Dialog dialog = null;
            if (!isTopActivity) {
                goToGuide();
            } else {
                dialog = new NoAdDialog(ctx, R.drawable.alert_confirm_dialog_title, getTitleRes(),
                        isInstall ? R.string.guide_install_close_tip : 0,
                        R.string.go_to_authorize, true);
                ((NoAdDialog) dialog).setReceiveListener(new NoAdDialog.OnReceiveListener() {
                    @Override
                    public void onReceive() {
                        // Confirming in the dialog follows the same path as the not-on-top case.
                        goToGuide();
                    }
                });
                dialog.show();
            }
            return dialog;
        }

        protected abstract int getTitleRes();

        /**
         * Reports the confirmation and starts AuthHelper's guide; only if that call returns
         * normally does it show the tip toast and overlay for this type.
         */
        private void goToGuide() {
            if (ReleaseConfig.forceInternational) {
                Log.d(TAG, "goToGuide: ");
            }
            StatisticsReporter.reportGuideAuthorityConfirm(guideType);
            // Only RemoteException is handled. Any other exception from startAuthGuide or the tip
            // propagates out of goToGuide and skips the counter write below.
            try {
                authHelper.startAuthGuide(guideType);
                TipToastHelper.showTip(getTipText());
            } catch (RemoteException e) {
                if (ReleaseConfig.forceInternational) {
                    Log.e(TAG, "", e);
                }
            }
            // Runs even after a RemoteException. Setting times to getMaxTimes stops the limited
            // path in createDialog from ever showing this type again; unlimited calls are
            // unaffected.
            Pref.getDefaultSharedPreferences().edit().putInt(timesKey, getMaxTimes()).apply();
        }
    }
}
