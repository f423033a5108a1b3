package magic;

/**
 * A list-row cell of the home grid (item type 3).
 */
public abstract class ListItem extends AppItem {

    @Override
    public int getItemType() {
        return 3;
    }
}
