package magic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country of the sign-in pages' picker: its name, dialling code ("+86") and the pattern its
 * phone numbers match.
 */
public class CountryInfo {

    private final String state;
    private final String zone;
    private final String pattern;

    public CountryInfo(String state, String zone, String pattern) {
        this.state = state;
        this.zone = zone;
        this.pattern = pattern;
    }

    public String getName() {
        return state;
    }

    public String getCode() {
        return zone;
    }

    public String getPattern() {
        return pattern;
    }

    public String getState() {
        return state;
    }

    public String getZone() {
        return zone;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("state", state).put("zone", zone).put("pattern", pattern);
    }
}
