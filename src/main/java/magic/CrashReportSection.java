/*
 * Defines the shared base for crash-report sections: a subclass receives a context and a callback
 * through init, then writes its part of the report through a ReportWriter. ReportWriter appends
 * CRLF-terminated lines to one file at a time inside a fixed directory. The protected helpers
 * format key-value lines, turn a throwable into text, look up and cache the current process name,
 * and read one value from a properties file, so sections write lines in the same style.
 */
package magic;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.List;
import java.util.Properties;

public abstract class CrashReportSection {

	/**
	 * Static, so it is shared by every section; once it is non-empty, getProcessName returns it
	 * without querying again.
	 */
	private static String processName;

	public abstract void init(Context context, CrashCallback provider);

	public abstract void writeReport(int event, Thread thread, Object message, ReportWriter writer);

	public static class ReportWriter {
		private final String directory;
		private String fileName;
		private FileWriter writer;

		public ReportWriter(String dir) {
			this.directory = dir;
		}

		/**
		 * The fileName must not be null. Only a different name closes the current file and opens
		 * the new one in append mode, so sections that all pass "crash_report" share one writer.
		 * If the open fails, writer stays null and lines are dropped, and a later call with the
		 * same name does not retry.
		 */
		public void setFileName(String fileName) {
			if (!fileName.equals(this.fileName)) {
				this.fileName = fileName;
				if (writer != null) {
					close();
				}
				try {
					writer = new FileWriter(getFilePath(), true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		public String getFilePath() {
			return directory + File.separator + fileName;
		}

		public String getDirectoryPath() {
			return directory + File.separator;
		}

		public void writeLine(String line) {
			if (writer != null) {
				try {
					// Each line ends with CRLF on every platform.
					writer.append(line + "\r\n");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		public void writeBlankLine() {
			writeLine("");
		}

		public void flush() {
			if (writer != null) {
				try {
					writer.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * writer is set to null only after a successful close, which lets a later setFileName open
		 * a new file.
		 */
		public void close() {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
					writer = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns "" for null or for a throwable with no stack frames. Otherwise it prefers the
	 * localized message, then the message, and only then joins every frame as [line]class:method
	 * with no separator.
	 */
	protected String describeThrowable(Throwable ex) {
		String msg = "";
		if (ex != null && ex.getStackTrace().length > 0) {
			if (ex.getLocalizedMessage() != null) {
				msg = ex.getLocalizedMessage();
			} else if (ex.getMessage() != null) {
				msg = ex.getMessage();
			} else {
				for (StackTraceElement element : ex.getStackTrace()) {
					msg += "[" + element.getLineNumber() + "]" + element.getClassName() + ":" + element.getMethodName();
				}
			}
		}
		return msg;
	}

	protected String getProcessName(Context context) {
		if (TextUtils.isEmpty(processName)) {
			int pid = android.os.Process.myPid();
			try {
				// The placeholder is set before the lookup, so if no process matches this pid, or
				// the query throws, it stays non-empty and is cached.
				processName = "unknow";
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
					if (appProcess.pid == pid) {
						processName = appProcess.processName;
					}
				}
				return processName;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return processName;
	}

	/**
	 * Example: ("A","x y") gives A="x y" and ("A","1") gives A=1. A multi-line value starts after
	 * a quote and CRLF and ends with a tab and a quote.
	 */
	protected String formatEntry(String key, String value) {
		if (value.contains("\n")) {
			return key + "=\"\r\n" + value + "\t\"";
		} else if (value.contains(" ")) {
			return key + "=\"" + value + "\"";
		} else {
			return key + "=" + value;
		}
	}

	/**
	 * A missing or empty property yields "UNKNOW". Any exception's description is returned in
	 * place of the value.
	 */
	protected String readProperty(String fileName, String propertyName) {
		String property = null;
		Properties prop = null;
		FileInputStream stream = null;
		try {
			prop = new Properties();
			stream = new FileInputStream(new File(fileName));
			if (stream != null) {
				prop.load(stream);
				property = prop.getProperty(propertyName);
			}
			if (TextUtils.isEmpty(property)) {
				property = "UNKNOW";
			}
		} catch (Exception ex) {
			property = describeThrowable(ex);
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return property;
	}

}
