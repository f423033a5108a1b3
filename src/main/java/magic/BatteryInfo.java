package magic;

import org.json.JSONObject;

public class BatteryInfo {
    public int level;
    public int status;
    public int plugType;
    public int temperature;

    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "level", level);
        JsonUtil.put(json, "status", status);
        JsonUtil.put(json, "plugType", plugType);
        JsonUtil.put(json, "temperature", temperature);
        return json.toString();
    }

    /**
     * Only level and plugType are compared. A change in status or temperature alone still counts
     * as the same state.
     */
    public boolean isSameState(BatteryInfo state) {
        return state != null && this.level == state.level && this.plugType == state.plugType;
    }

}
