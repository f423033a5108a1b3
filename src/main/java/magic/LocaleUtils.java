/*
 * Reports whether the default locale string starts with "zh", as in "zh_CN".
 */
package magic;

import java.util.Locale;

public class LocaleUtils {
    public static boolean isChineseLocale() {
        String localeString = Locale.getDefault().toString();
        return localeString.startsWith("zh");
    }
}
