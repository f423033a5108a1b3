package magic;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The operations promotion shown on the main screen: read from "promotion_config.json" (files-dir
 * copy preferred, else the asset), shown while now lies in [startTime, endTime] (seconds, -1 =
 * open) and until the user has followed it once.
 */
public class PromotionManager {

    private static final String CONFIG = "promotion_config.json";
    private static final String CLICKED_PREFIX = "promotion_clicked_";

    public static class Promotion implements Parcelable {
        public String id;
        public String imageUrl;
        public String buttonText;
        public String targetUrl;
        public String iconUrl;
        public boolean autoShow;

        Promotion() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(imageUrl);
            dest.writeString(buttonText);
            dest.writeString(targetUrl);
            dest.writeString(iconUrl);
            dest.writeInt(autoShow ? 1 : 0);
        }

        public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
            @Override
            public Promotion createFromParcel(Parcel in) {
                Promotion p = new Promotion();
                p.id = in.readString();
                p.imageUrl = in.readString();
                p.buttonText = in.readString();
                p.targetUrl = in.readString();
                p.iconUrl = in.readString();
                p.autoShow = in.readInt() != 0;
                return p;
            }

            @Override
            public Promotion[] newArray(int size) {
                return new Promotion[size];
            }
        };
    }

    /** The current promotion, or null when there is none to show. */
    public static Promotion loadPromotion(Activity activity) {
        InputStream in = StreamSelector.openPreferredStream(activity.getApplicationContext(), CONFIG);
        if (in == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(StreamUtils.readString(in));
            long now = System.currentTimeMillis() / 1000;
            long start = json.optLong("startTime", -1);
            long end = json.optLong("endTime", -1);
            String id = json.optString("id", "");
            if (TextUtils.isEmpty(id) || (start != -1 && now < start) || (end != -1 && now > end)
                    || Pref.getDefaultSharedPreferences().getBoolean(CLICKED_PREFIX + id, false)) {
                return null;
            }
            Promotion p = new Promotion();
            p.id = id;
            p.imageUrl = json.optString("imageUrl");
            p.buttonText = json.optString("buttonText");
            p.targetUrl = json.optString("targetUrl");
            p.iconUrl = json.optString("iconUrl");
            p.autoShow = json.optBoolean("autoShow");
            return p;
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    public static void recordClick(String id) {
        Pref.getDefaultSharedPreferences().edit().putBoolean(CLICKED_PREFIX + id, true).apply();
    }
}
