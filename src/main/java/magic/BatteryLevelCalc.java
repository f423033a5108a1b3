package magic;

/**
 * Time left until the battery is full, from its level and the charger: 1.5 minutes a percent on
 * AC, 2.5 wireless, 3 on USB; nothing when not plugged.
 */
public class BatteryLevelCalc {

    private static int remainMinutes(BatteryInfo info) {
        double perPercent;
        switch (info.plugType) {
            case 1:
                perPercent = 1.5;
                break;
            case 4:
                perPercent = 2.5;
                break;
            case 2:
                perPercent = 3;
                break;
            default:
                return 0;
        }
        return (int) Math.ceil(Math.max(0, 100 - info.level) * perPercent);
    }

    public static int getRemainHours(BatteryInfo info) {
        return remainMinutes(info) / 60;
    }

    public static int getRemainMinutes(BatteryInfo info) {
        return remainMinutes(info) % 60;
    }
}
