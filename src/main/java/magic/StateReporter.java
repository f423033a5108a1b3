/*
 * Writes a [State] section listing each key-value pair the callback returns for the event, thread
 * and message, followed by a blank line.
 */
package magic;

import android.content.Context;

import java.util.Map;

public class StateReporter extends CrashReportSection {
	private Context context;
	private CrashCallback provider;

	public StateReporter() {}
	
	@Override
	public void init(Context context, CrashCallback provider) {
		this.context = context;
		this.provider = provider;
	}

	@Override
	public void writeReport(int event, Thread thread, Object message, ReportWriter writer) {
		writer.setFileName("crash_report");
		writer.writeLine("[State]");
		try {
			// A null map writes only the header. If anything here throws, the lines already
			// written stay and the blank line is still added.
			Map<String, String> state = provider.getState(event, thread, message);
			if (state != null) {
				for (Map.Entry<String, String> entry : state.entrySet()) {
					writer.writeLine(formatEntry(entry.getKey(), entry.getValue()));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		writer.writeBlankLine();
	}
}
