package lanrovex;

/**
 * The virtual pid of a stub process: N for a process named "...:PluginN".
 */
public final class VirtualPid {
    private VirtualPid() {
    }

    public static int fromProcessName(String processName) {
        int index = processName == null ? -1 : processName.lastIndexOf(":Plugin");
        if (index < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(processName.substring(index + ":Plugin".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
