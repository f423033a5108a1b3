/*
 * Holds fixed integer resource identifiers as compile-time constants, grouped under one nested
 * class.
 */
package magic;

public final class ResourceIds {
    public static final class AccountResourceIds {
        public static final int app_name = 2131230783;
        public static final int account_auth_type = 2131231179;
        public static final int account_auth_provide = 2131231178;
        public static final int account_name = 2131231180;
    }
}
