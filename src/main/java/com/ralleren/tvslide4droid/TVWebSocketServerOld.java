/*
 * Runs a WebSocket server that registers devices by the numeric ID in their connection URL, places
 * them in named groups when they log in, and relays commands within a group. onOpen records each
 * connection as a Diffuseur in diffs and clients. A later LOGIN message attaches that Diffuseur to
 * a group through verifieSiDiffDejaLa and ajouteDiffuseurAGroup, and the first member of a group
 * becomes its master. Group traffic goes through onMessage, which rebuilds a group's clientSynchro
 * list before each broadcast. The diffs, clients and groups lists are shared across all callbacks
 * and are locked on themselves around most changes; removal happens in onClose or on an explicit
 * remove request.
 */
package com.ralleren.tvslide4droid;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies are built as JSON text. LOGIN gets cmd 5, a master broadcast is cmd 105, role answers
 * are cmd 106 and 112, custom relays are cmd 131, and errors are cmd 255.
 */
public class TVWebSocketServerOld extends WebSocketServer {

    public static final String TAG = "TVWebSocketServer";
    /**
     * Left padding source for padStringLeft. It caps how far a string can be padded.
     */
    private static final String PADDING = "                         ";

    /**
     * Inbound command codes, read from the "cmd" field in onMessage. CMD_ASKMaitreEsclave1,
     * CMD_SENDCOMMAND and CMD_AskRemove carry the codes 107, 104 and 134.
     */
    public static final int CMD_LOGIN = 0;
    public static final int CMD_PING = 1;
    public static final int CMD_PONG = 2;
    public static final int CMD_SYNCREADY = 4;
    public static final int CMD_GROUPCHANGE = 8;
    public static final int CMD_SENDCOMMAND = 104;
    public static final int CMD_ASKMaitreEsclave1 = 107;
    public static final int CMD_AskRemove = 134;
    /**
     * CMD_SYNCMSG and CMD_SENDCommande_CUSTOM take the same branch in onMessage.
     */
    public static final int CMD_SYNCMSG = 130;
    public static final int CMD_SENDCommande_CUSTOM = 131;
    public static final int CMD_ERROR = 255;

    /**
     * Notified from onClose when a connection is closed on the server side, at most once per
     * second.
     */
    private final Callback callback;

    /**
     * Every connection that opened with a non-zero ID, whether or not it has logged into a group.
     * Lookups by socket or by ID scan this list and return the first match.
     */
    public final ArrayList<Diffuseur> diffs;
    /**
     * Raw sockets registered by AddClient. RemoveClient_By_Diffuseur only acts on a Diffuseur
     * whose socket is still in this list.
     */
    private final ArrayList<WebSocket> clients;
    /**
     * Named groups in creation order. getGroup returns the first one whose name matches.
     */
    public final ArrayList<DiffusionGroup> groups;

    interface Callback {
        void onConnectionLost();
    }

    /**
     * Starts at construction time, so a server-side close within the first second after
     * construction does not reach the callback.
     */
    private long lastCallback = System.currentTimeMillis();
    /**
     * Incremented on each AddClient. The value from before the increment is returned.
     */
    public int maxID = 0;
    public int numID = 0;
    /**
     * Static, so it is shared by every instance. It goes up on every open and down on every close,
     * including connections that never gave a valid ID.
     */
    public static int sessionNumber = 0;

    /**
     * Per-group timing data. TimeOut defaults to 15000 and is replaced by the login timeout only
     * when a group is created.
     */
    static class GroupInfo {
        public int lastSynchroTime;
        public MyDate lastSynchro;
        public MyDate firstAskSynchro;
        public int NbSynchro;
        public int TimeOut;

        public GroupInfo() {
            TimeOut = 15000;
            lastSynchro = new MyDate(0L);
            firstAskSynchro = new MyDate(0L);
            NbSynchro = 0;
        }
    }

    /**
     * A named group. listDiffs holds its members. clientSynchro is cleared and refilled with the
     * sockets of the chosen recipients before each group broadcast.
     */
    static class DiffusionGroup {

        public final ArrayList<WebSocket> clientSynchro;
        public final ArrayList<Diffuseur> listDiffs;
        public GroupInfo gr;
        String nomGroup;
        public Thread groupThread;
        public Boolean modeDebug;
        /**
         * Set to the current time by sendCommande after each master broadcast.
         */
        public MyDate lastCom;

        public DiffusionGroup() {
            clientSynchro = new ArrayList<>();
            listDiffs = new ArrayList<>();
            groupThread = null;
            gr = new GroupInfo();
            nomGroup = "";
            modeDebug = false;
            lastCom = new MyDate(0L);
        }
    }

    /**
     * One registered device. Its group name is set at login, maitre marks the group master, and
     * first is set when it joins a group that already had members.
     */
    static class Diffuseur {

