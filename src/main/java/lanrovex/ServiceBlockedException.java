package lanrovex;

/**
 * Thrown when a space app's service start is blocked (a blacklisted patch).
 */
public class ServiceBlockedException extends Exception {
}
