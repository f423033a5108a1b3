package magic;

/**
 * weatherData may be null; check isValidWeather before reading its fields.
 */
public class WeatherHolder {
    public WeatherData weatherData;
}
