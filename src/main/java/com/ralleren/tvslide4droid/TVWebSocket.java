/*
 * Keeps one websocket connection for playlist synchronisation and remote device commands, and
 * passes its events on to named registered users. connect() builds the client and installs an
 * adapter whose callbacks mark users connected or disconnected and route incoming text. Text
 * prefixed "FromNV:" is parsed as XML and either handled here (design reload, screen positioning)
 * or offered to XML listeners. Any other text is parsed as JSON: pings are answered with pongs,
 * and the rest goes to JSON listeners. Request/reply works through the waitFor and answer fields:
 * sendCommandAndWait arms them, the receive callback fills answer, and a polling loop returns it
 * or null on timeout.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * One instance owns at most one client at a time; id is sent as the device identifier in login,
 * remove and default broadcast commands.
 */
public class TVWebSocket {

    /**
     * Codes carried in the "cmd" field of JSON messages: LOGIN goes out from startSynchro, PING is
     * answered with PONG in the receive callback, SYNCANSWER is the awaited login reply, SYNCMSG
     * is used for broadcasts and ASK_REMOVE by stopSynchro.
     */
    public static final int CMD_LOGIN          = 0;
    public static final int CMD_PING           = 1;
    public static final int CMD_PONG           = 2;

    public static final int CMD_SYNCANSWER     = 5;
    public static final int CMD_CMDANSWER      = 105;
    public static final int CMD_SENDCOMMAND    = 104;
    public static final int CMD_RCVMASTERSLAVE = 112;
    public static final int CMD_SYNCMSG        = 130;
    public static final int CMD_CUSTOM         = 131;
    public static final int CMD_ASK_REMOVE     = 134;
    public static final int CMD_ERROR          = 255;

    private static final String TAG = "TVWebSocket";

    private String url;
    /**
     * Milliseconds that waitForNextMessage polls before giving up.
     */
    private int timeOut;
    private int id;
    /**
     * Calibration overlay created on the UI thread by position sub-command 2 and dropped by
     * sub-command 3; null while nothing is shown.
     */
    private InfoText infoText = null;

    private TVWebSocketClient socket = null;
    /**
     * Set to true in connectUsers and to false in disconnectUsers, both under the users lock;
     * registerWebSocketUser reads it to decide whether a new user needs an immediate onConnect.
     */
    private boolean connected = false;
    /**
     * Command code currently awaited, -1 when none; volatile because the caller's thread writes it
     * and the socket's receive thread reads it.
     */
    private volatile int waitFor = -1;
    /**
     * Single slot for the reply that matched waitFor, written by the receive thread and polled by
     * waitForNextMessage.
     */
    private volatile JSONObject answer = null;

    //------------------------------------------------------------
    static public class WebSocketUser {
        /**
         * Handle returned to a registered client; the list identifies users by name, and listener
         * receives every callback for that user.
         */
        TVWebSocket  socketClient;
        WebSocketListener listener;
        String       name;

