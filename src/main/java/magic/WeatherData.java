package magic;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The weather server's reply: publish time, temperature, wind, humidity, air quality and weather
 * type (qing, yin, yu, xue, wu or mai). A field the reply lacks reads as null.
 */
public class WeatherData {
    private String pubTime;
    private String temperature;
    private String windInfo;
    private String humidity;
    private String airQuality;
    private String weatherType;

    /** Returns null for empty or unparsable text. */
    public static WeatherData parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            WeatherData data = new WeatherData();
            data.pubTime = json.optString("pubTime", null);
            data.temperature = json.optString("temperature", null);
            data.windInfo = json.optString("wind", null);
            data.humidity = json.optString("humidity", null);
            data.airQuality = json.optString("aqi", null);
            data.weatherType = json.optString("type", null);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public String getPubTime() {
        return pubTime;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getWindInfo() {
        return windInfo;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getAirQuality() {
        return airQuality;
    }

    public String getWeatherType() {
        return weatherType;
    }
}
