/*
 * Runs the page scripts of a player element and gives them access to the rest of the player. A
 * Rhino JavaScript context is created on a looper thread, and a TVScriptAPI object wrapping this
 * engine is bound to the global name TVTools. executeImmediate then calls named script functions
 * with arguments parsed from a call string. Many public methods forward to the element only when
 * it is an ELDesign, covering pages, objects, databases, dialogs, sounds, serial devices and
 * relays. Variables live in the indexed TVPrefs.userVariables array (names VALn) or in the
 * TVPrefs.variables map, and each change can be broadcast to page scripts as a variableChanged
 * call. Poll answers build up in an XML document saved to poll.xml, and room booking state is kept
 * in a RoomBookingInfo whose mode decides whether commands go through the web service or a web
 * socket.
 */
package com.ralleren.tvslide4droid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.kobjects.base64.Base64;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("unused")
public class TVScriptEngine {
    /**
     * Name of the web socket user for room booking; rbInitRoomInfo registers and looks up a user
     * under this same string.
     */
    private static final String BOOKING_SOCKET_NAME = "BOOKING";
    /**
     * User variable slot that the booking methods use to remember the start of the event being
     * confirmed; they read and write VAL05 directly.
     */
    private static final String RB_CONFIRM_VAR = "VAL05";
    public static final String TAG = "TVScriptEngine";
	/**
	 * Rhino context entered on the looper thread by the constructor. A Rhino context is tied to
	 * the thread that entered it, so every evaluation is posted to looperThread rather than run on
	 * the caller's thread.
	 */
	private Context rhino = null;
	/**
	 * Global scope holding the standard objects and TVTools. Scripts are evaluated into this one
	 * scope on every call, so top-level functions defined by earlier scripts stay visible to later
	 * ones.
	 */
	private Scriptable scope = null;
	private ELBase element = null;

	/**
	 * Lock that serializes executeImmediate, so only one call at a time resets exeRet and reads it
	 * back.
	 */
	private final Object sync = new Object();
	/**
	 * String result of the last script call. It stays empty when the call throws, and a queued
	 * call may not have run yet when it is read.
	 */
	private String exeRet = "";
    /**
     * Shift state flipped by the virtual "shift" key; it decides whether plain characters are sent
     * in upper or lower case.
     */
    private boolean keyboardUpperCase = false;

    // For poll readings
    private static final String pollFile = TVUtils.getStorageDirectory() + "/tvslide/poll.xml";
    /**
     * Static lock, so across all engines only one modal playlist dialog is set up at a time.
     */
    private static final Object modalSync = new Object();
    private DocumentBuilder docBuilder = null;
    /**
     * In-memory poll document. It is null until initStats loads or builds it, and it is reset to
     * null after a successful upload so the next stats call starts a new one.
     */
    private Document document = null;
    private Element sessions = null;
    /**
     * Current session element; statsList and paramsList are its children and receive the appended
     * answers and parameters.
     */
    private Element session = null;
    private Element statsList = null;
    private Element paramsList = null;
    /**
     * Question number of the last recorded answer. A lower number starts a new session, and the
     * large starting value makes the first sendStats call start one.
     */
    private int lastNumQuestion = 99999;
    /**
     * Guid of the current poll session. Any guid passed to sendParams or sendStats that differs
     * from this value makes initStats run first.
     */
    private String session_guid = "*";

    // Wifi hot spots
    private List<ScanResult> wifiHotSpots = null;
    // Sound
    private MediaPlayer soundMediaPlayer = null;
    // Room booking
    private RoomBookingInfo rbInfo = null;
    /**
     * Looper chosen per engine. The constructor and every evaluation use it, so the context is
     * always used from the thread that entered it.
     */
    LooperThread looperThread;

    /**
     * Sets up the script context synchronously: executeAndWait blocks until the looper has run the
     * setup. Web listener engines use scriptLooper2 and all others use scriptLooper1. The new
     * TVScriptAPI receives this engine and the webListener flag as constructor arguments. If setup
     * throws, the error is only logged and the constructor still returns normally.
     */
    public TVScriptEngine(ELBase el, boolean webListener) {
		element = el;
		looperThread = webListener ? TVUtils.scriptLooper2 : TVUtils.scriptLooper1;
		// Captured so the anonymous Runnable can pass this engine to the TVScriptAPI constructor.
		TVScriptEngine me = this;
		looperThread.executeAndWait(
		new Runnable() {
		@Override
		public void run() {
		rhino = Context.enter();
		try
		{
			// Level -1 makes Rhino interpret scripts instead of compiling them to JVM classes,
			// which the Android runtime cannot load.
			rhino.setOptimizationLevel(-1);
			rhino.setLanguageVersion(Context.VERSION_1_8);
			scope = rhino.initStandardObjects();
		    // Registers TVScriptAPI as a JavaScript host class so that newObject below can
		    // construct it by its class name.
		    ScriptableObject.defineClass(scope, TVScriptAPI.class);
		    Object[] args = new Object[] {me, webListener};
		    Scriptable tvt = rhino.newObject(scope, "TVScriptAPI", args);
            scope.put("TVTools", scope, tvt);
		}
		catch(Exception e)
		{
			TVLog.e(TAG, "Javascript init error: "+e.toString());
			return;
		}
		}}
		);
	}
	public TVScriptEngine(ELBase el) {
		this(el, false);
	}
	
	public ELBase getElement() {
		return(element);
	}

	/**
	 * Fire-and-forget form. A new thread calls executeImmediate with staticCall false, which only
	 * queues the evaluation on the looper. The caller gets no result and does not wait.
	 */
	public void execute(final String script, final String function) {
		Runnable r = new Runnable() {
		@Override
		public void run() {
		  executeImmediate(script, function, false);
		}};
		Thread exe = new Thread(r);
		exe.start();
	}

	/**
	 * Waiting form. The caller blocks until the looper has run the function and gets its result as
	 * a string.
	 */
	public String executeImmediate(String script, String functionCall) {
			return(executeImmediate(script, functionCall, true));
	}

	public String executeImmediate(String script, String functionCall, boolean staticCall) {
		return(executeImmediate(script, functionCall, staticCall, false));
	}

