package magic;

/**
 * The factory FactoryProvider hands out: one runner, for the lock password's alias, that checks a
 * pattern against PasswordManager and resets the pattern after a right security answer.
 */
public class DefaultCommandFactory implements CommandFactory {

    private static DefaultCommandFactory instance;

    public static synchronized CommandFactory getInstance() {
        if (instance == null) {
            instance = new DefaultCommandFactory();
        }
        return instance;
    }

    @Override
    public boolean isSupported(String type) {
        return PasswordManager.getInstance().getAccountKey().equals(type);
    }

    @Override
    public CommandRunner getRunner(String type) {
        return isSupported(type) ? new PasswordRunner() : null;
    }

    @Override
    public CommandRunner createFromBuilder(QuestionBuilder builder) {
        return null;
    }

    private static class PasswordRunner implements CommandRunner {

        @Override
        public boolean checkCommand(String command, String plugin) {
            return false;
        }

        @Override
        public boolean execute(String command) {
            return PasswordManager.getInstance().checkPassword(command);
        }

        @Override
        public boolean executeWithArg(String command, String plugin) {
            return false;
        }

        @Override
        public boolean executeWithArgs(String command, String[] args, String[] extraArgs) {
            return false;
        }

        /** commands[0] is the security answer, extraArg the new pattern stored when it matches. */
        @Override
        public boolean executeAll(String[] commands, String extraArg) {
            PasswordManager pm = PasswordManager.getInstance();
            if (commands == null || commands.length == 0 || !pm.checkAnswer(commands[0])) {
                return false;
            }
            return pm.changePassword(extraArg);
        }

        @Override
        public String[] readOutput() {
            return new String[0];
        }
    }
}
