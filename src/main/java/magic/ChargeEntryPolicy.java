package magic;

import android.content.Context;
import android.content.Intent;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.charge.plugin.SettingActivity;

/**
 * Whether the settings screen hides its charge-screen row: when the charge SDK's settings screen
 * cannot be opened on this install.
 */
public class ChargeEntryPolicy {

    public static boolean shouldHide() {
        Context context = DockerApplication.getAppContext();
        return context.getPackageManager().resolveActivity(new Intent(context, SettingActivity.class), 0) == null;
    }
}
