/*
 * Stand-in for the weather SDK's request: GET http://weather.example/weather with the position
 * and time, off the main thread; the callback runs on the main thread with the reply text (null
 * when the server could not be reached or answered an error).
 */
package magic;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherRequest {
    static final String URL_BASE = "http://weather.example/weather";

    public interface WeatherRequestCallback {
        void onWeatherResponse(Context context, long requestTime, long responseTime,
                               ServerResponse response, String weatherJson);
    }

    private final Context context;
    private final WeatherRequestParams params;
    private final WeatherRequestCallback callback;

    public WeatherRequest(Context context, WeatherRequestParams params, WeatherRequestCallback callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long requestTime = System.currentTimeMillis();
                int status = -1;
                String body = null;
                try {
                    Uri.Builder uri = Uri.parse(URL_BASE).buildUpon()
                            .appendQueryParameter("time", String.valueOf(params.time));
                    if (params.latitude != null) {
                        uri.appendQueryParameter("lat", params.latitude)
                                .appendQueryParameter("lon", params.longitude);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        body = out.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    body = null;
                }
                final ServerResponse response = new ServerResponse(status);
                final String reply = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onWeatherResponse(context, requestTime, System.currentTimeMillis(), response, reply);
                    }
                });
            }
        }).start();
    }
}
