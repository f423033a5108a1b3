package magic;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in account: its ticket (token), user name and user id.
 */
public class AccountInfo implements Parcelable {

    public String token;
    public String userName;
    public String userId;

    public AccountInfo() {
    }

    public AccountInfo(JSONObject json) {
        token = json.optString("token", null);
        userName = json.optString("userName", null);
        userId = json.optString("userId", null);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("userName", userName);
            json.put("userId", userId);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(userName);
        dest.writeString(userId);
    }

    public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            AccountInfo info = new AccountInfo();
            info.token = in.readString();
            info.userName = in.readString();
            info.userId = in.readString();
            return info;
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
