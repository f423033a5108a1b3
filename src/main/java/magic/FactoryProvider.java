package magic;

/**
 * Entry point of factory.
 */
public final class FactoryProvider {

    /**
     * Gets factory of Magic commander runner factory.
     *
     * @return command factory
     */
    public static synchronized CommandFactory getFactory() {
        // Synchronized on the class, and each call delegates to
        // DefaultCommandFactory.getInstance().
        return DefaultCommandFactory.getInstance();
    }
}
