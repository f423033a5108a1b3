package magic;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A keep-alive guide's target: the component it opens, the condition it relies on and the state it
 * expects. Read from the "data" object of a mode-1 item of guide_install_package_v2.json (keys
 * package, class, action, rely_condition, rely_value, state_key, state_value).
 */
public class KeepLiveInfo implements Parcelable {
    private final String packageName;
    private final String className;
    private final String action;
    private final String relyCondition;
    private final String relyConditionValue;
    private final String stateKey;
    private final String stateValue;

    private KeepLiveInfo(String packageName, String className, String action, String relyCondition,
                         String relyConditionValue, String stateKey, String stateValue) {
        this.packageName = packageName;
        this.className = className;
        this.action = action;
        this.relyCondition = relyCondition;
        this.relyConditionValue = relyConditionValue;
        this.stateKey = stateKey;
        this.stateValue = stateValue;
    }

    /** Returns null when data is missing or names no component. */
    public static KeepLiveInfo fromJson(JSONObject data) {
        if (data == null || TextUtils.isEmpty(data.optString("package")) || TextUtils.isEmpty(data.optString("class"))) {
            return null;
        }
        return new KeepLiveInfo(data.optString("package"), data.optString("class"), data.optString("action", null),
                data.optString("rely_condition"), data.optString("rely_value"), data.optString("state_key"),
                data.optString("state_value"));
    }

    public Intent getIntent() {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Intent getLaunchIntent() {
        return getIntent();
    }

    public String getRelyCondition() {
        return relyCondition;
    }

    public String getRelyConditionValue() {
        return relyConditionValue;
    }

    public String getStateKey() {
        return stateKey;
    }

    public String getStateValue() {
        return stateValue;
    }

    @Override
    public String toString() {
        return packageName + "/" + className + " rely " + relyCondition + "=" + relyConditionValue
                + " state " + stateKey + "=" + stateValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(action);
        dest.writeString(relyCondition);
        dest.writeString(relyConditionValue);
        dest.writeString(stateKey);
        dest.writeString(stateValue);
    }

    public static final Creator<KeepLiveInfo> CREATOR = new Creator<KeepLiveInfo>() {
        @Override
        public KeepLiveInfo createFromParcel(Parcel in) {
            return new KeepLiveInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public KeepLiveInfo[] newArray(int size) {
            return new KeepLiveInfo[size];
        }
    };
}
