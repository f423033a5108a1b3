/*
 * Stand-in for the weather SDK's parameter builder: takes the position from
 * LocationFacade.getLocationJson() when it holds one, else sends none.
 */
package magic;

import android.content.Context;

import org.json.JSONObject;

public class WeatherRequestFactory {

    public static WeatherRequestParams create(Context context) {
        WeatherRequestParams params = new WeatherRequestParams();
        params.time = System.currentTimeMillis();
        try {
            JSONObject location = new JSONObject(LocationFacade.getLocationJson());
            if (location.has("lat") && location.has("log1")) {
                params.latitude = location.getString("lat");
                params.longitude = location.getString("log1");
            }
        } catch (Exception e) {
            // no position: the server answers for its default place
        }
        return params;
    }
}
