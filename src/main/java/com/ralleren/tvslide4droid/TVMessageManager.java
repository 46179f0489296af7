/*
 * Keeps this device's list of TV messages and shows them one at a time in an overlay layout.
 * loadMessageList fills messageList under its own lock from an XML file named after
 * TVPrefs.webDeviceID. A shared cursor, actMsg, marks the current entry: the next and previous
 * getters move it and the count getters read it. displayMessage adds the overlay and hands the
 * message file to a TVPlayListManager, and its key handler marks entries read and moves the
 * cursor. msgLayout is set while an overlay is shown, so hideMessage has to run before another
 * message can be displayed.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Locale;

public class TVMessageManager {
	private static final String TAG = "TVMessageManager";
	private static final String LST_FILENAME = "IPTVMessages/IDs/File_%s.xml";
	private static final String MSG_FILENAME = "IPTVMessages/Mess%d.xml";
	private static final String CUST_FILENAME = "IPTVMessages/Bienvenue/config%s.xml";

	private static final String VAR_PREFIX = "CUSTOMERPREFIX";
	private static final String VAR_LASTNAME = "CUSTOMERLASTNAME";
	private static final String VAR_FIRSTNAME = "CUSTOMERFIRSTNAME";
	private static final String VAR_ARRIVALDATE = "CUSTOMERARRIVALDATE";
	private static final String VAR_DEPARTUREDATE = "CUSTOMERDEPARTUREDATE";
	private final ArrayList<MessageListEntry> messageList = new ArrayList<>();

	private int actMsg = 0;
	TVBaseLayout msgLayout = null;

	public TVMessageManager() {
		Log.i(TAG,"Manager initialized");
	}

	/**
	 * Reads this device's customer config and stores the title, the two names and the two dates in
	 * TVPrefs.variables under the CUSTOMER keys. If the file can't be opened or has no root, it
	 * only logs and leaves the variables unchanged.
	 */
	public void initCustomer() {
		if (TVPrefs.webDeviceID.isEmpty()||TVPrefs.webDeviceID.equals("0")) {
			TVLog.w(TAG + ":initCustomer", "Can't open onMessage list, Device ID is invalid: "+TVPrefs.webDeviceID);
			return;
		}
		TVXMLReader xml = null;

		try {
			String Url = TVPrefs.tvServer + String.format(Locale.getDefault(),CUST_FILENAME,TVPrefs.webDeviceID);

			TVLog.i(TAG + ":initCustomer", "loadCustomerConfig: " + Url);
			xml = new TVXMLReader(Url,false);
		} catch (Exception e) {
			TVLog.w(TAG + ":initCustomer", "Can't open onMessage list: " + e.toString());
		}
		if (xml != null) {
			if (xml.selectRoot()) {
				int _com = 0;
				try {
					String sCom = xml.getString("com");
					// _com stays 0 when "com" is missing or not a number, so such a config gives
					// "Mr". A value outside 0 to 2 gives an empty prefix.
					_com = Integer.parseInt(sCom);
				} catch (Exception e) {
				}
				String prefix = "";
				switch (_com) {
					case 0:
						prefix="Mr";
						break;
					case 1:
						prefix="Mme";
						break;
					case 2:
						prefix="Mr et Mme";
						break;
				}
				TVPrefs.variables.put(VAR_PREFIX,prefix);
				TVPrefs.variables.put(VAR_LASTNAME,xml.getString("command1"));
				TVPrefs.variables.put(VAR_FIRSTNAME,xml.getString("command2"));
				TVPrefs.variables.put(VAR_ARRIVALDATE,xml.getString("command3"));
				TVPrefs.variables.put(VAR_DEPARTUREDATE,xml.getString("command4"));
			} else {
				TVLog.w(TAG+":initCustomer", "Params not found in XML");
			}
		} else {
			TVLog.w(TAG+":initCustomer", "Unable to open customer config file");
		}
	}

	/**
	 * One row of the list: num selects the Mess<num>.xml file, received is flipped by
	 * MarkEntryRead, and answer is copied from the file.
	 */
	public class MessageListEntry {
		int num;
		int answer;
		boolean received;

		public MessageListEntry(int msgnum, boolean rec, int ans) {
			num = msgnum;
			answer = ans;
			received = rec;
		}
	}

	/**
	 * Rebuilds the list from the device's ID file. With onlyNew, only rows whose received field is
	 * not exactly "true" are kept. An invalid device ID returns with an empty list and leaves the
	 * cursor unchanged.
	 */
	public void loadMessageList(boolean onlyNew) {
		synchronized (messageList) {
			messageList.clear();
			if (TVPrefs.webDeviceID.isEmpty()||TVPrefs.webDeviceID.equals("0")) {
				TVLog.w(TAG + ":loadMessageList", "Can't open onMessage list, Device ID is invalid: "+TVPrefs.webDeviceID);
				return;
			}

			TVXMLReader xml = null;

			try {
				String Url = TVPrefs.tvServer + String.format(Locale.getDefault(),LST_FILENAME,TVPrefs.webDeviceID);

				TVLog.i(TAG + ":loadMessageList", "loadMessageList: " + Url);
				xml = new TVXMLReader(Url,false);
			} catch (Exception e) {
				TVLog.w(TAG + ":loadMessageList", "Can't open onMessage list: " + e.toString());
			}

			if (xml != null) {
				xml.setUnitName("IPTVMLItem");

				TVLog.i(TAG + ":loadMessageList", "There are " + xml.countUnits() + " entries in the file");
				int i = 0;
				// selectUnit stops the loop at the first index it cannot select. i has already
				// been advanced by then, hence the i - 1 in the error log.
				while (xml.selectUnit(i++)) {
					// A row whose num or answer is not a number is logged and skipped, and the
					// loop goes on.
					try {
						String buf = xml.getString("received");
						boolean rec = (buf.equals("true"));
						if ((!onlyNew) || (!rec)) {
							int n = Integer.parseInt(xml.getString("num"));
							buf = xml.getString("answer");
							int ans = Integer.parseInt(buf);

							messageList.add(new MessageListEntry(n, rec, ans));
						}
					} catch (Exception e) {
						TVLog.w(TAG + ":loadMessageList", "Error reading msg list " + (i - 1) + ": " + e.toString());
					}
				}
				TVLog.i(TAG + ":loadMessageList", "Found " + messageList.size() + " messages");
			}
			// -1 means there is no current entry, so the next getNext*Message call starts at index
			// 0.
			actMsg = -1;
		}
	}

	public int getUnreadMessages() {
		int nMsgs = 0;
		synchronized (messageList) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).received == false) {
					nMsgs++;
				}
			}
		}
		return nMsgs;
	}

	/**
	 * Returns the unread count, or the whole list size when nothing is unread. This matches the
	 * navigation, which falls back to read messages only once no unread ones remain.
	 */
	public int getNumMessages() {
		int nMsg = getUnreadMessages();
		if (nMsg == 0) {
			synchronized (messageList) {
				nMsg = messageList.size();
			}
		}
		return nMsg;
	}

	/**
	 * Gives the 1-based position of the cursor, counted among unread entries when any exist and
	 * otherwise in the whole list. Example: with received flags [true, false, false] and actMsg 2,
	 * only index 1 is counted, giving 2; with all entries read and actMsg 2, the result is 3.
	 */
	public int getActualMessageNum() {
		int actN = actMsg+1;
		if (isUnreadMessage()) {
			actN = 1;
			synchronized (messageList) {
				for (int i = 0; i < actMsg; i++) {
					if (messageList.get(i).received == false) actN++;
				}
			}
		}
		return actN;
	}

	/**
	 * Advances the cursor one step. At the end of the list it returns null and leaves the cursor
	 * where it was; reset starts again from before index 0.
	 */
	public MessageListEntry getNextMessage(boolean reset) {
		synchronized (messageList) {
			MessageListEntry retval = null;
			if (reset) {
				actMsg = -1;
			}
			if (actMsg +1 < messageList.size()) {
				retval = messageList.get(++actMsg);
			}
			return retval;
		}
	}

	/**
	 * Scans forward from the entry after the cursor and moves the cursor onto the first unread
	 * entry. If none is found, it returns null and the cursor is untouched.
	 */
	public MessageListEntry getNextUnreadMessage(boolean reset) {
		synchronized (messageList) {
			MessageListEntry retval = null;
			if (reset) {
				actMsg = -1;
			}
			for (int i = actMsg + 1; i < messageList.size(); i++) {
				retval = messageList.get(i);
				if (retval.received == false) {
					actMsg = i;
					return retval;
				}
			}
			return null;
		}
	}

	/**
	 * Steps back one entry, returning null at index 0 or when there is no current entry.
	 */
	public MessageListEntry getPreviousMessage() {
		synchronized (messageList) {
			MessageListEntry retval = null;
			if (actMsg - 1 >= 0) {
				retval = messageList.get(--actMsg);
			}
			return retval;
		}
	}

	/**
	 * Scans backward from the entry before the cursor and moves the cursor onto the first unread
	 * entry it finds. Returns null when there is none.
	 */
	public MessageListEntry getPreviousUnreadMessage() {
		synchronized (messageList) {
			MessageListEntry retval = null;
			for (int i = actMsg - 1; i >= 0; i--) {
				retval = messageList.get(i);
				if (retval.received == false) {
					actMsg = i;
					if (i < 0) actMsg = messageList.size() - 1;
					return retval;
				}
			}
			return null;
		}
	}

	public MessageListEntry getActualMessage() {
		synchronized (messageList) {
			MessageListEntry retval = null;
			// Also returns null when the list was cleared by an early return in loadMessageList
			// and actMsg is left past the end.
			if ((actMsg >= 0) && (actMsg < messageList.size())) {
				retval = messageList.get(actMsg);
			}
			return retval;
		}
	}

	public boolean isUnreadMessage() {
		boolean retval = false;
		synchronized (messageList) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).received == false) {
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Removes the overlay on the UI thread and waits for that before clearing msgLayout, so a
	 * following displayMessage builds a new overlay.
	 */
	public void hideMessage(final TVBaseLayout baseLayout) {
		if (msgLayout != null) {
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					baseLayout.removeView(msgLayout);
				}
			}).startOnUiAndWait();
			msgLayout = null;
		}
	}

	/**
	 * Only the first call for an entry changes it and sends the service command with the device ID
	 * and message number; later calls send nothing.
	 */
	public void MarkEntryRead(MessageListEntry entry) {
		if (entry.received == false) {
			entry.received = true;
			TVPrefs.mainActivity.sendServiceCommand("genericMethod", "27", TVPrefs.webDeviceID, Integer.toString(entry.num), "0", "");
		}

	}

	public void displayMessage(final TVBaseLayout baseLayout, final MessageListEntry entry) {
		// While an overlay already exists, the whole call does nothing.
		if (msgLayout == null) {
			msgLayout = new TVBaseLayout(TVPrefs.mainActivity, true);

			Bitmap bfond = BitmapFactory.decodeResource(TVPrefs.mainActivity.getResources(), R.drawable.tinyballs_i);
			BitmapDrawable bg = new BitmapDrawable(bfond);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// Alpha 64 on the 0 to 255 scale draws the tiled pattern at about a quarter opacity.
			bg.setAlpha(64);
			msgLayout.setBackground(bg);
			msgLayout.setOnKey( new TVBaseLayout.OnKey() {
				@Override
				public void onKey(KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (event.getKeyCode()) {
							// Marks the shown entry read, then moves to the previous unread entry.
							// The plain previous entry is used only when no unread entries remain
							// at all. The overlay is hidden first because displayMessage ignores
							// calls while msgLayout is set.
							case KeyEvent.KEYCODE_DPAD_LEFT:
								MarkEntryRead(entry);
								MessageListEntry prev = getPreviousUnreadMessage();
								if ((prev == null) && (isUnreadMessage() == false)) prev = getPreviousMessage();
								if (prev != null) {
									hideMessage(baseLayout);
									displayMessage(baseLayout, prev);
								}
								break;
							case KeyEvent.KEYCODE_DPAD_CENTER:
							// Does the same as the left key, going forward. When nothing follows,
							// the overlay stays on the current message.
							case KeyEvent.KEYCODE_DPAD_RIGHT:
								MarkEntryRead(entry);
								MessageListEntry next = getNextUnreadMessage(false);
								if ((next == null) && (isUnreadMessage() == false)) next = getNextMessage(false);
								if (next != null) {
									hideMessage(baseLayout);
									displayMessage(baseLayout, next);
								}
								break;

							// Closes the overlay without moving the cursor.
							case KeyEvent.KEYCODE_BACK:
								hideMessage(baseLayout);
								MarkEntryRead(entry);
								break;
						}
					}
				}
			});

			// Waits until the view has been added on the UI thread, so the playlist manager below
			// fills a layout that is already in baseLayout.
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
				@Override
				public void onRunOnUIThread() {
					baseLayout.addView(msgLayout);
				}
			}).startOnUiAndWait();

			TVPlayListManager playListManager = new TVPlayListManager(msgLayout,TVPrefs.localRoot,null);
			// Message content comes from IPTVMessages/Mess<num>.xml; for example, num 12 gives
			// Mess12.xml.
			playListManager.addMessage(this,String.format(Locale.getDefault(),MSG_FILENAME,entry.num));
		}
	}

	public void displayFirstUnreadMessage(final TVBaseLayout baseLayout) {
		TVLog.i(TAG, "displayLastMessage");
		MessageListEntry nextMsg = getNextUnreadMessage(true);
		// When nothing is unread, getNextUnreadMessage(true) leaves the cursor at -1, so
		// getNextMessage(false) returns the first entry of the list.
		if ((nextMsg == null) && (isUnreadMessage() == false)) nextMsg = getNextMessage(false);
		if (nextMsg != null) {
			displayMessage(baseLayout,nextMsg);
		}
	}

	/**
	 * Shows the entry whose number sits between "/Mess" and the next dot in Cmd; for example,
	 * ".../Mess12.xml" gives 12. It acts only when no overlay is shown and uses the first matching
	 * entry.
	 */
	public void displayMessageFromCmd(final TVBaseLayout baseLayout, String Cmd) {
		synchronized(messageList) {
			TVLog.i(TAG + "/displayMessageFromCmd", Cmd);
			if (Cmd != null) {
				if (msgLayout == null) {
					int idx = Cmd.indexOf("/Mess") + 5;
					// indexOf returns -1 when "/Mess" is absent, which makes idx 4, so idx >= 5
					// means the marker was found.
					if (idx >= 5) {
						int eidx = Cmd.indexOf(".", idx);
						if (eidx > idx) {
							int num = -1;
							try {
								num = Integer.parseInt(Cmd.substring(idx, eidx));
							} catch (Exception e) {
								TVLog.w(TAG + "/displayMessageFromCmd", "Error getting number from cmd " + Cmd + ": " + e.toString());
								return;
							}
							if (num >= 0) {
								for(int i = 0; i < messageList.size(); i++) {
									TVLog.i(TAG + "/displayMessageFromCmd", "Msg " + i + " num " + messageList.get(i).num);
									if (messageList.get(i).num == num) {
										TVLog.i(TAG + "/displayMessageFromCmd", "Message set to " + i + " for num " + num);
										// The cursor is set before displaying, so the left and
										// right keys then navigate from this entry.
										actMsg = i;
										displayMessage(baseLayout, messageList.get(actMsg));
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
