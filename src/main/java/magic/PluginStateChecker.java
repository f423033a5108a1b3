/*
 * Inspects the plugin copy of the com.tencent.mm package. It reads one setting from the
 * shared-preferences XML inside this app's plugin data folder, and asks the plugin manager whether
 * that package has a running process.
 */
package magic;

import android.app.ActivityManager;
import android.text.TextUtils;
import android.util.Xml;

import com.qihoo.magic.DockerApplication;
import com.qihoo.lanrovex.LanroVex;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PluginStateChecker {
    private static final String TAG = PluginStateChecker.class.getSimpleName();

    /**
     * Computed once, when the class loads, from this app's package name.
     */
    public static String pluginDataDir = "/data/data/" + DockerApplication.getAppContext().getPackageName() + "/"
            + "Plugin/com.tencent.mm/";

    public static String prefsDir = "data/com.tencent.mm/shared_prefs/";
    public static String configFileName = "system_config_prefs.xml";
    public static String exitKey = "settings_fully_exit";

    /**
     * True only when the file exists and the setting's value is exactly "false". A missing folder,
     * file or key gives false.
     */
    public static boolean isFullyExitDisabled() {
        boolean ret = false;

        File dataDir = new File(pluginDataDir);
        if (dataDir != null && dataDir.exists()) {
            File f = new File(dataDir, prefsDir + configFileName);
            if (f.exists()) {
                String value = readXmlValue(f);
                ret = TextUtils.equals(value, "false");
            }
        }

        return ret;
    }

    public static boolean isWeChatRunning() {
        boolean ret = false;

        List<ActivityManager.RunningAppProcessInfo> pss = LanroVex.pluginManager().getRunningAppProcesses("com.tencent.mm");
        if (pss != null && pss.size() > 0) {
            ret = true;
        }

        return ret;
    }

    private static String readXmlValue(File file) {
        String ret = null;
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each start tag is matched on its first attribute value, and its second
                        // attribute is taken as the setting's value. For example, <boolean
                        // name="settings_fully_exit" value="false"/> yields "false". The first
                        // match ends the scan.
                        if (parser.getAttributeCount() > 0) {
                            String key = parser.getAttributeValue(0);
                            if (TextUtils.equals(exitKey, key)) {
                                ret = parser.getAttributeValue(1);
                                return ret;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // an unreadable file leaves the value found so far
        } finally {
            FileUtils.closeQuietly(is);
        }

        return ret;
    }
}
