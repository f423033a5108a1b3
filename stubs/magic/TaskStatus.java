/*
 * Stand-in for the native download engine: the task states and results it reports.
 */
package magic;

public class TaskStatus {
    public static final int STOPPED = 1;
    public static final int FAILED = 2;
    public static final int FINISHED = 3;
    public static final int INTERCEPTED = 4;
}
