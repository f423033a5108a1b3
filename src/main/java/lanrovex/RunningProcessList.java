package lanrovex;

import java.util.ArrayList;

/**
 * The running space processes the core reports.
 */
public class RunningProcessList<T> extends ArrayList<T> {
}
