// Stand-in for the platform's HTTP client: POSTs a request's JSON body on a background thread and hands back
// the reply text, or the failure, on the main thread; a cancelled request hands back nothing.
package ctrip.android.httpv2;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CTHTTPClient {

    public interface CTHTTPCallback {
        void onResponse(String text);

        void onFailure(Exception error);
    }

    public static void send(final CTHTTPRequest<?> request, final CTHTTPCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                String text = null;
                Exception error = null;
                try {
                    text = post(request);
                } catch (Exception e) {
                    error = e;
                }
                final String reply = text;
                final Exception failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (request.cancelled) return;
                        if (failure != null) callback.onFailure(failure);
                        else callback.onResponse(reply);
                    }
                });
            }
        }, "CTHTTPClient").start();
    }

    public static void cancel(CTHTTPRequest<?> request) {
        request.cancelled = true;
        HttpURLConnection connection = request.connection;
        if (connection != null) connection.disconnect();
    }

    private static String post(CTHTTPRequest<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        request.connection = connection;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(request.timeoutMillis);
            connection.setReadTimeout(request.timeoutMillis);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + request.url);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
