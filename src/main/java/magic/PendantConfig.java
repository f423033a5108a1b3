/*
 * Fields PendantParser fills from the pendant2 JSON object and its local or web child.
 */
package magic;

public class PendantConfig {
    String name;
    String title;
    String packageName;
    String webUrl;
    String iconUrl;
    String hit;
    String click;
    boolean enabled;
    long startTime;
    long endTime;
    int type;
    int installType;
    String depend;
}
