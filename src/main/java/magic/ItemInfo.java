package magic;

/**
 * Plain holder with public, unvalidated fields. The ints start at zero and label at null.
 */
public class ItemInfo {
    public String label;
    public int value1;
    public int value2;
    public int value3;
}
