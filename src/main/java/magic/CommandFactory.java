package magic;

/**
 * Command factory.
 */
public interface CommandFactory {

    /**
     * Judge if current devices support this type.
     *
     * @param type type
     * @return {@code true} if current device support, otherwise {@code false}
     */
    boolean isSupported(String type);

    /**
     * Creates command runner by type.
     *
     * @param type command type
     * @return {@link CommandRunner} for running specific command
     * @see CommandRunner
     */
    CommandRunner getRunner(String type);

    /**
     * Creates a runner from a QuestionBuilder rather than a type string. No further contract is
     * declared here.
     */
    CommandRunner createFromBuilder(QuestionBuilder builder);
}
