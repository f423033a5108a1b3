package com.qihoo.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import magic.FileUtils;
import magic.HashUtil;

public class StringUtils {

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copyStream(in, out);
        return out.toString("UTF-8");
    }

    /** MD5 of the file as lower-case hex, or null if it cannot be read. */
    public static String getFileMd5(File file) {
        byte[] digest = HashUtil.digestFile("MD5", file);
        return digest == null ? null : HashUtil.toHex(digest);
    }

    public static void deletePath(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
