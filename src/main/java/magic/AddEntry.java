package magic;

/**
 * The "+" cell at the end of the float page's app row.
 */
public class AddEntry extends AppItem {

    @Override
    public int getItemType() {
        return 6;
    }
}
