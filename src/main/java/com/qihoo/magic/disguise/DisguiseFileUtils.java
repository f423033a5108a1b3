package com.qihoo.magic.disguise;

import android.content.Context;

import java.io.File;

/**
 * Files of the disguise feature (custom icons), in the app's private "disguise" folder.
 */
public class DisguiseFileUtils {

    public static File getFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "disguise");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }
}
