package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for GeckoView's WebResponse (not served by any registry here): only the members this
 * project calls. What GeckoWebExecutor.fetch got from the server. The header map ignores case.
 */
public class WebResponse {
    /** The final URI, after redirects. */
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;
    public final boolean redirected;

    WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body, boolean redirected) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.redirected = redirected;
    }
}
