package magic;

import java.util.Locale;

/**
 * Region of the device's default locale: Chinese by language, domestic by country (mainland).
 */
public class RegionUtils {

    public static boolean isChineseRegion() {
        return LocaleUtils.isChineseLocale();
    }

    public static boolean isDomesticRegion() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
