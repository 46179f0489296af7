package com.ralleren.tvslide4droid;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Manage device to device synchronization
 * 
 */
public class WebSocketP2P {
	private static final String TAG = "WebSocketP2P";
	private static final String MSG_CACHE_REQUEST = "CACHE_REQUEST"; // A device requests a cached value from the sync master
	private static final String MSG_CACHE_ANSWER = "CACHE_ANSWER"; // Sync master answers
	private static final String MSG_FILE_REQUEST = "FILE_REQUEST";
	private static final String MSG_FILE_ANSWER = "FILE_ANSWER";
	
	/**
	 * String.split treats this as a regex, which works because this character has no special
	 * meaning. No field may contain it, or the field counts checked below no longer match.
	 */
	private static final String SEP = "\u00A4"; // Message separator
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. 2 hours.
	 */
	private static final long DEFAULT_EXPIRATION = 2 * 60 * 60 * 1000; // Default expiration time
	
	private static String GROUP_NAME = ""; // Default synchronization group name
	/**
	 * syncMaster is read and written from the timer thread, socket callbacks and request threads.
	 */
	private static final Object syncSync = new Object(); // Synchronize the master property
	private static boolean syncMaster; // Is this device the synchronization master?
	private static TVWebSocket webSocketClient = null; // The websocket
	private static TVWebSocket.WebSocketUser socketUser; // The websocket user
	private static boolean connected = false; // True if P2P client is connected
	private static Timer syncTimer = new Timer(TAG + " Timer");
	private static final HashMap<String, CacheClient> clientList = new HashMap<String, CacheClient>();
	private static final StringCache stringCache = new StringCache(); // The local cache
	
	
	
	/**
	 * Start a timer to check if this device is a slave or a master
	 */
	private static void startSynchroTimer() {
		// A cancelled java.util.Timer cannot be scheduled again, so the old one is cancelled and a
		// fresh one created each time.
		stopSynchroTimer();
		TVLog.i(TAG, "Starting synchro timer");
		syncTimer = new Timer(TAG + " Timer");
		// The first status check runs after 5 s, then every 5 s.
		syncTimer.schedule(new SyncTimerTask(), 5000, 5000);
	}
	
	
	
	/**
	 * Stop slave timer
	 */
	private static void stopSynchroTimer() {
		TVLog.i(TAG, "Stopping synchro timer");
		syncTimer.cancel();
	}
	
	
	
	/**
	 * Set master value
	 * @param master True if we are a master
	 */
	private static void setSyncMaster(boolean master) {
		synchronized (syncSync) {
			syncMaster = master;
		}
	}
	
	
	
	/**
	 * Is this device a synchronization master
	 * @return True if we are a master
	 */
	public static boolean getSyncMaster() {
		boolean master;
		synchronized (syncSync) {
			master = syncMaster;
		}
		return master;
	}



	/**
	 * Register a client and wait for the websocket to connect
	 * @param modName Module name
	 * @param callback Client callbacks
	 */
	public static void registerClient(String modName, CacheCallback callback) {
		synchronized (clientList) {
			// Registering the same module name again replaces the earlier callback.
			clientList.put(modName, new CacheClient(callback));
		}
		
		// Wait for socket registration
		TVLog.i(TAG, "Waiting for WebSocket to connect");
		long startTime = System.nanoTime();
		while(socketUser == null && webSocketClient != null && !connected) {
			// Elapsed nanoseconds times 1e-8 reaches 100 after 1e10 ns, so the wait gives up after
			// 10 seconds.
			if ((System.nanoTime() - startTime) * 1d * 1.e-8 >= 100L || TVUtils.threadSleep(10)) {
				TVLog.w(TAG, "WebSocket connection timeout");
				break;
			}
		}
		
		TVLog.i(TAG, "Client " + modName + " registered");
	}



