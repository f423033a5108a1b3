package com.qihoo.magic.disguise;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.qihoo.magic.DockerApplication;

import java.io.File;

/**
 * Custom disguise icons: a clipped image waits in "custom_temp_icon" until saved under the
 * package name.
 */
public class CustomIconHelper {

    private static final String TEMP_ICON = "custom_temp_icon";

    /** The icon stored under key, or null. */
    public static Drawable loadIcon(String key) {
        Context context = DockerApplication.getAppContext();
        File file = DisguiseFileUtils.getFile(context, key);
        if (file == null || !file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    public static boolean iconExists(String key) {
        File file = DisguiseFileUtils.getFile(DockerApplication.getAppContext(), key);
        return file != null && file.isFile();
    }

    /** Moves a pending clipped image to the package's icon; without one the saved icon stays. */
    public static void saveCustomIcon(Context context, String packageName) {
        File temp = DisguiseFileUtils.getFile(context, TEMP_ICON);
        File target = DisguiseFileUtils.getFile(context, packageName);
        if (temp != null && target != null && temp.isFile()) {
            target.delete();
            temp.renameTo(target);
        }
    }

    public static void clearTempIcon(Context context) {
        File temp = DisguiseFileUtils.getFile(context, TEMP_ICON);
        if (temp != null) {
            temp.delete();
        }
    }
}
