/*
 * Writes a [SPACE] section of the crash report with total and free space, in whole megabytes, for
 * the data directory and, only while external storage is mounted, for the external storage
 * directory.
 */
package magic;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SpaceInfoReporter extends CrashReportSection {
	private static final String TAG = SpaceInfoReporter.class.getSimpleName();
	private Context context;
	private CrashCallback provider;

	public SpaceInfoReporter() {
	}

	@Override
	public void init(Context context, CrashCallback provider) {
		this.context = context;
		this.provider = provider;
	}

	@Override
	public void writeReport(int event, Thread thread, Object message, ReportWriter writer) {
		try {
			// Every section uses this name, so the writer keeps the file that is already open.
			writer.setFileName("crash_report");
			writer.writeLine("[SPACE]");
			// When storage is not mounted, the section holds only the DATA lines.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				writer.writeLine(formatEntry("SDCARD TOTAL", formatTotalSpace(Environment.getExternalStorageDirectory())));
				writer.writeLine(formatEntry("SDCARD FREE", formatFreeSpace(Environment.getExternalStorageDirectory())));
			}
			writer.writeLine(formatEntry("DATA TOTAL", formatTotalSpace(Environment.getDataDirectory())));
			writer.writeLine(formatEntry("DATA FREE", formatFreeSpace(Environment.getDataDirectory())));
			writer.writeBlankLine();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private String formatTotalSpace(File atFile) {
		String totalSpace = "";
		try {
			if (atFile.exists()) {
				// Integer division truncates: 1,572,864 bytes becomes 1 MB. A missing directory
				// leaves "", so formatEntry writes just "KEY=".
				totalSpace = String.valueOf(atFile.getTotalSpace() / 1024 / 1024) + " MB";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return totalSpace;
	}

	private String formatFreeSpace(File atFile) {
		String freeSpace = "";
		try {
			if (atFile.exists()) {
				freeSpace = String.valueOf(atFile.getFreeSpace() / 1024 / 1024) + " MB";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return freeSpace;
	}

}
