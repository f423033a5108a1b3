package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import localserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {

    private final List<WeatherHolder> received = new ArrayList<WeatherHolder>();
    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onWeatherUpdated(WeatherHolder holder) {
            received.add(holder);
        }
    };

    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 200 && list.size() < size; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void refreshAsksTheServerOnceAnHourAndStoresTheReply() throws Exception {
        WeatherServer.start();
        Context context = RuntimeEnvironment.getApplication();
        WeatherHelper.registerWeatherListener(listener);

        WeatherHelper.refreshWeather(context);
        waitFor(received, 1);

        assertEquals(1, received.size());
        WeatherData data = received.get(0).weatherData;
        assertNotNull(data.getTemperature());
        assertEquals(WeatherCodeMapper.fromWeatherType(data.getWeatherType()).getCode(),
                WeatherHelper.getWeatherCode(received.get(0)));
        assertEquals(WeatherHelper.getCachedWeather(context).contains(data.getWeatherType()), true);

        // within the hour only the stored reply is dispatched
        WeatherHelper.refreshWeather(context);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        assertEquals(data.getTemperature(), received.get(1).weatherData.getTemperature());
    }

    @Test
    public void incompleteWeatherReachesNoListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.putString(context, "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER",
                "{\"temperature\":\"20\",\"wind\":\"N 2\",\"humidity\":\"40%\",\"type\":\"yu\"}");
        PreferenceHelper.putLong(context, "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER_REQUEST_TIME",
                System.currentTimeMillis());
        WeatherListenerRegistry.addListener(listener);

        WeatherHelper.refreshWeather(context);

        assertTrue(received.isEmpty());
    }

    @Test
    public void startedLocationReportsEachFixAsJson() throws Exception {
        // the helper and the SDK's manager are process singletons: build them for this application
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.qihu.mobile.lbs.location.f.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        LocationFacade.startLocation();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(1000L);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject json = new JSONObject(LocationSink.latest);
        assertEquals(1, json.getInt("ltype"));
        assertEquals(39.9, json.getDouble("lat"), 1e-6);
        assertEquals(116.4, json.getDouble("log1"), 1e-6);
        assertEquals(39.9, new JSONObject(LocationFacade.getLocationJson()).getDouble("lat"), 1e-6);
    }

    @Test
    public void registriesCallTheNewestListenerFirst() {
        final StringBuilder order = new StringBuilder();
        BatteryListenerRegistry.clearListeners();
        BatteryListener first = new RecordingBatteryListener("1", order);
        BatteryListener second = new RecordingBatteryListener("2", order);
        BatteryListenerRegistry.addListener(first);
        BatteryListenerRegistry.addListener(second);

        BatteryListenerRegistry.notifyPowerConnected();

        assertEquals("21", order.toString());
    }

    private static class RecordingBatteryListener implements BatteryListener {
        private final String name;
        private final StringBuilder order;

        RecordingBatteryListener(String name, StringBuilder order) {
            this.name = name;
            this.order = order;
        }

        @Override
        public void onBatteryChanged(BatteryInfo info) {
        }

        @Override
        public void onPowerConnected() {
            order.append(name);
        }

        @Override
        public void onPowerDisconnected() {
        }
    }
}
