/*
 * Holds fixed release flags and reads an international flag from a release.properties asset.
 * readInternationalFlag first copies the asset into the app's private files directory, then loads
 * it as Properties and caches the parsed boolean, so later calls return the cached value without
 * touching the file. Both the copy and the load run under the class lock.
 */
package com.qihoo.magic;

import android.content.Context;

import com.dralerio.helper.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import magic.ChannelIdProvider;
import magic.FileUtils;

public final class ReleaseConfig {
    // 正式版这里默认不会开启日志
    public static final boolean LOG_ENABLED = "release".equals("log");
    public static final boolean LOG_ENABLED_ALIAS = LOG_ENABLED;
    public static final boolean DEBUG = LOG_ENABLED;

    public static boolean forceInternational = false;

    public static boolean isChinese() {
        // Compares two different fixed literals, so this always returns false.
        return "international".equalsIgnoreCase("chinese");
    }

    public static int getChannel(Context context) {
        return ChannelIdProvider.getChannelId(context);
    }

    public static void setForceInternational(boolean forceInternational) {
        ReleaseConfig.forceInternational = forceInternational;
    }
    
    private synchronized static void copyReleaseFile(String name) {
        File destFile = DockerApplication.getAppContext().getFileStreamPath(name);
        // An existing copy is kept, so the asset is copied only when no such file is present yet.
        if (destFile.exists() && destFile.isFile()) {
            return;
        }
        // Creates the app's files directory if needed before the output stream opens the file.
        destFile.getParentFile().mkdirs();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = DockerApplication.getAppContext().getAssets().open(name);
            out = new FileOutputStream(destFile);
            FileUtils.copyStream(in, out);
        } catch (IOException e) {
            Log.w("Env", "read release file failed");
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * Volatile so the double-checked locking below lets other threads see the value once it is
     * set.
     */
    private static volatile Boolean internationalCache = null;

    public static boolean readInternationalFlag() {
        if (internationalCache == null) {
            synchronized (ReleaseConfig.class) {
                if (internationalCache == null) {
                    boolean result = false;
                    copyReleaseFile("release.properties");
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(DockerApplication.getAppContext().getFileStreamPath("release.properties"));
                        Properties pro = new Properties();
                        pro.load(in);
                        // parseBoolean yields false for a missing key or any text other than
                        // "true" in any letter case.
                        result = Boolean.parseBoolean(pro.getProperty("international"));
                    } catch (IOException e) {
                        Log.w("Env", "read release failed");
                    } finally {
                        FileUtils.closeQuietly(in);
                    }
                    // Stored even after a read failure, so a failed read gives false for the rest
                    // of the process.
                    internationalCache = result;
                }
            }
        }
        return internationalCache;
    }
}
