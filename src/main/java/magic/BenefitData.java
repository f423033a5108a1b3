package magic;

/**
 * One benefit card from the card config: type 1 is an official account (data = account name),
 * type 2 an app to download (data = its AppDownloadInfo).
 */
public class BenefitData {
    private final String name;
    private final int type;
    private final String iconUrl;
    private final String iconMd5;
    private final Object data;

    public BenefitData(String name, int type, String iconUrl, String iconMd5, Object data) {
        this.name = name;
        this.type = type;
        this.iconUrl = iconUrl;
        this.iconMd5 = iconMd5;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconMd5() {
        return iconMd5;
    }

    public Object getData() {
        return data;
    }
}
