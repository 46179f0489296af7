/*
 * Finds a peer that holds a media file through WebSocketP2P and builds a download URL for it.
 * registerClient binds a callback under the client id, and getFileIPFromP2P sends a request and
 * waits for that callback to fill resultIP, so registration must come first. Requests are
 * serialized on sync, and the shared result fields are reset for each one.
 */
package com.ralleren.tvslide4droid;

public class P2PFiles {
    private static final String TAG = "P2PFiles";
    private static final Object sync = new Object();
    private static final Object syncResult = new Object();
    private static String id = "";
    private static String resultIP = null;
    private static boolean resultOk = false;

    public synchronized static void registerClient(String clientRef) {
        if (!id.equals(clientRef)) {    // if different, previous session needs to be closed
            WebSocketP2P.unregisterClient(id);
            id = clientRef;
            // The callback never serves data, because getValue returns null; onResult only stores
            // the reply as the peer address and reports 0 bytes.
            WebSocketP2P.registerClient(id, new WebSocketP2P.CacheCallback() {
                @Override
                public long onResult(String id, String data) {
                    long bytes = 0;
                    synchronized (syncResult) {
                        TVLog.i(TAG, "onResult: " + id + "," + data);
                        resultIP = data;
                        resultOk = true;
                    }
                    return bytes;
                }

                @Override
                public WebSocketP2P.CacheData getValue(String id) {
                    return null;
                }
            });
        }
    }

    public static boolean isMaster() {
        return WebSocketP2P.getSyncMaster();
    }

    public static String getFileIPFromP2P(String file) {
        synchronized (sync) {
            long milli;

            resultOk = false;
            resultIP = null;
            if (WebSocketP2P.sendFileRequest(id, file)) {
                milli = System.currentTimeMillis();
                // Polls every 10 ms. After 1 s, or when TVUtils.threadSleep returns true, it gives
                // up and returns whatever resultIP holds, null if no reply came.
                while (!resultOk) {
                    if (TVUtils.threadSleep(10) || System.currentTimeMillis() - milli >= 1000) {
                        TVLog.w(TAG, "Cache request timeout");
                        break;
                    }
                }
            }
        }
        return resultIP;
    }

    public static String getFileURLFromP2P(String serverURL, String url) {
        TVLog.i(TAG, "Server Url: " + serverURL);
        String myIP = null;
        String p2pURL = null;

        if (url.startsWith(TVPrefs.localRoot)) {
            url = url.substring(TVPrefs.localRoot.length());
        }
        myIP = getFileIPFromP2P(url);
        // A missing or empty address leaves the URL null, so callers get null when no peer
        // answers.
        if (myIP != null && !myIP.isEmpty()) {
            p2pURL = "http://" + myIP + ":8080/media/" + TVRSA.encrypt(url);
        }
        TVLog.i(TAG, "P2P Url: " + p2pURL);

        return p2pURL;
    }
}
