/*
 * Loads SDK settings from an encoded asset into static fields, then checks the running uid's
 * signature. init stores the context, decodes the asset with StreamHelper.decode, parses the <item
 * name data> entries inside <global> with applyConfigItem, and then calls
 * PermissionManager.checkUid. checkUid reads the context and the allowed signatures from this
 * class, so init must finish loading before that call; nothing else sets these fields.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthConfig {
    private static Context appContext;
    private static String appKey;
    private static String  tokenKey;
    private static String  channelId;
    private static String  sdkVersion;
    /**
     * Entries with ids 20 to 29 are appended; the list is never cleared, so calling init again
     * adds the same values a second time.
     */
    private static List<String> allowedSignatures = new ArrayList<>();

    /**
     * Throws SecurityException through checkUid when none of this uid's packages carries an
     * allowed signature and debug is off.
     */
    public static void init(Context context) throws IOException, XmlPullParserException {
        appContext = context;
        loadConfig(appContext);
        PermissionManager.checkUid(android.os.Process.myUid());
    }

    // ids 0, 1 and 7 are ignored; 20 to 29 are allowed signatures
    private static void applyConfigItem(String name, String value) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            // A non-numeric name throws NumberFormatException, which escapes loadConfig and init.
            // Repeated ids 5, 6, 30 and 31 keep the last value, and ids not listed here are
            // ignored.
            int id = Integer.valueOf(name);
            if (id != 0 && id != 1) {
                if (id == 5) {
                    appKey = value;
                } else if (id == 6) {
                    tokenKey = value;
                } else if (id != 7) {
                    if (id >= 20 && id < 30) {
                        allowedSignatures.add(value);
                    } else if (id == 30) {
                        channelId = value;
                    } else if (id == 31) {
                        sdkVersion = value;
                    }
                }
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the live static list, not a copy.
     */
    public static List getAllowedSignatures() {
        return allowedSignatures;
    }

    private static void loadConfig(Context context) throws IOException, XmlPullParserException {
        InputStream rawIn = context.getAssets().open("authguide_sdk_config.dat");
        InputStream input = StreamHelper.decode(rawIn, "authguide_sdk_config.dat");
        byte[] b = new byte[2048];
        input.read(b);
        String string = new String(b);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            int event = parser.getEventType();
            // Items count only between the <global> start and end tags; items anywhere else are
            // skipped.
            boolean inSet = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("global".equals(parser.getName())) {
                            inSet = true;
                        } else if ("item".equals(parser.getName()) && inSet) {
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "data");
                            applyConfigItem(name, value);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("global".equals(parser.getName())) {
                            inSet = false;
                        }
                        break;
                }
                event = parser.next();
            }
        } finally {
            // The decoded stream is closed before the raw asset stream it reads from.
            FileUtils.closeQuietly(input);
            FileUtils.closeQuietly(rawIn);
        }
    }
}
