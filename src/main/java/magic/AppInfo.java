/*
 * Holds one app record parsed from JSON and serialises it back. A list of records can be written
 * as a JSON array string.
 */
package magic;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo extends JsonModel {
    public int id;
    public String sig;
    public String pkg;
    public String ver;

    @Override
    public void parseJson(JSONObject obj) {
        // Missing keys give 0 or "" from the opt methods; a null object leaves the fields
        // unchanged.
        if (obj != null) {
            this.id  = obj.optInt("id");
            this.sig = obj.optString("sig");
            this.pkg = obj.optString("pkg");
            this.ver = obj.optString("ver");
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // org.json drops a key whose value is null, so unset strings are omitted rather than
        // written.
        try {
            object.put("id" , id );
            object.put("sig", sig);
            object.put("pkg", pkg);
            object.put("ver", ver);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * An empty list gives "[]"; a null list throws on iteration.
     */
    public static final String toJsonArray(List<AppInfo> appList) {
        JSONArray array = new JSONArray();
        for(AppInfo item: appList) {
            array.put(item.toJson());
        }
        return array.toString();
    }
}
