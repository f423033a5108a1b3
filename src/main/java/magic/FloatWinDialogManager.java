/*
 * Builds and shows the two permission prompts for the floating window, plus a third confirmation
 * dialog that is returned to the caller. A single shared instance keeps the two prompts in fields
 * so that dismissDialogs can close them later. Each prompt is shown only when AuthGuideHelper
 * reports the device as adapted and the relevant permission check in FloatWinPermissionUtil fails.
 * Button clicks and dialog display are counted through StatEvent.
 */
package magic;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.xposek.R;

public class FloatWinDialogManager {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a reference
     * to a partly constructed object.
     */
    private static volatile FloatWinDialogManager instance;
    private ConfirmDialog floatPermDialog;
    private ConfirmDialog usageDialog;

    /**
     * The first null test skips the lock once the instance exists; the second test inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static FloatWinDialogManager getInstance() {
        if (instance == null) {
            synchronized (FloatWinDialogManager.class) {
                if (instance == null) {
                    instance = new FloatWinDialogManager();
                }
            }
        }
        return instance;
    }

    private FloatWinDialogManager() {
    }

    /**
     * Does nothing unless checkAdapted is true and canShowFloatWin is false. Otherwise it shows a
     * usage-permission dialog whose confirm and dismiss behaviour comes entirely from the caller's
     * listeners.
     */
    public void showUsageDialog(Context context, View.OnClickListener confirmListener, DialogInterface.OnDismissListener dismissListener) {
        if (AuthGuideHelper.getInstance().checkAdapted()) {
            if (!FloatWinPermissionUtil.canShowFloatWin(context)) {
                // A new dialog is built on every call and replaces the field, so dismissDialogs
                // and the cancel handler below only reach the most recently created usage dialog.
                usageDialog = new ConfirmDialog(context);
                usageDialog.setTitle(R.string.usg_stats_dialog_title);
                usageDialog.setContentLayout(R.layout.fw_setting_usage_dlg_center);
                TextView content = usageDialog.findViewById(R.id.common_txt_content);
                // The message resource is used as a format string, and the application name is
                // substituted into its placeholder.
                content.setText(String.format(context.getString(R.string.float_win_setting_dialog_stat_permission_msg),
                        context.getString(com.qihoo360.newssdk.R.string.app_name)));
                usageDialog.setConfirmText(R.string.usg_stats_dialog_confirm);
                usageDialog.setCancelText(R.string.usg_stats_dialog_cancel);
                usageDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time rather than a captured local, so it
                        // dismisses whichever usage dialog is currently stored.
                        usageDialog.dismiss();
                        StatEvent.reportCountSecondary(StatEvent.F1_5);
                    }
                });
                // The confirm click is handled only by the caller's listener and no StatEvent is
                // reported here, so any dismissal or counting on confirm is the caller's job.
                usageDialog.setConfirmListener(confirmListener);
                usageDialog.setOnDismissListener(dismissListener);
                usageDialog.show();
                // Counted after show() so the event records a dialog that was actually displayed.
                StatEvent.reportCountSecondary(StatEvent.F1_4);
            }
        }
    }

    /**
     * Returns true only when the floating-permission dialog was built and shown. It returns false
     * when the device is not adapted or isFloatPermissionGranted already holds, and callers can
     * use this to decide whether to continue.
     */
    public boolean showFloatPermDialog(final Context context) {
        if (AuthGuideHelper.getInstance().checkAdapted()) {
            if (!FloatWinPermissionUtil.isFloatPermissionGranted()) {
                floatPermDialog = new ConfirmDialog(context);
                floatPermDialog.setTitle(R.string.float_perm_dialog_title);
                floatPermDialog.setMessage(R.string.float_win_setting_dialog_float_permission_msg);
                floatPermDialog.setConfirmText(R.string.float_perm_dialog_confirm);
                floatPermDialog.setCancelText(R.string.float_perm_dialog_cancel);
                floatPermDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatEvent.reportCountSecondary(StatEvent.F1_8);
                        floatPermDialog.dismiss();
                    }
                });
                floatPermDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the auth guide with item 5 before dismissing. Item 5 is the same
                        // status that isFloatPermissionGranted queries.
                        AuthGuideHelper.getInstance().startAuthGuide(5);
                        floatPermDialog.dismiss();
                        StatEvent.reportCountSecondary(StatEvent.F1_9);
                    }
                });
                floatPermDialog.show();
                StatEvent.reportCountSecondary(StatEvent.F1_7);
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog is returned without being shown or stored, so the caller must show it, attach
     * listeners and dismiss it; dismissDialogs does not touch it.
     */
    public ConfirmDialog createDisableDialog(Context context) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setHeaderColorAndIcon(0xff0a335e, R.drawable.fw_setting_close_dlg_top);
        dialog.setMessage(R.string.float_disable_dialog_content);
        dialog.setConfirmText(R.string.float_disable_dialog_confirm);
        dialog.setCancelText(R.string.float_disable_dialog_cancel);
        return dialog;
    }

    /**
     * Either field may still be null if its show method never got past the checks, so each one is
     * tested before dismissing.
     */
    public void dismissDialogs() {
        if (floatPermDialog != null) {
            floatPermDialog.dismiss();
        }
        if (usageDialog != null) {
            usageDialog.dismiss();
        }
    }

}
