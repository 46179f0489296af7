package org.ksoap2.transport;

/**
 * Stand-in for ksoap2-android's KeepAliveHttpsTransportSE (not served by any registry here): only the
 * members this project calls. An HttpTransportSE to https://host:port/file; HttpURLConnection keeps
 * the connection alive between calls and checks the certificate with the platform's trust store.
 */
public class KeepAliveHttpsTransportSE extends HttpTransportSE {

    public KeepAliveHttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + path(file), timeout);
    }

    private static String path(String file) {
        if (file == null || file.isEmpty())
            return "/";
        return file.startsWith("/") ? file : "/" + file;
    }
}
