package magic;

import android.content.Context;

import java.io.RandomAccessFile;

/**
 * Reads the channel id from the comment of the APK's ZIP end record (EOCD).
 */
public class ChannelFromZip {

    private static final int EOCD_SIZE = 22;
    private static final int EOCD_SIGNATURE = 0x06054b50;

    /** The channel id written as the APK's ZIP comment, or -1 if there is none. */
    public static int readCid(Context context) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
            long length = file.length();
            // the comment is at most 65535 bytes, so the end record starts no further back
            long start = Math.max(0, length - EOCD_SIZE - 0xffff);
            for (long pos = length - EOCD_SIZE; pos >= start; pos--) {
                file.seek(pos);
                if (Integer.reverseBytes(file.readInt()) != EOCD_SIGNATURE) {
                    continue;
                }
                file.seek(pos + EOCD_SIZE - 2);
                int commentLength = Short.reverseBytes(file.readShort()) & 0xffff;
                if (pos + EOCD_SIZE + commentLength != length) {
                    continue;
                }
                byte[] comment = new byte[commentLength];
                file.readFully(comment);
                return Integer.parseInt(new String(comment, "UTF-8").trim());
            }
        } catch (Exception e) {
            // no readable APK or no number in its comment
        } finally {
            FileUtils.closeQuietly(file);
        }
        return -1;
    }
}
