package magic;

/**
 * Called only with a holder whose five weather fields are all non-null.
 */
public interface WeatherListener {
    public void onWeatherUpdated(WeatherHolder holder);
}
