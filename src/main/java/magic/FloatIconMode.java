package magic;

/**
 * Where the floating icon shows: anywhere, or only on the launcher.
 */
public enum FloatIconMode {
    ANYWHERE(0), ONLY_LAUNCHER(1);

    private final int value;

    FloatIconMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FloatIconMode fromValue(int value) {
        return value == ANYWHERE.value ? ANYWHERE : ONLY_LAUNCHER;
    }
}