	/**
	 * Splits functionCall into a function name and arguments, checks that the name occurs in the
	 * script text, then evaluates the script and calls the function on the looper thread. For
	 * example, onClick("a",true) gives the name onClick and the arguments {"a", Boolean true},
	 * while a call without parentheses has no arguments. With staticCall true the caller gets the
	 * function's result. Otherwise exeRet is returned right after queuing, before the call has
	 * run.
	 */
	public String executeImmediate(String script, String functionCall, final boolean staticCall, boolean parseElement) {
		// A null or empty script returns at once, before functionCall is looked at.
		if((script == null) || script.isEmpty()) return("");
		final Object[] args;
		final String f;
		{
			// pos > 0 needs at least one character before the parenthesis, so a call beginning
			// with "(" is handled as a bare name with no arguments.
			int pos = functionCall.indexOf("(");
			if(pos > 0) {
				f = functionCall.substring(0, pos);
				// The argument string still holds its delimiters. A length of 3 means a single
				// character between them, e.g. "(x)", and that character is kept as one argument
				// without going through getArguments.
				String argString = TVStringParser.getArgumentString(functionCall, pos);
				final LinkedHashMap<String, String> vars;
				if(argString.length() == 3) {
					// Single character argument
					vars = new LinkedHashMap<>();
					vars.put(argString.substring(1, 2), "");
				} else {
					// Only the map keys are used as argument values. The LinkedHashMap keeps them
					// in their original order, and repeated identical arguments collapse into one
					// entry.
					vars = TVStringParser.getArguments(argString);
				}
				if(vars.isEmpty() == true) {
					args = new Object[0];
				} else {
					args = new Object[vars.size()];
					int i = 0;
					String tmp;
					for (Map.Entry<String, String> o : vars.entrySet()) {
						tmp = o.getKey();
						// Strips enclosing double quotes from multi-character arguments. For
						// "\"abc\"" idx1 is 1 and idx2 is 4, which gives abc. For "\"\"" both are
						// 1 and the value becomes empty. Without quotes idx1 is 0 and idx2 is -1,
						// so the text is kept as it is.
						if(tmp.length() > 1) {
							int idx1 = tmp.indexOf("\"")+1;
							int idx2 = tmp.lastIndexOf("\"");
							if(idx1 < idx2) {
								tmp = tmp.substring(idx1, idx2);
							} else if(idx1 == idx2) {
								tmp = "";
							}
						}
						// Runs after quote stripping, so both true and "true" become a Java
						// Boolean; every other argument is passed as a String.
						if(tmp.equals("true") || tmp.equals("false")) {
							args[i++] = tmp.equals("true") ? true : false;
						} else {
							args[i++] = tmp;
						}
					}
				}
			} else {
				f = functionCall;
				args = new Object[0];
			}
		}
		// A plain text search: if the function name does not appear anywhere in the script,
		// nothing runs. With parseElement set on a design element, the design's main page script
		// is searched and used instead.
		if(script.contains(f) == false) {
			if(parseElement == false) {
				return ("");
			}
			// Fall back on the main page script of the design
			if(element instanceof ELDesign) {
				script = ((ELDesign)element).getMainPageScript();
				if(script == null || script.contains(f) == false) return ("");
			}
		}
		// Final copy so the Runnable can capture the script, which may have been replaced by the
		// main page script above.
		final String fScript = script;
		synchronized(sync) {
			// onClick handlers run with the design's interactivity switched off. The Runnable
			// switches it back on after the call, and because the catch block does not return,
			// this happens even when the script throws.
			if((element instanceof ELDesign) && f.startsWith("onClick")) {
				((ELDesign)element).disableInteractivity();
			}
			exeRet = "";
			Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
				// The whole script is evaluated again before each call, so its top-level
				// statements run every time and any change to its text takes effect at once.
				rhino.evaluateString(scope, fScript, "TVSlideScript", 1, null);
				// Looks the function up by name in the shared scope and calls it with the scope as
				// this. A missing name or a value that is not a function throws here, and the
				// error is logged below.
				Object r = ((Function)scope.get(f, scope)).call(rhino, scope, scope, args);
				exeRet = r.toString();
			} catch(Exception e) {
				// The warning holds the function name, the argument count, the error, and then the
				// Java stack frames, one per line.
				String tmp = "Function: " + f + "\n" + "Args:" + args.length + "\n" + "Javascript execute error: "+e.toString() + "\n";
				StackTraceElement[] stack = e.getStackTrace();
				for(int i=0; i<stack.length; i++) tmp = tmp + "  at " + stack[i].toString() + "\n";
				TVLog.w(TAG, tmp);
			}
			if((element instanceof ELDesign) && f.startsWith("onClick")) {
				((ELDesign)element).restoreInteractivity();
			}
			}};
			// Non-static calls are only queued and return at once. Static calls block until the
			// Runnable has finished, so exeRet holds that call's result.
			if(staticCall == false) {
				looperThread.execute(r);
			}
			else {
				looperThread.executeAndWait(r);
			}
			// Read while still holding sync, so no other executeImmediate call can reset exeRet
			// between the wait and this return.
			return(exeRet);
		}
	}

	public void disableInteractivity() {
		if ((element instanceof ELDesign) == true) {
			((ELDesign)element).disableInteractivity();
		}
	}

	/**
	 * Posts Context.exit to the looper, the thread on which the constructor entered the context.
	 * Any failure there is ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		looperThread.execute(new Runnable() {
		@Override
		public void run() {
		try {
			Context.exit();
		} catch(Exception e) {
			// Ignore
		}
		}});
	}
	public void setInteractiveMode(int mode) {
		TVPrefs.setInteractiveMode(mode);
	}
 	/**
 	 * Like the timer setter below, this only acts when the element is a design and is silently
 	 * ignored otherwise.
 	 */
 	public void setInactivityTimer(long milliseconds) {
		if ((element instanceof ELDesign) == true) {
			((ELDesign)element).setInactivityTimer(milliseconds);
		}
	}
	public void setEventTimer(long milliseconds) {
		if ((element instanceof ELDesign) == true) {
			((ELDesign)element).setEventTimer(milliseconds);
		}
	}
	public int getInteractiveMode() {
		return(TVPrefs.getInteractiveMode());
	}
	// Variables interractions
	private void designCallPageScript(String function) {
		// Runs the call only in this engine's own design, in its current page script; without a
		// design or loaded design data nothing happens.
		if((element instanceof ELDesign) == false) return;
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.callCurrentPageScript(function);
	}
	/**
	 * Static form used for other designs such as the root design or designs shown in dialogs; a
	 * null design is ignored.
	 */
	private static void callDesignPageScript(ELDesign pl, String function) {
		if(pl == null) return;
		ELDesign.XMLDesign design = pl.getDesign();
		if(design == null) return;
		design.callCurrentPageScript(function);
	}

	public void callAllDesignPageScripts(String function) {
		callAllDesignPageScripts(element, function);
	}

	/**
	 * The root design is skipped when it is this element, and designs in dialogs are skipped when
	 * they are this element, so the element is called once. Example: with the element as the root
	 * design and one dialog showing another design, the function runs twice. Returns after the
	 * first two steps when no dialog is open.
	 */
	public static void callAllDesignPageScripts(ELBase c_element, String function) {
		// Calls the given element's design, the root design and the designs shown in dialogs
		if( (c_element instanceof ELDesign) == true ) {
			callDesignPageScript((ELDesign)c_element, function);
		}
		ELDesign rootDesign = getRootDesign();
		if(rootDesign != c_element) {
			callDesignPageScript(rootDesign, function);
		}
		Vector<Dialog> dialogs = TVUtils.getDialogs();
		if(dialogs.isEmpty() == true) return;
		// Dialogs do not refer to their designs, so each open dialog is matched against every
		// playlist whose getDialog returns that same instance.
		ArrayList<TVPlayList> playLists = TVPrefs.mainActivity.baseListManager.getPlayLists();
		for(int i=0; i<dialogs.size(); i++) {
			Dialog d = dialogs.get(i);
			for(int j=0; j<playLists.size(); j++) {
				TVPlayList pl = playLists.get(j);
				if(pl.getDialog() == d) {
					ELBase tmpEl = pl.getActualElement();
					if((tmpEl instanceof ELDesign) == true && tmpEl != c_element) {
						callDesignPageScript((ELDesign)tmpEl, function);
					}
				}
			}
		}
	}
	public void setVar(String name, String value) {
		setVar(name, value, true);
	}


	/**
	 * Names made of VAL and a number inside the bounds of userVariables go to that array slot.
	 * Every other name goes to the variables map, including VAL with a non-numeric suffix or an
	 * index out of range. Example: VAL07 parses to 7, while VALX leaves i at -1 and falls through
	 * to the map. Slots 0 to 24 are also written to the Media ini node as UserVariable0 to
	 * UserVariable24.
	 */
	public void setVar(String name, String value, boolean notify) {
		// Null is stored as the empty string, so a stored value is never null; getVar can still
		// return null for a name that was never set.
		if(value == null) value = "";
		TVLog.i(TAG, name + " = " + value + (notify == true ? " (Notify)" : ""));
		if(name.length() > 3 && name.startsWith("VAL")) {
			int i = -1;
			try {
				String s = name.substring(3);
				i = Integer.parseInt(s);
			} catch(Exception e) {/* Ignore */}
			if (i >= 0 & i < TVPrefs.userVariables.length) {
				TVPrefs.userVariables[i] = value;
				if(notify == true) {
					// Builds a call string such as variableChanged("VAL07","on"). The value is
					// placed between the quotes as plain text.
					callAllDesignPageScripts("variableChanged(\"" + name + "\",\"" + value +"\")");
				}
				if(i < 25) {
					TVPrefs.setIniNode("Media", "UserVariable" + i, value);
				}
				return;
			}
		}
		TVPrefs.variables.put(name, value);
		if(notify == true) {
			callAllDesignPageScripts("variableChanged(\"" + name + "\",\"" + value +"\")");
		}
	}
	
	/**
	 * Mirrors setVar. VALn reads userVariables[n], WIDn reads the design's widgetVariables[n], and
	 * every other name reads the variables map.
	 */
	public String getVar(String name) {
		int type = name.startsWith("VAL") ? 1 : 0;
		type = name.startsWith("WID") ? 2 : type;
		if(name.length() >= 4) {
			if(type > 0) {
				int i = -1;
				try {
					String s = name.substring(3);
					i = Integer.parseInt(s);
				} catch(Exception e) {/* Ignore */}
				if(type == 1) {
					if (i >= 0 & i < TVPrefs.userVariables.length) {
					    return(TVPrefs.userVariables[i]);
					}
				} else if(type == 2 && (element instanceof ELDesign)) {
					    ELDesign design = (ELDesign)element;
					    if (i >= 0 & i < design.parserParams.widgetVariables.length) {
						return(design.parserParams.widgetVariables[i]);
					}
				}
			}
		}
		// Reached by names shorter than four characters, by names without a known prefix, and by a
		// prefixed name whose number does not parse or is out of range. The map returns null for
		// an absent name.
		return(TVPrefs.variables.get(name));
	}
	// Progress indicator management
	public void displayProgressDialog(int progress, String timerText) {
		// Progress 0 shows the "SCRIPT" progress dialog without text and 1 shows it with
		// timerText. Other values do nothing, and so does any element that is not a design.
		switch (progress) {
			case 0:
				if ((element instanceof ELDesign) == true) {
					TVUtils.displayProgressDialog(null, "SCRIPT");
				}
				break;
			case 1:
				if ((element instanceof ELDesign) == true) {
					TVUtils.displayProgressDialog(timerText, "SCRIPT");
				}
				break;
		}
	}
	public void removeProgressDialog() {
		if ((element instanceof ELDesign) == true) {
			TVUtils.removeProgressDialog("SCRIPT");
		}
	}
	// Serial interface between widgets and external devices
	public void sendKeysToZone(final String value, int zoneId) {
		// Targets the element being played. For a multizone element it targets the actual element
		// of zone playlist zoneId instead, and an index past the last zone sends nothing.
		ELBase current_el = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
		if(current_el == null) return;
		if(current_el instanceof ELMultiZone) {
			ELMultiZone mz = (ELMultiZone)current_el;
			if(zoneId < mz.playLists.length) {
				current_el = mz.playLists[zoneId].getActualElement();
			} else {
				current_el = null;
			}
		}
		if(current_el == null) return;
		// The target is found by reflection: its class must have a public receiveKeyAction(int,
		// KeyEvent, String, String), looked up with getMethod, which also finds inherited public
		// methods. The method is invoked on a new thread with 0, a null event, the text and an
		// empty string.
		Method receiveKeyAction = null;
		try {
			receiveKeyAction = current_el.getClass().getMethod(
			"receiveKeyAction", int.class, KeyEvent.class, String.class, String.class
			);
		}
		catch (Exception e) {
			return;
		}
		if(receiveKeyAction == null) return;
		final ELBase fEl = current_el;
		final Method fMet = receiveKeyAction;
		Runnable r = new Runnable() {
		@Override
		public void run() {
		try {
			fMet.invoke(fEl, 0, null, value, "");
		} catch(Throwable te) {
			TVLog.e(TAG, te.toString());
		}
		}};
		Thread exe = new Thread(r);
		exe.start();
	}
	/**
	 * Turns one key name into key events. shift, del, tab, return and space become down/up pairs
	 * of their key codes; anything else is sent as a single event carrying the text. Matching uses
	 * the lowercased value, so "DEL" and "del" are the same key. The events are dispatched to the
	 * view through runOnUiThread.
	 */
	private void sendStringToView(final View view, String value) {
		value = value.toLowerCase();
		long downTime = SystemClock.uptimeMillis();
		KeyEvent events[] = null;
		switch(value) {
			case "shift":
				if ((element instanceof ELDesign) == true) {
					((ELDesign) element).setKeyboardCase(keyboardUpperCase);
				}
				// setKeyboardCase above gets the value from before this toggle. The flag then
				// flips, and the next plain character is sent in the new case.
				keyboardUpperCase = (keyboardUpperCase == true)? false : true;
				events = new KeyEvent[]{
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPS_LOCK),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPS_LOCK)};
				break;
			case "del":
				events = new KeyEvent[]{
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)};
				break;
			case "tab":
				events = new KeyEvent[]{
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB)};
				break;
			case "return":
				events = new KeyEvent[]{
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)};
				break;
			case "space":
				events = new KeyEvent[]{
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE)};
				break;
			default:
				// This KeyEvent(time, characters, deviceId, flags) constructor makes an
				// ACTION_MULTIPLE event that carries the whole string, here with device id 257 and
				// the soft keyboard flag. The value was lowercased above, so it is uppercased only
				// while shift is on.
				events = new KeyEvent[] {
				new KeyEvent(downTime, keyboardUpperCase ? value.toUpperCase() : value.toLowerCase(),
				257, KeyEvent.FLAG_SOFT_KEYBOARD)};
				break;
		}
		final KeyEvent[] finalEvents = events;
		// The views must be touched on the UI thread; the array is copied to a final local so the
		// Runnable can capture it.
		TVPrefs.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (KeyEvent finalEvent : finalEvents) {
					view.dispatchKeyEvent(finalEvent);
				}
			}
		});
		TVLog.i("sendStringToView", "Done");
	}
 	/**
 	 * Sends the keys to the focused view of the topmost dialog when a dialog is open, and
 	 * otherwise to the focused view of the main activity. Nothing is sent when neither has focus.
 	 */
 	public void sendKeysToFocus(final String value) {
		View view = null;
		Dialog dialog = TVUtils.getTopMostDialog();
		if(dialog != null) {
			view = dialog.getCurrentFocus();
		} else {
			view = TVPrefs.mainActivity.getCurrentFocus();
		}
		String containerType = "";
		if(view != null) {
			// A focused FrameLayout is replaced by the view TVUtils.getView finds in the base
			// layout under the name given.
			if(view instanceof FrameLayout) {
				// Might be the GeckoView Webview, we must search for a child
				view = TVUtils.getView(TVPrefs.mainActivity.baseLayout, "TVGeckoView");
			}
			// The parent frame's content description is read only for the log line below.
			ViewParent parent = view.getParent();
			if(parent instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) parent;
				CharSequence frameDescription = frame.getContentDescription();
				if(frameDescription != null) {
					containerType = frameDescription.toString();
				}
			}
			TVLog.i("sendKeysToFocus", "Sending keys to " + view.getContentDescription() + " parent " + containerType);
			sendStringToView(view, value);
		} else {
			TVLog.w("sendKeysToFocus", "No focused view found");
		}
	}
	/**
	 * Looks objectId up in this design first and then in the root design. A TVContainerView
	 * holding a DesignPieChart is spun instead of receiving the keys, whatever the value is. Any
	 * other view gets the value through sendStringToView.
	 */
	public void sendKeysToObject(final String value, int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		View view = ((ELDesign)element).getObjectView(objectId);
		if(view == null) {
			ELDesign rootDesign = getRootDesign();
			if(rootDesign != null) {
				view = rootDesign.getObjectView(objectId);
			}
		}
		if(view == null) {
			TVLog.w("sendKeysToObject", "Unable to find object " + objectId);
			return;
		}
		boolean sent = false;
		if(view instanceof TVContainerView) {
			TVLog.i("sendKeysToObject", "Sending "+value+" to Container");
			View pieView = TVUtils.getView(view, "DesignPieChart");
			if(pieView instanceof DesignPieChart) {
				TVLog.i("sendKeysToObject", "Roulette found in container");
				((DesignPieChart)pieView).spin();
				sent = true;
			}
		}
		if (sent == false) {
			TVLog.i("sendKeysToObject", "Sending " + value + " to view " + view.getClass().toString());
			sendStringToView(view, value);
		}
	}
	// Variables list management
	public HashMap<String, String> getVariables() {
		// Returns the shared map object itself, so changes made through the result change
		// TVPrefs.variables directly and are not broadcast as variableChanged.
		return(TVPrefs.variables);
	}
	public void setLanguage(String language) {
		TVUtils.setLanguage(language);
	}
	// Log
	public void log(String message) {
		TVLog.i(TAG, "JSMSG: " + message);
	}
	// Poll management
	public void setPollRestartDelay(long delay) {
		if ((element instanceof ELDesign) == true) {
			((ELDesign) element).setPollRestartDelay(delay);
		}
	}
	/**
	 * Writes the poll document to poll.xml as indented UTF-8 XML, with an indent of 4, while
	 * holding the pollFile lock. Any failure is only logged.
	 */
	public void writePoll() {
		synchronized(pollFile) {
			TransformerFactory transformerFactory = null;
			Transformer transformer = null;
			try {
				transformerFactory = TransformerFactory.newInstance();
				transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				try (OutputStreamWriter pollWriter = new OutputStreamWriter(new FileOutputStream(pollFile), "UTF-8")) {
					transformer.transform(
					new DOMSource(document),
					new StreamResult(pollWriter));
				}
			} catch (Exception e) {
				TVLog.e(TAG, "Error writing poll params: "+e.toString());
			}
		}
	}

	/**
	 * Sends the whole poll file as text through genericMethod with code "30". Only a
	 * case-insensitive "yes30" reply deletes the file and drops the in-memory document, so after
	 * any other reply both stay for a later attempt.
	 */
	public boolean sendPoll(String dummy) {
		synchronized(pollFile) {
			try {
			String params = TVUtils.loadTextFile(pollFile);
			if(params == null) return(false);
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
			"genericMethod", "30", TVPrefs.webDeviceID, "0", params, ""
			);
			if(response.result.equalsIgnoreCase("yes30")) {
				new File(pollFile).delete();
				document = null;
				return(true);
			}
			} catch (Exception e) {
				TVLog.e(TAG, "Error writing poll params: "+e.toString());
			}
			return(false);
		}
	}
	/**
	 * Loads poll.xml if it exists, or builds a new poll root with an empty sessions element. It
	 * then appends a new session with deviceID, guid and empty statsList and paramsList. Earlier
	 * sessions are kept, so each call adds one session to the file once it is written.
	 */
	public void initStats(String session_guid) {
		synchronized(pollFile) {
			File file = new File(pollFile);
			Element pollRoot = null;
			try {
				InputStream inputStream;
				// A new builder is made on each call, and the previous document and session
				// references are cleared before loading.
				docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				document = null;
				sessions = null;
				session = null;
				// An existing file without a sessions element leaves sessions null, so the check
				// below returns without adding a session.
				if(file.exists()) {
					inputStream = new FileInputStream(file);
					try {
						document = docBuilder.parse(new InputSource(inputStream));
					} finally {
						inputStream.close();
					}
					pollRoot = document.getDocumentElement();
					NodeList list = pollRoot.getElementsByTagName("sessions");
					if (list.getLength() > 0) {
						sessions = (Element) list.item(0);
					}
					inputStream.close();
				} else {
					document = docBuilder.newDocument();
					pollRoot = document.createElement("poll");
					document.appendChild(pollRoot);
					sessions = document.createElement("sessions");
					pollRoot.appendChild(sessions);
				}
				// On this early return, or when the catch below sets document to null, callers see
				// an unusable state and call initStats again next time.
				if(document == null || pollRoot == null || sessions == null) return;
				session = document.createElement("session");
				sessions.appendChild(session);
				Element deviceID = document.createElement("deviceID");
				deviceID.appendChild(document.createTextNode(TVPrefs.webDeviceID));
				session.appendChild(deviceID);
				this.session_guid =  session_guid;
				Element guid = document.createElement("guid");
				guid.appendChild(document.createTextNode(session_guid));
				session.appendChild(guid);
				statsList = document.createElement("statsList");
				session.appendChild(statsList);
				paramsList = document.createElement("paramsList");
				session.appendChild(paramsList);
			} catch (Exception e) {
				TVLog.e(TAG, "Error initializing poll: "+e.toString());
				document = null;
			}
		}
	}
	/**
	 * Starts a new session when none is ready or the guid differs from the current one, then
	 * appends paramData as a param element. The file is written only when writeFile is exactly
	 * "true".
	 */
	public void sendParams(String session_guid, String paramData, String writeFile) {
		Element p;
		// The same test is repeated after initStats because initialization can fail; only a
		// complete session receives the parameter.
		if(document == null || session == null || statsList == null || paramsList == null || this.session_guid.equals(session_guid) == false) {
			initStats(session_guid);
		}
		if(document == null || session == null || statsList == null || paramsList == null || this.session_guid.equals(session_guid) == false) {
			TVLog.e(TAG, "Can't write params");
			return;
		}
		try {
			p = document.createElement("param");
			p.appendChild(document.createTextNode(paramData));
			paramsList.appendChild(p);
			if(writeFile.equals("true") == true) { writePoll(); }
		} catch (Exception e) {
			TVLog.e(TAG, "Error adding poll params: "+e.toString());
		}
	}
	/**
	 * A question number lower than the previous one starts a new session even when the guid is the
	 * same. For example, going from question 5 back to question 1 opens a fresh session. Each call
	 * appends one stats element with question, answer, comment and date, then rewrites poll.xml.
	 */
	public void sendStats(String session_guid, int question, int answer, String comment) {
		Element s, q, a, c;
		Element date;
		TVLog.i(TAG, "sendStats: "+session_guid+" - "+question+" - "+answer+" - "+comment);
        if(question < lastNumQuestion || document == null || session == null || statsList == null || paramsList == null || this.session_guid.equals(session_guid) == false) {
			initStats(session_guid);
		}
		// Updated before the readiness check, so the next call compares against this question even
		// when this one could not be recorded.
		lastNumQuestion = question;
		if(document == null || session == null || statsList == null || paramsList == null) {
			return;
		}
		try {
			s = document.createElement("stats");
			q = document.createElement("question");
			q.appendChild(document.createTextNode(Integer.toString(question)));
			s.appendChild(q);
			a = document.createElement("answer");
			a.appendChild(document.createTextNode(Integer.toString(answer)));
			s.appendChild(a);
			c = document.createElement("comment");
			c.appendChild(document.createTextNode(comment));
			s.appendChild(c);
			MyDate dt = new MyDate();
			date = document.createElement("date");
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// The date text is the local date, a literal T, then the time with milliseconds. The
			// 0000 in the pattern are not pattern letters and are copied as they stand, followed
			// by the zone offset.
			SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss.S0000ZZZZZ", Locale.getDefault());
			String sDate = sdfd.format(dt) + "T" + sdft.format(dt);
			TVLog.i(TAG, "sDate:"+sDate);
			date.appendChild(document.createTextNode(sDate));
			s.appendChild(date);
			statsList.appendChild(s);
			writePoll();
		} catch (Exception e) {
			TVLog.e(TAG, "Error adding poll stats: "+e.toString());
		}
	}
	/**
	 * The capture is stored in the shared TVUtils.screenBitmap instead of being returned, and any
	 * earlier capture there is replaced.
	 */
	public void takeScreenshot() {
		TVUtils.screenBitmap = TVUtils.screenshot(TVPrefs.mainActivity);
	}
	public void takeCameraPicture(int imageIdBddField) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).takeCameraPicture(imageIdBddField);
	}
	public void displayCameraPicture(int imageIdBddField) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).displayCameraPicture(imageIdBddField);
	}
	/**
	 * Compresses the design image stored in the field to JPEG at quality 100, Base64-encodes it
	 * and sends it through genericMethod1 with code "38" as Image_<unique>.jpg. An empty prefix is
	 * replaced by the same unique string used in the file name. Success needs a non-null result
	 * and no error text.
	 */
	public boolean uploadImage(int imageIdBddField, String prefix) {
		TVLog.i("TVScriptEngine/uploadImage", "Starting");
		if((element instanceof ELDesign) == false) {
			return(false);
		}
		Bitmap b = ((ELDesign)element).getImage(imageIdBddField);
		if(b == null) return(false);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
		byte[] imageData = outstr.toByteArray();
		try {
			outstr.close();
		} catch(IOException e) {/* Silently ignore */}
		final String idStr = Base64.encode(imageData);
		String uuid = TVUtils.getUniqueString(); 
		if(prefix.equals("")) {
			prefix = uuid;
		}
		String[] args =  {"38",
		prefix, "Image_" + uuid + ".jpg",
		"0", "1", idStr
		};
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod1", args);
		if(response != null) {
			if((response.result != null) && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/uploadImage", "Res: "+response.result);
				TVLog.i("TVScriptEngine/uploadImage", "Err: "+response.error);
				return(true);
			}
		}
		return(false);
	}
	/**
	 * The file argument itself is sent: the Base64 of its UTF-8 bytes goes out under uploadName
	 * with code "45", and nothing is read from disk. Success needs a non-null result and an empty
	 * error.
	 */
	public boolean uploadFile(String file, String uploadName) {
		TVLog.i("TVScriptEngine/uploadFile", "Starting");
		final String idStr = Base64.encode(file.getBytes(StandardCharsets.UTF_8));
		String[] args =  {"45",
		uploadName, idStr,
		"0", "1", ""
		};
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod1", args);
		if(response != null) {
			if((response.result != null) && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/uploadFile", "Res: "+response.result);
				TVLog.i("TVScriptEngine/uploadFile", "Err: "+response.error);
				return(true);
			}
		}
		return(false);
	}

	/**
	 * Makes two service calls. First it uploads the image as uploadImage does, with one new unique
	 * string used as prefix and inside the file name. Then it sends a mail with code "37" that
	 * names that image and prefix, with the current date text in the field after the subject. A
	 * failure at either step returns false.
	 */
	public boolean mailImage(int imageIdBddField, String subject, String email) {
		TVLog.i("TVScriptEngine/mailImage", "Starting");
		if((element instanceof ELDesign) == false) {
			return(false);
		}
		Bitmap b = ((ELDesign)element).getImage(imageIdBddField);
		if(b == null) return(false);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, outstr);
		byte[] imageData = outstr.toByteArray();
		try {
			outstr.close();
		} catch(IOException e) {/* Silently ignore */}
		final String idStr = Base64.encode(imageData);
		String prefix = TVUtils.getUniqueString(); 
		String img = "Image_" + prefix + ".jpg";
		String[] args =  {"38",
		prefix, img,
		"0", "1", idStr
		};
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod1", args);
		if(response != null) {
			if((response.result != null) && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/mailImage", "Res: "+response.result);
				TVLog.i("TVScriptEngine/mailImage", "Err: "+response.error);
			} else {
				return(false);
			}
		} else {
			return(false);
		}
		response = TVPrefs.mainActivity.sendServiceCommand(
		"genericMethod1", "37",
		subject, (new MyDate()).toString(), "0", "2",
		img, prefix, email, "", "0", "0", null, "0"
		);
		if(response != null) {
			if(response.result != null && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/mailImage", "Res: "+response.result);
				TVLog.i("TVScriptEngine/mailImage", "Err: "+response.error);
			} else {
				return(false);
			}
		} else {
			return(false);
		}
		return(true);
	}

	/**
	 * Replaces each newline in message with <br> before sending, so "a\nb" becomes "a<br>b".
	 * Returns true only for a non-null result with no error text.
	 */
	public boolean sendMail(String subject, String message, String email) {
		String tmp = "";
		for(int i=0; i<message.length(); i++) {
			char c = message.charAt(i);
			if(c == '\n') {
				tmp = tmp + "<br>";
			} else {
				tmp = tmp + c;
			}
		}
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
		"genericMethod1", "37",
		subject, tmp, "0", "2", "",
		"", email, "", "0", "0", null, "0"
		);
		if (response != null) {
			if (response.result != null && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/sendMail", "Res: " + response.result);
				TVLog.i("TVScriptEngine/sendMail", "Err: " + response.error);
			} else {
				return (false);
			}
		} else {
			return(false);
		}
		return(true);
	}

	public boolean mailDocument(String subject, String message, String email, String filePath) {
		// The address must hold exactly one @ and no space after its first character; otherwise
		// nothing is sent and false is returned.
		if(TVUtils.countCharOccurences(email, '@') != 1 || email.indexOf(' ') > 0) {
			TVLog.w("TVScriptEngine/mailDocument", "Illegal email address");
			return(false);
		}
		String tmp = "";
		for(int i=0; i<message.length(); i++) {
			char c = message.charAt(i);
			if(c == '\n') {
				tmp = tmp + "<br>";
			} else {
				tmp = tmp + c;
			}
		}
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
		"genericMethod1", "37",
		subject, tmp, "0", "2", filePath,
		"", email, "", "0", "0", null, "0"
		);
		if (response != null) {
			if (response.result != null && (response.error == null || response.error.isEmpty() == true)) {
				TVLog.i("TVScriptEngine/mailDocument", "Res: " + response.result);
				TVLog.i("TVScriptEngine/mailDocument", "Err: " + response.error);
			} else {
				return (false);
			}
		} else {
			return(false);
		}
		return(true);
	}

	/**
	 * Compares hosts case-insensitively, reading the file's host after filePath goes through the
	 * string parser. A file on the configured server is published with code "44" and given a new
	 * URL made of the server root, mediasBis and its last path segment. For example, a path ending
	 * in /docs/a.pdf becomes <server root>mediasBis/a.pdf. Files on other hosts come back
	 * unchanged.
	 */
	public String makeFileAccessible(String filePath) {
		TVLog.i("TVScriptEngine/makeFileAccessible", "Original file: "+filePath);
		String serverHost = TVUtils.getHost(TVPrefs.tvServer).toLowerCase(Locale.ROOT);
		String fileHost = TVUtils.getHost(TVStringParser.staticParseString(filePath, null)).toLowerCase(Locale.ROOT);
		TVLog.i("TVScriptEngine/makeFileAccessible", serverHost+" <=> "+fileHost);
		if (fileHost.equals(serverHost)) {
			TVLog.i("TVScriptEngine/makeFileAccessible", "File is on the TVTools server, making accessible");
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
			"genericMethod", "44",
			"0", "0", filePath, ""
			);
			if(response != null) {
				TVLog.i("TVScriptEngine/makeFileAccessible", "Res: " + response.result);
				TVLog.i("TVScriptEngine/makeFileAccessible", "Err: " + response.error);
			} else {
				TVLog.w("TVScriptEngine/makeFileAccessible", "Result is null");
			}
			if(response == null || response.result == null || (response.error != null && response.error.isEmpty() == false)) {
				TVLog.w("TVScriptEngine/makeFileAccessible", "Error from WebService: " +  (response != null ? response.error : "?"));
				return("");
			}
			TVLog.i("TVScriptEngine/makeFileAccessible", response.result);
			// Empty on service errors, and also when the only slash is at index 0 or there is
			// none, since no file name can be cut off then.
			int pos = filePath.lastIndexOf('/');
			if(pos > 0) {
				filePath = filePath.substring(pos);
				return(TVUtils.getServerRoot() + "mediasBis" + filePath);
			}
			return("");
		}
		TVLog.i("TVScriptEngine/makeFileAccessible", "File is on an unknown server, sending back original URL");
		return(filePath);
	}
	// Relay control
	public boolean setRelay(final int relayType, final int boardIndex, final boolean status) {
		// Returns true once the HTTP request has been started on its own thread, not when the
		// relay has switched; the reply is only logged. Missing booking info, an unknown type or
		// unset relay fields return false.
		TVLog.i("setRelay", "type:" + relayType + ", number:" + boardIndex + ", state:" + status);
		if (rbInfo == null) {
			return (false);
		}
		else {
			switch (relayType) {
			case 0:
			case 1:
				if (rbInfo.relayURL == null || rbInfo.relayPassword == null) {
					TVLog.e("setRelay", "Room booking badly initialized");
				}
				else {
					final String url = TVRSA.decrypt(rbInfo.relayURL);
					final String password = TVRSA.decrypt(rbInfo.relayPassword);
					if(url == null || password == null) {
						TVLog.e("setRelay", "Failed to decrypt relay data");
						return(false);
					}
					// Types 0 and 1 add a trailing slash when missing, then api/xdevices.json with
					// the decrypted key and SetR or ClearR plus a two-digit board index. Board 3
					// switched on gives ...api/xdevices.json?key=<key>&SetR=03.
					final String sUrl = url + (url.endsWith("/") == false ? "/" : "") + "api/xdevices.json?key=" + password +
					"&" + (status == true ? "SetR=" : "ClearR=") +
					String.format("%02d", boardIndex);
					Thread exe = new Thread(new Runnable() {
						@Override
						public void run() {
							TVLog.i("setRelay", sUrl);
							String ret = TVUtils.downloadTextFile(sUrl);
							TVLog.i("setRelay", "Result: " + ret);
						}
					});
					exe.start();
					return(true);
				}
				break;
			case 2:
				if (rbInfo.relayURL == null) {
					TVLog.e("setRelay", "Room booking badly initialized");
				}
				else {
					String url = TVRSA.decrypt(rbInfo.relayURL);
					if(url == null) {
						TVLog.e("setRelay", "Failed to decrypt relay data");
						return(false);
					}
					String user=null, password=null;
					if (rbInfo.relayUser != null && rbInfo.relayPassword != null) {
						user = TVRSA.decrypt(rbInfo.relayUser);
						password = TVRSA.decrypt(rbInfo.relayPassword);
					}
					// Type 2 calls leds.cgi with the board index, adding the decrypted user and
					// password only when both are set. status is not part of this URL.
					final String sUrl = url  + (url.endsWith("/") == false ? "/" : "") + "leds.cgi?led=" + boardIndex;
					final String userCopy = user;
					final String passwordCopy = password;
					Thread exe = new Thread(new Runnable() {
						@Override
						public void run() {
							TVLog.i("setRelay", sUrl);
							String ret = TVUtils.downloadTextFile(sUrl, true, true, userCopy, passwordCopy);
							TVLog.i("setRelay", "Result: " + ret);
						}
					});
					exe.start();
					return(true);
				}
				break;
			}
		}
		return(false);
	}
	// Wifi
	public void setWifiScanCallback() {
		// Replaces the global wifi callback with one that forwards each event to this design's
		// current page script. The SSID and status text are placed between quotes in the call
		// string.
		TVWifiManager.setWifiCallBack(new TVWifiManager.wifiCallBack() {
			@Override
			public void onWifiConnected(String SSID) {
				if ((element instanceof ELDesign) == true) {
					ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
					if(design != null) {
						design.callCurrentPageScript("onWifiConnected(\"" + SSID + "\")");
					}
				}
			}
			@Override
			public void onWifiDisconnected() {
				if ((element instanceof ELDesign) == true) {
					ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
					if(design != null) {
						design.callCurrentPageScript("onWifiDisconnected()");
					}
				}
			}
			@Override
			public void onScanSuccess(List<ScanResult>hotspots) {
				if ((element instanceof ELDesign) == true) {
					// Scan results are kept for getHotSpots only when the element is a design;
					// otherwise the previous list stays.
					wifiHotSpots = hotspots;
					ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
					if(design != null) {
						design.callCurrentPageScript("onWifiScanSuccess()");
					}
				}
			}
			@Override
			public void onStatus(String Status) {
				if ((element instanceof ELDesign) == true) {
					ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
					if(design != null) {
						design.callCurrentPageScript("onWifiStatusChange(\"" + Status + "\")");
					}
				}
			}
		});
	}
	public List<ScanResult> getHotSpots() {
		return(wifiHotSpots);
	}
	// Serial interface between widgets and external devices
	public int findSerialDevice(int deviceId, int interfaceId, int endPointId, int readEndPointId, long delay, String message, String expectedResult) {
		// Both strings are turned into bytes by stringToSerialMsg before the search, which returns
		// the device index found by TVUtils.findSerialDevice.
		byte[] msg = TVUtils.stringToSerialMsg(message);
		byte[] exp = TVUtils.stringToSerialMsg(expectedResult);
		return(TVUtils.findSerialDevice(TVPrefs.mainActivity, deviceId, interfaceId, endPointId, readEndPointId, delay, msg, exp));
	}
	/**
	 * A message of space-separated hex bytes such as "0A FF 01" is sent as 3 raw bytes, and the
	 * reply is returned as hex. If any token fails to parse, the message is sent as one byte per
	 * character and the reply comes back as characters. A negative device index, or no reply,
	 * gives an empty string.
	 */
	public String sendCommandToSerial(int deviceIndex, int interfaceIndex, int endPoint, int readEndPoint, int expectedSize, long delay, String message) {
		String res = "";
		if(deviceIndex < 0) {
			return(res);
		}
		final String[] imsg = message.split(" ");
		int len = imsg.length;
		if(len <= 0) {
			return(res);
		}
		byte[] imsgbin = new byte[len];
		boolean hex = true;
		try
		{
			for(int i=0; i<len; i++)
			{
				// Radix 16 parsing; a token above FF keeps only its low byte after the cast, so
				// "100" is sent as 00.
				imsgbin[i] = (byte)Integer.parseInt(imsg[i], 16);
			}
		} catch (Exception e) {
			// An empty message also ends up here, because "" does not parse; its length is then
			// zero and the check below returns an empty string.
			TVLog.i("TVScriptEngine", "Message is not HEX: "+e.toString());
			hex = false;
			len = message.length();
			imsgbin = new byte[len];
			for(int i=0; i<len; i++) {
				imsgbin[i] = (byte)message.charAt(i);
			}
		}
		if(len <= 0) {
			return(res);
		}
		TVLog.i("TVScriptEngine", "Serial device "+deviceIndex+" "+interfaceIndex+" "+endPoint+" "+readEndPoint+" "+expectedSize+" ("+delay+")");
		TVLog.i("TVScriptEngine", "Sending: "+TVUtils.toHexString(imsgbin));
		byte[] b = TVUtils.writeBytesToUSBSerial(TVPrefs.mainActivity, deviceIndex, interfaceIndex, endPoint, readEndPoint, expectedSize, delay, imsgbin);
		if(b != null) {
			int l = b.length;
			// The reply is returned in the same form as the request: hex text for hex input, and
			// one char per byte (low 8 bits) for text input.
			if(hex == true) {
				res = TVUtils.toHexString(b);
			} else {
				for (int i = 0; i < l; i++) {
					res = res + (char) b[i];
				}
			}
		} else {
			TVLog.w("TVScriptEngine", "Serial command had no answer");
		}
		return(res);
	}
	// Design navigation management
	public void previousPage() {
		TVLog.i("TVScriptEngine", "previousPage");
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).playPreviousPage();
	}
	
	public void pageBack() {
		TVLog.i("TVScriptEngine", "pageBack");
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).pageBack();
	}
	
	/**
	 * The argument is only written to the log; the design simply plays its next page.
	 */
	public void nextPage(int dummyArgument) {
		TVLog.i("TVScriptEngine", "nextPage: " + dummyArgument);
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).playNextPage();
	}
	/**
	 * Scripts count pages from 1 and the design from 0, so playPage(1) plays index 0;
	 * setPageVisibility below converts the same way.
	 */
	public void playPage(int pageNum) {
		TVLog.i("TVScriptEngine", "playPage: " + pageNum);
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).playNextPage(pageNum-1);
	}
	public void stopDesign() {
		TVLog.i("TVScriptEngine", "stopDesign");
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).stop();
	}
	// Object manipulations
	public void changeConstructionPage(int objectId, int pageNum) {
		// Like the other object methods that follow, this forwards to the design and does nothing
		// when the element is not a design.
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).changeConstructionPage(objectId, pageNum);
	}
	public void setObjectValue(int objectId, String image, String text) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectValue(objectId, image, text);
	}
	public void redrawContent(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).redrawContent(objectId);
	}
	public void updateObject(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).updateObject(objectId);
	}
	public void resetObject(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).resetObject(objectId);
	}
	public void printObject(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).printObject(objectId);
	}
	public void printObjectToUSB(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).printObjectToUSB(objectId);
	}
	public void transferImage(int objectId, int bddField) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).transferImage(objectId, bddField);
	}
	public void setObjectVolume(int objectId, float volume) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectVolume(objectId, volume);
	}
	public void printContainerObject(int objectId, int bddField) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).printContainerObject(objectId, bddField);
	}
	public void changeObjectImage(int objectId, String imageUrl) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).changeObjectImage(objectId, imageUrl);
	}
	public void clearContainerChecks(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).clearContainerChecks(objectId);
	}
	public void checkContainerElement(int objectId, int item, boolean state) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).checkContainerElement(objectId, item, state);
	}
	public void selectContainerElement(int objectId, String image) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).selectContainerElement(objectId, image);
	}
	public void playContainerPage(int objectId, int pageNum) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).playContainerPage(objectId, pageNum);
	}
	public int getObjectPages(int objectId) {
		if((element instanceof ELDesign) == false) {
			return(-1);
		}
		return(((ELDesign)element).getObjectPages(objectId));
	}
	public int getActualObjectPage(int objectId) {
		if((element instanceof ELDesign) == false) {
			return(-1);
		}
		return(((ELDesign)element).getActualObjectPage(objectId));
	}
	/**
	 * Runs on a new thread, so the script call returns before the container has moved to its next
	 * page.
	 */
	public void playNextContainerPage(final int objectID) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		Thread exe = new Thread(new Runnable() {
			@Override
			public void run() {
			((ELDesign)element).playNextContainerPage(objectID);
			}
		});
		exe.start();
	}
	public void playPreviousContainerPage(final int objectID) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		Thread exe = new Thread(new Runnable() {
			@Override
			public void run() {
			((ELDesign)element).playPreviousContainerPage(objectID);
			}
		});
		exe.start();
	}
	public void setObjectVisibility(int objectId, boolean state) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectVisibility(objectId, state);
	}
	public void setObjectBlinkRate(int objectId, int onTime, int offTime) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectBlinkRate(objectId,onTime,offTime);
	}
	public void setObjectTextColor(int objectId, int color) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectTextColor(objectId, color);
	}
	public void setObjectBackgroundColor(int objectId, int color) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setObjectBackgroundColor(objectId, color);
	}
	public void setPageVisibility(int pageNum, boolean state) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setPageVisibility(pageNum-1, state);
	}
	public void resetSelection() {
		TVLog.i("TVScriptEngine", "resetSelection");
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).resetSelection();
	}
	/**
	 * Returns 0, not -1, when there is no design or no design data, while the object page getters
	 * above use -1.
	 */
	public int getCurrentPage() {
		if((element instanceof ELDesign) == false) {
			return(0);
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return(0);
		return(design.getCurrentPage());
	}
	public int getTotalPages()
	{ 
		if((element instanceof ELDesign) == false) {
			return(0);
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return(0);
		return(design.getTotalPages());
	}
	// BDD management
	public void setCacheUpdateMode(int mode) {
		// The database methods below forward to the design or its design data. Without them they
		// return "", -1 or false, or do nothing.
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setCacheUpdateMode(mode);
		
	}
	public void setCacheUpdateDelay(int delay) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		((ELDesign)element).setCacheUpdateDelay(delay);
	}
	/**
	 * Returns the empty string without a design or design data, and otherwise whatever the design
	 * data reports for filter.
	 */
	public String getBDDOriginalURL(String filter) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getBDDOriginalURL(filter));
	}
	public String getBDDField(String filter, int line, String fieldName) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getBDDField(filter, line, fieldName));
	}
	public String getRawBDDField(String filter, int line, String fieldName) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getRawBDDField(filter, line, fieldName));
	}
	public String getBDDFieldFromValue(String filter, String value, String req) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getBDDFieldFromValue(filter, value, req));
	}
	public int getBDDIndexFromValue(String filter, String value) {
		if((element instanceof ELDesign) == false) {
			return(-1);
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return(-1);
		}
		return(design.getBDDIndexFromValue(filter, value));
	}
	public void changeBDDFilterValue(String filter, int fieldIndex, String value) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.changeBDDFilterValue(filter, fieldIndex, value);
	}
	public void setBDDCustomSorting(String filter, String value) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.setBDDCustomSorting(filter, value);
	}
	public void setBDDCustomFiltering(String filter, String value) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.setBDDCustomFiltering(filter, value);
	}
	public void setBDDContentCheck(String filter, boolean state) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.setBDDContentCheck(filter, state);
	}
	/**
	 * Calls the same updateBDD as the method below, but with async false and true for the last
	 * flag; updateBDD passes the caller's async and false.
	 */
	public void filterBDD(String filter) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.updateBDD(filter, false, true);
	}
	public boolean updateBDD(String filter, boolean async) {
		if((element instanceof ELDesign) == false) {
			return(false);
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return(false);
		}
		return(design.updateBDD(filter, async, false));
	}
	public int getBDDSize(String filename) {
		if((element instanceof ELDesign) == false) {
			return(-1);
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return(-1);
		return(design.getBDDSize(filename));
	}
	public void forceBDDUpdate(String filter) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.forceBDDUpdate(filter);
	}
	public String getBDDLocalFileName(String filter, String field) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getBDDLocalFileName(filter, field));
	}
	public String getObjectFileName(int objectID, int fieldIndex) {
		if((element instanceof ELDesign) == false) {
			return("");
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) {
			return("");
		}
		return(design.getObjectFileName(objectID, fieldIndex));
	}
	// Sounds
	public void playSound(String sound, boolean loop) {
		// Parsed before the old sound stops. stopAllSounds nulls the player, so a new MediaPlayer
		// is created for every call and only one sound plays per engine.
		Uri uri = Uri.parse(sound);
		stopAllSounds();
		if(soundMediaPlayer == null) {
			soundMediaPlayer = new MediaPlayer();
		}
		try {
			// Calls run in the order MediaPlayer needs: data source, looping, prepare (synchronous
			// here) and start. Failures are only logged.
			soundMediaPlayer.setDataSource(TVPrefs.mainActivity.getBaseContext(), uri);
			soundMediaPlayer.setLooping(loop);
			soundMediaPlayer.prepare();
			soundMediaPlayer.start();
		} catch(Exception e) {
			TVLog.w(TAG, "Unable to play sound "+sound+": "+e.toString());
		}
	}
	/**
	 * stop and release come before the reference is cleared; a released player cannot be used
	 * again, so the next playSound creates a new one.
	 */
	public void stopAllSounds() {
		if(soundMediaPlayer != null) {
			soundMediaPlayer.stop();
			soundMediaPlayer.release();
			soundMediaPlayer = null;
		}
	}
	public void updateListFilter(int objectId, String filter) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.updateListFilter(objectId, filter);
	}
	public void clearListSelections(int objectId) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.clearListSelections(objectId);
	}
	// Text edit field
	public void setEditText(int objectId, String text){
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		design.setEditText(objectId, text);
	}
	// Misc functions
	public String parseString(String value, int option) {
		// Passes the design's parser parameters so its variables can be resolved; null is passed
		// when the element is not a design.
		return(TVStringParser.staticParseString(value, option, 0, 0, (element instanceof ELDesign) ? ((ELDesign)element).parserParams : null));
	}
	public void setTouchReaction(int value) {
		if((element instanceof ELDesign) == false) {
			return;
		}
		ELDesign.XMLDesign design = ((ELDesign)element).getDesign();
		if(design == null) return;
		// Written straight into the design data field, with no range check here.
		design.touchReaction = value;
	}
	// Modal dialog
	public boolean modalPlayList(String name) {
		// Defaults: content size, centered, 25 percent transparency, no delay, and the dialog
		// closes when the playlist loops.
		return(modalPlayList(name, -1, -1, -1, -1, 25, 0, true));
	}
	public boolean modalPlayList(final String name, int posX, int posY, int width, int height, int transparency, long delay, boolean stopOnLoop) {
		return(modalPlayList(name, posX, posY, width, height, transparency, delay, stopOnLoop, false));
	}
	/**
	 * Shows a named playlist in a dialog with its own layout and playlist manager, then starts
	 * playback on the calling thread once the UI work is done. Returns false only when the
	 * playlist is unknown; a playlist that is already playing returns true without a new dialog. A
	 * negative width or height keeps the content size, and a negative position centers it. For
	 * example, an 800x600 list on a 1920x1080 display is placed at 560,240.
	 */
	public boolean modalPlayList(final String name, int posX, int posY, int width, int height, final int transparency, long delay, final boolean stopOnLoop, boolean fillScreen) {
		synchronized (modalSync) {
			TVLog.i("TVScriptEngine/modalPlayList", name);
			final TVPlayList playList = TVPrefs.mainActivity.baseListManager.getSpecificList(name);
			if (playList == null) {
				TVLog.w("TVScriptEngine/modalPlayList", "Modal playlist "+name+" not found");
				return(false);
			}
			// Avoids a second dialog for a list that is already on screen; true tells the script
			// the playlist is showing.
			if(playList.isPlaying() == true) {
				TVLog.w("TVScriptEngine/modalPlayList", "Modal playlist "+name+" is already playing");
				return(true);
			}
			final Point displaySize = TVUtils.getRealDisplaySize();
			TVLog.i("TVScriptEngine/modalPlayList","Display size: "+displaySize.toString());
			final int dialogX, dialogY, dialogWidth, dialogHeight;
			// Each design in the playlist gets this engine's booking info, so booking calls made
			// from inside the dialog work on the same room.
			for(int i=0; i<playList.elementList.size(); i++) {
				ELBase playEl = playList.elementList.get(i);
				if(playEl instanceof ELDesign) {
					((ELDesign)playEl).setScriptRBInfo(rbInfo);
				}
			}
			// Sets the list to its content size before the requested size is applied, so -1 values
			// pick up that measured size.
			playList.setToContentSize();
			TVLog.i("TVScriptEngine/modalPlayList","Playlist Size: "+playList.w+"x"+playList.h);
			TVLog.i("TVScriptEngine/modalPlayList", "Requested dialog: "+posX+", "+posY+" - "+width+"x"+height);
			TVLog.i("TVScriptEngine/modalPlayList", "Setting playlist "+playList.getName()+" to content size");
			// An explicit width or height is also stored in playList.w or h, so the playlist and
			// the dialog agree on the size.
			dialogWidth = width < 0 ? playList.w : (playList.w = width);
			dialogHeight = height < 0 ? playList.h : (playList.h = height);
			dialogX = posX < 0 ? (displaySize.x - dialogWidth) / 2 : posX;
			dialogY = posY < 0 ? (displaySize.y - dialogHeight) / 2 : posY;
			// The playlist is placed at 0,0 inside the dialog's own layout; the dialog position is
			// given to TVBaseLayout below.
			playList.setPosition(0, 0, dialogWidth, dialogHeight);
			// The block builds views and so runs on the UI thread. startOnUiAndWait returns before
			// playback starts below, so the dialog and its manager already exist.
			new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread () {
				final TVBaseLayout layout = new TVBaseLayout(TVPrefs.mainActivity,false, dialogX, dialogY, dialogWidth, dialogHeight);
				final TVPlayListManager plm = new TVPlayListManager(layout, TVPrefs.localRoot, null);
				plm.addPlayList(playList);
				playList.setManager(plm);
				TVLog.i("TVScriptEngine/modalPlayList", "Found playlist: "+playList.getName()+" content size ("+playList.w+", "+playList.h+") display size ("+dialogX+", "+dialogY+") ("+dialogWidth+", "+dialogHeight+")");
				layout.addView(playList.getBaseLayout());
				final ImmersiveDialog dialog = new ImmersiveDialog(TVPrefs.mainActivity);
				dialog.setCanceledOnTouchOutside(false);
				// Dismissing undoes the setup: playback stops on a separate thread, the views are
				// removed, the links between playlist and dialog are cleared, and the dialog is
				// removed from TVUtils and from its manager.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					TVLog.i("TVScriptEngine/modalPlayList", "Dialog for "+name+" has been dismissed, stopping everything");
					new Thread(new Runnable() {
					@Override
					public void run() {
					playList.stopPlayBack(false);
					}}).start();
					layout.removeAllViews();
					playList.setDialog(null);
					dialog.setPlayList(null);
					TVUtils.removeDialog(dialog);
					plm.removeList(playList);
				}});
				// Registered so callAllDesignPageScripts, closeTopMostDialog and closeAllDialogs
				// can find this dialog.
				TVUtils.addDialog(dialog);
				WindowManager.LayoutParams params;
				// Needed to display the dialog at a specified position
				Window window = dialog.getWindow();
				if (window != null) {
					// transparency is a percent. A value of 25 gives a black background with alpha
					// 25*255/100 = 63 and a dim amount of 0.25.
					window.setBackgroundDrawable(
					new ColorDrawable(Color.argb(transparency*255/100,0,0,0)));
					params = new WindowManager.LayoutParams();
					params.copyFrom(window.getAttributes());
					params.width = displaySize.x;
					params.height = displaySize.y;
					// Chooses top-left gravity when the playlist's stored size equals the dialog
					// size, and centered gravity otherwise.
					if (playList.w == dialogWidth && playList.h == dialogHeight) {
						params.gravity = Gravity.TOP | Gravity.START;
					}
					else {
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					}
					params.dimAmount = (float)transparency / 100.0f;
					// The window cannot take focus while it is shown with the UI visibility
					// already set on its decor view; focus is allowed again right after show.
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					TVUtils.setUIVisibility(window.getDecorView(), true);
					dialog.setContentView(layout);
					dialog.setPlayList(playList);
					dialog.show();
					// The layout parameters, which cover the full display size, are applied after
					// show.
					window.setAttributes(params);
					window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
				// When the playlist loops, the dialog is dismissed only if stopOnLoop is set, and
				// dismissing runs the cleanup above.
				playList.setCallBack(
				new TVPlayList.Callback() {
					@Override
					public void hasLooped() {
						if(stopOnLoop == true) {
							dialog.dismiss();
						}
					}
				});
				playList.setDialog(dialog);
			}}).startOnUiAndWait();
			// Runs on the calling thread after the UI work has finished, with the same stopOnLoop
			// flag used by the dismiss callback.
			playList.startPlayBack(stopOnLoop);
			return(true);
		}
	}
	/**
	 * Disables this design's interactivity, then plays the list in zone zoneIndex on a new thread.
	 * Returns at once, and an unknown list name is only logged.
	 */
	public void playPlayList(final String playListName, final boolean stopOnLoop, final int zoneIndex) {
		final TVPlayList playList = TVPrefs.mainActivity.baseListManager.getSpecificList(playListName);
		if (playList == null) {
			TVLog.w("TVScriptEngine", "List "+playListName+" not found");
			return;
		}
		disableInteractivity();
		Runnable r = new Runnable() {
		@Override
		public void run() {
		// The last argument is the inverse of stopOnLoop, so stopOnLoop true passes false.
		TVPrefs.mainActivity.baseListManager.playSpecialListInZone(playList, zoneIndex, stopOnLoop == true ? false : true);
		}};
		Thread play = new Thread(r);
		play.start();
	}

	/**
	 * Simulates a touch at x,y on the main base layout, passing 1000 as the last argument.
	 */
	public void click(int x, int y) {
		TVUtils.touchScreen(TVPrefs.mainActivity.baseLayout, x, y, 1000);
	}

	public boolean isPlaying(String name) {
		TVPlayList pl = TVPrefs.mainActivity.baseListManager.getSpecificList(name);
		return( pl != null ? pl.isPlaying() : false);
	}

	/**
	 * Closes the dialog holding this design's playlist, and only while it is showing; other
	 * dialogs stay open.
	 */
	public void closeThisDialog() {
		if((element instanceof ELDesign) == false) return;
		ELDesign pl = (ELDesign)element;
		if(pl != null && pl.playList != null) {
			Dialog d = pl.playList.getDialog();
			if(d != null && d.isShowing() == true) {
				TVUtils.removeDialog(d);
			}
		}
	}

	public void closeTopMostDialog() {
		Dialog d = TVUtils.getTopMostDialog();
		if(d != null && d.isShowing() == true) {
			TVUtils.removeDialog(d);
		}
	}

	public int closeAllDialogs() {
		return(TVUtils.closeAllDialogs());
    }

	public RoomBookingInfo getRbInfo() {
		return rbInfo;
	}

	public void setRbInfo(RoomBookingInfo rbInfo) {
		this.rbInfo = rbInfo;
	}

	/**
	 * The design played by the main list manager, or null when the element it returns is not a
	 * design.
	 */
	private static ELDesign getRootDesign() {
		ELBase el = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedDesignMZ();
		if((el instanceof ELDesign) == false) return(null);
		return((ELDesign)el);
	}

	// Room booking interface
	public static class RoomBookingInfo {
		/**
		 * Holds the booking configuration for one room: its ids, record sets, confirmation rules,
		 * transport mode, socket user and relay settings.
		 */
		private static final String TAG = "RoomBookingInfo";
		/**
		 * roomID and realRoomID both start as the constructor id; realRoomID is the one sent when
		 * creating meetings, and idBElt goes with meeting requests.
		 */
		String roomID, configID, idBElt, realRoomID;
		String[] nearRooms = null; // List of room ID that may be used in booking context
		/**
		 * Confirmation delays in minutes, since callers multiply them by 60 and 1000; 0 means no
		 * confirmation is needed.
		 */
		long confirmationDelay = 0;
		long preConfirmationDelay = 0;
		/**
		 * Event length limit in milliseconds, 86400000 being 24 hours. Unflagged events longer
		 * than this count as confirmed.
		 */
		long confirmationLimit = 86400000;
		/**
		 * Kept within 0 to 30 by setPrecision and sent as the last field of the add-time command.
		 */
		int precision = 0;
		int roomRecordSet, eventRecordSet;
		int mode = 0;
		/**
		 * Set only for the web socket mode; the socket branches of the booking commands send
		 * through it and log an error when it is null.
		 */
		TVWebSocket.WebSocketUser socketUser = null;
		/**
		 * Encrypted relay settings, decrypted by setRelay at use. Null means not configured.
		 */
		String relayURL = null, relayUser = null, relayPassword = null;
		public RoomBookingInfo(String id, String configID, int roomRecordSet, int eventRecordSet, String nearRoomList, String idBElt) {
			roomID = id;
			realRoomID = id;
			this.idBElt = idBElt;
			this.configID = configID;
			this.roomRecordSet = roomRecordSet;
			this.eventRecordSet = eventRecordSet;
			// Comma-separated ids. An empty string gives one empty item, which is turned back into
			// null so that rbGetNearbyFreeRoom sees no nearby rooms.
			if(nearRoomList != null) {
				nearRooms = nearRoomList.split(",");
				if(nearRooms.length == 1 && nearRooms[0].isEmpty() == true) {
					nearRooms = null;
				}
			}
			TVLog.i(TAG, "RoomBookingInfo - RoomID: " + roomID + " - ConfigID: " + configID + " RoomRS: " + roomRecordSet + " EventRS: " + eventRecordSet + " idBElt: " + idBElt);
		}
		public void setConfirm(long val) {
			confirmationDelay = val;
		}
		public void setPreConfirm(long val) {
			preConfirmationDelay = val;
		}
		public void setPrecision(int val) {
			// Clamped to 0..30, so -5 becomes 0 and 45 becomes 30.
			precision = Math.min(Math.max(0, val), 30);
		}
		public void setMode(int val) {
			//        0 - web service
			//        1 - web socket
			//        2 - web service V2
			mode = val;
		}
		public void setSocketUser(TVWebSocket.WebSocketUser user) {
			socketUser = user;
		}
		/**
		 * Empty strings are stored as null, which setRelay reads as a missing setting.
		 */
		public void setRelayInfo(String url, String user, String password) {
			relayURL = url.isEmpty() == true ? null : url;
			relayUser = user.isEmpty() == true ? null : user;
			relayPassword = password.isEmpty() == true ? null : password;
		}
	}
	/**
	 * One booking event read from the event record set. confirmed is text compared with "true" and
	 * "false", and it may be null, which the confirmation checks handle as a separate case.
	 */
	public static class RoomBookingEventInfo {
		String id = "", name= "", description = "", room_name = "", author = "", participants = "";
		String attachment1 = "", attachment2 = "", attachment3 = "", colorID = "", categories = "", location = "";
		Date start, end;
		String eventID, confirmed;
		public RoomBookingEventInfo(Date start, Date end, String eventID, String confirmed) {
			this.start = start;
			this.end = end;
			this.eventID = eventID;
			this.confirmed = confirmed;
		}
		@Override
		public String toString() {
			return ("Start=" + start + " End=" + end + " eventID=" + eventID + " id=" + id + " name=" + name + " description=" + description + " room_name=" + room_name + " author=" + author +
			" participants=" + participants + " attachment1=" + attachment1 + " attachment2=" + attachment2 + " attachment3=" + attachment3 + " colorID=" + colorID + " categories=" +
			categories + " location=" + location);
		}
	}
	/**
	 * Forwards with a confirmation delay of 0, precision 0 and style 0.
	 */
	public void rbInitRoomInfo(int mode, int webRooms) {
		rbInitRoomInfo(mode, webRooms, 0);
	}
	public void rbInitRoomInfo(int mode, int webRooms, long confirmationDelay) {
		rbInitRoomInfo(mode, webRooms, confirmationDelay, 0, 0);
	}
	/**
	 * Reads the room name from VAL00 and a number from VAL03. Below 10000 the room is looked up by
	 * name; from 10000 up, and only for styles above 0, it is looked up by that number and both
	 * record sets are refreshed. mode and webRooms are changed from 1-based to 0-based. Style 2
	 * reports OK or an error through setBookingRoomID, and style 1 also sets up the BOOKING socket
	 * user.
	 */
	public void rbInitRoomInfo(int mode, int webRooms, long confirmationDelay, int precision, int style) {
		String roomID = TVPrefs.userVariables[0];
		final boolean clearFlags;
		// Styles 3 and 4 are the same as 1 and 2 but skip the first attempt to free an unconfirmed
		// room. For example, style 4 becomes 2 with clearFlags false, while style 2 stays 2 with
		// clearFlags true.
		if(style == 3 || style == 4) {
			style -= 2;
			clearFlags = false;
		} else {
			clearFlags = true;
		}
		if((this.element instanceof ELDesign) == false) {
			TVLog.w("TVScriptEngine/rbInitRoomInfo", "Element is not a dialog");
			return;
		}
		TVLog.i("TVScriptEngine/rbInitRoomInfo", "rbInitRoomInfo: " + mode + " - " + roomID + (style == 0 ? " (webService)" : style == 1 ? " (webSocket V2)" : " (webService V2)"));
		final ELDesign dialog = (ELDesign)this.element;
		int bddFile = -1;
		// A missing or non-numeric VAL03 leaves bddFile at -1, which selects the lookup by room
		// name.
		try {
			bddFile = Integer.parseInt(TVPrefs.userVariables[3]);
		} catch (Exception e) { /* Ignore */ }
		if(bddFile < 10000) {
			rbInfo = dialog.getRBRoomInfo(style, mode - 1, webRooms - 1, roomID, -1);
			if (rbInfo != null) {
				rbInfo.setConfirm(confirmationDelay);
				// Both delays start from the same value; rbSetPreConfirmationDelay can change the
				// pre-confirmation one later.
				rbInfo.setPreConfirm(confirmationDelay);
				rbInfo.setPrecision(precision);
				rbInfo.setMode(style);
				TVLog.i("TVScriptEngine/rbInitRoomInfo", "rbInitRoomInfo: " + roomID + " roomID:" + rbInfo.roomID + " configID:" + rbInfo.configID +
				" confirmDelay:" + rbInfo.confirmationDelay);
				if(clearFlags == true) {
					// rbInfo.confirmationDelay MUST still exist for this call to work
					TVLog.i("TVScriptEngine/rbInitRoomInfo", "rbFreeRoomIfNotConfirmed: " + rbFreeRoomIfNotConfirmed());
				}
				// With confirmation on and no current or upcoming event inside the delay, VAL05 is
				// cleared because it has no event to refer to.
				if (rbInfo != null && confirmationDelay > 0) {
					if (dialog.getRBNextOrActualEventInfo(rbInfo.eventRecordSet, confirmationDelay) == null) {
						setVar("VAL05", "");
					}
				}
				if (style == 2) {
					TVPrefs.mainActivity.setBookingRoomID(TVPrefs.userVariables[2], "OK");
				}
			}
			else {
				if (style == 2) {
					TVPrefs.mainActivity.setBookingRoomID(TVPrefs.userVariables[2], "ERROR:name id mismatch " + TVPrefs.userVariables[0]);
				}
			}
		}
		else if (style > 0) {
			// Storey: the room identifier is read from user variable 3
			rbInfo = dialog.getRBRoomInfo(style, mode - 1, webRooms - 1, roomID, bddFile);
			if (rbInfo != null) {
				// Refreshes the room and event record sets for the room found by number, before
				// the delays are set.
				dialog.updateBDD(rbInfo.roomRecordSet);
				dialog.updateBDD(rbInfo.eventRecordSet);
				rbInfo.setConfirm(confirmationDelay);
				rbInfo.setPreConfirm(confirmationDelay);
				rbInfo.setPrecision(precision);
				rbInfo.setMode(style);
				TVLog.i("TVScriptEngine/rbInitRoomInfo", "rbInitRoomInfo storey: " + roomID + " roomID:" + rbInfo.roomID + " configID:" + rbInfo.configID +
				" confirmDelay:" + rbInfo.confirmationDelay);
				if (style == 2) {
					TVPrefs.mainActivity.setBookingRoomID(Integer.toString(bddFile), "OK");
				}
			}
		}
		if (rbInfo == null) {
			TVLog.w("TVScriptEngine/rbInitRoomInfo", "Unable to create rbInfo");
			return;
		}
		// Registers one BOOKING listener per socket client, or reuses the registered user. On
		// connect the listener sends command 201 with the room id and the VAL00 name. An XML
		// command 10 with var1 equal to 0 refreshes the room record set; any other message returns
		// false.
		if (rbInfo != null && style == 1) {
			// WebSockets version of booking system
			final TVWebSocket webSocketClient = TVPrefs.mainActivity.getWebSocketClient();
			if (webSocketClient != null) {
				if (webSocketClient.isUserRegistered("BOOKING") == false) {
					TVLog.i("TVScriptEngine/rbInitRoomInfo", "WebSocket user initializing");
					final TVWebSocket.WebSocketUser user = webSocketClient.registerWebSocketUser(
					"BOOKING", new TVWebSocket.WebSocketListener() {
					private static final String TAG = "BOOKING/WebSocketListener";
					@Override
					public boolean onConnect(TVWebSocket.WebSocketUser user) {
						TVLog.i(TAG, "onConnect");
						try {
							JSONObject msg = new JSONObject();
							msg.put("cmd", 201);
							msg.put("id", TVPrefs.webDeviceID);
							// rbInfo here is this engine's field, so each connect uses the booking
							// info current at that moment, not the one present at registration.
							msg.put("msg", "01\u00a4" + rbInfo.roomID + "\u00a4" + TVPrefs.userVariables[0] + "\u00a40");
							TVLog.i(TAG, "BOOKING sending " + msg.toString());
							user.socketClient.sendCommand(user, msg);
						} catch(Exception e) {
							TVLog.w(TAG, "Error sending booking registration");
						}
						return(true); 
					}
					@Override
					public void onDisconnect(TVWebSocket.WebSocketUser user) {
					}
					@Override
					public boolean onMessage(TVWebSocket.WebSocketUser user, JSONObject message) {
						TVLog.i(TAG, "BOOKING got message " + message.toString());
						return(false);
					}
					@Override
					public boolean onXMLMessage(TVWebSocket.WebSocketUser user, TVXMLReader xml) {
						TVLog.i(TAG, "Incoming XML message");
						try {
							// A missing or non-numeric com field throws, and the catch below logs
							// it and returns false.
							int command = Integer.parseInt(xml.getString("com"));
							TVLog.i(TAG, "BOOKING got command " + command);
							if (command == 10) {
								String val1 = xml.getString("var1");
								if (Integer.parseInt(val1) == 0) {
									TVLog.i(TAG, "Calling updateRecordsets on design " + String.valueOf(dialog));
									dialog.updateRecordsets(rbInfo.roomRecordSet);
									TVLog.i(TAG, "Done");
								} else {
									TVLog.e(TAG, "Booking error: " + xml.getString("command1"));
									return (false);
								}
							} else {
								TVLog.w(TAG, "Not a booking command");
								return (false);
							}
						} catch(Exception e) {
							TVLog.w(TAG, "BOOKING was unable to read command: " + e.toString());
							return(false);
						}
						return(true);
					}
					@Override
					public void onTimeOut(TVWebSocket.WebSocketUser user, int n) {
					}
					});
					rbInfo.setSocketUser(user);
				}
				else {
					rbInfo.setSocketUser(webSocketClient.getUser("BOOKING"));
				}
			}
			else {
				TVLog.w("TVScriptEngine/rbInitRoomInfo", "Booking socket client already open");
			}
		}
	}

	/**
	 * Ignored until booking info exists; the same holds for the confirmation limit below.
	 */
	public void rbSetPreConfirmationDelay(int delay) {
		if(rbInfo != null) {
			rbInfo.setPreConfirm(delay);
		}
	}

	public void rbSetConfirmationLimit(int limit_minutes) {
		if(rbInfo != null) {
			// Minutes to milliseconds, done in long arithmetic: 90 gives 5400000.
			rbInfo.confirmationLimit = limit_minutes * 60000L;
		}
	}

	/**
	 * Stores the flag on the design, not on the booking info, so it applies even before
	 * rbInitRoomInfo.
	 */
	public void rbSetPlayNext(boolean playNext) {
		if((element instanceof ELDesign) == true) {
			((ELDesign)element).bookingPlayNext = playNext;
			TVLog.i(TAG, "bookingPlayNext=" + playNext);
		}
		else {
			TVLog.i(TAG, "bookingPlayNext booking not initialized");
		}
	}

	/**
	 * Repeats the check rbInitRoomInfo does when clearFlags is set. It first tries to free or
	 * confirm the current event, then clears VAL05 when no current or upcoming event lies within
	 * the confirmation delay.
	 */
	public void rbCheckConfirmation() {
		if(rbInfo != null && (element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign)element;
			TVLog.i(TAG, "rbFreeRoomIfNotConfirmed: " + rbFreeRoomIfNotConfirmed());
			if (rbInfo != null && rbInfo.confirmationDelay > 0) {
				if (design.getRBNextOrActualEventInfo(rbInfo.eventRecordSet, rbInfo.confirmationDelay) == null) {
					setVar("VAL05", "");
				}
			}
		}
	}

	/**
	 * Returns the precision as text, or "RB_NOT_INIT" before booking is set up.
	 */
	public String getRbPrecision() {
		if(rbInfo != null) {
			return Integer.toString(rbInfo.precision);
		}
		return("RB_NOT_INIT");
	}

	public String getRbConfigID() {
		if(rbInfo != null) {
			return rbInfo.configID;
		}
		return(null);
	}

	/**
	 * When nearby rooms are configured and some are free between start and end, shows a selector
	 * that writes the chosen room to dest_variable on OK, while cancel leaves it unchanged. In
	 * every other case dest_variable is set to ERROR:NO ROOM at once.
	 */
	public void rbGetNearbyFreeRoom(final String title, String start, String end, final String dest_variable, final String ok, final String cancel) {
		TVLog.i(TAG, "rbBookNearbyFreeRoom");
		if(rbInfo != null && rbInfo.nearRooms != null && rbInfo.nearRooms.length > 0 && (element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign)element;
			final String roomList[] = design.findRBNearbyFreeRooms(rbInfo.eventRecordSet, rbInfo.nearRooms, start, end);
			if(roomList.length > 0) {
				TVUtils.selectorDialog(title, roomList, 0, dest_variable, new TVUtils.AlertActions() {
				@Override
				public void onOk(String item) {
				setVar(dest_variable, item);
				}
				@Override
				public void onCancel(String item) {
				}
				}, ok, cancel
				);
				return;
			}
		}
		setVar(dest_variable, "ERROR:NO ROOM");
	}

	/**
	 * Extends the current event by duration, turned into minutes by getMinFromHHMM. It checks that
	 * the VAL00 room is free from the event end to that end plus those minutes. It returns "true",
	 * or one of BAD_TIME, NO_EVENT, EVENT_NOT_VALIDATED, ROOM_OCCUPIED, RB_NOT_INIT and
	 * WEBSERVICE_ERROR.
	 */
	public String rbAddTime(String duration) {
		TVLog.i(TAG, "rbAddTime");
		if(rbInfo != null && (element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign)element;
			int min = TVUtils.getMinFromHHMM(duration);
			if(min > 0) {
				RoomBookingEventInfo ebi = design.getRBActualEventInfo(rbInfo.eventRecordSet);
				if(ebi != null) {
					// Events whose id starts with TEMPORARY cannot be changed, so
					// EVENT_NOT_VALIDATED is returned.
					if (ebi.eventID.startsWith("TEMPORARY") == true) {
						TVLog.w(TAG, "Event is temporary, can't add time");
						return ("EVENT_NOT_VALIDATED");
					}
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
					String startDate = df.format(ebi.end);
					Calendar cal = MyCalendar.getInstance();
					cal.setTime(ebi.end);
					// Calendar is lenient by default, so minute values past 59 roll into the
					// hours: an end of 10:30 plus 45 minutes gives 11:15.
					cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + min);
					String endDate = df.format(cal.getTime());
					if (design.isRBRoomFree(rbInfo.eventRecordSet, TVPrefs.userVariables[0], startDate, endDate)) {
						// Modes 0 and 2 send a command through sendCommand1 and need the reply
						// "ok". Mode 0 puts configID after the first code and mode 2 puts VAL02
						// there. Other modes send through the socket and return "true" once the
						// message is sent, without a reply.
						if (rbInfo.mode == 0 || rbInfo.mode == 2) {
							String cmd;
							if (rbInfo.mode == 0) {
								cmd = "01\u00a4" + rbInfo.configID + "\u00a4" + TVPrefs.userVariables[0] + "\u00a406\u00a4" + ebi.eventID + "\u00a4" + min + "\u00a4" + rbInfo.precision;
							} else {
								cmd = "03\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a406\u00a4" + ebi.eventID + "\u00a4" + min + "\u00a4" + rbInfo.precision;
							}
							TVLog.i(TAG, "Adding " + duration + " to room, sending: " + cmd);
							TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
							if (response != null && response.result != null && response.result.equals("ok") == true) {
								return ("true");
							}
						} else if (rbInfo.socketUser != null) {
							// Web Socket
							try {
								// The socket form of the same command, starting with VAL02 like
								// mode 2 but with the first code of mode 0.
								String cmd = "01\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a406\u00a4" + ebi.eventID + "\u00a4" + min + "\u00a4" + rbInfo.precision;
								TVLog.i(TAG, "Adding " + duration + " to room, sending: " + cmd);
								JSONObject msg = new JSONObject();
								msg.put("cmd", 201);
								msg.put("id", TVPrefs.webDeviceID);
								msg.put("msg", cmd);
								TVLog.i(TAG, "BOOKING sending " + msg.toString());
								rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
								return("true");
							} catch (Exception e) {
								TVLog.i(TAG, "Unable to send socket command: " + e.toString());
								return ("WEBSERVICE_ERROR");
							}
						}
						else {
							TVLog.w(TAG, "socketUser is null");
						}
					} else {
						return ("ROOM_OCCUPIED");
					}
				} else {
					return ("NO_EVENT");
				}
			} else {
				return ("BAD_TIME");
			}
		} else {
			return ("RB_NOT_INIT");
		}
		return ("WEBSERVICE_ERROR");
	}

	/**
	 * Without a confirmation delay there is nothing to confirm. In mode 0, or for events with no
	 * flag, confirming only sets VAL05 to the event start text, and a second call for the same
	 * start returns ALREADY_CONFIRMED. Flagged events that are not yet "true" are confirmed by a
	 * command: through the web service in mode 2, or through the socket otherwise.
	 */
	public String rbConfirmReservation() {
		if(rbInfo == null) {
			return ("RB_NOT_INIT");
		}
		if(rbInfo.confirmationDelay == 0) {
			return ("true");
		}
		if((element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign) element;
			RoomBookingEventInfo ebi = design.getRBNextOrActualEventInfo(rbInfo.eventRecordSet, rbInfo.confirmationDelay);
			if(ebi != null) {
				TVLog.i("TVScriptEngine/rbConfirmReservation", ebi.start + " - " + ebi.end + " - " + ebi.confirmed);
				// Works on the current event or the next one within the delay, as returned by
				// getRBNextOrActualEventInfo.
				if((rbInfo.mode == 0 || ebi.confirmed == null)) {
					if(ebi.start.toString().equals(getVar("VAL05")) == false) {
						// Not yet confirmed
						setVar("VAL05", ebi.start.toString());
						return ("true");
					}
					else {
						return("ALREADY_CONFIRMED");
					}
				}
				// Only reached when confirmed is not null, since the branch above handles null.
				if(ebi.confirmed.equals("true") == false) {
					String cmd = "03\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a407\u00a4" + ebi.eventID;
					if (rbInfo.mode == 2) {
						TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
						if (response != null && response.result != null && response.result.equals("ok") == true) {
							TVLog.i("TVScriptEngine/rbConfirmReservation", "sendCommand1 " + cmd + " answered ok");
							return ("true");
						}
						TVLog.i("TVScriptEngine/rbConfirmReservation", "sendCommand1 answered badly");
					} else if (rbInfo.socketUser != null) {
						// Web Socket
						try {
							JSONObject msg = new JSONObject();
							msg.put("cmd", 201);
							msg.put("id", TVPrefs.webDeviceID);
							msg.put("msg", cmd);
							TVLog.i("TVScriptEngine/rbConfirmReservation", "BOOKING sending " + msg.toString());
							rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
							return ("true");
						} catch (Exception e) {
							TVLog.i("TVScriptEngine/rbConfirmReservation", "Unable to send socket command: " + e.toString());
						}
					} else {
						TVLog.w("TVScriptEngine/rbConfirmReservation", "socketUser is null");
					}
				}
				else {
					return("ALREADY_CONFIRMED");
				}
			} else {
				return ("NO_EVENT");
			}
		} else {
			return ("RB_NOT_INIT");
		}
		return ("false");
	}

	/**
	 * Strictly greater: an event exactly as long as the limit does not count as longer.
	 */
	private boolean isEventLongerThanLimit(Date start, Date end, long limit) {
		return (end.getTime() - start.getTime() > limit);
	}
	// Returns duration in milliseconds
	public long rbGetCurrentEventLengthMS() {
		// Returns -1 when booking is not set up, when the element is not a design, or when there
		// is no current event.
		if(rbInfo != null && (element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign) element;
			RoomBookingEventInfo ebi = design.getRBActualEventInfo(rbInfo.eventRecordSet);
			return(ebi != null ? ebi.end.getTime() - ebi.start.getTime() : -1);
		}
		return(-1);
	}
	/**
	 * The index comes from the design for database bdd and this room's event record set; -1 covers
	 * both setup failures, which are logged.
	 */
	public int rbGetCurrentEventIndex(String bdd) {
		if(rbInfo != null) {
			if((element instanceof ELDesign) == true) {
				ELDesign design = (ELDesign) element;
				return(design.getRBActualEventIndex(bdd, rbInfo.eventRecordSet));
			}
			else {
				TVLog.w(TAG, "element is not a design");
			}
		}
		else {
			TVLog.w(TAG, "rbInfo is null");
		}
		return(-1);
	}
	/**
	 * Synchronized on the engine. Callers pass only events whose confirmed is not null. If VAL05
	 * starts with the event start and ends with CONFIRMED, the event counts as confirmed. If VAL05
	 * equals the start exactly and the flag is not "true", rbConfirmReservation is tried, and on
	 * success VAL05 becomes the start followed by " CONFIRMED". Otherwise "false" is returned.
	 */
	private synchronized String confirmEvent(RoomBookingEventInfo ebi) {
		String ret = "false";
		String eventDate = getVar("VAL05");
		String startDate = ebi.start.toString();
		TVLog.i("TVScriptEngine/confirmEvent", startDate + " <-> " + eventDate);
		// The CONFIRMED suffix is appended to VAL05 below, so a plain equality test would no
		// longer match once the event has been confirmed here.
		if(eventDate.startsWith(startDate) && eventDate.endsWith("CONFIRMED")) {
			TVLog.i("TVScriptEngine/confirmEvent", "Event was already confirmed");
			ret = "true";
		}
		else if (startDate.equals(eventDate) && ebi.confirmed.equals("true") == false) {
			TVLog.i("TVScriptEngine/confirmEvent", "Event is equal to confirm var, trying to confirm");
			ret = rbConfirmReservation();
			if (ret.equals("true")) {
				TVLog.i("TVScriptEngine/confirmEvent", "Success, marking variable as confirmed");
				setVar("VAL05", eventDate + " CONFIRMED");
			}
		}
		return (ret);
	}
	/**
	 * Looks at the current event. Unflagged events are confirmed when longer than
	 * confirmationLimit or when VAL05 equals their start, and otherwise give "false". Flagged
	 * events that are not "true" go through confirmEvent, and any other flag is returned as it is.
	 * Also returns NO_EVENT, and RB_NOT_INIT when booking or the design is missing.
	 */
	public String rbIsConfirmed() {
		TVLog.i(TAG, "rbIsConfirmed");
		String ret = "RB_NOT_INIT";
		if(rbInfo == null) {
			return (ret);
		}
		if(rbInfo.confirmationDelay == 0) {
			return ("true");
		}
		if((element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign) element;
			RoomBookingEventInfo ebi = design.getRBActualEventInfo(rbInfo.eventRecordSet);
			if(ebi != null) {
				// VAL05 holding the start text is how a local confirmation from
				// rbConfirmReservation is recognized for unflagged events.
				if(ebi.confirmed == null && (isEventLongerThanLimit(ebi.start, ebi.end, rbInfo.confirmationLimit) == true || ebi.start.toString().equals(getVar("VAL05")) == true)) {
					ret = "true";
				}
				else if(ebi.confirmed != null && ebi.confirmed.equals("true") == false) {
					ret = confirmEvent(ebi);
				}
				else {
					ret = ebi.confirmed != null ? ebi.confirmed : "false";
				}
			} else {
				ret = "NO_EVENT";
			}
		}
		return ret;
	}

	/**
	 * Same rules as rbIsConfirmed, applied to the next event within the confirmation delay; with
	 * skipCurrent false, the current event counts as well.
	 */
	public String rbIsNextConfirmed(boolean skipCurrent) {
		TVLog.i(TAG, "rbIsNextConfirmed");
		String ret = "RB_NOT_INIT";
		if(rbInfo == null) {
			return (ret);
		}
		if(rbInfo.confirmationDelay == 0) {
			return ("true");
		}
		if((element instanceof ELDesign) == true) {
			ELDesign design = (ELDesign) element;
			RoomBookingEventInfo ebi;
			// Both lookups are limited by confirmationDelay, so an event beyond that window yields
			// NO_EVENT.
			ebi = skipCurrent == true ? design.getRBNextEventInfo(rbInfo.eventRecordSet, rbInfo.confirmationDelay) : design.getRBNextOrActualEventInfo(rbInfo.eventRecordSet, rbInfo.confirmationDelay);
			if(ebi != null) {
				if(ebi.confirmed == null && (isEventLongerThanLimit(ebi.start, ebi.end, rbInfo.confirmationLimit) == true || ebi.start.toString().equals(getVar("VAL05")) == true)) {
					ret = "true";
				}
				else if(ebi.confirmed != null && ebi.confirmed.equals("true") == false) {
					ret = confirmEvent(ebi);
				}
				else {
					ret = ebi.confirmed != null ? ebi.confirmed : "false";
				}
			} else {
				ret = "NO_EVENT";
			}
		}
		return ret;
	}

	/**
	 * Frees the room of the current event when confirmation was needed and not given in time. It
	 * returns true when confirmEvent succeeds or when a free command is accepted or sent, and
	 * false in every other case.
	 */
	public boolean rbFreeRoomIfNotConfirmed() {
		TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", " starting");
		if(rbInfo == null) {
			TVLog.w("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Booking not initialized");
			return(false);
		}
		if(rbInfo.confirmationDelay <= 0) {
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Confirmation delay is zero");
			return(false);
		}
		if ((element instanceof ELDesign) == false) {
			return(false);
		}
		ELDesign design = (ELDesign) element;
		RoomBookingEventInfo ebi = design.getRBActualEventInfo(rbInfo.eventRecordSet);
		if(ebi == null) {
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "No actual event");
			return(false);
		}
		// A pending server-side flag gets one more chance through confirmEvent before the room is
		// freed.
		if(ebi.confirmed != null && ebi.confirmed.equals("true") == false) {
			if (confirmEvent(ebi).equals("true") == true) {
				return (true);
			}
		}
		// The event counts as confirmed when it is longer than the limit, when it is unflagged and
		// VAL05 equals its start, or when its flag is anything other than "false".
		if(isEventLongerThanLimit(ebi.start, ebi.end, rbInfo.confirmationLimit) == true || (ebi.confirmed == null && ebi.start.toString().equals(getVar("VAL05")) == true) || (ebi.confirmed != null && ebi.confirmed.equals("false") == false) ) {
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Event was confirmed");
			return(false);
		}
		Date now = new MyDate();
		// The delay is in minutes. With a 10-minute delay and a start at 09:00, nothing is freed
		// until after 09:10.
		long duration = now.getTime() - ebi.start.getTime();
		if(duration <= rbInfo.confirmationDelay * 60 * 1000) {
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Event delay not expired");
			return(false);
		}
		if(rbInfo.mode == 0 || rbInfo.mode == 2) {
			String cmd;
			if (rbInfo.mode == 0) {
				cmd = "01\u00a4" + rbInfo.configID + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
			} else {
				cmd = "03\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
			}
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Freeing room, sending: " + cmd);
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
			if(response != null && response.result != null) {
				TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Result: " + response.result + " / " + response.error);
				if(response.result.equals("ok") == true) {
					// After a successful free, VAL05 is set to the start text, so later checks
					// treat this event as handled and do not free it again.
					setVar("VAL05", ebi.start.toString());
					return(true);
				}
			}
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Webservice call failed");
		}
		else if(rbInfo.socketUser != null) {
			// Web Socket
			try {
				String cmd = "01\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
				TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Freeing room, sending: " + cmd);
				JSONObject msg = new JSONObject();
				msg.put("cmd", 201);
				msg.put("id", TVPrefs.webDeviceID);
				msg.put("msg", cmd);
				TVLog.i(TAG, "BOOKING sending " + msg.toString());
				rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
				return(true);
			} catch(Exception e) {
				TVLog.i(TAG, "Unable to send socket command: " + e.toString());
			}
		}
		else {
			TVLog.w(TAG, "socketUser is null");
			TVLog.i("TVScriptEngine/rbFreeRoomIfNotConfirmed", "Webservice call failed");
		}
		return(false);
	}

	/**
	 * Web service only: it returns false in socket mode. The room index is found by name, then its
	 * event at date, and TEMPORARY events are skipped. The command carries user and date in the
	 * places where the other free commands put VAL02 and VAL00.
	 */
	public boolean rbFreeSpecificRoom(String room, String date, String user) {
		if(rbInfo == null || rbInfo.mode == 1) {
			return(false);
		}
		if((element instanceof ELDesign) == false) {
			return(false);
		}
		ELDesign design = (ELDesign) element;
		int roomIndex = design.getBDDIndexByName(room);
		if(roomIndex < 0) {
			return(false);
		}
		RoomBookingEventInfo ebi = design.getRBSpecificRoomEventInfo(roomIndex, date);
		if(ebi == null || ebi.eventID.startsWith("TEMPORARY") == true) {
			TVLog.i("TVScriptEngine/rbFreeSpecificRomm", "No event");
			return(false);
		}
		// Needs the exact reply "ok" to return true.
		String cmd = "03\u00a4" + user + "\u00a4" + date + "\u00a403\u00a4" + ebi.eventID;
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
		if(response != null && response.result != null) {
			if(response.result.equals("ok") == true) {
				return (true);
			}
		}
		return(false);
	}

	/**
	 * Frees the current event at once. It returns "true" on success and "EVENT_NOT_VALIDATED" for
	 * temporary ids. It returns "false" when booking, the design or the event is missing, or when
	 * the command fails.
	 */
	public String rbFreeRoomNow() {
		TVLog.i(TAG, "rbFreeRoomNow");
		if(rbInfo != null) {
			if((element instanceof ELDesign) == true) {
				ELDesign design = (ELDesign) element;
				RoomBookingEventInfo ebi = design.getRBActualEventInfo(rbInfo.eventRecordSet);
				if(ebi != null) {
					if (ebi.eventID.startsWith("TEMPORARY") == true) {
						TVLog.w(TAG, "evenID is temporary, can't free room");
						return ("EVENT_NOT_VALIDATED");
					}
					if (rbInfo.mode == 0 || rbInfo.mode == 2) {
						String cmd;
						if (rbInfo.mode == 0) {
							cmd = "01\u00a4" + rbInfo.configID + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
						} else {
							cmd = "03\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
						}
						TVLog.i(TAG, "Freeing room, sending: " + cmd);
						TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
						if (response != null && response.result != null && response.result.equals("ok") == true) {
							if (rbInfo.mode == 0) {
								try {
									Date now = new MyDate();
									// In mode 0 the local copy of the event is cut to end one
									// minute ago, but no earlier than 600 ms after its start. For
									// example, started at 09:00 and freed at 09:30, it now ends at
									// 09:29.
									ebi.end = new MyDate(Math.max(now.getTime() - 60000, ebi.start.getTime() + 600));
									design.createOrModifyRBEvent(rbInfo.eventRecordSet, ebi);
								} catch (Exception e) {
									TVLog.e(TAG, "rbFreeRoomNow Error: " + e.toString());
									e.printStackTrace();
								}
							}
							return ("true");
						}
					} else if (rbInfo.socketUser != null) {
						// Web Socket
						try {
							String cmd = "01\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + ebi.eventID;
							TVLog.i(TAG, "Freeing room, sending: " + cmd);
							JSONObject msg = new JSONObject();
							msg.put("cmd", 201);
							msg.put("id", TVPrefs.webDeviceID);
							msg.put("msg", cmd);
							TVLog.i(TAG, "BOOKING sending " + msg.toString());
							rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
							return("true");
						} catch (Exception e) {
							TVLog.i(TAG, "Unable to send socket command: " + e.toString());
						}
					}
					else {
						TVLog.w(TAG, "socketUser is null");
					}
				} else {
					TVLog.w(TAG, "rbFreeRoom: Unable to find actual event");
				}
			}
		} else {
			TVLog.e(TAG, "rbFreeRoom: Room booking has not been initialized");
		}
		return ("false");
	}

	/**
	 * Like rbFreeRoomNow, but for the given event id, without looking up the current event and
	 * without changing a local copy.
	 */
	public String rbFreeEvent(String eventID) {
		TVLog.i(TAG, "rbFreeRoomNow");
		if(rbInfo != null) {
			if((element instanceof ELDesign) == true) {
				ELDesign design = (ELDesign) element;
				if (rbInfo.mode == 0 || rbInfo.mode == 2) {
					String cmd;
					if (rbInfo.mode == 0) {
						cmd = "01\u00a4" + rbInfo.configID + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + eventID;
					} else {
						cmd = "03\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + eventID;
					}
					TVLog.i(TAG, "Freeing room, sending: " + cmd);
					TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
					if (response != null && response.result != null && response.result.equals("ok") == true) {
						return ("true");
					}
				} else if (rbInfo.socketUser != null) {
					// Web Socket
					try {
						String cmd = "01\u00a4" + TVPrefs.userVariables[2] + "\u00a4" + TVPrefs.userVariables[0] + "\u00a403\u00a4" + eventID;
						TVLog.i(TAG, "Freeing room, sending: " + cmd);
						JSONObject msg = new JSONObject();
						msg.put("cmd", 201);
						msg.put("id", TVPrefs.webDeviceID);
						msg.put("msg", cmd);
						TVLog.i(TAG, "BOOKING sending " + msg.toString());
						rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
						return("true");
					} catch (Exception e) {
						TVLog.i(TAG, "Unable to send socket command: " + e.toString());
					}
				}
				else {
					TVLog.w(TAG, "socketUser is null");
				}
			}
		} else {
			TVLog.e(TAG, "rbFreeRoom: Room booking has not been initialized");
		}
		return ("false");
	}

	/**
	 * Books the room named in VAL00.
	 */
	public boolean rbAddEvent(String start, String end, String description, boolean skipTest) {
		return(rbAddEvent(start, end, TVPrefs.userVariables[0], description, skipTest));
	}

	/**
	 * Asks the root design, not this element, but uses this engine's event record set; returns an
	 * empty string without booking or a root design.
	 */
	public String rbGetNextFreeNiche(String roomID, String searchStart, String stepCount, String startHour, String endHour) {
		if(rbInfo != null) {
			ELDesign parentDesign = getRootDesign();
			if(parentDesign != null) {
				return(parentDesign.getRBNextFreeNiche(rbInfo.eventRecordSet, roomID, searchStart, stepCount, startHour, endHour));
			}
		}
		return("");
	}

	/**
	 * Same pattern as the niche search: the root design answers for this engine's event record
	 * set, and the empty string is returned when either is missing.
	 */
	public String rbGetNextStatusChange(String roomID, String searchStart, String status) {
		if(rbInfo != null) {
			ELDesign parentDesign = getRootDesign();
			if(parentDesign != null) {
				return(parentDesign.getRBNextStatusChange(rbInfo.eventRecordSet, roomID, searchStart, status));
			}
		}
		return("");
	}
	public String rbGetPreviousStatusChange(String roomID, String searchStart, String status) {
		if(rbInfo != null) {
			ELDesign parentDesign = getRootDesign();
			if(parentDesign != null) {
				return(parentDesign.getRBPreviousStatusChange(rbInfo.eventRecordSet, roomID, searchStart, status));
			}
		}
		return("");
	}

	/**
	 * Defaults to true, so without booking info or a design no check runs and the room is reported
	 * free.
	 */
	public boolean rbIsRoomFree(String start, String end, String roomName) {
		boolean ret = true;
		if(rbInfo != null) {
			if((element instanceof ELDesign) == true) {
				ELDesign design = (ELDesign) element;
				ret = design.isRBRoomFree(rbInfo.eventRecordSet, roomName, start, end);
			}
			else {
				TVLog.w("TVScriptEngine/rbIsRoomFree", "element is not a design");
			}
			TVLog.i("TVScriptEngine/rbIsRoomFree", roomName + " from " + start + " to " + end + " in rs " + rbInfo.eventRecordSet + " returns " + ret);
		}
		else {
			TVLog.w("TVScriptEngine/rbIsRoomFree", "rbInfo not initialized");
		}
		return(ret);
	}

	public boolean rbAddEvent(String start, String end, String roomName, String description) {
		return(rbAddEvent(start, end, roomName, description, false));
	}

	/**
	 * Checks that the room is free unless skipTest is set, may set VAL05, converts the times to
	 * the room's time zone, then sends the create command through the web service in modes 0 and 2
	 * or through the socket. In mode 0 a success also adds a local event copy with no id and
	 * confirmed "false". start and end use the dd/MM/yyyy HH:mm format.
	 */
	public boolean rbAddEvent(String start, String end, String roomName, String description, boolean skipTest) {
		TVLog.i("TVScriptEngine/rbAddEvent", "room " + roomName + " from: " + start + " to " + end + " details: " + description);
		if(rbInfo != null) {
			if ((element instanceof ELDesign) == true) {
				ELDesign design = (ELDesign) element;
				if (skipTest == true || design.isRBRoomFree(rbInfo.eventRecordSet, roomName, start, end)) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
					// Set the VAL05 if confirmation is needed
					if (rbInfo.confirmationDelay > 0) {
						Date now = new MyDate();
						Date startDate = null;
						try {
							startDate = sdf.parse(start);
						} catch (Exception e) {
							TVLog.w("TVScriptEngine/rbAddEvent", "rbAddEvent error: " + e.toString());
						}
						TVLog.i("TVScriptEngine/rbAddEvent", "rbAddEvent confirmation date - Event: " + startDate + " - Now: " + now);
						// Sets VAL05 once the start minus the delay is not after now. With a
						// 10-minute delay and a start at 09:00, bookings made from 08:50 on set
						// it.
						if (startDate != null && Math.abs(startDate.getTime() - rbInfo.confirmationDelay * 60 * 1000) <= now.getTime()) {
							TVLog.i("TVScriptEngine/rbAddEvent", "rbAddEvent setting confirm variable to: " + startDate.toString());
							setVar("VAL05", startDate.toString());
						}
					}
					// Looks up the target room by name; its roomID goes into the mode 2 and socket
					// commands, while mode 0 uses configID.
					RoomBookingInfo room = design.getRBRoomInfo(rbInfo.mode, rbInfo.roomRecordSet, rbInfo.eventRecordSet, roomName, 0);
					if (room != null) {
						String roomID = room.roomID;
						// Time zone management
						int roomTimeZoneDiff = design.getRBTimeZoneDiff(rbInfo.eventRecordSet);
						// Both ends are adapted with the room's offset and zone name; the local
						// copy saved in mode 0 still uses the unadapted times.
						String roomTimeZoneName = design.getRBTimeZoneName(rbInfo.eventRecordSet);
						String adaptedStart = TVUtils.adaptBookingDateToTimeZone(start, roomTimeZoneDiff, roomTimeZoneName);
						String adaptedEnd = TVUtils.adaptBookingDateToTimeZone(end, roomTimeZoneDiff, roomTimeZoneName);
						TVLog.i("TVScriptEngine/rbAddEvent", "Final times from " + adaptedStart + " to " + adaptedEnd);
						if (rbInfo.mode == 0 || rbInfo.mode == 2) {
							String cmd;
							if (rbInfo.mode == 0) {
								cmd = "01\u00a4" + rbInfo.configID + "\u00a4" + roomName + "\u00a405\u00a4" + adaptedStart + "\u00a4" + adaptedEnd + "\u00a4" + description;
							} else {
								cmd = "03\u00a4" + roomID + "\u00a4" + roomName + "\u00a405\u00a4" + adaptedStart + "\u00a4" + adaptedEnd + "\u00a4" + description;
							}
							TVLog.i("TVScriptEngine/rbAddEvent", "Room is free or multiple, sending: " + cmd);
							TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", "0", cmd, TVPrefs.webDeviceID);
							if (response != null && response.result != null && response.result.equals("ok") == true) {
								// The local copy is only added after the service answered "ok", so
								// a failed request leaves the record set unchanged.
								if (rbInfo.mode == 0) {
									try {
										Date sd = sdf.parse(start);
										Date ed = sdf.parse(end);
										RoomBookingEventInfo ebi = new RoomBookingEventInfo(sd, ed, null, "false");
										ebi.room_name = roomName;
										ebi.description = description;
										design.createOrModifyRBEvent(rbInfo.eventRecordSet, ebi);
									} catch (Exception e) {
										TVLog.e("TVScriptEngine/rbAddEvent", "rbAddEvent Error: " + e.toString());
										e.printStackTrace();
									}
								}
								return (true);
							}
						} else if (rbInfo.socketUser != null) {
							// Web Socket
							try {
								String cmd = "01\u00a4" + roomID + "\u00a4" + roomName + "\u00a405\u00a4" + adaptedStart + "\u00a4" + adaptedEnd + "\u00a4" + description;
								TVLog.i("TVScriptEngine/rbAddEvent", "Room is free, sending: " + cmd);
								JSONObject msg = new JSONObject();
								msg.put("cmd", 201);
								msg.put("id", TVPrefs.webDeviceID);
								msg.put("msg", cmd);
								TVLog.i("TVScriptEngine/rbAddEvent", "BOOKING sending " + msg.toString());
								rbInfo.socketUser.socketClient.sendCommand(rbInfo.socketUser, msg);
								return(true);
							} catch (Exception e) {
								TVLog.i("TVScriptEngine/rbAddEvent", "Unable to send socket command: " + e.toString());
							}
						}
						else {
							TVLog.w("TVScriptEngine/rbAddEvent", "socketUser is null");
						}
					} else {
						TVLog.i("TVScriptEngine/rbAddEvent", "Unable to get Room Info for " + roomName);
					}
				} else {
					TVLog.i("TVScriptEngine/rbAddEvent", "Room is not free");
				}
			}
		} else {
			TVLog.w("TVScriptEngine/rbAddEvent", "rbInfo is null !");
		}
		return (false);
	}
	/**
	 * Text without an XML declaration is decrypted first. Each unit named dest adds its field
	 * value, joined with |, unless the mask holds any character other than '1' at that unit's
	 * position; units past the end of the mask are always included. For example, mask "101" over
	 * four units a, b, c, d gives a|c|d. A parse failure gives an empty string.
	 */
	public String getListFromXML(String xmlStr, String dest, String field, String mask) {
		boolean b, ret = false;
		if(!xmlStr.contains("<?xml")) {
			xmlStr = TVRSA.decrypt(xmlStr);
		}
		TVXMLReader xml = null;
		try {
			xml = new TVXMLReader(xmlStr);
		} catch (Exception e) { }
		String res = "";
		if(xml != null) {
			xml.setUnitName(dest);
			int i = 0;
			while (xml.selectUnit(i) == true) {
				// Position i in the mask matches the i-th unit, counted from 0.
				b = (i < mask.length()) ? (mask.charAt(i) == '1' ? true : false) : true;
				if (b == true) {
					if (ret == true) {
						res = res + "|";
					} else {
						ret = true;
					}
					res = res + xml.getString(field);
				}
				i++;
			}
		}
		return (res);
	}
	/**
	 * Parses HH:mm and returns the minutes since midnight as text, so "13:45" gives 825. Input
	 * that cannot be parsed gives an empty string.
	 */
	public String getMinsFromTime(String time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Calendar cal = MyCalendar.getInstance();
		try {
			cal.setTime(format.parse(time));
		} catch(Exception e) {
			return("");
		}
		return(Integer.toString(cal.get(Calendar.MINUTE) + 60 * cal.get(Calendar.HOUR_OF_DAY)));
	}
	/**
	 * Success means field v1 equals "1", and field s1 is returned. Otherwise the result is ERROR:
	 * followed by field s2, or by a note that no response came.
	 */
	public String loginMeeting(String meetingName, String meetingPassword) {
		String result;
		if (rbInfo != null) {
			TVLog.i(TAG, "Sending web service command genericMethod1 36 " + meetingName + " " + meetingPassword + " " + rbInfo.idBElt + " 0");
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod1", "36", meetingName, meetingPassword, rbInfo.idBElt, "0");
			TVLog.i(TAG, "Parsing response " + response);
			// A null response is checked first, so getField is only called on a real response.
			if (response == null || "1".equals(response.getField("v1", "0")) == false) {
				result = "ERROR:" + (response != null ? response.getField("s2", "UNKNOWN") : "No response from WebService");
			}
			else {
				result = "";
				String tmp = response.getField("s1", "");
				if(tmp != null) {
					result = tmp + "";
				}
			}
		} else {
			result = "ERROR:Booking not initialized";
		}
		TVLog.i(TAG, "loginMeeting result: " + result);
		return (result);
	}
	/**
	 * Same request and reply handling as loginMeeting, with "1" in the option position and the
	 * search term added.
	 */
	public String searchMeeting(String firstName, String lastName, String searchTerm) {
		String result;
		if (rbInfo != null) {
			TVLog.i(TAG, "searchMeeting\n" + firstName + "\n" + lastName + "\n" + searchTerm);
			TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod1", "36", firstName, lastName, rbInfo.idBElt, "1", searchTerm);
			if (response == null || "1".equals(response.getField("v1", "0")) == false) {
				result = "ERROR:" + (response != null ? response.getField("s2", "UNKNOWN") : "No response from WebService");
			}
			else {
				result = "";
				String tmp = response.getField("s1", "");
				if(tmp != null) {
					result = tmp + "";
				}
			}
		} else {
			result = "ERROR:Booking not initialized";
		}
		TVLog.i(TAG, "searchMeeting result: " + result);
		return (result);
	}
	/**
	 * Checks that the VAL00 room is free on the root design from date+start to date+end. It then
	 * sends the meeting with start and end as minutes since midnight, the date and the room's
	 * realRoomID, so a start of "09:30" is sent as 570.
	 */
	public String createMeeting(String nom, String prenom, String name, String description, String participants,
			String doc1, String start, String end, String date) {
		String result;
		if (rbInfo != null) {
			ELDesign parentDesign = getRootDesign();
			if(parentDesign != null) {
				// Range check
				String roomName = TVPrefs.userVariables[0];
				// An occupied room stops here with an error text and nothing is sent.
				if(parentDesign.isRBRoomFree(rbInfo.eventRecordSet, roomName,date + " " + start, date + " " + end) == false) {
					result = "ERROR:This room is occupied during the selected period.";
				} else {
					String s = getMinsFromTime(start), e = getMinsFromTime(end);
					TVLog.i(TAG, "createMeeting\n" + nom + "\n" + prenom + "\n" + name + "\n" + description + "\n" + participants + "\n" + doc1 + "\n" + start + " (" + s + ")\n" + end + " ("+e + ")\n" + date);
					Date d = new MyDate();
					// The date is parsed as dd/MM/yyyy; if that fails, the fresh MyDate made just
					// above is sent instead.
					try {
						d = new SimpleDateFormat("dd/MM/yyyy").parse(date);
					} catch (Exception ee) { /* Ignore */ }
					TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
							"genericMethod1", "36", nom, prenom, rbInfo.idBElt, "2", name, description,
							participants, doc1, s, e,
							TVUtils.formatDateTime(d), rbInfo.realRoomID
					);
					if (response == null || "1".equals(response.getField("v1", "0")) == false) {
						result = "ERROR:" + (response != null ? response.getField("s2", "UNKNOWN") : "No response from WebService");
					} else {
						result ="";
						String tmp = response.getField("s1", "");
						if(tmp != null) {
							result = tmp + "";
						}
					}
				}
			} else {
				result = "ERROR:Booking not initialized";
			}
		} else {
			result = "ERROR:Booking not initialized";
		}
		TVLog.i(TAG, "createMeeting result: " + result);
		return (result);
	}
	/**
	 * True only when the result is exactly lowercase "ok".
	 */
	public boolean sendCommand1(String idCmd, String bddField) {
		boolean ret = false;
		TVLog.i(TAG, "sendCommand1("+idCmd+", "+bddField+", "+TVPrefs.webDeviceID+")");
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("sendCommand1", idCmd, bddField, TVPrefs.webDeviceID);
		if ((response != null) && ("ok".equals(response.result) == true)) { ret = true; }
		return (ret);
	}
	/**
	 * Returns the raw result of genericMethod with code "47", or the empty string when there is no
	 * response.
	 */
	public String requestUserFromPin(String pin) {
		String res = "";
		TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "47", pin, "0", "", "");
		if(response != null) {
			res = response.result;
		}
		return(res);
	}
    /**
     * Unlike sendCommand1, this needs an uppercase "OK" result and an empty or null error.
     */
    public boolean sendGenericMethod(String methodId, String arg1, String arg2, String arg3, String arg4) {
        boolean ret = false;
        TVToolsResponse response = TVPrefs.mainActivity.sendServiceCommand(
                "genericMethod", methodId, arg1, arg2, arg3, arg4);
        TVLog.i("TVScriptEngine/sendGenericMethod", "genericMethod " + methodId + " " + arg1 + " " + arg2 + " " + arg3 + " " + arg4 + "\n" + (response != null ? response.result + " - " + response.error : "null"));
        if ((response != null) && ("OK".equals(response.result) == true && (response.error == null || response.error.isEmpty()))) {
            ret = true;
        }
        return (ret);
    }
}
