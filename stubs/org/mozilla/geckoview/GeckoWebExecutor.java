/*
 * Makes fetch requests with plain Java networking: fetch starts a daemon thread, which runs run
 * and completes the result.
 */
package org.mozilla.geckoview;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for GeckoView's GeckoWebExecutor (not served by any registry here): only the members this
 * project calls. fetch() really makes the request, over HttpURLConnection on a thread of its own
 * (30 s connect and read timeouts, redirects followed), and completes with the server's answer:
 * status, headers (case ignored) and the whole body, read before completing. A failure to connect
 * or read completes the result with that exception.
 */
public class GeckoWebExecutor {
    private static final int TIMEOUT_MS = 30000;

    /**
     * The runtime argument is ignored in this stub, unlike GeckoView, where requests go through
     * that runtime's network stack.
     */
    public GeckoWebExecutor(GeckoRuntime runtime) {
    }

    public GeckoResult<WebResponse> fetch(final WebRequest request) {
        final GeckoResult<WebResponse> result = new GeckoResult<>();
        Thread worker = new Thread(() -> {
            try {
                result.complete(run(request));
            } catch (Throwable t) {
                // The result fails with whatever was thrown, such as an IOException, whereas
                // GeckoView reports a failed fetch as a WebRequestError.
                result.completeExceptionally(t);
            }
        }, "GeckoWebExecutor");
        worker.setDaemon(true);
        worker.start();
        return result;
    }

    private static WebResponse run(WebRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(request.method);
            for (String[] h : request.headers)
                connection.addRequestProperty(h[0], h[1]);
            if (request.body != null) {
                ByteBuffer body = request.body.duplicate();
                byte[] bytes = new byte[body.remaining()];
                body.get(bytes);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() == null || e.getValue() == null)
                    continue;
                StringBuilder value = new StringBuilder();
                for (String v : e.getValue())
                    value.append(value.length() == 0 ? "" : ", ").append(v);
                headers.put(e.getKey(), value.toString());
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = new byte[0];
            if (in != null) {
                try (InputStream input = in) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = input.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                    content = out.toByteArray();
                }
            }
            String finalUri = connection.getURL().toString();
            return new WebResponse(finalUri, status, headers, new ByteArrayInputStream(content),
                    !finalUri.equals(request.uri));
        } finally {
            connection.disconnect();
        }
    }
}
