package magic;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Which vendor ROM the device runs, from Build fields and the ROMs' own system properties.
 */
public class RomUtils {

    private static boolean vendor(String... names) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        for (String name : names) {
            if (manufacturer.contains(name) || brand.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /** The first number in a system property, or -1. */
    private static int propertyMajor(String key) {
        String value = SystemPropertyUtils.getSystemProperty(key);
        if (!TextUtils.isEmpty(value)) {
            Matcher m = Pattern.compile("(\\d+)").matcher(value);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        return -1;
    }

    public static boolean isXiaomi() {
        return vendor("xiaomi") || getMiuiMajor() > 0;
    }

    public static int getMiuiMajor() {
        return propertyMajor("ro.miui.ui.version.name");
    }

    public static boolean isHuawei() {
        return vendor("huawei", "honor");
    }

    public static int getEmuiMajor() {
        return propertyMajor("ro.build.version.emui");
    }

    public static boolean isOppo() {
        return vendor("oppo");
    }

    public static boolean isColorOs3() {
        return isOppo() && propertyMajor("ro.build.version.opporom") == 3;
    }

    public static boolean isVivo() {
        return vendor("vivo");
    }

    /** vivo with Funtouch OS 3 or later. */
    public static boolean isVivoAbove() {
        return isVivo() && propertyMajor("ro.vivo.os.version") >= 3;
    }

    public static boolean isMeizu() {
        return vendor("meizu");
    }

    public static boolean isGionee() {
        return vendor("gionee");
    }

    public static boolean isSamsung() {
        return vendor("samsung");
    }

    /** LeTV / LeEco with EUI 5. */
    public static boolean isLetv5() {
        return vendor("letv", "leeco") && propertyMajor("ro.letv.release.version") == 5;
    }

    public static boolean isLenovoK52() {
        return vendor("lenovo") && Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).contains("K52");
    }

    /** The "Serial" line of /proc/cpuinfo, or sixteen zeros. */
    public static String getCpuSerial() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    int colon = line.indexOf(':');
                    if (colon >= 0) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return "0000000000000000";
    }
}
