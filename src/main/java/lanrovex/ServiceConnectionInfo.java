package lanrovex;

/**
 * A service record found by the core for a space app's service connection.
 */
public class ServiceConnectionInfo {
}
