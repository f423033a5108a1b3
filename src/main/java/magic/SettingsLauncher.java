package magic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qihoo360.chargescreensdk.ChargeScreenResources.IdRes;
import com.qihoo360.chargescreensdk.ChargeScreenResources.LayoutRes;

/** The charge screen's settings button: a popup under it whose item opens the charge settings. */
public class SettingsLauncher {

    public static void launch(final Context context, View anchor) {
        View content = LayoutInflater.from(context).inflate(LayoutRes.chargescreen_popup, null);
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        content.findViewById(IdRes.chargescreen_setting_popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Intent intent = new Intent().setClassName(context, "com.qihoo360.mobilesafe.charge.plugin.SettingActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        popup.showAsDropDown(anchor);
    }
}
