/*
 * Plain record of one plugin package's label and its reported memory figure.
 */
package magic;

public class ProcessInfo {
	public String packageName;
	public String label;
	public int memory;
}
