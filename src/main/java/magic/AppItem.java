package magic;

/**
 * A cell of the home grid. Each kind overrides one of the two type getters: 0 module entry, 1 app,
 * 2 ad, 3 list row, 4 benefit card, 5 toolbox, 6 add entry.
 */
public abstract class AppItem {

    public int getType() {
        return getItemType();
    }

    public int getItemType() {
        return getType();
    }
}
