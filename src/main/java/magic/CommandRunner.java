package magic;

/**
 * Command runner.
 */
public interface CommandRunner {

    /**
     * Checks whether this app has permission to run specific command.
     *
     * @param command command to run
     * @param plugin  which plugin this command to be run
     * @return {@code true} if has permission to run this command, otherwise {@code false}
     */
    boolean checkCommand(String command, String plugin);

    /**
     * Executes a command.
     *
     * @param command command to run
     * @return {@code true} if execute success, otherwise {@code false}
     */
    boolean execute(String command);

    /**
     * Executes a command with plugin name.
     *
     * @param command command to run
     * @param plugin  which plugin this command to be run
     * @return {@code true} if execute success, otherwise {@code false}
     */
    boolean executeWithArg(String command, String plugin);

    /**
     * Executes a command with plugin name and arguments.
     *
     * @param command   command to run
     * @param args      command arguments
     * @param extraArgs extra arguments
     * @return {@code true} if execute success, otherwise {@code false}
     */
    boolean executeWithArgs(String command, String[] args, String[] extraArgs);

    /**
     * Executes a command with plugin name on all plugins.
     *
     * @param commands commands list
     * @param extraArg extra arguments
     * @return {@code true} if execute success, otherwise {@code false}
     */
    boolean executeAll(String[] commands, String extraArg);

    /**
     * Reads command execution result line by line.
     *
     * @return each line of command execution result
     */
    String[] readOutput();
}
