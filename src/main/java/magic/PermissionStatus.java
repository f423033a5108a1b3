/*
 * Possible permission states. PermissionState starts as UNKNOWN.
 */
package magic;

public enum PermissionStatus {
    ALLOWED,
    FORBIDDEN,
    ASKED,
    UNKNOWN,
}