        public WebSocket conn;
        public int ID;
        public String group;
        public boolean ping;
        public boolean first;
        public boolean maitre;
        public int roomID;

        public Diffuseur() {
            ID = 0;
            group = "";
            ping = true;
            first = false;
            maitre = false;
            roomID = 0;
        }
    }

    /**
     * Listens on the address returned by TVUtils.getIPAddress for the given port. Address reuse
     * lets a restart bind while old sockets linger. A lost-connection timeout of 0 turns off the
     * library's own dead-connection checks, so removal relies on onClose and on remove requests.
     */
    public TVWebSocketServerOld(int port, Callback callback) {
        super(new InetSocketAddress(TVUtils.getIPAddress(true, false), port));
        diffs = new ArrayList<>();
        clients = new ArrayList<>();
        groups = new ArrayList<>();
        this.callback = callback;
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    /**
     * Registers a socket under an ID. Any earlier Diffuseur with the same ID is dropped first, and
     * RemoveClient closes its old socket. For example, a device reconnecting as ID 42 replaces its
     * stale entry. onOpen ignores the returned counter value.
     */
    public int AddClient(WebSocket conn, int ID) {
        final int Id;

        TVLog.i(TAG, "Ajout d'un client, ID : " + ID);
        synchronized (clients)
        {
            clients.add(conn);
        }
        Diffuseur diff = new Diffuseur();
        diff.ID = ID;
        diff.conn = conn;
        if (!diffs.isEmpty())
        {
            // The scan runs backwards because RemoveClient deletes from diffs during the loop, and
            // a forward index would skip the element that follows each removal.
            for (int i = diffs.size() - 1; i >= 0; i--) {
                if (diffs.get(i).ID == ID) {
                    TVLog.e(TAG, "Client " + ID + " est d\u00e9j\u00e0 en position " + i);
                    RemoveClient(diffs.get(i));
                }
            }
        }
        synchronized (diffs) {
            diffs.add(diff);
        }
        Id = maxID++;
        return Id;
    }


    /**
     * Right-aligns a string to pLength. For example, "7(S)" padded to 8 gets four leading spaces.
     * pLength minus the string length must not exceed PADDING's length, or substring throws.
     */
    private String padStringLeft(String pString, int pLength) {
        if (pString.length() >= pLength) return pString;

        return PADDING.substring(0, pLength - pString.length()) + pString;
    }

    /**
     * Builds a text report with one header line per group, then one line per member showing the
     * ID, (M) or (S), and the remote address. With no groups the builder stays empty, so an empty
     * string is returned without the "WebSocketServer:" header.
     */
    public String getInfo() {
        StringBuilder infos = new StringBuilder();
        synchronized (groups) {
            for (int i = 0; i < groups.size(); i++) {
                DiffusionGroup group = groups.get(i);
                infos.append("Group ").append(String.format("%02d", i)).append(": ").append(group.nomGroup).append("\n");
                synchronized (group.listDiffs) {
                    for (int j = 0; j < group.listDiffs.size(); j++) {
                        Diffuseur diff = group.listDiffs.get(j);
                        infos.append(padStringLeft(diff.ID + (diff.maitre ? "(M)" : "(S)"), 8)).append(" - ").append(diff.conn.getRemoteSocketAddress()).append("\n");
                    }
                }
            }
        }
        return !infos.toString().isEmpty() ? "WebSocketServer: \n" + infos + "\n" : infos.toString();
    }

    /**
     * Removes a Diffuseur from clients and diffs and closes its socket, with errors only logged.
     * Group lists are left untouched here. RemoveClient_By_Diffuseur also clears every group.
     */
    public void RemoveClient(Diffuseur diff) {
        try {
            TVLog.i(TAG, "Remove client : " + diff.ID);
            if (clients.contains(diff.conn)) {
                synchronized (clients) {
                    clients.remove(diff.conn);
                }
            }
            synchronized (diffs) {
                diffs.remove(diff);
            }
            try {
                diff.conn.close();
            } catch (Exception e) {
                TVLog.e(TAG, "RemoveClient-1 error: " + e.getMessage());
            }
        } catch (Exception e) {
            TVLog.e(TAG, "RemoveClient-2 Exception error : " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * Reads the ID from the request path: everything after the first "ID=" must parse as an int.
     * For example, "/?ID=42" registers ID 42. "/?ID=42&x=1" fails to parse, so NUMID stays 0 and
     * nothing is registered. The "ID=" must not be at index 0, or the connection counts as having
     * illegal parameters.
     */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        try {
            sessionNumber++;
            String description = handshake.getResourceDescriptor();
            int postft = description.indexOf("ID=");
            String idstring ;
            int NUMID=0 ;

            TVLog.i(TAG, "Client url: " + description);
            if (postft > 0) {
                idstring = description.substring(postft + 3);
                try {
                    NUMID = Integer.parseInt(idstring);
                    TVLog.i(TAG, "ID = " + NUMID);
                } catch (Exception e) {
                    TVLog.e(TAG, "onOpen error, NUMID = 0 ; " + e.getMessage());
                }
                if (NUMID != 0) {
                    try {
                        TVLog.i(TAG, "onOpen function from : " + NUMID);
                        AddClient(conn, NUMID);
                    } catch (Exception e) {
                        TVLog.e(TAG,"Addclient error onOPEN ; " + e.getMessage());
                    }
                }
                else
                {
                    TVLog.w(TAG, "No name has connected !");
                }
            } else {
                TVLog.i(TAG, "Illegal parameters" );
            }
        } catch (Exception e) {
            TVLog.e(TAG, "onOpen Exception : " + e.getMessage());
        }
    }

    /**
     * remote is false when the close started on this side. Those closes fire the callback,
     * throttled so that two closes 500 ms apart produce only one call.
     */
    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        TVLog.i(TAG, "WebSocket connexion closed: " + reason + " remote " + remote);
        if (!remote) {
            long now = System.currentTimeMillis();
            if (now - lastCallback > 1000) {
                TVLog.w(TAG, "Connection lost by server");
                callback.onConnectionLost();
                lastCallback = now;
            }
        }
        sessionNumber--;
        // A socket already removed by a remove request or by AddClient is no longer in diffs, so
        // this lookup returns null and only a log line is written.
        Diffuseur diff = getDiffuser(conn);
        if(diff != null)
        {
            TVLog.i(TAG, "Client #" + diff.ID + " has quit. Sessions = " + sessionNumber);
            RemoveClient(diff);
        }
        else
        {
            TVLog.i(TAG, "unknow Client has quit. But ID= " + numID + ". sessions = " + sessionNumber);
        }
    }

    /**
     * Parses the text as JSON and branches on "cmd". Messages without "cmd" are ignored. A missing
     * field read with getString or getInt throws JSONException, which ends handling and prints the
     * trace.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        int ID;
        String groupName, msg;
        int cmd;
        JSONObject receivedMsg;
        int TimeOut;

        TimeOut = 30000;
        TVLog.i(TAG, "onMessage server received: " + message);
        try {
            receivedMsg = new JSONObject(message);
            if (!receivedMsg.isNull("cmd")) {
                cmd = receivedMsg.getInt("cmd");
                switch (cmd) {
                    case CMD_PING:
                        receivedMsg.put("cmd", CMD_PONG);
                        break;
                    case CMD_PONG:
                        receivedMsg.put("cmd", CMD_PING);
                        break;
                    // LOGIN needs both groupName and id. The timeout defaults to 30000 and is
                    // taken from the top-level "timeout" key only when an "options" key is also
                    // present and non-null.
                    case CMD_LOGIN:
                        if (receivedMsg.isNull("groupName")) {
                            TVLog.i(TAG, "groupName is Missing");
                            conn.send("{\"cmd\":255,\"failed\":0,\"msg\":\"groupName is Missing\"");
                        } else if (receivedMsg.isNull("id")) {
                            TVLog.i(TAG, "id is Missing");
                            conn.send("{\"cmd\":255,\"failed\":0,\"msg\":\"ID is Missing\"");
                        } else {
                            groupName = receivedMsg.getString("groupName");
                            ID = receivedMsg.getInt("id");

                            if (!receivedMsg.isNull("options")) {
                                if (!receivedMsg.isNull("timeout")) {
                                    TimeOut = receivedMsg.getInt("timeout");
                                }
                                receivedMsg.isNull("recon");
                            }

                            // The ID in the login body must match the one given in the connection
                            // URL, or verifieSiDiffDejaLa finds no Diffuseur and the reply carries
                            // 0.
                            connection(conn, ID, groupName, TimeOut);
                            TVLog.i(TAG, "Server : Client # " + ID + " has connected in group " + groupName + " timeout=" + TimeOut);
                        }
                        break;
                    case CMD_SYNCREADY:
                        TVLog.e(TAG, "JUST TEST IF SYNCREADY IS USED");
                        break;
                    // The broadcast runs before id and groupName are read, so a message that lacks
                    // them is still relayed before the exception ends handling. The sender then
                    // gets its role back as cmd 112.
                    case CMD_SENDCOMMAND:
                        TVLog.i(TAG, "Send command");
                        msg = receivedMsg.getString("msg");
                        sendCommande(conn, msg);
                        ID = receivedMsg.getInt("id");
                        groupName = receivedMsg.getString("groupName");
                        int totalNbreConnexions = -1;
                        try {
                            totalNbreConnexions = getConnections().size();
                        } catch (Exception ignore) {
                        }
                        TVLog.i(TAG, "INFORMATION / ----------------- / " + groupName + " total conn. " + totalNbreConnexions);
                        askMaitreEsclave2(conn, ID, groupName);
                        break;
                    case CMD_SENDCommande_CUSTOM:
                    case CMD_SYNCMSG:
                        SendCommande_CUSTOM(conn, receivedMsg);
                        break;
                    case CMD_ASKMaitreEsclave1:
                        ID = receivedMsg.getInt("id");
                        groupName = receivedMsg.getString("groupName");
                        askMaitreEsclave1(conn, ID, groupName);
                        break;
                    case CMD_AskRemove:
                        RemoveClient_By_socket(conn);
                        break;
                    default:
                        TVLog.e(TAG, "No statement to message received");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        TVLog.i(TAG, "ERROR: " + error.toString());
        getDiffuser(conn);
    }

    /**
     * Attaches a logged-in device to its group and replies with cmd 5, whose msg is the group
     * result as a string. A 1 is logged as the master case, and a 0 means the device was not
     * registered or the join failed.
     */
    private void connection(WebSocket conn, int ID, String groupName, int TimeOut) {

        TVLog.i(TAG, "Connection ID=" + afficheID(ID) + " group=" + groupName + " timeout=" + TimeOut);
        int retour;
        String msg;

        try {
            retour = verifieSiDiffDejaLa(ID, conn, groupName, TimeOut);
            if (retour == 1) {
                TVLog.i(TAG, "Master Client #" + ID + " OPENED for group " + groupName);
            } else {
                TVLog.i(TAG, "Client #" + ID + "OPENED for group " + groupName);
            }
            msg = "{\"cmd\":5,\"msg\":\"" + retour + "\"}";
            conn.send(msg);
        } catch (Exception e) {
            TVLog.e(TAG, "Connection exception error: " + e.getMessage());
        }
    }

    /**
     * Relays msg as cmd 105 to the sender's group, but only when the sender is a registered
     * master. A non-master sender is logged and ignored. The group size is sent as a quoted string
     * in groupDevices.
     */
    public void sendCommande(WebSocket clientSource, String msg) throws IOException {
        final int CMD_SENDSYNCHROMASTER = 105;
        int i;
        Diffuseur diffExpeditrice;
        DiffusionGroup groupeConcerne;
        ArrayList<Diffuseur> siPlusieursMasterDansGroup;
        String commande;

        diffExpeditrice = getDiffuser(clientSource);
        if (diffExpeditrice == null) return;
        if (!(diffExpeditrice.maitre)) {
            TVLog.i(TAG, "ID " + afficheID(diffExpeditrice.ID) + " esclave mais envoie commande (pour groupe:" + diffExpeditrice.group + ")!!");
            return;
        }
        groupeConcerne = getGroup(diffExpeditrice.group);
        if (groupeConcerne == null) return;
        if (groupeConcerne.listDiffs.size() > 0) {
            siPlusieursMasterDansGroup = new ArrayList<>();
            synchronized (groupeConcerne.clientSynchro) {
                groupeConcerne.clientSynchro.clear();
                // Other members flagged maitre are held aside instead of receiving the command.
                // For example, with A (master, sender), B (master) and C, the command goes to A
                // and C, groupDevices is "3", and B is removed afterwards.
                for (i = 0; i < groupeConcerne.listDiffs.size(); i++) {
                    if ((groupeConcerne.listDiffs.get(i).maitre) && (groupeConcerne.listDiffs.get(i).ID != diffExpeditrice.ID)) {
                        // ajoute un à un tous les autres maitres, supprimés à la fin
                        siPlusieursMasterDansGroup.add(groupeConcerne.listDiffs.get(i));
                    } else {
                        groupeConcerne.clientSynchro.add(groupeConcerne.listDiffs.get(i).conn);
                    }
                }
            }

            // quote escapes msg into a JSON string literal, so quotes inside the command keep the
            // frame valid.
            commande = "{\"cmd\":" + CMD_SENDSYNCHROMASTER + ",\"msg\":" + JSONObject.quote(msg) + ",\"groupDevices\":" + "\"" + groupeConcerne.listDiffs.size() + "\"}";
            broadcast(commande, groupeConcerne.clientSynchro);
            groupeConcerne.lastCom = new MyDate();
            TVLog.i(TAG, "sendCommande ID=" + afficheID(diffExpeditrice.ID) + " nbreDiffs=" + groupeConcerne.listDiffs.size() + " com=" + msg);

            // The extra masters are removed only after the broadcast. This closes their sockets
            // and drops them from diffs, clients and every group.
            if (siPlusieursMasterDansGroup.size() > 0) {
                TVLog.e(TAG, ": plusieurs maitre pour group=" + groupeConcerne.nomGroup + "!!");
                afficheGroup(groupeConcerne.nomGroup);
                for (i = 0; i < siPlusieursMasterDansGroup.size(); i++) {
                    RemoveClient_By_Diffuseur(siPlusieursMasterDansGroup.get(i));
                }
            }
        }
    }

    /**
     * Sends a cmd 131 frame to the single Diffuseur registered under receveurID. The frame carries
     * the id and msg fields copied from receivedMsg. If the recipient is unknown, nothing is sent.
     */
    public void SendCommande_CUSTOM(WebSocket ws, int receveurID, JSONObject receivedMsg) {
        Diffuseur receveur;
        ArrayList<WebSocket> rec;
        String msg;
        final int CMD_SENDCommande_CUSTOM = 131;
        int ID;
        String JsonMsg;

        try {
            receveur = getDiffuser(receveurID);
            if (receveur == null) return;
            rec = new ArrayList<>();
            rec.add(receveur.conn);
            msg = receivedMsg.getString("msg");
            ID = receivedMsg.getInt("id");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("cmd", CMD_SENDCommande_CUSTOM);
            jsonObj.put("id", ID);
            jsonObj.put("msg", msg);
            JsonMsg = jsonObj.toString();
            broadcast(JsonMsg, rec);
        } catch (Exception e) {
            TVLog.e(TAG, "SendCommande_CUSTOM Exception error:" + e.getMessage());
        }
    }

    /**
     * Relays msg as cmd 131 to every member of the group named in the message, including the
     * sender, whether or not the sender is master. The sender only has to be registered. The
     * outgoing id is read with getString.
     */
    public void SendCommande_CUSTOM(WebSocket ws, JSONObject receivedMsg) {
        Diffuseur diffExpeditrice;
        DiffusionGroup groupeConcerne;
        String jsonMsg;
        String msg, groupName;
        String ID;
        final int CMD_SENDCommande_CUSTOM = 131;

        try {
            groupName = receivedMsg.getString("groupName");
            msg = receivedMsg.getString("msg");
            ID = receivedMsg.getString("id");

            diffExpeditrice = getDiffuser(ws);
            if (diffExpeditrice == null) {
                TVLog.e(TAG, "SendCommande_CUSTOM: canoot find diff for com=" + msg);
                return;
            }
            if (groupName == null) {
                groupeConcerne = getGroup(diffExpeditrice.group);
            } else {
                groupeConcerne = getGroup(groupName);
            }

            // An unknown or empty group is logged and nothing is sent.
            if (groupeConcerne != null && groupeConcerne.listDiffs.size() > 0) {
                synchronized (groupeConcerne.clientSynchro) {
                    groupeConcerne.clientSynchro.clear();
                    for (int i = 0; i < groupeConcerne.listDiffs.size(); i++) {
                        groupeConcerne.clientSynchro.add(groupeConcerne.listDiffs.get(i).conn);
                    }
                }
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("cmd", CMD_SENDCommande_CUSTOM);
                jsonObj.put("id", ID);
                jsonObj.put("msg", msg);
                jsonMsg = jsonObj.toString();
                broadcast(jsonMsg, groupeConcerne.clientSynchro);
                TVLog.i(TAG, "SendCommande_CUSTOM ID=" + afficheID(diffExpeditrice.ID) + " NbreDiffs=" + groupeConcerne.listDiffs.size() + " com=" + msg);
            } else {
                TVLog.e(TAG, "SendCommande_CUSTOM from " + diffExpeditrice.ID + ". Cannot find group " + diffExpeditrice.group + " for com=" + msg);
            }
        } catch (Exception e) {
            TVLog.e(TAG, "SendCommande_CUSTOM Exception error:" + e.getMessage());
        }
    }

    /**
     * Answers a role query with cmd 112, using mode 2, which never changes any flags.
     */
    private void askMaitreEsclave2(WebSocket ws, int ID, String groupName) {
        TVLog.i(TAG, "demande \u00e9tat maitre ID=" + afficheID(ID) + " group=" + groupName);
        try {
            int result = getMaitreEsclave(ws, ID, groupName, 2);
            ws.send("{\"cmd\":112,\"msg\":\"" + result + "\"}");
        } catch (Exception e) {
            TVLog.e(TAG, "askMaitreEsclave2 Error: " + e.getMessage());
        }
    }

    /**
     * Answers a role query with cmd 106, using mode 1, which may promote the caller to master.
     */
    private void askMaitreEsclave1(WebSocket ws, int ID, String groupName) {
        try {
            int result = getMaitreEsclave(ws, ID, groupName, 1);
            ws.send("{\"cmd\":106,\"msg\":\"" + result + "\"}");
        } catch (Exception e) {
            TVLog.e(TAG, "askMaitreEsclave1 Error: " + e.getMessage());
        }
    }

    /**
     * Result codes: 1 for master, 2 for slave, 3 when the role cannot be settled, and 0 on an
     * exception. With any mode other than 1, the caller's maitre flag alone decides between 1 and
     * 2. The group is taken from the caller's own Diffuseur, not from groupName.
     */
    private int getMaitreEsclave(WebSocket ws, int ID, String groupName, int mode) {
        //  1 = maitre, 2 = esclave, 3 = une erreur c'est produite, le client ne sait pas ce qu'il faut attendre
        // mode = 1 sert à forcer la demande de con si le maitre a été déconnecté
        Diffuseur thisDiff;
        DiffusionGroup thisGroup;
        String msg;

        try {
            thisDiff = getDiffuser(ws);
            if (thisDiff == null) {
                TVLog.e(TAG, "!!!! getMaitreEsclave diff is null!!! pour id=" + afficheID(ID) + " cherche pour group " + groupName + " mode=" + mode);
                return 3;
            }
            msg = "getMaitreEsclave pour id = " + afficheID(ID) + " cherche pour group " + groupName + " mode = " + mode;
            thisGroup = getGroup(thisDiff.group);
            if (thisGroup != null) msg += " count= " + thisGroup.listDiffs.size();
            // In mode 1, a master is confirmed only if its group exists, has members, and has no
            // other master with a different ID. Any such rival returns 3.
            if (thisDiff.maitre) {
                if (mode == 1) {
                    msg += " !!!! device est maitre mais cest un esclave!";
                    if (thisGroup == null || (thisGroup.listDiffs.size() <= 0)) {
                        TVLog.w(TAG, msg + " !!! aucun group, d\u00e9clenche une erreur");
                        return 3;
                    } else {
                        // The backward scan lets null entries be removed in place without skipping
                        // the next index.
                        for (int i = thisGroup.listDiffs.size() - 1; i >= 0; i--) {
                            if (thisGroup.listDiffs.get(i) == null) {
                                synchronized (thisGroup.listDiffs) {
                                    thisGroup.listDiffs.remove(i);
                                }
                            } else if ((thisGroup.listDiffs.get(i).ID != ID) && (thisGroup.listDiffs.get(i).maitre)) {
                                TVLog.w(TAG, msg + " !!! il y a plusieurs maitre!!");
                                return 3;
                            }
                        }
                    }
                }
                return 1; // maitre
            } else {
                // In mode 1, a slave gets 2 as soon as any member is master. If none is, the
                // caller is promoted and gets 1, so a group whose master left regains one.
                if (mode == 1) {
                    if ((thisGroup == null) || (thisGroup.listDiffs.size() <= 0)) {
                        if (thisGroup == null) {
                            TVLog.w(TAG, msg + " !!! cannot get group!!! D\u00e9clenche une erreur");
                        } else {
                            TVLog.w(TAG, msg + " !!! no diffs in group!!! D\u00e9clenche une erreur");
                        }
                        return 3;
                    }
                    for (int i = thisGroup.listDiffs.size() - 1; i >= 0; i--) {
                        if (thisGroup.listDiffs.get(i) == null) {
                            synchronized (thisGroup.listDiffs) {
                                thisGroup.listDiffs.remove(i);
                            }
                        } else {
                            boolean iLevez = thisGroup.listDiffs.get(i).maitre;
                            if (iLevez) {
                                return 2;
                            }
                        }
                    }
                    TVLog.i(TAG, "THere is no master, device devient ma\u00eetre");
                    afficheGroup(groupName);
                    thisDiff.maitre = true;
                    return 1;
                }
                return 2;// esclave
            }
        } catch (Exception e) {
            TVLog.e(TAG, "GetMaitreEsclave Error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Finds the Diffuseur that onOpen registered with this ID and joins it to nomGroup. The index
     * defaults to 0, so when no ID matches, the check against entry 0 fails and 0 is returned. A
     * match with a different socket is a reconnection: the old socket is removed from every
     * group's lists and closed, and the new socket takes its place.
     */
    public int verifieSiDiffDejaLa(int ID, WebSocket conn, String nomGroup, int TimeOut) {
        Diffuseur d;
        int yaplusDiffuseur = 0;

        try {
            if (diffs != null && diffs.size() > 0) {
                for (int i = 0; i < diffs.size(); i++) {
                    if (diffs.get(i).ID == ID) {
                        yaplusDiffuseur = i;
                        break;
                    }
                }
                if (diffs.get(yaplusDiffuseur).ID == ID) {
                    if (!(diffs.get(yaplusDiffuseur).conn.equals(conn))) {
                        TVLog.i(TAG, "VerifieSiSiffDejaLa conn<>!");
                        d = diffs.get(yaplusDiffuseur);
                        // remplace le socket
                        // ne pas oublier de retirer ceux qui sont dans les listes : de tous les groupes !
                        if (groups.size() > 0) {
                            synchronized (groups) {
                                for (int i = 0; i < groups.size(); i++) {
                                    DiffusionGroup gr = groups.get(i);
                                    if (gr.clientSynchro.contains(d.conn)) {
                                        gr.clientSynchro.remove(d.conn);
                                    }
                                    if (gr.listDiffs.contains(d)) {
                                        gr.listDiffs.remove(d);
                                    }
                                }
                            }
                        }
                        diffs.get(yaplusDiffuseur).conn.close();
                        diffs.get(yaplusDiffuseur).conn = conn;
                    }
                    // The group name is set before the join, since ajouteDiffuseurAGroup looks up
                    // the group by d.group.
                    diffs.get(yaplusDiffuseur).group = nomGroup;
                    return ajouteDiffuseurAGroup(diffs.get(yaplusDiffuseur), TimeOut);
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "verifieSiDiffDejaLa Exception error:" + e.getMessage());
        }
        TVLog.e(TAG, "verifieSiDiffDejaLa ERROR! diffuseur pas l\u00e0 pour ID=" + ID + " pour group=" + nomGroup);
        return 0;//pas trouve
    }


    /**
     * Joins d to the first group with a matching name and returns that group's member count after
     * the add, or creates a new group with d as master and the given timeout and returns 1. For
     * example, a third device joining "hall" returns 3. Joining an empty existing group makes d
     * master.
     */
    private int ajouteDiffuseurAGroup(Diffuseur d, int TimeOut) {
        int groupIsHere;
        boolean notAddedYet;

        try {
            notAddedYet = true;
            if (groups.size() > 0) {
                groupIsHere = 0;
                for (int j = 0; j < groups.size(); j++) {
                    if (groups.get(j).nomGroup.equals(d.group)) {
                        groupIsHere = j;
                        if (groups.get(groupIsHere).listDiffs.size() > 0) {
                            d.first = true;
                        } else {
                            d.maitre = true;
                        }
                        // Earlier entries with the same ID are purged before the add. Otherwise a
                        // re-login would leave two entries and inflate the count.
                        verifieIDPasDejaPresent(groups.get(groupIsHere), d.ID);
                        synchronized (groups) {
                            groups.get(groupIsHere).listDiffs.add(d);
                        }
                        notAddedYet = false;
                        TVLog.i(TAG, "ajoute diff id=" + afficheID(d.ID) + " a groupe existant=" + d.group);
                        return groups.get(groupIsHere).listDiffs.size();
                    }
                }
            }
            if (notAddedYet) { // NON trouvé, nouveau group
                synchronized (groups) {
                    DiffusionGroup grp = new DiffusionGroup();
                    d.maitre = true;
                    grp.listDiffs.add(d);
                    grp.gr.TimeOut = TimeOut;
                    grp.nomGroup = d.group;
                    groups.add(grp);
                }
                TVLog.i(TAG, "ajoute diff id=" + afficheID(d.ID) + " a nouveau groupe=" + d.group);
                return 1;
            }
        } catch (Exception e) {
            TVLog.e(TAG, "ajouteDiffuseurAGroup Exception error:" + e.getMessage());
        }
        return 0;
    }

    /**
     * Removes null entries and every entry carrying ID from the group's members. The scan runs
     * backwards so removals keep the remaining indices valid.
     */
    private void verifieIDPasDejaPresent(DiffusionGroup group, int ID) {
        try {
            if (group != null && (group.listDiffs.size() > 0)) {
                synchronized (group.listDiffs) {
                    for (int i = group.listDiffs.size() - 1; i >= 0; i--) {
                        if (group.listDiffs.get(i) == null) {
                            group.listDiffs.remove(i);
                        } else if (group.listDiffs.get(i).ID == ID) {
                            group.listDiffs.remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "verifieIDPasDejaPresent Error: " + e.getMessage());
        }
    }

    /**
     * Removes the first Diffuseur whose socket equals conn, using the full removal that also
     * clears groups.
     */
    public void RemoveClient_By_socket(WebSocket conn) {
        Diffuseur diffToremove;

        try {
            if (diffs != null && (diffs.size() > 0)) {
                for (int i = 0; i < diffs.size(); i++) {
                    if (diffs.get(i).conn.equals(conn)) {
                        diffToremove = diffs.get(i);
                        RemoveClient_By_Diffuseur(diffToremove);
                        return;
                    }
                }
            }
            TVLog.w(TAG, "RemoveClient_By_socket : No diffuseur has found to remove");
        } catch (Exception e) {
            TVLog.e(TAG, "RemoveClient_By_socket Error: " + e.getMessage());
        }
    }

    /**
     * Only acts while the socket is still in clients. It then drops the Diffuseur from clients and
     * diffs, closes the socket, and removes it from every group. A second call for the same
     * Diffuseur does nothing.
     */
    public void RemoveClient_By_Diffuseur(Diffuseur diffToremove) throws IOException {

        try {
            TVLog.i(TAG, "Remove client by diffuseur" + afficheID(diffToremove.ID));
            if (clients.contains(diffToremove.conn)) {
                synchronized (clients) {
                    clients.remove(diffToremove.conn);
                }
                synchronized (diffs) {
                    diffs.remove(diffToremove);
                }
                diffToremove.conn.close();
                if (groups.size() > 0) {
                    for (int i = 0; i < groups.size(); i++) {
                        RemoveClientFromGroup(groups.get(i), diffToremove);
                    }
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "RemoveClient_By_Diffuseur Error: " + e.getMessage());
        }
    }


    /**
     * Removes the socket from the group's broadcast list and the Diffuseur from its members, each
     * only if present.
     */
    private void RemoveClientFromGroup(DiffusionGroup group, Diffuseur diffToremove) {
        try {
            if (group.clientSynchro.contains(diffToremove.conn)) {
                synchronized (group.clientSynchro) {
                    group.clientSynchro.remove(diffToremove.conn);
                }
            }
            if (group.listDiffs.contains(diffToremove)) {
                synchronized (group.listDiffs) {
                    group.listDiffs.remove(diffToremove);
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "RemoveClientFromGroup Error: " + e.getMessage());
        }
    }

    /**
     * Matches on socket equality and returns the first hit, or null with a log line when nothing
     * matches.
     */
    public Diffuseur getDiffuser(WebSocket ws) {

        try {
            if (diffs.size() > 0) {
                for (int i = 0; i < diffs.size(); i++) {
                    if (diffs.get(i).conn.equals(ws)) {
                        return diffs.get(i);
                    }
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "getDiffuser error " + e.getMessage());
        }
        TVLog.e(TAG, "getDiffuser - NO DIFF FOUND");
        return null;
    }

    /**
     * Same lookup keyed on the device ID instead of the socket.
     */
    public Diffuseur getDiffuser(int receveurID) {

        try {
            if (diffs.size() > 0) {
                for (int i = 0; i < diffs.size(); i++) {
                    if (diffs.get(i).ID == receveurID) {
                        return diffs.get(i);
                    }
                }
            }
        } catch (Exception e) {
            TVLog.e(TAG, "getDiffuser error " + e.getMessage());
        }
        TVLog.e(TAG, "getDiffuser - NO DIFF FOUND");
        return null;
    }

    /**
     * Matches the name exactly, so case differences count as different groups. Returns null when
     * no group matches.
     */
    public DiffusionGroup getGroup(String groupName) {
        if (groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).nomGroup.equals(groupName)) {
                    return groups.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Splits an ID into a low 15-bit part and a quotient by 32768 for logging. For example, 98309
     * is 3 × 32768 + 5, so it prints "5:3".
     */
    private String afficheID(int thisID) {
        int leID = (thisID & 32767);
        int laSession = thisID / 32768;
        return leID + "" + ":" + "" + laSession;
    }

    /**
     * Logs every group with its member IDs and master flags. With an empty name, groups whose name
     * is empty are logged first as "Selected", then the rest as "Other". With any other name, all
     * groups are logged in list order.
     */
    public void afficheGroup(String groupName) {
        int j;
        DiffusionGroup dg;

        if (groups.size() > 0) {
            if (groupName.isEmpty()) {
                for (j = 0; j < groups.size(); j++) {
                    if (groups.get(j).nomGroup.equals(groupName)) {
                        dg = groups.get(j);
                        TVLog.i(TAG, "Selected group " + groupName + " count=" + dg.listDiffs.size());
                        for (int i = 0; i < dg.listDiffs.size(); i++) {
                            if (dg.listDiffs.get(i) != null) {
                                TVLog.i(TAG, "ID=" + afficheID(dg.listDiffs.get(i).ID) + " Maitre=" + dg.listDiffs.get(i).maitre);
                            }
                        }
                    }
                }
                for (j = 0; j < groups.size(); j++) {
                    if (!groups.get(j).nomGroup.equals(groupName)) {
                        dg = groups.get(j);
                        TVLog.i(TAG, "Other group " + groups.get(j).nomGroup + " count=" + dg.listDiffs.size());
                        for (int i = 0; i < dg.listDiffs.size(); i++) {
                            if (dg.listDiffs.get(i) != null) {
                                TVLog.i(TAG, "ID=" + afficheID(dg.listDiffs.get(i).ID) + " maitre=" + dg.listDiffs.get(i).maitre);
                            }
                        }
                    }
                }
            } else {
                for (j = 0; j < groups.size(); j++) {
                    dg = groups.get(j);
                    TVLog.i(TAG, "group " + groups.get(j).nomGroup + " count=" + dg.listDiffs.size());
                    for (int i = 0; i < dg.listDiffs.size(); i++) {
                        if (dg.listDiffs.get(i) != null) {
                            TVLog.i(TAG, "ID=" + afficheID(dg.listDiffs.get(i).ID) + " maitre=" + dg.listDiffs.get(i).maitre);
                        }
                    }
                }
            }
        }
    }
}
