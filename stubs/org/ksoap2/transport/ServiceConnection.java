package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for ksoap2-android's ServiceConnection (not served by any registry here): only the members
 * this project calls. One HTTP(S) connection, over HttpURLConnection, that a transport opens for a
 * call (see HttpTransportSE.getServiceConnection) and POSTs the envelope through.
 */
public class ServiceConnection {
    private final HttpURLConnection connection;

    ServiceConnection(String url, int connectTimeout, int readTimeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    /** POSTs the body and returns the HTTP status code. */
    int post(byte[] body) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }

    /** The answer's body: the error stream for 4xx/5xx (may be null), the input stream otherwise. */
    InputStream responseStream(int status) throws IOException {
        return status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    void disconnect() {
        connection.disconnect();
    }
}
