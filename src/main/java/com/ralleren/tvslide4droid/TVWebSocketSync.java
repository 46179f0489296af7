/*
 * Keeps a websocket link to a sync server, answers its pings and, for XML commands prefixed
 * "FromNV:", repositions the display through TVPrefs while showing an info overlay. connect()
 * builds a new socket, attaches an adapter whose onTextMessage runs on the socket's own thread,
 * logs in with CMD_LOGIN and blocks until a CMD_SYNCANSWER arrives. sendCommandAndWait and the
 * adapter share the volatile waitFor/answer pair: the caller arms waitFor, sends, then polls
 * answer, which the adapter fills when an incoming "cmd" matches. Every parsed JSON message is
 * also passed to the listener, and errors close the socket from a separate thread.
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
import android.widget.TextView;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

//=================================================================================================
// Provides Android websocket support
//=================================================================================================
public class TVWebSocketSync {
	//-------------------------------------------------------------------------------------------------
	// Command codes
	//-------------------------------------------------------------------------------------------------
	public final static int CMD_LOGIN = 0;
	/**
	 * Compared against the "cmd" field of JSON messages; pings are answered by rewriting cmd to
	 * CMD_PONG, and CMD_SYNCANSWER is the reply connect() waits for after CMD_LOGIN.
	 */
	public final static int CMD_PING = 1;
	public final static int CMD_PONG = 2;
	public final static int CMD_SYNCNOW = 3;
	public final static int CMD_SYNCREADY = 4;
	public final static int CMD_SYNCANSWER = 5;
	public final static int CMD_NEWTIMEOUT = 6;
	public final static int CMD_GROUPCHANGE = 8;
	public final static int CMD_FORCESYNC = 12;
	public final static int CMD_ERROR = 255;

	// Websocket messages callback interface
	//-------------------------------------------------------------------------------------------------
	public interface WebSocketListener
	{
		/**
		 * Called on the socket thread for every JSON message that parses and has an int "cmd",
		 * after any ping reply has been sent.
		 */
		public void onMessage(JSONObject pMessage);
		/**
		 * Receives the awaited command number when sendCommandAndWait gets no answer; never called
		 * for the login wait.
		 */
		public void onTimeOut(int pAnswerNum);
	}

	//-------------------------------------------------------------------------------------------------
	// Private/public attributes
	//-------------------------------------------------------------------------------------------------
	private static final String TAG = "TVWebSocketSync";

	/**
	 * Semi-transparent grey overlay at the TVPrefs.debugX/debugY margins; the mode 2 handler
	 * creates it lazily and mode 3 removes it.
	 */
	class InfoText extends TextView {

		public InfoText(Context context){
			super(context);
			TVUtils.getPhysicalDisplaySize();
			TVBaseLayout.LayoutParams lParams = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lParams.setMargins(TVPrefs.debugX, TVPrefs.debugY, 10, 10);
			setPadding(10, 10, 10, 10);
			setLayoutParams(lParams);
			setTextColor(Color.WHITE);
			setBackgroundColor(Color.argb(128, 64, 64, 64));
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getPhysicalTextSize(16));
			setTypeface(Typeface.create("SANS", Typeface.NORMAL));
		}
	}
	private WebSocketFactory factory;
	private WebSocket socket;
	private boolean hasTimeOut;
	/**
	 * Command number the socket thread should capture into answer, with -1 meaning nothing is
	 * awaited; volatile because one thread writes it and the socket thread reads it.
	 */
	private volatile int waitFor;
	/**
	 * Written by the socket thread and polled by waitForNextMessage, so it must be volatile for
	 * the poll to see the update.
	 */
	private volatile JSONObject answer;
	private long lastPing;

	private String url;
	/**
	 * Milliseconds, used as the socket connect timeout, as the limit in waitForNextMessage and as
	 * the "timeout" login option.
	 */
	private int timeOut;
	private String groupName;
	private int id;

	WebSocketListener listener;
	/**
	 * Created, updated and removed only inside runOnUiThread blocks.
	 */
	private InfoText infoText = null;

	//-------------------------------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------------------------------
	public TVWebSocketSync(String pUrl, int pTimeOut, int pID, String pGroupName) throws Exception {
		// The socket is not created here; connect() must run before sendCommandAndWait or
		// disconnect, which dereference it.
		factory = new WebSocketFactory();
		socket = null;
		listener = null;
		
		hasTimeOut = false;
		waitFor  = -1;
		answer = null;

		TVLog.i(TAG, "URL: " + pUrl + "- onTimeOut: " + pTimeOut );

		url = pUrl;
		timeOut = pTimeOut;
		groupName = pGroupName;
		id = pID;
	}

	//-------------------------------------------------------------------------------------------------
	// Set messages listener object
	//-------------------------------------------------------------------------------------------------
	public void setMessageListener(WebSocketListener pListener) {
		listener = pListener;
	}
	
	//-------------------------------------------------------------------------------------------------
	// Getters
	//-------------------------------------------------------------------------------------------------
	public String getGroupName() {
		return groupName;
	}

	//-------------------------------------------------------------------------------------------------
	// Opens websocket and connects
	// Returns the "msg" value of the login answer, or -1 on failure
	//-------------------------------------------------------------------------------------------------
	public int connect() {
		int retVal = -1;

		TVLog.i(TAG, "Connecting to websocket");

		try {
			// A reconnect replaces the old socket, so it is closed first; failures are only logged
			// so the new connection is still attempted.
			if(socket != null) {
				try {
					socket.disconnect();
				}
				catch(Exception e)
				{
					TVLog.w(TAG, "Error disconnecting previous socket: " + e.toString());
				}
			}

			// The adapter is attached before connect() so that no message arriving right after the
			// handshake is missed.
			socket = factory.createSocket(url, timeOut);
			socket.addListener(new WebSocketAdapter() {
				String TAG =  "TVWebSocketSync/WebSocketAdapter";

				@Override public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
					super.onStateChanged(websocket, newState);
					TVLog.w(TAG, "State changed: " + newState.toString());
				}

				@Override public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
					super.onConnected(websocket, headers);
					TVLog.i(TAG, "Connected");
				}

				@Override public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
					super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
					TVLog.w(TAG, "Disconnected.");
				}

				// disconnect() runs on a new thread because it is synchronized, and
				// sendCommandAndWait can hold the lock while polling, which would otherwise stall
				// the socket's callback thread.
				@Override public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
					super.onError(websocket, cause);
					TVLog.e(TAG, "WebSocket error: " + cause.toString());
					(new Thread(new Runnable() {
						@Override
						public void run() {
							disconnect();
						}
					})).start();
				}

				@Override public void onTextMessage(WebSocket websocket, String message) throws Exception {
					super.onTextMessage(websocket, message);

					try {

						//-------------------------------------------------------------------------
						// XML encoded command
						//-------------------------------------------------------------------------
						if(message.startsWith("FromNV:")) {
							// Drops the 7-character "FromNV:" prefix, leaving the XML document.
							String xml = message.substring(7, message.length());

							TVXMLReader msgReader = new TVXMLReader(xml);

							if(msgReader != null) {
								msgReader.selectRoot();
								// The root "com" value selects the command; only 1 is handled, and
								// a non-numeric value throws into the outer catch.
								int com  = Integer.parseInt(msgReader.getString("com"));
								switch(com) {
									case 1:
										//------------------------------------------------------------------
										// Contract/Expand command
										//------------------------------------------------------------------
										String sParms = new String(Base64.decode(msgReader.getString("s1")), "UTF-8");

										// The Base64 "s1" field decodes to a second XML document
										// whose "var3" gives the mode: 2 applies a position, 3
										// saves it and removes the overlay.
										if (sParms != null && !sParms.isEmpty()) {
											TVXMLReader parmsReader = new TVXMLReader(sParms);
											if (parmsReader != null) {
												parmsReader.selectRoot();
												int mode = Integer.parseInt(parmsReader.getString("var3"));

												switch (mode) {
													case 2:
														//--------------------------------------
														// Contract/Expand
														//--------------------------------------
														float dx = Float.parseFloat(parmsReader.getString("var4"))/100.0f;
														// Like dx, these fields are divided by 100, so for
														// example var6=96000 gives tx=960.0.
														float dy = Float.parseFloat(parmsReader.getString("var5"))/100.0f;

														float tx = Float.parseFloat(parmsReader.getString("var6"))/100.0f;
														float ty = Float.parseFloat(parmsReader.getString("var7"))/100.0f;

														float angle = Float.parseFloat(parmsReader.getString("var8"))/100.0f;

														// command3 is a list of key=value pairs split on
														// ";", such as
														// "pWidth=1920;pHeight=1080;vWidth=3840;vHeight=2160";
														// pairs without exactly one "=" and unknown keys are
														// skipped.
														String command = parmsReader.getString("command3");

														if(command != null && !command. isEmpty()) {
															float vx=0;
															float vy=0;
															float px=0;
															float py=0;
															String[] cmds = command.split(";");
															for(int i=0; i < cmds.length; i++) {
																String[] cmd = cmds[i].split("=");
																if(cmd.length == 2) {
																	switch(cmd[0]) {
																		case "pWidth":
																			px = Float.parseFloat(cmd[1]);
																			break;
																		case "pHeight":
																			py = Float.parseFloat(cmd[1]);
																			break;
																		case "vWidth":
																			vx = Float.parseFloat(cmd[1]);
																			break;
																		case "vHeight":
																			vy = Float.parseFloat(cmd[1]);
																			break;
																	}
																}
															}

															// All four sizes must be non-zero, since px and py
															// are divisors of wrx and wry below.
															if(vx != 0 && vy != 0 && px != 0 && py != 0) {
																Point ps = TVUtils.getPhysicalDisplaySize();
																float sx = ps.x;
																float sy = ps.y;

																// Ratio of virtual to physical size; with vx=3840
																// and px=1920, wrx=2, so dx=100 is shown as 200.
																float wrx = vx/px;
																float wry = vy/py;

																// Screen pixels per unit of the received tile size;
																// with sx=1920 and tx=960, srx=2.
																float srx = sx/tx;
																float sry = sy/ty;

																// Pos is the scaled offset, Siz the scaled size, Crd
																// the far corner (offset plus size) and Crp what
																// remains to the virtual edge; with dx=100, tx=960,
																// wrx=2 and vx=3840, Crd x is 2120 and Crp x is
																// 1720.
																final String info = TVPrefs.deviceName +
																		"\n\nPos: (" + Math.round(dx*wrx) + ", " + Math.round(dy*wry) + ")" +
																		"\nSiz: (" + Math.round(tx*wrx) + ", " + Math.round(ty*wry) + ")" +
																		"\nCrd: (" + Math.round((dx + tx)*wrx) + ", " + Math.round((dy + ty)*wry) + ")" +
																		"\nCrp: (" + (int)(vx - Math.round((dx + tx)*wrx)) + ", " + (int)(vy - Math.round((dy + ty)*wry)) + ")";

																// View changes must happen on the UI thread, and
																// this handler runs on the socket thread, hence the
																// final info string captured by the Runnable.
																TVPrefs.mainActivity.runOnUiThread(new Runnable() {
																	public void run() {

																		// Created only once; it is added to the base
																		// layout's parent when that parent is a FrameLayout,
																		// so it sits beside the base layout rather than
																		// inside it.
																		if(infoText == null) {
																			FrameLayout parent = TVPrefs.mainActivity.baseLayout;
																			ViewParent parentView = parent.getParent();
																			if( parentView instanceof FrameLayout) {
																				parent = (FrameLayout) parentView;
																			}

																			infoText = new InfoText(TVPrefs.mainActivity);
																			parent.addView(infoText);
																			infoText.bringToFront();
																		}

																		infoText.setText(info);
																	}
																});

																// vx*srx/wrx reduces to px*sx/tx; with px=1920,
																// sx=1920 and tx=960, virtualResX is 3840.
																TVPrefs.virtualResX = (int)(vx*srx/wrx);
																TVPrefs.virtualResY = (int)(vy*sry/wry);

																// These centre values hold only while
																// TVUtils.getRealDisplaySize(true) runs; the lines
																// after it replace them with the tile centre.
																TVPrefs.pivotX = (TVPrefs.virtualResX)/2.0f;
																TVPrefs.pivotY = (TVPrefs.virtualResY)/2.0f;

																TVPrefs.offsetX = dx*srx;
																TVPrefs.offsetY = dy*sry;
																TVPrefs.rotZ = angle;

																TVUtils.getRealDisplaySize(true);

																// Centre of the received tile in screen pixels; with
																// dx=100, tx=960 and srx=2, pivotX = 200 + 960 =
																// 1160.
																TVPrefs.pivotX = TVPrefs.offsetX + (tx/2.0f)*srx;
																TVPrefs.pivotY = TVPrefs.offsetY + (ty/2.0f)*sry;

																TVPrefs.mainActivity.moveBaseLayout();

																// A reply is sent only when the request names a
																// sender: the same XML is reused with s1 set to
																// "OK", destID pointing back to the sender and
																// sourceID set to this device.
																String srcID = msgReader.getString("sourceID");

																if(srcID != null && !srcID.isEmpty()) {

																	msgReader.putString("s1", "OK");
																	msgReader.clearNodes("destID");
																	msgReader.addNode("destID", "int", srcID);
																	msgReader.putString("sourceID", TVPrefs.webDeviceID);

																	String answer = "FromNV:" + msgReader.getTextDocument();

																	socket.sendText(answer);
																}

															} else {
																TVLog.e(TAG, "Missing config data for physical and virtual sizes");
															}
														} else {
															TVLog.e(TAG, "Missing config data in command 3");
														}
														break;

													case 3:
														//--------------------------------------
														// Save position information and remove info text
														//--------------------------------------
														TVLog.i(TAG, "Stop and save");
														// Persists the position values set by the mode 2
														// handler before the overlay is dropped.
														TVPrefs.writePositionInfo();

														TVPrefs.mainActivity.runOnUiThread(new Runnable() {
															public void run() {
																FrameLayout parent = TVPrefs.mainActivity.baseLayout;
																ViewParent parentView = parent.getParent();
																if( parentView instanceof FrameLayout) {
																	parent = (FrameLayout) parentView;
																}

																// infoText is cleared so the next mode 2 command
																// builds a fresh overlay.
																parent.removeView(infoText);
																infoText = null;
															}
														});
														break;

													default:
														TVLog.w(TAG, "Mode " + mode + " not yet implemented");
														break;
												}
											} else {
												TVLog.e(TAG, "Unable to parse command parameters");
											}
										}

										break;
									default:
										TVLog.e(TAG, "Unknown command " + com);
										break;
								}
							} else {
								TVLog.e(TAG, "Can't parse incoming XML onMessage");
							}
						}
						//-------------------------------------------------------------------------
						// JSON command
						//-------------------------------------------------------------------------
						else {
							//-------------------------------------------------------------------------
							// Parse JSON
							// -------------------------------------------------------------------------

							JSONObject json = new JSONObject(message);
							// A missing or non-int "cmd" throws into the outer catch, so the
							// message reaches neither the waiter nor the listener.
							int cmd = json.getInt("cmd");

							// Check if last command requires waiting for specific number messages
							if (cmd == waitFor) {
								// Stored before the ping handling and the listener call; the
								// polling thread sees it through the volatile field.
								answer = json;
							}

							switch (cmd) {
								case CMD_PING:
									// json.put changes the received object in place, so the
									// listener and any captured answer see cmd as CMD_PONG for
									// pings.
									lastPing = System.currentTimeMillis();
									json.put("cmd", CMD_PONG);
									TVLog.i(TAG, "Ping onMessage: " + message + " - Answer: " + json.toString());
									websocket.sendText(json.toString());
									break;
								default:
									TVLog.i(TAG, "Message: " + message);
									break;
							}

							if (listener != null)
								listener.onMessage(json);
						}

					}
					catch(Exception e)
					{
						// Any parsing failure drops the single message; the socket stays open.
						TVLog.e(TAG, "Message reception error: " + e.toString());
					}
				}

			});
			
			lastPing = System.currentTimeMillis();

			// Blocking handshake; a failure throws into the catch below, leaving retVal at -1.
			socket.connect();

			JSONObject json = new JSONObject();
			json.put("cmd",  CMD_LOGIN);
			json.put("id", id);
			json.put("groupName", groupName);
			json.put("options",
					new JSONObject()
					.put("timeout",  timeOut));

			// Blocks for up to timeOut ms; the server's "msg" value becomes the return value.
			JSONObject answer = sendCommandAndWait(json, CMD_SYNCANSWER);
			if(answer != null) {
				retVal = answer.getInt("msg");
				TVLog.i(TAG, "Connected: " + answer.getInt("msg"));
				hasTimeOut = false;
			} else {
				TVLog.e(TAG, "Websocket connection failed, no answer");
			}
		} catch (Exception e) {
			TVLog.e(TAG, "Connect error: " + e.toString());
			if(socket != null)
				socket.disconnect();
		}
		
		return retVal;
	}

	//-------------------------------------------------------------------------------------------------
	// Sets the next waited message
	//-------------------------------------------------------------------------------------------------
	private void setWaitForMessage(int msgNum) {
		// answer is cleared before waitFor is armed, so an answer left from an earlier wait is
		// never returned.
		answer = null;
		waitFor = msgNum;
	}
	
	//-------------------------------------------------------------------------------------------------
	// Waits for specified message, or disconnection if timed out
	//-------------------------------------------------------------------------------------------------
	private JSONObject waitForNextMessage() {
		// Polls every millisecond and stops on an answer, on timeout, when the socket closes or
		// when the sleep is interrupted; in the last three cases answer may still be null.
		long start = System.currentTimeMillis();
		
		// wait for message or client stops, or timed out
		while(answer == null)
		{
			if(System.currentTimeMillis() - start > timeOut)
			{
				TVLog.i(TAG, "waitForNextMessage: " + waitFor + " - TIMEOUT!");
				break;
			}
			else
			{
				if(socket.isOpen()) {
					try
					{
						Thread.sleep(1);
					}
					catch(Exception e)
					{
						break;
					}
				} else
					break;
			}
		}
		
		// Disarms capture, so later messages with the same cmd no longer overwrite answer.
		waitFor = -1;
		
		return answer;
	}
	
	//-------------------------------------------------------------------------------------------------
	// Sends a JSON command and waits for answer
	// (only if Connect() was previously called.)
	//-------------------------------------------------------------------------------------------------
	public synchronized JSONObject sendCommandAndWait(JSONObject cmd, int answerNum) {
		// Synchronized because waitFor and answer form a single slot, so only one command may wait
		// at a time.
		JSONObject waitMsg = null;

		TVLog.i(TAG, "sendCommandAndWait: " + cmd.toString() + " - " + answerNum);
		
		// Must be set before sending the command, so the answer is not missed
		setWaitForMessage(answerNum);

		// socket must have been created by connect(); before that it is null.
		if(socket.isOpen()) {
			socket.sendText(cmd.toString());
			waitMsg = waitForNextMessage();
		} else {
			TVLog.w(TAG, "Socket not open");
		}

		if(waitMsg != null) {
			TVLog.i(TAG, "sendCommandAndWait: " + cmd.toString() + " - " + answerNum + " - " + answer.toString());
		} else {
			// Reached on timeout, on a closed socket or on an interrupted wait, all of which leave
			// waitMsg null.
			hasTimeOut = true;
			
			// Do not send TimeOut event on login command
			if(answerNum != CMD_SYNCANSWER && listener != null)
				listener.onTimeOut(answerNum);
		}
		
		return waitMsg;
	}

	//-------------------------------------------------------------------------------------------------
	// Disconnect socket
	//-------------------------------------------------------------------------------------------------
	public synchronized void disconnect() {
		TVLog.i(TAG, "Disconnect");
		
		// Requires a prior connect(), since socket is null until then.
		socket.disconnect();
	}
	
}
