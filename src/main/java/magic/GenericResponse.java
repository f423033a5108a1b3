/*
 * API reply in which one field is read under a configurable key as the type chosen at
 * construction. parseJson reads the envelope and "consume", then fills exactly one of the json,
 * boolean, string or int values from that key, which defaults to "data". Headers and cookies are
 * not filled by parsing; callers attach them with the setters.
 */
package magic;

import java.util.Map;

import org.json.JSONObject;

public class GenericResponse extends BaseResponse {
    int consume;
    private Map<String, String> cookies;
    private Map<String, String> headers;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    private boolean boolValue;
    private int intValue;
    private String stringValue;
    private JSONObject jsonValue;
    /**
     * Must be changed with setKey before parseJson for it to take effect.
     */
    private String key = "data";
    private ProxyConfig.ParamsOptions responseType;

    public GenericResponse() {
        responseType = ProxyConfig.ParamsOptions.RESPONSE_JSONOBJECT;
    }

    /**
     * A null type makes the switch in parseJson throw.
     */
    public GenericResponse(ProxyConfig.ParamsOptions paramterType) {
        responseType = paramterType;
    }

    public void setKey(String value) {
        // A null key is ignored, so the previous key stays.
        if (value != null) {
            key = value;
        }
    }

    public String getStringValue() {
        return stringValue;
    }

    public JSONObject getJsonValue() {
        return jsonValue;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void parseJson(JSONObject obj) {
        super.parseJson(obj);
        if (obj != null) {
            this.consume = obj.optInt("consume");
            switch (responseType) {
                case RESPONSE_JSONOBJECT:
                    // Null if the value under the key is not an object.
                    jsonValue = obj.optJSONObject(key);
                    break;
                case RESPONSE_BOOL:
                    // Missing or unparseable values give false, 0 or "", as opt methods do.
                    boolValue = obj.optBoolean(key);
                    break;
                case RESPONSE_STRING:
                    stringValue = obj.optString(key);
                    break;
                case RESPONSE_INT:
                    intValue = obj.optInt(key);
                    break;
                default:
                    break;
            }
        }
    }

}
