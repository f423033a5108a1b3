/*
 * Picks, for a given name, between a copy in app-internal storage and the bundled asset. The
 * choice compares the values in their companion "<name>.timestamp" files, each read as a long from
 * its first line. A missing or unreadable timestamp counts as 0. The same timestamp readers are
 * used elsewhere to detect newer assets.
 */
package magic;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class StreamSelector {

	/**
	 * @param context use to read files.
	 * @param objPath internal storage or assets.
	 * @return stream
	 */
	@Nullable
	public static InputStream openPreferredStream(Context context, String objPath) {
		InputStream ret = null;
		long dataFileTs = getFileTimestamp(context, objPath);
		long dataAssetTs = getAssetTimestamp(context, objPath);
		// A tie favours the internal file, so when both timestamps are missing (0 >= 0) the
		// internal file is tried first. If it cannot be opened, the asset is opened instead, and
		// null is returned when both fail.
		if (dataFileTs >= dataAssetTs) {
			try {
				ret = context.openFileInput(objPath);
			} catch (Exception ignored) {
			}
		}

		if (ret == null) {
			try {
				ret = context.getAssets().open(objPath);
			} catch (Exception e) {
			}
		}

		return ret;
	}

	public static long getFileTimestamp(Context context, String fileName) {
		FileInputStream input = null;
		try {
			input = context.openFileInput(fileName + ".timestamp");
		} catch (Exception e) {
		}
		
		// Returns 0 when there is no internal timestamp file, so the asset wins whenever its own
		// timestamp is positive.
		return input != null ? readTimestamp(input) : 0;
	}

	public static long getAssetTimestamp(Context context, String assetName) {
		InputStream input = null;
		try {
			input = context.getAssets().open(assetName + ".timestamp");
		} catch (Exception e) {
		}
		return input != null ? readTimestamp(input) : 0;
	}

	private static long readTimestamp(InputStream input) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(input);
			// Only the first line is read, so "1500" followed by other lines still gives 1500. An
			// empty line or a parse error gives 0, and the stream is closed on every path.
			String line = dis.readLine();
			if (!TextUtils.isEmpty(line)) {
				return Long.parseLong(line);
			}
		} catch (Exception e) {
		} finally {
			FileUtils.closeQuietly((Closeable) dis);
		}
		return 0;
	}
}
