// Stand-in for the platform's HTTP request handle: a JSON POST to a url with a timeout, cancelled through CTHTTPClient.
package ctrip.android.httpv2;

import java.net.HttpURLConnection;

public class CTHTTPRequest<T> {
    final String url;
    final String body;
    final int timeoutMillis;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    public CTHTTPRequest(String url, String body, int timeoutMillis) {
        this.url = url;
        this.body = body;
        this.timeoutMillis = timeoutMillis;
    }
}
