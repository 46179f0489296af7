/*
 * Wraps a java-websocket client so that open, message, close and error events reach one registered
 * adapter, with this client passed along. The constructor sets the connection-lost timeout from
 * TVPrefs.webSocketURL rather than from its own url argument. On Android API 24 and above, the
 * library's own SSL parameter setup runs. Below 24 that setup is skipped, and connectBlocking
 * checks the host itself after the handshake, closing the connection when the certificate does not
 * match.
 */
package com.ralleren.tvslide4droid;

import android.os.Build;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class TVWebSocketClient extends WebSocketClient {
    private static final String TAG = "TVWebSocketClient";

    private final String url;

    /**
     * Single listener: addListener replaces any earlier one, and while it is null every event is
     * dropped.
     */
    TVWebSocketAdapter adapter = null;

    public interface TVWebSocketAdapter {
        void onConnected(TVWebSocketClient client, ServerHandshake h);
        void onTextMessage(TVWebSocketClient client, String s);
        void onDisconnected(TVWebSocketClient client, int code, String r, boolean critical);
        void onError(TVWebSocketClient client, Exception e);
    }

    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        // Only for Android API >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TVLog.i(TAG, "Using setEndpointIdentificationAlgorithm");
            super.onSetSSLParameters(sslParameters);
        }
    }

    public TVWebSocketClient(String url) throws URISyntaxException {
        super(new URI(url));
        this.url = url;
        TVLog.i(TAG, "New client to " + url);
        this.setReuseAddr(true);

        // The condition reads the global preference, not the url passed in. A timeout of 0 turns
        // lost-connection detection off, and 15 is the ping interval in seconds.
        if (!TVPrefs.webSocketURL.startsWith("PLAYER")) {
            // Disable connection lost detection
            this.setConnectionLostTimeout(0);
        } else {
            // Try to ping server at every 15s
            this.setConnectionLostTimeout(15);
        }
    }

    public void addListener(TVWebSocketAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean connectBlocking() throws InterruptedException {
        // Waits for the handshake; ret is true only when the connection opened.
        boolean ret = super.connectBlocking();

        // Only for Android API < 24
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && ret && this.url.toLowerCase().startsWith("wss://")) {
            TVLog.i(TAG, "Checking SLL host manually");
            String expected = uri.getHost();
            TVLog.i(TAG, "Host: " + expected);

            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // A wss connection runs over an SSLSocket, so this cast holds under the condition
            // above.
            SSLSession s = ((SSLSocket) getSocket()).getSession();
            if (!(hv.verify(expected, s))) {
                Principal peerPrincipal = null;
                // The peer principal is only used in the log message; if reading it fails, the log
                // shows null.
                try { peerPrincipal = s.getPeerPrincipal(); } catch (Exception ignored) {}
                TVLog.e(TAG, "Expected " + expected + ", found " + peerPrincipal);
                // Closing and returning false makes callers see a failed connection even though
                // the handshake completed.
                this.disconnect();
                return false;
            } else {
                TVLog.i(TAG, "Success for " + expected);
            }
        }

        return ret;
    }

    public void disconnect() {
        this.close();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (this.adapter != null)  {
            this.adapter.onConnected(this, handshakedata);
        }
    }

    @Override
    public void onMessage(String message) {
        if (this.adapter != null)  {
            this.adapter.onTextMessage(this, message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (this.adapter != null)  {
            // The library's remote flag is passed through as the adapter's critical argument.
            this.adapter.onDisconnected(this, code, reason, remote);
        }
    }

    @Override
    public void onError( Exception ex ) {
        if (this.adapter != null)  {
            this.adapter.onError(this, ex);
        }
    }
}
