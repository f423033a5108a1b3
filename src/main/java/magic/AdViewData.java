package magic;

import android.graphics.drawable.Drawable;

/**
 * The ad cell of the home grid (item type 2): the advertised app's name and icon.
 */
public class AdViewData extends AppItem {

    private final String name;
    private final Drawable icon;
    public String uniqueId;
    public boolean reported;
    public boolean animated;

    public AdViewData(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    /** The report parameters of this ad. */
    public String buildParams() {
        return "id=" + uniqueId + "&name=" + name;
    }

    @Override
    public int getItemType() {
        return 2;
    }
}