	/**
	 * Unregister a client
	 * @param modName Module name
	 */
	public static void unregisterClient(String modName) {
		synchronized (clientList) {
			clientList.remove(modName);
		}
	}
	
	
	
	/**
	 * Check that a file resolves to a location inside the local root folder
	 * @param file File to check
	 * @return True if the file is inside the local root folder
	 */
	private static boolean isInsideLocalRoot(File file) {
		try {
			String root = TVPrefs.localRoot == null ? "" : TVPrefs.localRoot;
			String base = new File(root).getAbsoluteFile().getCanonicalPath();
			String path = file.getAbsoluteFile().getCanonicalPath();
			// Appending the separator keeps a sibling folder with a longer name from passing, e.g.
			// base "/data/root" must not accept "/data/root2/x". Only the base itself or paths
			// under "/data/root/" match.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e) {
			// If the path cannot be resolved, the file is treated as absent, so the answer stays
			// "NO".
			return false;
		}
	}
	
	
	
	/**
	 * Get a client from client list
	 * @param modName Module name
	 * @return Client or null
	 */
	private static CacheClient getClient(String modName) {
		synchronized (clientList) {
			return clientList.get(modName);
		}
	}



	/**
	 * @return A string to fill the console screen
	 */
	public static String getInfo() {
		String info;
		
		if (webSocketClient != null) {
			if (socketUser != null)
				info = "WebSocket user " + GROUP_NAME + (getSyncMaster() ? " (MASTER)" : " (SLAVE)") + "\n";
			else
				info = "WebSocket user not registered\n";
		}
		else
			info = "WebSocket not started\n";
		
		int i;
		synchronized (clientList) {
			// Registered clients
			Iterator<Map.Entry<String, CacheClient>> iClient = clientList.entrySet().iterator();
			info += "Clients: ";
			i = 0;
			while (iClient.hasNext()) {
				Map.Entry<String, CacheClient> pair = iClient.next();
				if (i++ > 0)
					info += ", ";
				info += "" + pair.getKey();
			}
		
			info += "\n";
		}
		
		// Cached items
		CacheElement element = stringCache.getElement(0);
		i = 1;
		info += "Cached items: \n";
		while (element != null) {
			TVLog.i(TAG, "");
			info += String.format("%03d: ", i) + element.key + "\n" + element.content;
			element = stringCache.getElement(i);
			i++;
		}
		
		return info + "\n";
	}
	
	
	
