package magic;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo360.chargescreensdk.SdkConfig;

import org.json.JSONObject;

/**
 * Process-wide singleton. The manager and callback fields are set and cleared together.
 */
public class LocationHelper {
    private static LocationHelper instance = null;
    private static final String TAG = LocationHelper.class.getSimpleName();
    private final Context appContext = SdkConfig.getContext();
    private LocationCallback listener;
    private com.qihu.mobile.lbs.location.f locationManager;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private LocationHelper() {

    }

    /**
     * Creates the manager only once. Running again while one exists just logs.
     */
    private Runnable startTask = new Runnable() {

        @Override
        public void run() {
            if (locationManager == null) {
                Logger.debug(TAG, "start to run --> ");
                com.qihu.mobile.lbs.location.e option = new com.qihu.mobile.lbs.location.e();
                option.a(5000L);
                option.a(true);
                listener = new LocationCallback();
                locationManager = com.qihu.mobile.lbs.location.f.a(appContext);
                locationManager.a("YOUR_LOCATION_APP_KEY");
                com.qihu.mobile.lbs.location.f.a(false);
                Logger.debug(TAG, "requestLocationUpdates()");
                locationManager.a(option, listener, Looper.getMainLooper());
            } else {
                Logger.debug(TAG, "mLocationManager != null");
            }
        }
    };

    /**
     * Clears both fields even when no manager exists, so a later start builds fresh ones.
     */
    private Runnable stopTask = new Runnable() {

        @Override
        public void run() {
            if (locationManager != null) {
                locationManager.a(listener);
                locationManager.b();
            }
            listener = null;
            locationManager = null;
        }
    };

    public void startLocation() {
        MainThreadPoster.postToMainThread(startTask);
    }

    /**
     * Posted to the main thread, so the fields are cleared there and not on the caller's thread.
     */
    public void stopLocation() {
        MainThreadPoster.postToMainThread(stopTask);
    }

    /**
     * Only obtains a manager here; no callback is attached. Returns null if none can be obtained,
     * and any Throwable from obtaining it is swallowed.
     */
    public String readLocationJson() {
        if (locationManager == null) {
            try {
                locationManager = com.qihu.mobile.lbs.location.f.a(appContext);
            } catch (Throwable t) {
            }
        }
        return locationManager == null ? null : locationToJson(locationManager.c());
    }

    /**
     * Returns null when there is no location, and an empty string if building the JSON throws.
     */
    private String locationToJson(com.qihu.mobile.lbs.location.d location) {
        if (location == null) {
            return null;
        }
        final JSONObject root = new JSONObject();
        String locationString = "";
        try {
            root.put("ltype", location.a());
            root.put("log1", location.getLongitude());
            root.put("lat", location.getLatitude());
            root.put("timestamp", location.getTime());

            com.qihu.mobile.lbs.location.b addressInfo = location.d();
            // The address key is left out when no address info is available.
            if (addressInfo != null) {
                root.put("address", addressInfo.o());
            }

            locationString = root.toString();
        } catch (Throwable t) {
        }

        return locationString;
    }

    class LocationCallback implements com.qihu.mobile.lbs.location.a {
        private long lastUpdate = 0L;

        @Override
        public void a(String s, int i, Bundle bundle) {

        }

        @Override
        public void a(com.qihu.mobile.lbs.location.d location) {
            Logger.debug(TAG, "onReceiveLocation()");
            LocationSink.submit(locationToJson(location));
        }

        @Override
        public void a(int i) {
            // Errors go to the same sink as locations, as a JSON object with an error key.
            LocationSink.submit("{\"error\":\"onLocationError:" + i + "\"}");
        }

    }
}
