/*
 * Runs a WebSocket server that sorts the playlists of connected devices into named groups, with
 * one master and the rest slaves, and relays commands among them. onOpen registers a SocketDevice
 * from the ID in the request path. A login message then adds a SocketClient for that device and a
 * playlist ID to a SocketGroup, which is created on demand. DeviceList and GroupList hold the
 * shared state: closing a connection removes its device, then its clients in every group, then any
 * group left empty. Group commands are broadcast once to each distinct connection, and status
 * queries answer 1 for master, 2 for slave and 3 when the client isn't found.
 */
package com.ralleren.tvslide4droid;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class TVWebSocketServer extends WebSocketServer {

	/**
	 * Called from onClose only when this side closes a connection with an abort reason, which is
	 * taken as loss of the network.
	 */
	interface Callback {
		void onConnectionLost();
	}
	public static final String TAG = "TVWebSocketServerWild";
	
	// Web Socket commands
	public static final int CMD_LOGIN = 0;
	/**
	 * onMessage switches on these values of the "cmd" field; CMD_CMDANSWER and CMD_ERROR are not
	 * among its cases, and CMD_ERROR appears only in login error replies.
	 */
	public static final int CMD_PING = 1;
	public static final int CMD_PONG = 2;
	public static final int CMD_SYNCREADY = 4;
	public static final int CMD_GROUPCHANGE = 8;

	public static final int CMD_SENDCOMMAND = 104;
	public static final int CMD_CMDANSWER = 105;
	public static final int CMD_ASK_MASTER_SLAVE = 107;
	public static final int CMD_ASK_REMOVE = 134;
	public static final int CMD_SYNCMSG = 130;
	public static final int CMD_SENDCOMMAND_CUSTOM = 131;
	public static final int CMD_ERROR = 255;
	
	
	/**
	 * Holds one entry per open connection that gave a valid ID; clients in groups point at these
	 * objects, so removing a device goes together with removing its clients.
	 */
	private final DeviceList deviceList = new DeviceList();
	private final GroupList groupList = new GroupList();
	
	public String ip;
	public int port;
	
	Callback callback;

	/**
	 * The address is only stored by the superclass here; the socket is bound when the server is
	 * started.
	 */
	public TVWebSocketServer(String ip, int port, Callback callback) {
		super(new InetSocketAddress(ip, port));
		this.ip = ip;
		this.port = port;
		this.callback = callback;
		// Lets the port be bound again while an earlier socket on it is still in TIME_WAIT, for
		// example after a quick restart.
		setReuseAddr(true);
		
		// Idle connections are pinged and those that stay silent are dropped, checked every 10
		// seconds; such a drop goes through onClose like any other close.
		setConnectionLostTimeout(10);
	}
	
	public String getInfo() {
		return groupList.getInfo();
	}

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    	final String addr = conn.getRemoteSocketAddress().toString();
    	final String url = handshake.getResourceDescriptor();
    	TVLog.i(TAG, "Device url: " + url);
    	final String IDstr = "ID=";
    	// Only the text after the first "ID=" is parsed, so "/ws?ID=42" gives "42" and device 42.
    	// posID must be above 0, so when "ID=" is absent no device is registered, and later logins
    	// on that connection get 0 from SocketGroup.addClient and no reply.
    	int posID = url.indexOf(IDstr);
    	if (posID > 0) {
    		String deviceID = url.substring(posID + IDstr.length());
    		// -1 is passed as the second argument, and any negative result is rejected below.
    		int ID = TVUtils.getIntFromString(deviceID, -1);
    		if (ID >= 0) {
    			TVLog.i(TAG, "Device " + ID + " connected from " + addr);
    			// A device that reconnects before its old connection is seen closed: the old one is
    			// dropped with its clients, as on its close, so the new login takes their place.
    			SocketDevice stale = deviceList.getDeviceByID(ID);
    			if (stale != null) groupList.removeClientsByDevice(deviceList.removeDeviceByConn(stale.conn));
    			deviceList.addDevice(new SocketDevice(conn, ID));
    		} else {
    			TVLog.w(TAG, "Error, wrong ID " + ID + " for " + addr);
    		}
    	}
    }

	/**
	 * Removes one device and playlist pair from a named group, handing mastership on when needed,
	 * then drops the group if it became empty; an unknown group or client is a no-op.
	 */
	private void removeClient(String groupName, int deviceID, long playlistID) {
		SocketGroup group = groupList.findGroupByName(groupName);
		if (group != null) {
			SocketClient socketClient = group.findClientByIds(deviceID, playlistID);
			if (socketClient != null) {
				TVLog.i(TAG, "Removing client " + deviceID + "/" + playlistID);
				group.removeClient(socketClient);
				groupList.clean();
			}
		}
	}
	
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		// device is null for a connection that never registered; the sweep then matches no client,
		// because clients are compared by object, and only groups that are already empty get
		// cleaned.
		SocketDevice device = deviceList.removeDeviceByConn(conn);
		groupList.removeClientsByDevice(device);
		TVLog.i(TAG, "Connection closed by " + (remote ? "client" : "server") + " for device " + (device != null ? device.deviceID : "?") + " reason " + reason);
		// Only a close started on this side whose reason contains that abort text counts as a lost
		// network; closes from the peer never reach the callback.
		if (!remote && reason.contains("Software caused connection abort")) {
			TVLog.i(TAG, "Network connexion lost");
			if (callback != null) {
				callback.onConnectionLost();
			}
		}
	}

	/**
	 * Any failure, such as a missing key or a value of another type, returns null instead of
	 * throwing, so callers test for null; the int and long variants below do the same with a
	 * default.
	 */
	private String getStringFromJSon(JSONObject msg, String name) {
		try {
			return msg.getString(name);
		} catch (Exception e) {
		}
		return null;
	}

	private int getIntFromJSon(JSONObject msg, String name, int def) {
		try {
			return msg.getInt(name);
		} catch (Exception e) {
		}
		return def;
	}

	private long getLongFromJSon(JSONObject msg, String name, long def) {
		try {
			return msg.getLong(name);
		} catch (Exception e) {
		}
		return def;
	}
	
    @Override
    public void onMessage(WebSocket conn, String message) {
    	TVLog.i(TAG, "onMessage: " + message);
    	// A message starting with exactly this text is dropped before parsing; the match is
    	// textual, so the same JSON with a space after the colon is parsed like any other.
    	if (message.startsWith("{\"cmd\":666")) {
    		return;
    	}
    	// Invalid JSON, or a missing or non-integer "cmd", throws into the catch at the end, which
    	// only logs and sends nothing back.
    	try {
			JSONObject msg = new JSONObject(message);
			
			
			JSONObject json = new JSONObject(message);
			int cmd = json.getInt("cmd");
			switch (cmd) {
				case CMD_LOGIN: {
					String groupName = getStringFromJSon(json, "groupName");
					int deviceID = getIntFromJSon(json, "id", -1);
					long playlistID = getLongFromJSon(json, "playListId", -1L);
					
					// Any non-zero number makes the client a slave, even when the group has no
					// master yet.
					int forceSlaveInt = getIntFromJSon(json, "forceSlave", 0);
					boolean forceSlave = forceSlaveInt != 0;
					if (groupName == null) {
						TVLog.w(TAG, "groupName is Missing");
						conn.send("{\"cmd\":" + CMD_ERROR + ",\"failed\":0,\"msg\":\"groupName is Missing\"}");
					} else if (deviceID < 0) {
						TVLog.w(TAG, "id is Missing");
						conn.send("{\"cmd\":" + CMD_ERROR + ",\"failed\":0,\"msg\":\"id is Missing\"}");
					} else {
						// A missing playListId is still accepted and stored as -1.
						if (playlistID < 0) {
							TVLog.w(TAG, "playListId is Missing, probably old client");
						}
						// retValue is 1 for master and 2 for slave. It is 0 when the device isn't
						// registered or the same device and playlist are already in the group.
						// Only a positive value gets a reply, whose msg is "1" or "2".
						int retValue = groupList.addClient(groupName, deviceID, playlistID, forceSlave);
						if (retValue > 0) {
							TVLog.i(TAG, "Adding client " + deviceID + "/" + playlistID + " (" + retValue + ") to group " + groupName);
							conn.send("{\"cmd\":5,\"msg\":\"" + (retValue > 1 ? 2 : 1) + "\"}");
						} else {
							TVLog.w(TAG, "Client " + deviceID + "/" + playlistID + " (" + retValue + ") already in group " + groupName);
						}
					}
					break;
				}
				case CMD_PING: {
					// The received object is echoed with only cmd changed, so any other fields
					// come back as they were sent.
					msg.put("cmd", CMD_PONG);
					conn.send(msg.toString());
					break;
				}
				case CMD_PONG: {
					msg.put("cmd", CMD_PING);
					conn.send(msg.toString());
					break;
				}
				case CMD_SYNCREADY: {
					TVLog.i(TAG, "Sync ready");
					break;
				}
				// Both kinds are rebroadcast under CMD_SENDCOMMAND_CUSTOM to every connection in
				// the group, the sender's included when it is a member; the id read here does not
				// narrow the receivers.
				case CMD_SYNCMSG:
				case CMD_SENDCOMMAND_CUSTOM: {
					String groupName = getStringFromJSon(json, "groupName");
					String cmdMsg = getStringFromJSon(json, "msg");
					int deviceId = getIntFromJSon(json, "id", -1);
					if (groupName != null && cmdMsg != null) {
						TVLog.i(TAG, "Sending command to group " + groupName);
						groupList.sendMessageToGroup(groupName, CMD_SENDCOMMAND_CUSTOM, deviceId, cmdMsg);
					} else {
						TVLog.w(TAG, "Incomplete request");
					}
					break;
				}
				case CMD_SENDCOMMAND: {
					String groupName = getStringFromJSon(json, "groupName");
					String cmdMsg = getStringFromJSon(json, "msg");
					long playlistID = getLongFromJSon(json, "playListId", -1L);
					int deviceID = getIntFromJSon(json, "id", -1);
					// Needs a group, a message and a non-negative id. The message goes to the
					// group under cmd 105, then the sender alone gets the status code (1, 2 or 3)
					// for the given id and playlist.
					if (groupName != null && cmdMsg != null && deviceID >= 0) {
						TVLog.i(TAG, "Sending command to group " + groupName);
						groupList.sendMessageToGroup(groupName, 105, deviceID, cmdMsg);
						conn.send("{\"cmd\":112,\"msg\":\"" + groupList.askStatus(groupName, deviceID, playlistID) + "\"}");
					} else {
						TVLog.w(TAG, "Incomplete request");
					}
					break;
				}
				case CMD_ASK_MASTER_SLAVE: {
					// 1 = master
					// 2 = slave
					// 3 = removed
					String groupName = getStringFromJSon(json, "groupName");
					long playlistID = getLongFromJSon(json, "playListId", -1L);
					int deviceID = getIntFromJSon(json, "id", -1);
					// Missing fields don't fail here: a null group name or unknown ids make
					// askStatus return 3.
					conn.send("{\"cmd\":" + 106 + ",\"msg\":\"" + groupList.askStatus(groupName, deviceID, playlistID) + "\"}");
					break;
				}
				case CMD_ASK_REMOVE: {
					String groupName = getStringFromJSon(json, "groupName");
					long playlistID = getLongFromJSon(json, "playListId", -1L);
					int deviceID = getIntFromJSon(json, "id", -1);
					// No reply is sent, whether or not a client was removed.
					removeClient(groupName, deviceID, playlistID);
					break;
				}
				default: {
					TVLog.w(TAG, "Unknown message cmd " + cmd);
				}
			}
		} catch (Exception e) {
			TVLog.w(TAG, "Error while treating message: " + e.toString());
		}
    }
 
    @Override
    public void onError(WebSocket conn, Exception ex) {
    	TVLog.w(TAG, "Error: " + ex.toString());
    }

    @Override
    public void onStart() {
    	TVLog.i(TAG, "Server started successfully");
    }
    
    /**
     * Holds the named groups, matched by exact name; groups emptied through either removal path
     * are deleted by clean().
     */
    private class GroupList {
    	final ArrayList<SocketGroup> groups = new ArrayList<SocketGroup>();

		public synchronized int addClient(String groupName, int deviceID, long playlistID) {
			return addClient(groupName, deviceID, playlistID, false);
		}

		/**
		 * The group is created before the device is checked, so a login from an unregistered
		 * device leaves an empty group until the next clean().
		 */
		public synchronized int addClient(String groupName, int deviceID, long playlistID, boolean forceSlave) {
			SocketGroup group = findGroupByName(groupName);
			if (group == null) {
				TVLog.i(TAG, "Creating new group " + groupName);
				group = new SocketGroup(groupName);
				groups.add(group);
			}
			return group.addClient(deviceID, playlistID, forceSlave);
		}

		/**
		 * Device lines come first, then each group block, with blocks separated by a blank line,
		 * all under a header giving both counts. With no devices and no groups the result is an
		 * empty string.
		 */
		public String getInfo() {
			String info = "";
			synchronized (groups) {
				for (int a = 0; a < groups.size(); a++) {
					SocketGroup group = groups.get(a);
					if (!info.isEmpty()) {
						info = info + "\n\n";
					}
					info = info + group.getInfo();
				}
			}
			String deviceInfo = deviceList.getInfo();
			if (!deviceInfo.isEmpty()) {
				info = deviceInfo + (info.isEmpty() ? "" : "\n\n" + info);
			}
			if (!info.isEmpty()) {
				info = "WEBSOCKET SERVER (" + deviceList.devices.size() + " devices, " + groupList.groups.size() + " groups)\n" + info + "\n\n";
			}
			return info;
		}

		public SocketGroup findGroupByName(String groupName) {
			synchronized (groups) {
				for (int a = 0; a < groups.size(); a++) {
					SocketGroup group = groups.get(a);
					if (group.name.equals(groupName)) {
						return group;
					}
				}
			}
			return null;
		}

		public SocketClient findClientByID(String groupName, int deviceID, long playlistID) {
			SocketGroup group = findGroupByName(groupName);
			if (group != null) {
				return group.findClientByIds(deviceID, playlistID);
			}
			TVLog.w(TAG, "Group " + groupName + " not found");
			return null;
		}

		/**
		 * deviceId is not put into the message; receivers get only cmd, msg, groupName and
		 * groupDevices.
		 */
		public void sendMessageToGroup(String groupName, int cmd, int deviceId, String msg) {
			try {
				JSONObject json = new JSONObject();
				json.put("cmd", cmd);
				json.put("msg", msg);
				broadcastMessage(groupName, json);
			} catch (Exception e) {
				TVLog.w(TAG, "Error sending msg: " + e.toString());
			}
		}

		public void broadcastMessage(String groupName, JSONObject json) {
			SocketGroup group = findGroupByName(groupName);
			if (group != null) {
				// A device with several playlists has several clients but one connection, so
				// connections are collected without repeats and each gets the text once. Example:
				// device 7 with playlists 10 and 11 gets one send, while groupDevices reports 2.
				ArrayList<WebSocket> totalSockets = new ArrayList<WebSocket>();
				synchronized (group.clients) {
					for (int a = 0; a < group.clients.size(); a++) {
						SocketClient client = group.clients.get(a);
						
						boolean found = false;
						for (int b = 0; b < totalSockets.size(); b++) {
							if (totalSockets.get(b).equals(client.device.conn)) {
								found = true;
								break;
							}
						}
						if (!found) {
							totalSockets.add(client.device.conn);
						}
					}
				}
				try {
					json.put("groupName", groupName);
					json.put("groupDevices", group.clients.size());
					TVLog.i(TAG, "Sending: " + json.toString());
					broadcast(json.toString(), totalSockets);
				} catch (Exception e) {
					TVLog.w(TAG, "Error sending msg: " + e.toString());
				}
			}
		}

		public int askStatus(String groupName, int deviceID, long playlistID) {
			// 3 means not found, which covers an unknown group as well as an unknown client.
			int ret = 3;
			SocketClient client = findClientByID(groupName, deviceID, playlistID);
			if (client != null) {
				ret = client.master ? 1 : 2;
			}
			return ret;
		}

		public void removeClientsByDevice(SocketDevice device) {
			synchronized (groups) {
				for (int a = 0; a < groups.size(); a++) {
					SocketGroup group = groups.get(a);
					group.removeClientsByDevice(device);
				}
			}
			// Runs after the sweep so that groups it emptied are deleted.
			clean();
		}

		public void clean() {
			// Removing empty groups
			synchronized (groups) {
				for (int a = 0; a < groups.size(); a++) {
					SocketGroup group = groups.get(a);
					if (group.clients.size() == 0) {
						TVLog.i(TAG, "Cleaning empty group " + group.name);
						groups.remove(group);
						// Stepping back keeps the index on the element that shifted into the freed
						// slot, so consecutive empty groups are all removed.
						a--;
					}
				}
			}
		}
    }
    
    /**
     * Keeps clients in join order, and that order decides who becomes master when the master
     * leaves.
     */
    private class SocketGroup {
    	final ArrayList<SocketClient> clients = new ArrayList<SocketClient>();
    	String name;
		public SocketGroup(String name) {
			this.name = name;
		}
		public synchronized int addClient(int deviceID, long playlistID) {
			return addClient(deviceID, playlistID, false);
		}
		// Returns 1 if added as master, 2 if added as slave, 0 if not added
		public synchronized int addClient(int deviceID, long playlistID, boolean forcedSlave) {
			int ret = 0;
			
			SocketDevice device = deviceList.getDeviceByID(deviceID);
			if (device != null) {
				
				// Each device and playlist pair appears at most once per group; a repeat returns 0
				// and changes nothing.
				SocketClient client = findClientByIds(deviceID, playlistID);
				if (client == null) {
					client = new SocketClient(device, playlistID);
					clients.add(client);
					SocketClient master = findMaster();
					// The first client to join becomes master unless it is forced slave, in which
					// case the group has no master; removeClient hands mastership on only when the
					// removed client was master.
					if (master != null || forcedSlave) {
						client.forcedSlave = forcedSlave;
						ret = 2;
					} else {
						ret = 1;
						client.master = true;
					}
					TVLog.i(TAG, "Adding client " + deviceID + " - " + playlistID + (client.master ? " - Master" : " - Slave" + (forcedSlave ? " (forced)" : "")));
				}
			} else {
				TVLog.w(TAG, "Trying to add client to non existing device");
			}
			return ret;
		}
		
		public SocketClient findMaster() {
			synchronized (clients) {
				for (int a = 0; a < clients.size(); a++) {
					SocketClient client = clients.get(a);
					if (client.master) {
						return client;
					}
				}
			}
			return null;
		}
		
		public String getInfo() {
			String info = "";
			synchronized (clients) {
				for (int a = 0; a < clients.size(); a++) {
					final String id = "%1$5d";
					final String idTime = "%1$9d";
					SocketClient client = clients.get(a);
					if (!info.isEmpty()) {
						info = info + "\n";
					}
					// Device IDs are right-aligned in 5 columns and playlist IDs in 9; the flag is
					// M for master, F for forced slave and S otherwise. Example: device 42,
					// playlist 1234, master gives "   42/     1234 (M)".
					info = info + String.format(id, client.device.deviceID) + "/" + String.format(idTime, client.playlistID) + " (" + (client.master ? "M" : (client.forcedSlave ? "F" : "S")) + ")";
				}
				info = "GROUP " + name + " (" + clients.size() + " clients)\n" + info;
			}
			return info;
		}

		public SocketClient findClientByIds(int deviceID, long playlistID) {
			synchronized (clients) {
				for (int a = 0; a < clients.size(); a++) {
					SocketClient client = clients.get(a);
					if (client.playlistID == playlistID && client.device.deviceID == deviceID) {
						return client;
					}
				}
			}
			return null;
		}

		public SocketClient findClientByDevice(SocketDevice device) {
			synchronized (clients) {
				for (int a = 0; a < clients.size(); a++) {
					SocketClient client = clients.get(a);
					// SocketDevice doesn't override equals, so this matches the exact device
					// object, not its ID.
					if (client.device.equals(device)) {
						return client;
					}
				}
			}
			return null;
		}

		public void removeClient(SocketClient socketClient) {
			synchronized (clients) {
				clients.remove(socketClient);
				// Promotion picks the first remaining client in join order that isn't a forced
				// slave; if all of them are forced, the group is left without a master.
				if (socketClient.master) {
					// Must choose another master
					for (int a = 0; a < clients.size(); a++) {
						SocketClient client = clients.get(a);
						if (!client.forcedSlave) {
							client.master = true;
							break;
						}
					}
				}
			}
		}

		public void removeClientsByDevice(SocketDevice device) {
			synchronized (clients) {
				SocketClient client = findClientByDevice(device);
				// The lookup is repeated because one device can hold several clients here, one per
				// playlist. Each removal may promote another client, possibly of the same device,
				// which a later pass then removes.
				while (client != null) {
					removeClient(client);
					client = findClientByDevice(device);
				}
			}
		}
    }
    
    /**
     * onOpen removes any earlier entry with the same ID before adding, so that path keeps IDs
     * unique; lookups return the first match.
     */
    private static class DeviceList {
    	final ArrayList<SocketDevice> devices = new ArrayList<SocketDevice>();

		public void addDevice(SocketDevice device) {
			synchronized (devices) {
				devices.add(device);
			}
		}
		public String getInfo() {
			String info = "";
			synchronized (devices) {
				for (int a = 0; a < devices.size(); a++) {
					final String id = "%1$5d";
					SocketDevice device = devices.get(a);
					if (!info.isEmpty()) {
						info = info + "\n";
					}
					info = info + String.format(id, device.deviceID) + " " + device.conn.getRemoteSocketAddress();
				}
			}
			return info;
		}
		public SocketDevice getDeviceByConn(WebSocket conn) {
			synchronized (devices) {
				for (int a = 0; a < devices.size(); a++) {
					SocketDevice device = devices.get(a);
					if (device.conn.equals(conn)) {
						return device;
					}
				}
			}
			return null;
		}
		public SocketDevice getDeviceByID(int deviceID) {
			synchronized (devices) {
				for (int a = 0; a < devices.size(); a++) {
					SocketDevice device = devices.get(a);
					if (device.deviceID == deviceID) {
						return device;
					}
				}
			}
			return null;
		}
		/**
		 * Returns the removed device, or null for a connection that was never registered, so
		 * callers can pass the result straight to the client sweep.
		 */
		public SocketDevice removeDeviceByConn(WebSocket conn) {
			SocketDevice device = getDeviceByConn(conn);
			if (device != null) {
				synchronized (devices) {
					devices.remove(device);
				}
			}
			return device;
		}
    }
    
    /**
     * Pairs a connection with the ID it gave in its request path, and is shared by all of that
     * device's clients.
     */
    private static class SocketDevice {
    	WebSocket conn;
    	int deviceID;
		public SocketDevice(WebSocket conn, int deviceID) {
			this.conn = conn;
			this.deviceID = deviceID;
		}
    }
    
    /**
     * Stands for one playlist of one device inside a group; SocketGroup.addClient sets both flags,
     * and removeClient may set master later.
     */
    private static class SocketClient {
    	SocketDevice device;
    	long playlistID;
    	boolean master = false;
    	boolean forcedSlave = false;
		public SocketClient(SocketDevice device, long playlistID) {
			this.device = device;
			this.playlistID = playlistID;
		}
    }
}