	/**
	 * Request a cached information to the synchro master or other members of the group
	 * @param modName Module name
	 * @param request Request data
	 */
	public static boolean sendCacheRequest(final String modName, final String request) {
		// True only means the request thread was started, not that an answer will come.
		if (socketUser != null) {
			new Thread(
					new Runnable() {
						@Override
	        			public void run() {
	        				if (!getSyncMaster()) {
	        					// On a slave, the result arrives later through onMessage as a
	        					// cache answer.
	        					socketUser.socketClient.sendSyncBroadcast(GROUP_NAME,
	        							MSG_CACHE_REQUEST + SEP + modName + SEP + TVPrefs.webDeviceID + SEP + request);
	        				}
	        				else {
	        					TVLog.i(TAG, "Device is master, searching in cache");
	        					
	        					// Get the Java-land client
	                			CacheClient client = getClient(modName);
	                			if (client != null) {
		        					String result = stringCache.getElement(request);										
		        					
		        					if (result == null) {
		        						CacheData data = client.callback.getValue(request);
		        						if (data != null) {
		        							result = data.data;

			        						// Add result to cache
			        						stringCache.addElement(data);
		        						}
		        						else
		        							result = "";
		        					}
		        					
									client.callback.onResult(request, result);
	                			}
	        				}
	            		}
					}
				).start();
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Send a file request to the group
	 * @param modName Module name
	 * @param request Request data
	 */
	public static boolean sendFileRequest(final String modName, final String request) {
		if (socketUser != null) {
			new Thread(
					new Runnable() {
						@Override
	        			public void run() {
        					// Encrypt file name
							String encryptedFile = TVRSA.encrypt(request);
							
        					socketUser.socketClient.sendSyncBroadcast(GROUP_NAME,
        							MSG_FILE_REQUEST + SEP + modName + SEP + TVPrefs.webDeviceID + SEP + encryptedFile);
	            		}
					}
				).start();
			return true;
		}
		return false;
	}
	
	
	
	/** 
	 * When the synchro group changes, stop the sync timer and unregister from the current group
	 */
	public static void changeSynchroGroup() {
		if (socketUser != null) {
			// Slashes become spaces, e.g. level "a/b" gives group "P2P a b". The sync timer reads
			// this name.
			GROUP_NAME = "P2P " + TVPrefs.scheduleLevel.replaceAll("/", " ");
			
			// Stop sync timer
			stopSynchroTimer();	
			
			try {
				// Unregister P2P group
				JSONObject cmd = new JSONObject();
				cmd.put("cmd", 134);
				cmd.put("id", socketUser.socketClient.getID());
				socketUser.socketClient.sendCommand(socketUser, cmd);
			}
			catch(Exception e) {
				TVLog.w(TAG, "Failed to unregister sync device: " + e.toString());
			}
		}
	}

	
	
	/**
	 * Unregister a socket user
	 */
	public static void unregisterSocketUser() {
		if (socketUser != null) {
			stopSynchroTimer();
			socketUser.socketClient.unregisterWebSocketUser(socketUser);
			// With no socket user, the send methods return false and getGroupName returns null.
			socketUser = null;
		}
	}
	
	
	
	/**
	 * @return Group name
	 */
	public static String getGroupName() {
		return socketUser != null ? GROUP_NAME : null;
	}

	
	
	/**
	 * Register a websocket user for synchro groups
	 * @param newWebSocketClient The websocket
	 */
	public static void registerSocketUser(TVWebSocket newWebSocketClient) {
		if (newWebSocketClient == null)
			return;
		
		webSocketClient = newWebSocketClient;
		GROUP_NAME = "P2P " + TVPrefs.scheduleLevel.replaceAll("/", " ");
		
		// Register for P2P and synchro calls: group messages reach the users whose name holds the group
		socketUser = webSocketClient.registerWebSocketUser(
			GROUP_NAME,
	        new TVWebSocket.WebSocketListener() {
				@Override
				public boolean onConnect(TVWebSocket.WebSocketUser user) {
					// A result of 1 makes this device master, other positive results make it
					// slave, and zero or less means registration failed.
					int result = user.socketClient.startSynchro(user, GROUP_NAME, 0L);
					if (result > 0) {
						setSyncMaster(result == 1);
		    			startSynchroTimer();
		    			// This is set only after a successful registration. registerClient waits
		    			// on this flag.
		    			connected = true;
						TVLog.i(TAG, "P2P client registered for group " + GROUP_NAME + ", player is " + (getSyncMaster() ? "master" : "slave"));
					}
					else {
						TVLog.w(TAG, "Failed to register P2P client");
					}
					return true;
				}

				@Override
				public void onDisconnect(TVWebSocket.WebSocketUser user) {
            		// On disconnection, revert to master
            		TVLog.i(TAG, "P2P user disconnected");
    				connected = false;
            		stopSynchroTimer();
            		// Acting as master makes sendCacheRequest serve from the local cache and
            		// callbacks instead of broadcasting.
            		setSyncMaster(true);
				}

				@Override
				public void onTimeOut(TVWebSocket.WebSocketUser user, int id) {}

				@Override
				public boolean onXMLMessage(TVWebSocket.WebSocketUser user, TVXMLReader xml) {
					return true;
				}

				@Override
				public boolean onMessage(TVWebSocket.WebSocketUser user, JSONObject msg) {
					TVLog.i(TAG, "Incoming websocket onMessage: " + msg.toString());
					
					// If "cmd" is missing, it stays -1 and the message is ignored.
					int cmd = -1;
					try  {
						cmd = msg.getInt("cmd");
					}
					catch(Exception e) {
						TVLog.e(TAG, "Error decoding websocket cmd: " + e.toString());
					}
					
					// Sync group message
					if (cmd == 131) {
						String strMsg = "";
						
						try  {
							strMsg = msg.getString("msg");
						}
						catch(Exception e) {
							TVLog.e(TAG, "Error decoding websocket onMessage: " + e.toString());
						}
						
						// Only the master answers cache requests. Every device reads answers and
						// keeps the ones addressed to it.
						if (getSyncMaster() && strMsg.startsWith(MSG_CACHE_REQUEST)) {
							// Receiving a synchronization request from another device
							String[] msgData = strMsg.split(SEP);
							// The expected fields are type, module, requesting device ID and
							// request key.
							if (msgData.length == 4) {
								// Get the Java-land client
	                			CacheClient client = getClient(msgData[1]);
	                			if (client != null) {
		        					String result = stringCache.getElement(msgData[3]);										

		        					if (result == null) {
		        						CacheData data = client.callback.getValue(msgData[3]);
		        						if (data != null) {
				        					// Get the data, encode and send in a broadcast
				        					try {
			        							result = data.data;
				        					}
				        					catch(Exception e) {}
				        					
			        						// Add result to cache
			        						stringCache.addElement(data);
		        						}
		        						else
		        							result = "";
		        					}
		        					
				        			try {
			        					// URL-safe Base64 keeps the answer free of the separator,
			        					// so the receiver's split still yields exactly 5 fields.
			        					String resultBase64 = new String(Base64.encode(result.getBytes(), Base64.URL_SAFE), "UTF-8");
			        					socketUser.socketClient.sendSyncBroadcast(GROUP_NAME,
			        						MSG_CACHE_ANSWER + SEP + msgData[1] + SEP + msgData[2] + SEP + msgData[3] + SEP + resultBase64);
				        			}
				        			catch(Exception e) {
				        				TVLog.i(TAG, "Error encoding answer: " + e.toString());
				        			}
	                			}
							}
						}
						else if (strMsg.startsWith(MSG_CACHE_ANSWER)) {
							// Get a synchronization answer
							String[] msgData = strMsg.split(SEP);
							if (msgData.length == 5) {
		        				// Answers addressed to other devices are ignored.
		        				if (msgData[2].equals(TVPrefs.webDeviceID)) {
		        					TVLog.i(TAG, "Message is for me :-)");
		        				
		        					// Get the Java-land client
		                			CacheClient client = getClient(msgData[1]);
		                			if (client != null) {
		                				String result = "";
				        				try {
				        					// If decoding fails, an empty string is still
				        					// delivered to the client and cached.
				        					result = new String(Base64.decode(msgData[4], Base64.URL_SAFE), "UTF-8");
				        				}
				        				catch(Exception e) {}
			        					// The client's return value becomes the cache lifetime.
			        					// Zero or less gives the 2-hour default.
			        					long timeout = client.callback.onResult(msgData[3], result);
			        					
		        						// Add result to cache
			        					CacheData data = new CacheData(msgData[3]);
			        					data.expiration = timeout;
			        					data.data = result;
		        						stringCache.addElement(data);
		        					}
		                			else
		                				TVLog.i(TAG, "Message is for an unknown client");
		        				}
		        				else
		        					TVLog.i(TAG, "Message is not for me :-(");
							}
							else
								TVLog.i(TAG, "Message is incomplete");
						}
						else if (strMsg.startsWith(MSG_FILE_REQUEST)) {
							String[] msgData = strMsg.split(SEP);
							String filePresent = "NO";
							if (msgData.length == 4) {
	        					// Get the Java-land client
	                			CacheClient client = getClient(msgData[1]);
	                			if (client != null) {
		        					// Decrypt file name
		        					String fileName = TVRSA.decrypt(msgData[3]);
		        					
		        					// Check if this device has that file
		        					TVLog.i(TAG, "Checking file " + TVPrefs.localRoot + fileName);
		        					// The file name comes from another device and is appended
		        					// directly to the local root. The canonical check below
		        					// rejects names like "../x" that resolve outside the root
		        					// before existence is tested.
		        					File file = new File(TVPrefs.localRoot + fileName);
		        					if (isInsideLocalRoot(file) && file.exists())
		        						filePresent = TVUtils.getIPAddress(true, false);
	                			}
	                			else
	                				TVLog.w(TAG, "Unknown client " + msgData[1]);
							}
							// An answer is broadcast even when the module is unknown or the file
							// is missing.
							socketUser.socketClient.sendSyncBroadcast(GROUP_NAME,
	        						MSG_FILE_ANSWER + SEP + msgData[1] + SEP + msgData[2] + SEP + msgData[3] + SEP + filePresent);
						}
						else if (strMsg.startsWith(MSG_FILE_ANSWER)) {
							String[] msgData = strMsg.split(SEP);
							if (msgData.length == 5) {
		        				if (msgData[2].equals(TVPrefs.webDeviceID)) {
		        					TVLog.i(TAG, "Message is for me :-)");
		        				
		        					if (!msgData[4].equals("NO")) {
		        						// If the IP address is mine, ignore
			        					if (!msgData[4].equals(TVUtils.getIPAddress(true, false))) {
				        					// Get the Java-land client
				                			CacheClient client = getClient(msgData[1]);
				                			if (client != null)
					        					client.callback.onResult(TVRSA.decrypt(msgData[3]), msgData[4]);
			        					}
			        					else
			        						TVLog.i(TAG, "Message is from me, ignoring");
		        					}
		        					else
		        						TVLog.i(TAG, "Negative");
		        				}
		        				else
		        					TVLog.i(TAG, "Message is not for me :-(");
							}
						}							
					}
					return true;
				}
			}
		);
	}
	
	
	
	/**
	 * Caching structure
	 *
	 */
	private static class CacheElement {
		private String key; // Identification key
		private String content; // Element's content
		private long time; // Timestamp
		private long expiration; // Expiration time in milliseconds
		
		public CacheElement(String key, String content, long expiration) {
			this.key = key;
			this.content = content;
			// A zero or negative expiration, such as an onResult returning 0, falls back to the
			// 2-hour default.
			this.expiration = expiration > 0 ? expiration : DEFAULT_EXPIRATION;
			this.time = new MyDate().getTime();
		}
		
		/**
		 * Return this element's contents
		 * @param key Key to search an element
		 * @return Element's content
		 */
		public String getContent(String key) {
			// The key must not be null. A non-matching key returns null, and so does a null
			// content.
			return key.equals(this.key) ? this.content : null;
		}
		
		
		
		/**
		 * @return Time left till expiration in HH:MM
		 */
		public String getTimeLeft() {
			// Remaining time is in whole minutes and never negative, e.g. 125 minutes left prints
			// "02h05".
			long timeLeft = Math.max(0L, time + expiration - new MyDate().getTime()) / 60000L;
			return String.format("%02dh%02d", timeLeft / 60L, timeLeft % 60L);
		}



		/**
		 * Check for expiration
		 * @return True if the element has expired
		 */
		public boolean isExpired() {
			// The comparison is strict, so an element exactly at its expiration age is still
			// valid.
			return new MyDate().getTime() - time > expiration;
		}
	}
	

	
	/**
	 * Caching structure
	 *
	 */
	private static class StringCache {
		private final ArrayList<CacheElement> elements = new ArrayList<CacheElement>();
		
		/**
		 * Return contents of an element by key
		 * @param key Key to search an element
		 * @return Element's content
		 */
		public String getElement(String key) {
			String result = null;
			synchronized(elements) {
				int i = 0;
				// Removing while iterating is kept aligned by stepping the index back. Every read
				// also purges all expired entries, not just the one being looked up.
				while (i < elements.size()) {
					CacheElement element = elements.get(i);
					if (!element.isExpired()) {
						String content = element.getContent(key);
						if (content != null) {
							TVLog.i(TAG, key + " found in cache, expires in " + element.getTimeLeft());
							result = content;
						}
					}
					else {
						elements.remove(element);
						i--;
					}
					i++;
				}
			}
			return result;
		}



		/**
		 * @param index
		 * @return Get an element in the array
		 */
		public CacheElement getElement(int index) {
			synchronized(elements) {
				// An index past the end returns null, which ends the listing loop in getInfo.
				return index < elements.size() ? elements.get(index) : null;
			}
		}



		/**
		 * Add an element to the array
		 * @param data The data to cache
		 */
		public void addElement(CacheData data) {
			synchronized(elements) {
				// Remove elements with the same key
				int i = 0;
				// Any existing element with the same key is dropped first, so the list holds at
				// most one entry per key and lookups return that one.
				while (i < elements.size()) {
					CacheElement element = elements.get(i);
					if (element.getContent(data.key) != null) {
						elements.remove(element);
						i--;
					}
					i++;
				}
				elements.add(new CacheElement(data.key, data.data, data.expiration));
			}
		}
	}
	
	
	
	/**
	 * Structure for cached data expiration
	 *
	 */
	public static class CacheData {
		String key = ""; // Identification key
		String data = ""; // The data
		long expiration; // Timeout in milliseconds
		
		public CacheData(String key) {
			this.key = key;
		}
	}

	
	
	/**
	 * Structure for Java-land client callbacks
	 *
	 */
	private static class CacheClient {
		public CacheCallback callback;
		
		public CacheClient(CacheCallback callback) {
			this.callback = callback;
		}
	}
	
	
	
	/**
	 * Callback interface for the java client
	 *
	 */
	interface CacheCallback {
		/**
		 * Called when a cached value is received
		 * @param key
		 * @param result
		 */
		public long onResult(String key, String result);
		
		/**
		 * Called when a cached value needs to be refreshed
		 * @param key
		 */
		public CacheData getValue(String key);
	}



	/**
	 * Slave timer task
	 *
	 */
	private static class SyncTimerTask extends TimerTask {
        @Override
        public void run() {
        	if (socketUser != null) {
	        	try  {
	    			// Ask for this device's sync status
	        		JSONObject cmd = new JSONObject();
					cmd.put("cmd", 107);
	    			cmd.put("id", TVPrefs.webDeviceID);
	    			cmd.put("playListId", 0);
	    			cmd.put("groupName", GROUP_NAME);
	    			
	    			// This blocks until reply 106 arrives. A null result leaves the master flag
	    			// unchanged.
	    			JSONObject result = socketUser.socketClient.sendCommandAndWait(socketUser, cmd, 106);
	    			if (result != null) {
		    			// Status 1 means master and 2 means slave. Any other value leaves the role
		    			// as it is.
		    			int status = result.getInt("msg");
		    			
		    			// Master
		    			if (status == 1) {
		    				if (!getSyncMaster()) {
		    					TVLog.i(TAG, "Player is now master");
		    					setSyncMaster(true);
		    				}
		    			}
		    			
		    			// Slave
		    			else if (status == 2) {
		    				if (getSyncMaster()) {
		    					TVLog.i(TAG, "Player is now slave");
		    					setSyncMaster(false);
		    				}
		    			}
		    			
		    			else if (status == 3) {
		    				TVLog.w(TAG, "WTF??? Sync status 3!");
		    			}
	    			}
	        	}
	        	catch(Exception e) {
		            TVLog.e(TAG, "WebSocket slave timer task error: " + e.toString());
	        	}
        	}
        }
    }
}
