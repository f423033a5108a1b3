/*
 * Holds one downloadable APK: its name, local file path, source URL, expected MD5, byte size,
 * version and an extras map, read through getters.
 */
package magic;

import java.io.File;
import java.util.HashMap;

public class ApkInfo {
    private final String name;
    private final String path;
    private final String url;
    private final String md5;
    private final long size;
    /**
     * Stored exactly as passed; both parsers in PendantParser pass null, so callers must check
     * before reading it.
     */
    public final HashMap<String, String> extras;
    public String version;

    public ApkInfo(String name, String path, String url, String md5, long size, String version, HashMap<String, String> extras) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.md5 = md5;
        this.size = size;
        this.version = version;
        this.extras = extras;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns only the last path segment, so a path ending in files/foo.apk gives foo.apk.
     */
    public String getFileName() {
        return new File(path).getName();
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }
}
