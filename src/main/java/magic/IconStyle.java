package magic;

/**
 * Look of the floating icon (only LOGO is drawn).
 */
public enum IconStyle {
    LOGO(0), ANZAI(1);

    private final int value;

    IconStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static IconStyle fromValue(int value) {
        return value == ANZAI.value ? ANZAI : LOGO;
    }
}
