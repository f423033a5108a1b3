package magic;

import com.qihoo360.chargescreensdk.ChargeScreenResources.DrawableRes;

/** Weather type of the server's reply → the charge screen's weather icon; unknown types show sun. */
public enum WeatherCodeMapper {
    QING("qing", DrawableRes.chargescreen_weather_qing),
    YIN("yin", DrawableRes.chargescreen_weather_yin),
    YU("yu", DrawableRes.chargescreen_weather_yu),
    XUE("xue", DrawableRes.chargescreen_weather_xue),
    WU("wu", DrawableRes.chargescreen_weather_wu),
    MAI("mai", DrawableRes.chargescreen_weather_mai);

    private final String type;
    private final int code;

    WeatherCodeMapper(String type, int code) {
        this.type = type;
        this.code = code;
    }

    public static WeatherCodeMapper fromWeatherType(String type) {
        for (WeatherCodeMapper mapper : values()) {
            if (mapper.type.equals(type)) {
                return mapper;
            }
        }
        return QING;
    }

    public int getCode() {
        return code;
    }
}
