package magic;

import android.content.Context;

/**
 * Keeps the latest weather in memory and pushes it to listeners. The stored copy is sent first,
 * then the server copy, fetched at most hourly.
 */
public class WeatherHelper {
    private static WeatherHolder currentWeather;
    private static final String TAG = WeatherHelper.class.getSimpleName();

    /**
     * Listeners can be called twice per call: once with the stored weather and again when a server
     * reply parses.
     */
    public static void refreshWeather(final Context context) {
        String localWeather = getCachedWeather(context);
        WeatherData data = WeatherData.parse(localWeather);
        // When the stored text doesn't parse, nothing is dispatched and currentWeather is left as
        // it was.
        if (data != null) {
            Logger.debug(TAG, "requestWeather[from cache]:" + localWeather);
            WeatherHolder result = new WeatherHolder();
            result.weatherData = data;
            currentWeather = result;
            WeatherListenerRegistry.dispatchWeather(result);
        } else {
            Logger.debug(TAG, "requestWeather[from cache]:no weather in cache");
        }

        long lastWeatherRequestTime = PreferenceHelper.getLong(context,
                "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER_REQUEST_TIME", 0);
        final long now = System.currentTimeMillis();
        // The absolute value means a stored time ahead of the clock also triggers a request.
        // Example: stored 1,000,000 and now 4,700,000 give 3,700,000, which is over the limit. The
        // default of 0 makes the first call always request.
        long deltaTime = Math.abs(lastWeatherRequestTime - now);
        // refresh from the server at most once per hour
        if (deltaTime > 3600000L) {
            Logger.debug(TAG, "weather --> start request");
            WeatherRequestParams params = WeatherRequestFactory.create(context);
            new WeatherRequest(context, params, new WeatherRequest.WeatherRequestCallback() {

                @Override
                public void onWeatherResponse(Context callbackContext, long requestTimeSp,
                                              long responseTimeSp, ServerResponse serverResponse,
                                              String weatherMessage) {
                    final WeatherData data = WeatherData.parse(weatherMessage);
                    if (data != null) {
                        String pubTime = data.getPubTime();
                        // The start time, publish time and raw text are saved only for a reply
                        // that parses. After a failed reply, the next call can retry at once.
                        PreferenceHelper.putLong(context,
                                "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER_REQUEST_TIME",
                                now);
                        PreferenceHelper.putString(context,
                                "NEW_SHAREDPREF_KEY_WEATHER_LAST_PUB_TIME", pubTime);
                        PreferenceHelper.putString(context,
                                "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER", weatherMessage);
                        Logger.debug(TAG, "requestWeather[from server]:" + weatherMessage);
                    } else {
                        Logger.debug(TAG, "[ERROR] no weather from server");
                    }

                    // currentWeather is replaced even when isValidWeather rejects the data and no
                    // listener is told.
                    if (data != null) {
                        WeatherHolder result = new WeatherHolder();
                        result.weatherData = data;
                        currentWeather = result;
                        WeatherListenerRegistry.dispatchWeather(result);
                    }

                }
            }).execute();
        } else {
            Logger.debug(TAG, "weather --> do not need to request");
        }
    }

    /**
     * holder and its weatherData must be non-null.
     */
    public static int getWeatherCode(WeatherHolder holder) {
        return WeatherCodeMapper.fromWeatherType(holder.weatherData.getWeatherType()).getCode();
    }

    public static String getCachedWeather(Context context) {
        return PreferenceHelper.getString(context,
                "NEW_SHAREDPREF_KEY_WEATHER_LAST_WEATHER", "");
    }

    /**
     * Replays the current weather to every registered listener, not only the new one.
     */
    public static void registerWeatherListener(WeatherListener listener) {
        WeatherListenerRegistry.addListener(listener);
        if (currentWeather != null) {
            WeatherListenerRegistry.dispatchWeather(currentWeather);
        }
    }
}
