package magic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.File;

/**
 * An app file to download: where from, where to, how to check it (MD5 or signature) and whether it
 * is installed into the space afterwards.
 */
public class AppDownloadInfo implements Parcelable {
    private final String name;
    private final String localPath;
    private final String url;
    private final String md5;
    private final int versionCode;
    private final long fileSize;
    private final String version;
    private final String extra;
    private final String packageName;
    private final boolean installable;
    private final String signature;

    public AppDownloadInfo(String name, String localPath, String url, String md5, int versionCode, long fileSize,
                           String version, String extra, String packageName, boolean installable) {
        this(name, localPath, url, md5, versionCode, fileSize, version, extra, packageName, installable, null);
    }

    public AppDownloadInfo(String name, String localPath, String url, String md5, int versionCode, long fileSize,
                           String version, String extra, String packageName, boolean installable, String signature) {
        this.name = name;
        this.localPath = localPath;
        this.url = url;
        this.md5 = md5;
        this.versionCode = versionCode;
        this.fileSize = fileSize;
        this.version = version;
        this.extra = extra;
        this.packageName = packageName;
        this.installable = installable;
        this.signature = signature;
    }

    /**
     * Reads a download entry of a config file (keys name, url, md5, filesize, version, vercode,
     * pkgname, sign, installable); the file goes to dir/name.
     */
    public AppDownloadInfo(JSONObject data, String dir) {
        this(data.optString("name"), dir + File.separator + data.optString("name"), data.optString("url"),
                data.optString("md5"), data.optInt("vercode"), data.optLong("filesize"), data.optString("version"),
                null, data.optString("pkgname"), data.optBoolean("installable"), data.optString("sign", null));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isInstallable() {
        return installable;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(localPath);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeInt(versionCode);
        dest.writeLong(fileSize);
        dest.writeString(version);
        dest.writeString(extra);
        dest.writeString(packageName);
        dest.writeInt(installable ? 1 : 0);
        dest.writeString(signature);
    }

    public static final Creator<AppDownloadInfo> CREATOR = new Creator<AppDownloadInfo>() {
        @Override
        public AppDownloadInfo createFromParcel(Parcel in) {
            return new AppDownloadInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readString());
        }

        @Override
        public AppDownloadInfo[] newArray(int size) {
            return new AppDownloadInfo[size];
        }
    };
}
