/*
 * Stand-in for the weather SDK's request parameters: the position (from the location SDK's last
 * fix, when there is one) and the time of the request.
 */
package magic;

public class WeatherRequestParams {
    public String latitude;
    public String longitude;
    public long time;
}
