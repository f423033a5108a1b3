package magic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.qihoo.lanrovex.LanroVex;
import com.qihoo.magic.JumpBridge;
import com.qihoo.magic.databases.tables.HistoryTable;
import com.qihoo.magic.disguise.DisguiseInfo;
import com.qihoo.magic.disguise.DisguiseManager;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.Collections;

/**
 * Launcher shortcuts of space apps. A shortcut opens JumpBridge (action
 * com.qihoo.magic.action.shortcut, target "package/class"), shows the app's disguise name/icon when
 * one is set, and marks the app private_shortcut=1 in the history table so it also shows on the
 * private shortcut screen. Below API 26 through the launcher's INSTALL/UNINSTALL_SHORTCUT
 * broadcasts, from 26 through ShortcutManager pinned shortcuts.
 */
public class ShortcutProducer {

    /** Launcher-shortcut permission guide of AuthGuideHelper. */
    private static final int GUIDE_SHORTCUT = 26;

    private final Context context;

    ShortcutProducer(Context context) {
        this.context = context.getApplicationContext();
    }

    private static boolean usePinned() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public boolean isSupported() {
        if (usePinned()) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            return sm != null && sm.isRequestPinShortcutSupported();
        }
        return true;
    }

    /** A ROM that gates launcher shortcuts behind a permission (pinned shortcuts ask themselves). */
    public boolean needsLauncherPermission() {
        return !usePinned() && AuthGuideHelper.getInstance().checkAdapted()
                && AuthGuideHelper.getInstance().queryStatus(GUIDE_SHORTCUT) != 1;
    }

    public boolean isShortcutAdded(String key) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(HistoryTable.contentUri, new String[]{"private_shortcut"},
                    "package_name=?", new String[]{key}, null);
            return c != null && c.moveToFirst() && c.getInt(0) == 1;
        } catch (Exception e) {
            return false;
        } finally {
            FileUtils.closeCursor(c);
        }
    }

    /** Asks once for the launcher-shortcut permission; true when a dialog is shown. */
    public boolean showConfirmLauncherPermDialog(Activity activity) {
        if (!needsLauncherPermission() || Pref.getDefaultSharedPreferences().getBoolean("shortcut_perm_asked", false)) {
            return false;
        }
        Pref.getDefaultSharedPreferences().edit().putBoolean("shortcut_perm_asked", true).apply();
        Dialog dialog = AuthGuideHelper.getInstance().getGuideDialog(activity, GUIDE_SHORTCUT, true);
        return dialog != null;
    }

    /**
     * Adds a shortcut for a space app (type 0 menu, 1 add, 2 disguise). Null name/icon → the
     * disguise, else the app's own. Without force an app that already has one is left alone.
     */
    public void addShortcutChecked(String pkg, String name, Drawable icon, int type, boolean force) {
        if (!force && isShortcutAdded(pkg)) {
            return;
        }
        Intent target = shortcutIntent(pkg);
        if (target == null) {
            return;
        }
        DisguiseInfo disguise = DisguiseManager.getDisguiseUI(pkg);
        if (name == null) {
            name = disguise.label != null ? disguise.label : disguise.getDefaultName();
        }
        if (icon == null) {
            icon = disguise.icon != null ? disguise.icon : appIcon(pkg);
        }
        Bitmap bitmap = icon != null ? UiUtils.drawableToBitmap(icon) : null;
        if (usePinned()) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, pkg).setShortLabel(name).setIntent(target);
            if (bitmap != null) {
                builder.setIcon(Icon.createWithBitmap(bitmap));
            }
            ShortcutInfo info = builder.build();
            boolean pinned = false;
            for (ShortcutInfo existing : sm.getPinnedShortcuts()) {
                pinned |= pkg.equals(existing.getId());
            }
            if (pinned) {
                sm.enableShortcuts(Collections.singletonList(pkg));
                sm.updateShortcuts(Collections.singletonList(info));
            } else {
                sm.requestPinShortcut(info, null);
            }
        } else {
            Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            if (bitmap != null) {
                add.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            }
            add.putExtra("duplicate", false);
            context.sendBroadcast(add);
        }
        setPrivateShortcut(pkg, 1);
    }

    /** Takes the app's shortcut away (name = the label it was added under; null → current one). */
    public void addShortcut(String key, String name, Drawable icon) {
        if (usePinned()) {
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            sm.disableShortcuts(Collections.singletonList(key));
        } else {
            Intent target = shortcutIntent(key);
            if (name == null) {
                DisguiseInfo disguise = DisguiseManager.getDisguiseUI(key);
                name = disguise.label != null ? disguise.label : disguise.getDefaultName();
            }
            if (target != null) {
                Intent remove = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
                remove.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
                remove.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                context.sendBroadcast(remove);
            }
        }
        setPrivateShortcut(key, 0);
    }

    private void setPrivateShortcut(String pkg, int value) {
        ContentValues values = new ContentValues();
        values.put("private_shortcut", value);
        try {
            context.getContentResolver().update(HistoryTable.contentUri, values, "package_name=?", new String[]{pkg});
        } catch (Exception ignored) {
        }
    }

    /** JumpBridge intent for the app's launcher activity, or null when it has none. */
    private Intent shortcutIntent(String pkg) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            launch = LanroVex.pluginManager().getLaunchIntentForPackage(pkg);
        }
        ComponentName component = launch != null ? launch.getComponent() : null;
        if (component == null) {
            return null;
        }
        Intent intent = new Intent("com.qihoo.magic.action.shortcut");
        intent.setClass(context, JumpBridge.class);
        intent.putExtra("com.dralerio.droidplugin.target.ComponentName",
                component.getPackageName() + "/" + component.getClassName());
        return intent;
    }

    private Drawable appIcon(String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationInfo ai = LanroVex.pluginManager().getApplicationInfo(pkg, 0);
            return ai != null ? ai.loadIcon(pm) : null;
        }
    }
}
