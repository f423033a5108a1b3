package magic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file of the update service's check or silent download: the package and version it belongs
 * to, where it comes from and goes, its size and MD5 (and those of a patch), how much of it is
 * downloaded, and its status (negative when the download failed).
 */
public class SilentUpdateMessage implements Parcelable {
    public String packageName;
    public String versionName;
    public String fileName;
    public String fileMd5;
    public String md5;
    public String patchMd5;
    public String downloadUrl;
    public String savePath;
    public int versionCode;
    public int statusCode;
    public long fileSize;
    public long patchSize;
    public long downloadedSize;
    public long patchDownloadedSize;

    public SilentUpdateMessage() {
    }

    private SilentUpdateMessage(Parcel in) {
        packageName = in.readString();
        versionName = in.readString();
        fileName = in.readString();
        fileMd5 = in.readString();
        md5 = in.readString();
        patchMd5 = in.readString();
        downloadUrl = in.readString();
        savePath = in.readString();
        versionCode = in.readInt();
        statusCode = in.readInt();
        fileSize = in.readLong();
        patchSize = in.readLong();
        downloadedSize = in.readLong();
        patchDownloadedSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(versionName);
        out.writeString(fileName);
        out.writeString(fileMd5);
        out.writeString(md5);
        out.writeString(patchMd5);
        out.writeString(downloadUrl);
        out.writeString(savePath);
        out.writeInt(versionCode);
        out.writeInt(statusCode);
        out.writeLong(fileSize);
        out.writeLong(patchSize);
        out.writeLong(downloadedSize);
        out.writeLong(patchDownloadedSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SilentUpdateMessage> CREATOR = new Creator<SilentUpdateMessage>() {
        @Override
        public SilentUpdateMessage createFromParcel(Parcel in) {
            return new SilentUpdateMessage(in);
        }

        @Override
        public SilentUpdateMessage[] newArray(int size) {
            return new SilentUpdateMessage[size];
        }
    };
}
