package org.ksoap2.transport;

/**
 * Stand-in for ksoap2-android's KeepAliveHttpTransportSE (not served by any registry here): only the
 * members this project calls. An HttpTransportSE to a full URL; HttpURLConnection keeps the
 * connection alive between calls.
 */
public class KeepAliveHttpTransportSE extends HttpTransportSE {

    public KeepAliveHttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }
}
