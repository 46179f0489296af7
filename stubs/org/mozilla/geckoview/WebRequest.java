package org.mozilla.geckoview;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GeckoView's WebRequest (not served by any registry here): only the members this project
 * calls. A request for GeckoWebExecutor.fetch: URI, method, headers and body.
 */
public class WebRequest {
    final String uri;
    final String method;
    final List<String[]> headers;
    final ByteBuffer body;

    private WebRequest(Builder b) {
        uri = b.uri;
        method = b.method;
        headers = new ArrayList<>(b.headers);
        body = b.body;
    }

    public static class Builder {
        private final String uri;
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private ByteBuffer body;

        public Builder(String uri) {
            this.uri = uri;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.add(new String[] {key, value});
            return this;
        }

        /** The bytes from the buffer's position to its limit are sent. */
        public Builder body(ByteBuffer body) {
            this.body = body;
            return this;
        }

        public WebRequest build() {
            return new WebRequest(this);
        }
    }
}
