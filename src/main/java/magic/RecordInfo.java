/*
 * Plain record of a timestamp, title, summary and start and end times.
 */
package magic;

public class RecordInfo {
	public long timestamp;
	public String title;
	public String summary;
	public long startTime;
	public long endTime;
}
