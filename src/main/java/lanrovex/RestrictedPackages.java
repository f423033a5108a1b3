package lanrovex;

/**
 * Packages kept from ordered and boot broadcasts. The code names none.
 */
final class RestrictedPackages {
    private RestrictedPackages() {
    }

    static boolean isRestricted(String packageName) {
        return false;
    }
}
