package magic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeatherListenerRegistry {
    private static final List<WeakReference<WeatherListener>> listeners = new ArrayList<WeakReference<WeatherListener>>();

    public static void addListener(WeatherListener listener) {
        synchronized (WeatherListenerRegistry.class) {
            listeners.add(0, new WeakReference<WeatherListener>(listener));
        }
    }

    /**
     * Incomplete weather is dropped silently. No listener is called, and dead entries are not
     * pruned on that call.
     */
    public static void dispatchWeather(WeatherHolder holder) {
        if (isValidWeather(holder)) {
            synchronized (WeatherListenerRegistry.class) {
                final Iterator<WeakReference<WeatherListener>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    final WeakReference<WeatherListener> listener = iterator.next();

                    final WeatherListener target = listener == null ? null : listener.get();
                    if (target == null) {
                        iterator.remove();
                        continue;
                    }

                    target.onWeatherUpdated(holder);
                }
            }
        }
    }

    /**
     * Null-safe. Returns true only when the holder, its data and all five fields are present.
     */
    public static boolean isValidWeather(WeatherHolder weather) {
        return weather != null && weather.weatherData != null
                && weather.weatherData.getTemperature() != null
                && weather.weatherData.getWindInfo() != null
                && weather.weatherData.getHumidity() != null
                && weather.weatherData.getAirQuality() != null
                && weather.weatherData.getWeatherType() != null;
    }
}
