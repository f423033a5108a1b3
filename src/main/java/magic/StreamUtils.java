package magic;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /** Reads the whole stream as UTF-8 text; null for a null stream. */
    public static String readString(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static String readToString(InputStream in) throws IOException {
        return readString(in);
    }

    public static void close(Closeable closeable) {
        FileUtils.closeQuietly(closeable);
    }

    public static void closeQuietly(Closeable closeable) {
        FileUtils.closeQuietly(closeable);
    }
}