        WebSocketUser( TVWebSocket  socketClient, String name, WebSocketListener listener ) {
            this.socketClient = socketClient;
            this.name     = name;
            this.listener = listener;
        }
    }
    //------------------------------------------------------------
    public interface WebSocketListener {
        /**
         * Return values matter only in some paths: a false from onConnect removes the user only
         * when it is called from registerWebSocketUser, a true from onXMLMessage stops delivery to
         * the remaining users, and the result of onMessage is ignored.
         */
        boolean onConnect( WebSocketUser user );
        void    onDisconnect( WebSocketUser user );
        boolean onMessage( WebSocketUser user, JSONObject object );
        void    onTimeOut( WebSocketUser user, int cmd );
        boolean onXMLMessage( WebSocketUser user, TVXMLReader reader );
    }
    //------------------------------------------------------------
    final ArrayList<WebSocketUser> users = new ArrayList<>();
    //------------------------------------------------------------
    public TVWebSocket( String url, int onTimeOut, int id ) throws Exception {
        // Only stores settings; nothing touches the network until connect(). For example, passing
        // 0 or -3 as onTimeOut gives a 5000 ms wait limit.
        TVLog.i(TAG, "URL: " + url + " - onTimeOut: " + onTimeOut);
        this.url=url;
        // Fall back to 5 seconds when no valid timeout is given
        this.timeOut = onTimeOut <= 0 ? 5000 : onTimeOut;
        this.id = id;
    }
    //---------------------------------------------
    public int getID() {
        return id;
    }
    //---------------------------------------------
    public String getURL() {
        return url;
    }
    //---------------------------------------------
    public boolean connect(){
        // Each call replaces the client and attaches a fresh adapter, then blocks on
        // connectBlocking and returns its result, or false if anything on the way throws.
        TVLog.i( TAG, "Connecting to websocket" );

        try {
            // A failure while closing the old client is only logged, so that reconnecting still
            // goes ahead.
            if( socket != null ) {
                try{ socket.disconnect(); }catch(Exception e){ TVLog.w(TAG,"Error disconnecting previous socket: " + e.toString()); }
            }

            socket = new TVWebSocketClient( url );
            socket.addListener( new TVWebSocketClient.TVWebSocketAdapter() {
                String TAG = "TVWebSocket/TVWebSocketAdapter";
                // Per-adapter flag, so the watchdog log gets one LOST line per outage and a
                // STARTED line only after a loss; a freshly created client starts false, so its
                // first connect writes no STARTED line.
                boolean lostCon = false;

                @Override
                public void onConnected( TVWebSocketClient client, ServerHandshake handshakedata ) {
                    TVLog.i(TAG,"Connected");

                    if( lostCon ) {
                        lostCon = false;
                        TVUtils.saveLog2("/tvslide/watchdoglog.txt",
                                new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH).format(new MyDate()) + " - STARTED connection to WebSocket");
                    }

                    // Runs on the socket's callback thread; connectUsers starts a separate thread
                    // for each user's onConnect.
                    connectUsers();
                }

                @Override
                public void onDisconnected( TVWebSocketClient client, int code, String reason, boolean remote ) {
                    TVLog.w(TAG,"Disconnected by " + (remote?"server":"client"));

                    if( !lostCon ) {
                        TVUtils.saveLog2("/tvslide/watchdoglog.txt",
                                new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH).format(new MyDate()) + " - LOST connection to WebSocket, closed by " + (remote ? "server" : "client") + " reason " + reason);
                        lostCon = true;
                    }

                    // Users are notified on every disconnect callback, even when the LOST line was
                    // already written.
                    disconnectUsers();
                }

                @Override
                public void onError( TVWebSocketClient client, Exception e ) {
                    TVLog.e(TAG,"WebSocket error: " + e.toString());
                    TVUtils.saveLog2("/tvslide/watchdoglog.txt",
                            new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH).format(new MyDate()) + " - ERROR on WebSocket: " + e.toString());
                }

                @Override
                public void onTextMessage(TVWebSocketClient client, String message) {
                    try {
                        // The XML payload follows the 7-character "FromNV:" prefix; an outer "com"
                        // value other than 1 is only logged as unknown.
                        if (message.startsWith("FromNV:")) {
                            String xmlData = message.substring(7);
                            TVXMLReader xml = new TVXMLReader(xmlData);
                            xml.selectRoot();
                            int type = Integer.parseInt(xml.getString("com"));

                            if( type == 1 ) {
                                // s1 carries a base64-encoded inner XML document decoded as UTF-8;
                                // an empty result ends the message with no action and no reply.
                                String command = new String(Base64.decode(xml.getString("s1")), "UTF-8");

                                if( !command.isEmpty() ) {
                                    TVXMLReader msg = new TVXMLReader(command);
                                    msg.selectRoot();
                                    int msgType = Integer.parseInt(msg.getString("com"));

                                    // Inner com 10 is a reload command: with var3 equal to 3 it
                                    // targets listed devices, otherwise command4 is forwarded as a
                                    // key event.
                                    if (msgType == 10) {

                                        TVLog.i(TAG,"Reload design command");

                                        // getInt defaults to -1, so a missing var3 takes the
                                        // key-event branch.
                                        if( msg.getInt("var3",-1) == 3 ) {
                                            String devices = msg.getString("command3");

                                            TVLog.i(TAG,"Reload design command devices " + devices + " source "+msg.getString("command1"));
                                            // A plain substring test of this device's web ID
                                            // against the devices string; a null devices value
                                            // throws, and the outer catch logs it.
                                            if (devices.contains(TVPrefs.webDeviceID)) {
                                                // In a multi-zone element the scan stops at the
                                                // first zone whose actual element is a design; if
                                                // none is, be ends up as the last non-null zone's
                                                // element, fails the instanceof test and nothing
                                                // plays.
                                                ELBase be = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();

                                                if (be instanceof ELMultiZone) {
                                                    ELMultiZone mz = (ELMultiZone) be;
                                                    for (int i = 0; i < mz.playLists.length; i++) {
                                                        TVPlayList pl = mz.playLists[i];
                                                        if (pl != null) {
                                                            be = pl.getActualElement();
                                                            if (be instanceof ELDesign)
                                                                break;
                                                        }
                                                    }
                                                }

                                                if (be instanceof ELDesign) {
                                                    TVLog.i(TAG, "Asking design to play next page");
                                                    ((ELDesign) be).playNextPage();
                                                }
                                            }
                                        }
                                        else {
                                            String commandArgument = msg.getString("command4");
                                            TVLog.i(TAG, "Database command value " + commandArgument);

                                            // The command4 value reaches the currently shown
                                            // element through the activity's key-event path,
                                            // tagged with "WEBSOCKET" as its source.
                                            TVPrefs.mainActivity.sendKeyEventToActualElement(0, null, commandArgument, true, true, "WEBSOCKET");
                                        }
                                    }
                                    else if (msgType == 8) {
                                        // Inner com 8 holds screen-positioning sub-commands chosen
                                        // by var3; result stays "not implemented" unless a case
                                        // sets "OK", and it is returned to the sender in s1.
                                        int subMsgType = Integer.parseInt(msg.getString("var3"));

                                        String result = "not implemented";

                                        switch (subMsgType) {
                                            case 3:
                                                {
                                                    // Saves position info and removes the overlay on the
                                                    // UI thread, taking it from the same parent that
                                                    // case 2 picks when it adds it.
                                                    TVLog.i(TAG, "Stop and save");
                                                    TVPrefs.writePositionInfo();
                                                    TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            FrameLayout baseLayout = TVPrefs.mainActivity.baseLayout;
                                                            ViewParent parent = baseLayout.getParent();
                                                            if( parent instanceof FrameLayout )
                                                                ((FrameLayout) parent).removeView(infoText);
                                                            else
                                                                baseLayout.removeView(infoText);

                                                            infoText = null;
                                                        }
                                                    });

                                                    result = "OK";
                                                }
                                                break;

                                            case 2:
                                                {
                                                    float x, y, w, h, rot;
                                                    String data;

                                                    // Numeric fields arrive multiplied by 100: a var4 of
                                                    // "12550" gives x = 125.5. A value that fails to
                                                    // parse throws, and no reply is sent.
                                                    x = Float.parseFloat(msg.getString("var4")) / 100;
                                                    y = Float.parseFloat(msg.getString("var5")) / 100;
                                                    w = Float.parseFloat(msg.getString("var6")) / 100;
                                                    h = Float.parseFloat(msg.getString("var7")) / 100;
                                                    rot = Float.parseFloat(msg.getString("var8")) / 100;
                                                    data = msg.getString("command3");

                                                    // When config data is missing, result stays "not
                                                    // implemented", so the sender still gets an answer
                                                    // if sourceID is present.
                                                    if( data == null || data.isEmpty() )
                                                        TVLog.e(TAG,"Missing config data in command 3");
                                                    else {
                                                        float vWidth = 0;
                                                        float vHeight = 0;
                                                        float pWidth = 0;
                                                        float pHeight = 0;

                                                        // Config data is a list of "key=value" pairs separated by ';'
                                                        String[] params = data.split(";");
                                                        // Entries without exactly one '=' are skipped and
                                                        // unknown keys are ignored; an unparsable number
                                                        // throws and aborts the whole message.
                                                        for( int i=0; i<params.length; i++ ) {
                                                            String[] keyVal = params[i].split("=");
                                                            if( keyVal.length == 2 ) {
                                                                switch(keyVal[0]) {
                                                                    case "vWidth": vWidth = Float.parseFloat(keyVal[1]); break;
                                                                    case "vHeight": vHeight = Float.parseFloat(keyVal[1]); break;
                                                                    case "pWidth": pWidth = Float.parseFloat(keyVal[1]); break;
                                                                    case "pHeight": pHeight = Float.parseFloat(keyVal[1]); break;
                                                                }
                                                            }
                                                        }

                                                        // All four sizes are required; this test also keeps
                                                        // the ratios below from dividing by zero.
                                                        if (vWidth == 0 || vHeight == 0 || pWidth == 0 || pHeight == 0)
                                                            TVLog.e(TAG, "Missing config data for physical and virtual sizes");
                                                        else {
                                                            Point rs = TVUtils.getPhysicalDisplaySize();
                                                            float realWidth = rs.x;
                                                            float realHeight = rs.y;

                                                            // RF converts the rectangle's units to virtual
                                                            // units. Example: vWidth 3840 and pWidth 1920 give
                                                            // xRF 2, so x 100 and w 960 print Pos 200, Siz 1920,
                                                            // Crd (100+960)*2 = 2120 and Crp 3840-2120 = 1720.
                                                            float xRF = vWidth / pWidth;
                                                            float yRF = vHeight / pHeight;

                                                            // VF is this screen's pixels per rectangle unit: a
                                                            // 1920-pixel-wide display showing w 960 gives xVF 2.
                                                            float xVF = realWidth / w;
                                                            float yVF = realHeight / h;

                                                            String txt = TVPrefs.deviceName + "\n\nPos: (" + Math.round(x * xRF) + ", " + Math.round(y * yRF) +
                                                                    ")\nSiz: (" + Math.round(w * xRF) + ", " + Math.round(h * yRF) +
                                                                    ")\nCrd: (" + Math.round((x+w) * xRF) + ", " + Math.round((y+h) * yRF) +
                                                                    ")\nCrp: (" + (int)(vWidth - Math.round((x + w) * xRF)) + ", " + (int)(vHeight - Math.round((y+h) * yRF)) + ")";

                                                            // View changes have to run on the UI thread; the
                                                            // runnable reuses an existing overlay and only
                                                            // updates its text.
                                                            TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if( infoText == null ) {
                                                                        FrameLayout baseLayout = TVPrefs.mainActivity.baseLayout;
                                                                        ViewParent parent = baseLayout.getParent();
                                                                        // The overlay goes into baseLayout's parent when
                                                                        // that parent is a FrameLayout, and into baseLayout
                                                                        // itself otherwise.
                                                                        if (parent instanceof FrameLayout)
                                                                            parent = (FrameLayout) parent;
                                                                        else
                                                                            parent = baseLayout;

                                                                        infoText = new InfoText(TVPrefs.mainActivity);
                                                                        ((FrameLayout) parent).addView(infoText);
                                                                        infoText.bringToFront();
                                                                    }

                                                                    infoText.setText(txt);
                                                                }
                                                            });

                                                            // vWidth / xRF equals pWidth, so this is the whole
                                                            // physical span in this screen's pixels: 1920 * 2 =
                                                            // 3840 in the example.
                                                            TVPrefs.virtualResX = (int) (vWidth * xVF / xRF);
                                                            TVPrefs.virtualResY = (int) (vHeight * yVF / yRF);

                                                            // This centred pivot is in place while
                                                            // getRealDisplaySize(true) runs; afterwards the
                                                            // pivot is replaced by the centre of this screen's
                                                            // rectangle.
                                                            TVPrefs.pivotX = TVPrefs.virtualResX / 2.0f;
                                                            TVPrefs.pivotY = TVPrefs.virtualResY / 2.0f;

                                                            // Origin of the rectangle in screen pixels (100 * 2
                                                            // = 200 in the example); the rotation is stored as
                                                            // received divided by 100.
                                                            TVPrefs.offsetX = x * xVF;
                                                            TVPrefs.offsetY = y * yVF;
                                                            TVPrefs.rotZ = rot;

                                                            TVUtils.getRealDisplaySize(true);

                                                            // With the example numbers, pivotX = 200 + 960 / 2 *
                                                            // 2 = 1160.
                                                            TVPrefs.pivotX = TVPrefs.offsetX + w / 2 * xVF;
                                                            TVPrefs.pivotY = TVPrefs.offsetY + h / 2 * yVF;

                                                            // Applies the offsets, pivot and rotation just
                                                            // stored in TVPrefs.
                                                            TVPrefs.mainActivity.moveBaseLayout();

                                                            result = "OK";
                                                        }
                                                    }
                                                }
                                                break;

                                            default:
                                                TVLog.w(TAG, "Mode " + subMsgType + " not yet implemented");
                                                break;
                                        }

                                        // A reply is sent only when the request named a sender:
                                        // the received outer XML is reused, s1 becomes the result,
                                        // destID points back to the sender and sourceID becomes
                                        // this device's lastDeviceID.
                                        String deviceID = xml.getString("sourceID");
                                        if (deviceID != null && !deviceID.isEmpty()) {
                                            xml.putString("s1", result);
                                            xml.clearNodes("destID");
                                            xml.addNode("destID", "int", deviceID);
                                            xml.putString("sourceID", Integer.toString(TVPrefs.lastDeviceID));

                                            String answer = "FromNV:" + xml.getTextDocument();
                                            TVLog.i(TAG, "Answering: \n" + answer);
                                            socket.send(answer);
                                        }
                                    }
                                    else {
                                        // Any other inner type goes to XML listeners in
                                        // registration order until one of them claims it.
                                        TVLog.i(TAG, "Message from NV:\n" + xmlData);
                                        TVLog.w(TAG, "Sending command " + type + "/" + msgType + " to users");
                                        sendMessageToUsers(msg);
                                    }
                                }
                                // A type-1 message always ends here, so the JSON path below
                                // handles only messages without the prefix.
                                return;
                            }

                            TVLog.e(TAG,"Type " + type + " unknown");
                            return;
                        }

                        // A message with no "cmd" field throws here and is only logged.
                        JSONObject obj = new JSONObject(message);
                        int cmd = obj.getInt("cmd");

                        // The awaited reply is captured before the ping check and is still passed
                        // on to users afterwards.
                        if (cmd == waitFor)
                            answer = obj;

                        // Only the first 100 characters are logged, to keep log lines short.
                        if (cmd != CMD_PING)
                            TVLog.i(TAG, "Message: " + (message.length() < 100 ? message : message.substring(0, 100)));
                        else {
                            // A ping is echoed back as the same object with cmd changed to
                            // CMD_PONG, and is not given to users.
                            obj.put("cmd", CMD_PONG);
                            TVLog.i(TAG, "Ping onMessage: " + message + " - Answer: " + obj.toString());

                            client.send(obj.toString());
                            return;
                        }

                        sendMessageToUsers(obj);
                    }
                    catch (Exception e) {
                        TVLog.e(TAG,"Message reception error: " + e.toString());
                        return;
                    }
                }
            });

            return socket.connectBlocking();
        }
        catch( Exception e ) {
            TVLog.e(TAG,"Connect error: " + e.toString());
            // Closing errors are swallowed here, so the method still returns false.
            try{socket.disconnect();}catch(Exception e2){}
            return false;
        }
    }
    //---------------------------------------------
    public boolean isConnected(){
        // Only CLOSED counts as not connected, so CONNECTING and CLOSING states report true.
        return socket != null && socket.getReadyState() != ReadyState.CLOSED;
    }
    //---------------------------------------------
    public WebSocketUser registerWebSocketUser( String name, WebSocketListener listener ) {
        // Registration is deduplicated by name: an existing entry with that name is returned and
        // keeps its old listener, and the listener passed in is ignored.
        TVLog.i(TAG,"registerWebSocketUser: " + name);

        synchronized(users) {
            int i;
            WebSocketUser socketUser = null;

            for (i=0; i<users.size(); i++)
                if (users.get(i).name.equals(name))
                    socketUser = users.get(i);

            if (socketUser == null) {
                socketUser = new WebSocketUser(this, name, listener);
                users.add(socketUser);
            }

            // connected changes only under this lock (connectUsers), so a user registered while the
            // socket is opening gets its onConnect once, from connectUsers
            if (connected) {
                // onConnect runs on its own thread so registration does not block; a listener that
                // refuses is sent onDisconnect and removed from the list.
                final WebSocketUser fuser = socketUser;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!fuser.listener.onConnect(fuser)) {
                            synchronized (users) {
                                fuser.listener.onDisconnect(fuser);
                                users.remove(fuser);
                            }
                        }
                    }
                }).start();
            }

            for( i=0; i<users.size(); i++ )
                TVLog.i(TAG,"Web socket user " + i + ": " + users.get(i).name );

            return socketUser;
        }
    }
    //---------------------------------------------
    public void unregisterWebSocketUser( WebSocketUser socketUser ) {
        // Matches by name rather than by object and removes the first match; an unknown name does
        // nothing, and no onDisconnect is sent.
        synchronized(users) {
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).name.equals(socketUser.name)) {
                        TVLog.i(TAG, "unregistering socket user " + socketUser.name);
                        users.remove(i);
                        break;
                    }
                }
            }
        }
    //---------------------------------------------
    public boolean isUserRegistered( String name ) {
        // Exact, case-sensitive name match.
        synchronized(users) {
            for (int i = 0; i < users.size(); i++)
                if (users.get(i).name.equals(name))
                    return true;
        }

        return false;
    }
    //---------------------------------------------
    public WebSocketUser getUser( String name ) {
        // Returns null when no user has that name.
        synchronized(users) {
            for (int i = 0; i < users.size(); i++)
                if (users.get(i).name.equals(name))
                    return users.get(i);
        }

        return null;
    }
    //---------------------------------------------
    public WebSocketUser[] getAllUsers() {
        // Returns a snapshot, so callers can iterate without holding the lock, and later
        // registrations are not included.
        synchronized(users) {
            return users.toArray(new WebSocketUser[0]);
        }
    }
    //---------------------------------------------
    public String getInfo() {
        // Expects names of three '|'-separated fields with a playlist id in the middle: "grp|42|x"
        // becomes "grp|42|x (MASTER)" or "(SLAVE)" when playlist 42 exists, and "(NO LIST 42)"
        // when it does not. With no users the result is an empty string.
        WebSocketUser[] users = getAllUsers();
        String str = "";

        for( int i=0; i<users.length; i++ ) {
            WebSocketUser user = users[i];

            if( !str.isEmpty() )
                str += "\n";

            String userStr = str + user.name;

            String[] params = user.name.split("\\|");
            if( params.length == 3 ) {
                // An id that cannot be parsed becomes -1 and is then looked up like any other.
                long playListID = TVUtils.getLongFromString(params[1].trim(), -1L);
                TVPlayList pl = TVPrefs.mainActivity.baseListManager.getPlayListById(playListID);
                if (pl != null)
                    str = userStr + (pl.isSyncMaster() ? " (MASTER)" : " (SLAVE)");
                else
                    str = userStr + " (NO LIST " + playListID + ")";
            }
            else str = userStr + " (BAD PARAMS)";
        }

        if( !str.isEmpty() )
            return "WEBSOCKET CLIENT (" + users.length + " clients)\n" + str + "\n\n";

        return str;
    }
    //---------------------------------------------
    private void connectUsers() {
        // Setting connected under the same lock as registerWebSocketUser means a user registered
        // during connect gets onConnect only once; the return value of onConnect is ignored here.
        synchronized(users) {
            connected = true;
            for (int i = 0; i < users.size(); i++) {
                final WebSocketUser user = users.get(i);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        user.listener.onConnect(user);
                    }
                }).start();
            }
        }
    }
    //---------------------------------------------
    private void disconnectUsers() {
        // Unlike the connect path, onDisconnect runs on the calling thread while the lock is held;
        // both the socket callback and disconnect() call this.
        synchronized(users) {
            connected = false;
            for (int i = 0; i < users.size(); i++)
                users.get(i).listener.onDisconnect(users.get(i));
        }
    }
    //---------------------------------------------
    private void sendMessageToUsers(JSONObject msg) {
        // A message carrying groupName goes only to users whose name contains it; without that
        // field, getString throws and every user receives the message.
        String groupName = null;

        try{ groupName = msg.getString("groupName"); }catch(Exception e){}

        WebSocketUser[] users = getAllUsers();
        Thread[] threads = new Thread[users.length];
        int l = 0;
        // All threads are created before any starts, and every thread receives the same JSONObject
        // instance.
        for( int i=0; i<users.length; i++ ) {
            final WebSocketUser user = users[i];
            if( groupName == null || user.name.contains(groupName) )
                threads[l++] = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        user.listener.onMessage( user, msg );
                    }
                });
        }

        // Only the first l slots were filled, so only those are started.
        for( int i=0; i<l; i++ )
            threads[i].start();
    }
    //---------------------------------------------
    private void sendMessageToUsers(TVXMLReader msg) {
        // XML delivery runs one user after another on the receiving thread, unlike JSON delivery.
        WebSocketUser[] users = getAllUsers();
        for (int i = 0; i < users.length; i++) {
            final WebSocketUser user = users[i];
            if( user.listener.onXMLMessage(user, msg) )
                break;
        }
    }
    //---------------------------------------------
    public String getUsers() {
        // Each name is followed by a newline; with no users the result is empty.
        String str = "";
        synchronized(users) {
            for (int i = 0; i < users.size(); i++)
                str += users.get(i).name + "\n";
        }
        return str;
    }
    //---------------------------------------------
    public void sendSyncBroadcast( String groupName, String message) {
        // A null id makes the broadcast carry this instance's numeric id.
        sendSyncBroadcast(null, groupName, message);
    }
    //---------------------------------------------
    public void sendSyncBroadcast( String id, String groupName, String message ) {
        // Fire-and-forget: the message goes through sendCommand, so a closed socket only logs a
        // warning, and build errors are logged here.
        try {
            TVLog.i(TAG,"Sending sync broadcast to group " + groupName + ": " + (message.length() < 100 ? message : message.substring(0, 100)));

            JSONObject cmd = new JSONObject();
            cmd.put("cmd", CMD_SYNCMSG);
            cmd.put("id", id == null ? Integer.valueOf(this.id) : id);
            cmd.put("groupName", groupName);
            cmd.put("msg", message);

            sendCommand(null, cmd);
        }catch(Exception e){
            TVLog.e(TAG,"Error sending sync message: " + e.toString());
        }
    }
    //---------------------------------------------
    public int startSynchro( WebSocketUser user, String groupName, long playListID ) {
        // Sends a login and waits for CMD_SYNCANSWER, returning its "msg" value; -1 means no
        // socket, no reply within timeOut, or an error. forceSlave is 1 when either preference is
        // set.
        if( this.socket != null ) {
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("cmd", CMD_LOGIN);
                cmd.put("id", id);
                cmd.put("playListId", playListID);
                cmd.put("groupName", groupName);
                cmd.put("forceSlave", TVPrefs.forceSlave || TVPrefs.renderOnlyVisible ? 1 : 0);
                cmd.put("options", new JSONObject().put("timeout", 0));

                JSONObject answer = sendCommandAndWait(user, cmd, CMD_SYNCANSWER);

                if (answer != null) {
                    TVLog.i("TVWebSocket", "Synchro: " + answer.getInt("msg"));
                    return answer.getInt("msg");
                }

                TVLog.e("TVWebSocket", "Synchro connection failed, no answer");

            } catch (Exception e) {
                TVLog.e("TVWebSocket", "startSynchro error: " + e.toString());
            }
        }
        return -1;
    }
    //---------------------------------------------
    public void stopSynchro( WebSocketUser user, String groupName, long playListID ) {
        // Sends the remove request without waiting for a reply; any exception, including one from
        // a null socket, is logged as a warning.
        try{
            JSONObject cmdObj = new JSONObject();
            cmdObj.put("cmd", CMD_ASK_REMOVE);
            cmdObj.put("groupName", groupName);
            cmdObj.put("id", getID());
            cmdObj.put("playListId", playListID);

            sendCommand(user, cmdObj);
        }
        catch( Exception e ) {
            TVLog.w(TAG,"Failed to unregister sync device: " + e.toString());
        }
    }
    //---------------------------------------------
    private void setWaitForMessage( int cmd ) {
        // answer is cleared before waitFor is armed, so a reply left over from an earlier request
        // cannot be returned.
        answer = null;
        waitFor = cmd;
    }
    //---------------------------------------------
    private JSONObject waitForNextMessage() {
        // Polls every millisecond until a reply arrives, timeOut ms pass, the socket stops being
        // open, or sleep is interrupted.
        final long ms = System.currentTimeMillis();
        while( answer == null ) {
            if( System.currentTimeMillis() - ms > timeOut) {
                TVLog.i("TVWebSocket", "waitForNextMessage: " + waitFor + " - TIMEOUT!");
                    break;
                }

            if( socket.isOpen() ) {
                try{Thread.sleep(1);}catch(Exception e){
                    break;
                }
            }
            else break;
        }
        // Disarming after the loop stops later messages with the same cmd from overwriting answer.
        waitFor = -1;
        return answer;
    }
    // ---------------------------------------------
    public synchronized JSONObject sendCommandAndWait(WebSocketUser user, JSONObject cmd, int waitForCmd ) {
        // Synchronized because waitFor and answer hold only one pending request; the wait is armed
        // before sending so that a fast reply is not missed.
        JSONObject result = null;

        TVLog.i(TAG,"sendCommandAndWait: " + cmd.toString() + " - " + waitForCmd);

        setWaitForMessage(waitForCmd);
        if( socket.isOpen() ) {
            socket.send(cmd.toString());
            result = waitForNextMessage();
        }
        else TVLog.w(TAG,"Socket not open");

        // On a missing reply the user's onTimeOut runs, except for login replies or when no user
        // is given.
        if( result != null )
            TVLog.i(TAG,"sendCommandAndWait result: " + cmd.toString() + " - " + waitForCmd + " - " + answer.toString() );
        else if( waitForCmd != CMD_SYNCANSWER && user != null )
            user.listener.onTimeOut(user, waitForCmd);
        return result;
    }
    //---------------------------------------------
    public void sendCommand(WebSocketUser user, JSONObject cmd ) {
        // Messages are dropped with a warning when the socket is not open; this method does not
        // wait for a reply.
        if( socket.isOpen() ) {
            TVLog.i(TAG,"sendCommand: " + cmd.toString());
            socket.send(cmd.toString());
        }
        else TVLog.w(TAG,"Socket not open");
    }
    //---------------------------------------------
    public void disconnect() {
        // Shorthand that also clears the registered users.
        disconnect(true);
    }
    //---------------------------------------------
    public synchronized void disconnect( boolean removeUsers ) {
        // Users are notified before the socket closes; keeping them (removeUsers false) lets a
        // later connect() notify them again through connectUsers. The instance lock makes this
        // wait for any pending sendCommandAndWait.
        TVLog.i( TAG, "Disconnect" );
        disconnectUsers();
        socket.disconnect();
        if( removeUsers ) {
            synchronized(users) {
                users.clear();
            }
        }
    }
    //---------------------------------------------
    class InfoText extends AppCompatTextView {
        /**
         * Semi-transparent white-on-grey label positioned by the debugX/debugY margins, with its
         * text size scaled from 16 by getPhysicalTextSize.
         */
        public InfoText(Context context) {
            super(context);

            TVUtils.getPhysicalDisplaySize();

            TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(TVPrefs.debugX, TVPrefs.debugY, 10, 10);

            setPadding(10, 10, 10, 10);
            setLayoutParams(params);
            setTextColor( Color.WHITE );
            setBackgroundColor( Color.argb(128, 64, 64, 64));
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getPhysicalTextSize( 16 ));
            setTypeface(Typeface.create("SANS", Typeface.NORMAL));
        }
    }
    //------------------------------------------------------------
}
