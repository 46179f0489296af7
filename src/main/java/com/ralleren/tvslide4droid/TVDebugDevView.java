/*
 * Overlay text view that, while attached to a window, refreshes once per second with device,
 * version, network, memory, thread, open-file and playlist diagnostics, followed by an accumulated
 * developer log. The setup in init installs a touch listener that moves the view by changing its
 * margins, resizes it from the bottom-right corner and clicks it from the top-right corner; the
 * click removes it from a FrameLayout parent and clears the ShowDevInfo setting. Attaching
 * schedules a timer task that builds the text off the UI thread and posts it back through the main
 * activity. Detaching cancels that timer and creates a new one.
 */
package com.ralleren.tvslide4droid;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Debug;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TVDebugDevView extends androidx.appcompat.widget.AppCompatTextView {
	private Context context;
	/**
	 * Replaced with a fresh instance on detach so that a later attach can schedule again.
	 */
	Timer drawTimer = new Timer("DebugView Timer");
	private static final String TAG = "TVDebugDevView";
	/**
	 * Reference to the outer view for use inside the anonymous listeners and runnables.
	 */
	private TVDebugDevView thisView = this;
	Paint paint = new Paint();
	/**
	 * Current left and top margins, updated while dragging.
	 */
	int x = 10;
	int y = 10;
	/**
	 * Incremented and decremented by myDisplayTask around each refresh, and shown on the second
	 * line of the text.
	 */
	private int timerInstance = 0;
	/**
	 * Built on the first refresh and reused after that.
	 */
	String versionText = "";

	/**
	 * Static, so lines added through addDevLog are shared by every instance and shown in full
	 * below the diagnostics; nothing here shortens it.
	 */
	static String devLog = "";

	public TVDebugDevView(Context context) {
		super(context);
		this.context = context;
		setContentDescription("TVDebugDevView");
		init();
	}

	//Class Init
	private void init () {
		TVUtils.getPhysicalDisplaySize();
		TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(
				TVBaseLayout.LayoutParams.WRAP_CONTENT,
				TVBaseLayout.LayoutParams.WRAP_CONTENT);

		setFocusable(false);

		//Set margins
		params.setMargins(x,y,10,10);
		setPadding(10, 10, 10, 10);
		setLayoutParams(params);

		setTextColor(Color.WHITE);
		setBackgroundColor(Color.argb(128, 64, 64, 64));
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getPhysicalTextSize(14));
		setTypeface(Typeface.create("monospace", Typeface.BOLD));

		setOnTouchListener(new OnTouchListener() {
			private int _xDelta;
			private int _yDelta;
			private boolean resizeMode = false;
			private int oldX;
			private int oldY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				// Masking strips the pointer index bits so multi-touch events still match the
				// action constants.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						resizeMode = false; //always reset mode on action_down
						// get the layout params of the View
						TVBaseLayout.LayoutParams lParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
						// Offset of the touch from the view's left margin in screen coordinates;
						// moves keep this offset so the view follows the finger without jumping.
						_xDelta = X - lParams.leftMargin; // check with left margin
						_yDelta = Y - lParams.topMargin;  // check with top margin
						oldX = X;
						oldY = Y;
						// click if pressed in the top right corner
						if (view.getWidth() - _xDelta < view.getWidth()/6 && _yDelta < view.getHeight()/6) {
							view.performClick();
						}
						// resize mode if pressed in the bottom right corner
						if (view.getWidth() - _xDelta < view.getWidth()/6 && view.getHeight() - _yDelta < view.getHeight()/6) {
							resizeMode = true;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						// ACTION_UP is handled like a move so the last position is applied.
						if (!resizeMode) { // normal mode
							TVBaseLayout.LayoutParams layoutParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
							x = X - _xDelta;
							y = Y - _yDelta;
							layoutParams.leftMargin = x;
							layoutParams.topMargin = y;
							layoutParams.rightMargin = -250;
							layoutParams.bottomMargin = -250;
							view.setLayoutParams(layoutParams);
						} else { // resize mode
							TVBaseLayout.LayoutParams layoutParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
							// Deltas come from the previous event, not from the down position,
							// because oldX and oldY are updated after each resize step.
							int deltaX = (X - oldX);
							int deltaY = (Y - oldY);
							TVLog.i(TAG, "X= "+deltaX + " Y="+deltaY);
							// Size never goes below 100 pixels in either direction; a 120-wide
							// view dragged 50 to the left becomes 100, not 70.
							layoutParams.width = Math.max(100, view.getWidth() + deltaX);
							layoutParams.height = Math.max(100, view.getHeight() + deltaY);
							view.setLayoutParams(layoutParams);
							oldX = X;
							oldY = Y;
						}
						break;
				}
				return true;
			}
		});

		//Click handler to close the layer
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a FrameLayout parent has the view removed; the setting is cleared in either
				// case.
				ViewParent vg = getParent();
				if (vg instanceof FrameLayout) {
					((FrameLayout) vg).removeView(thisView);
				}
				//Change ini file
				TVPrefs.removeIniNode("System", "ShowDevInfo");
				// Clears both the stored ini entry and the in-memory flag.
				TVPrefs.showDevInfo = false;
			}
		});
	} //End of Class Init


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		//Draw debug info periodically
		TVLog.i(TAG, "Starting debug var display timer");
		// The first run starts at once, then repeats every 1000 ms on the timer's background
		// thread.
		drawTimer.schedule(new myDisplayTask(),0,1000);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		//Stop drawing debug info
		TVLog.i(TAG, "Stopping debug display timer");
		drawTimer.cancel();
		// A cancelled Timer throws on any further schedule call, so a new one is needed for the
		// next attach.
		drawTimer = new Timer("DebugView Timer");
		super.onDetachedFromWindow();
	}

	public static void addDevLog (String str) {
		// Each call appends one line.
		devLog += str + "\n";
	}

	private String formatFloat2 (float v) {
		// Uses the default locale, so the decimal separator follows the device settings.
		return  String.format("%.2f", v);
	}

	private void populateDevDebug () {
		//Static var for program version
		if (versionText.isEmpty()) {
			long baseStamp = 1768321368333L;
			MyDate compileTs = new MyDate(baseStamp);

			try {
				// A failure here is logged and leaves the version part incomplete, while the date
				// is still added.
				versionText += "V"+this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
				versionText += " ("+this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode+")";
			} catch (Exception e){
				TVLog.e(TAG, e.toString());
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM-HH:mm:ss", Locale.ENGLISH);
			// The fixed stamp is formatted as day/month-hours:minutes:seconds.
			versionText += " ("+sdf2.format(compileTs)+")";
		}

		ActivityManager actManager;
		ActivityManager.MemoryInfo memInfo;
		actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		// Divisor that turns byte counts into mebibytes.
		float m = 1024*1024;
		float memTotal = memInfo.totalMem/m;
		// System-wide used memory is the total minus the available amount.
		float memUsed = memTotal - (memInfo.availMem/m);

		float dynHeapSize = (float)Runtime.getRuntime().totalMemory()/m;
		// Allocated Java heap is the heap currently reserved minus its free part.
		float dynHeapAlloc = (float)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/m;
		float dynHeapMax = (float)Runtime.getRuntime().maxMemory()/m;

		float nativeHeapAlloc = (float)Debug.getNativeHeapAllocatedSize()/m;
		float nativeHeapSize = (float)Debug.getNativeHeapSize()/m;

		int largeHeapSize = actManager.getLargeMemoryClass();
		int heapSize = actManager.getMemoryClass();



		// Stays null if listing the threads fails, which drops the thread count from the text.
		Map<Thread, StackTraceElement[]> st = null;
		try {
			st = Thread.getAllStackTraces();
		} catch (Throwable e) { //Ignore
		}

		String fOpen = TVUtils.getFilesOpen(TVUtils.getPID());

		String data = "";
		data += TVPrefs.deviceName + " - " + versionText + " - " + TVPrefs.deviceID + " - " + TVPrefs.webDeviceID + "\n";
		data += TVUtils.getIPAddress(true, false) + " - " + TVUtils.getServerRoot() + " - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new MyDate()) + " (" + timerInstance + ")\n";
		data += "H: " + formatFloat2(dynHeapAlloc) + "/" + formatFloat2(dynHeapSize) + "/" + formatFloat2(dynHeapMax) + " (" + heapSize + "-" + largeHeapSize + ") - NH: " + formatFloat2(nativeHeapAlloc) + "/" + formatFloat2(nativeHeapSize) +
				" - M: " + formatFloat2(memUsed)  + "/" + formatFloat2(memTotal) + (st != null ? " - T: " + st.size() : "") + " - F:" + fOpen + "\n";
		data += TVPrefs.remoteRoot + "\n";


		// Everything below depends on the main activity's base list manager; without it only a
		// notice and the dev log are shown.
		TVPlayListManager pl = TVPrefs.mainActivity.baseListManager;
		if (pl != null) {
			TVPlayList pla = pl.getActualList(true, true);
			ELBase e = pl.getCurrentlyPlayedElement();
			pl.getPosition();
			ELBase playedElement = null;

			//Get the played element if element is a playlist
			if (e instanceof ELDynamicPlayList) {
				playedElement = ((ELDynamicPlayList)e).getPlayedElement();
			}

			if (pla != null) {
				data += pla.getName() + " from " + String.format("%02d:%02d", pla.getStartHour(), pla.getStartMinute()) + " to " + String.format("%02d:%02d", pla.getEndHour(), pla.getEndMinute()) + "\n";
				data += e != null ? e.getInfo() + "\n" : "";
				data += "\n";
			} else { //no playlist
				// No current list is shown as PAUSED.
				data += "PAUSED\n\n";
			}

			//Client socket info
			String clientSockInfo = TVPrefs.mainActivity.getSocketClientInfo();
			if (clientSockInfo != null && !clientSockInfo.isEmpty()) {
				data += clientSockInfo;
			}
			//Server socket info
			String serverSockInfo = TVPrefs.mainActivity.getSocketServerInfo();
			if (serverSockInfo != null && !serverSockInfo.isEmpty()) {
				data += serverSockInfo;
			}

			//User vars
			data += "USER VARIABLES\n";
			for (int i = 0; i < TVPrefs.userVariables.length; i++) {
				if (TVPrefs.userVariables[i] != null && !TVPrefs.userVariables[i].isEmpty()) {
					data += "VAR["+String.format("%02d", i)+"] = " + TVPrefs.userVariables[i] + "\n";
				}
			}

			//script vars
			String scriptVars = "";
			HashMap<String, String> vars = TVPrefs.getVariables();
			List<String> keys = new ArrayList<>(vars.keySet());
			// Keys are sorted so the listing order stays the same between refreshes.
			Collections.sort(keys);
			for (int i=0; i<keys.size();i++) {
				String key = keys.get(i);
				scriptVars += key + " = " + vars.get(key) + "\n";
			}
			if (!scriptVars.isEmpty()) {
				data += "\nSCRIPT VARIABLES\n" + scriptVars;
			}

			//widget vars
			Vector<Dialog> dialogs = TVUtils.getDialogs();
			// The loop first handles the base list's element, then each dialog in turn; starting
			// at -1 makes the first increment select dialog 0.
			int dialogIdx = -1;
			do {
				if (playedElement != null) {
					e = playedElement; //Use the element played by the dynamic play list
				}
				if (e instanceof ELDesign) {
					ELDesign ed = (ELDesign) e;
					if (ed.parserParams != null) {
						String widgetVars = "";
						for (int i = 0; i < ed.parserParams.widgetVariables.length; i++) {
							if (ed.parserParams.widgetVariables[i] != null && !ed.parserParams.widgetVariables[i].isEmpty()) {
								widgetVars += "WID[" + String.format("%02d", i) + "] = " + ed.parserParams.widgetVariables[i] + "\n";
							}
						}
						if (!widgetVars.isEmpty()) {
							data += "\nWIDGET VARIABLES\n" + widgetVars;
						}
					}
				}
				dialogIdx++;
				//Dialog play list test
				Dialog dialog = dialogs != null && dialogIdx < dialogs.size() ? dialogs.get(dialogIdx) : null;
				// Only ImmersiveDialog playlists are read; any other dialog type also ends the
				// loop, so later dialogs are not visited.
				TVPlayList dPl = dialog instanceof ImmersiveDialog ? ((ImmersiveDialog) dialog).getPlayList() : null;
				if (dPl != null) {
					playedElement = null;
					e = dPl.getActualElement();
					if (e instanceof ELDynamicPlayList) {
						playedElement = ((ELDynamicPlayList)e).getPlayedElement();
					}
				} else {
					e = null; // Exit condition
				}
			} while (e != null);
		} else {
			// Replaces rather than appends, so the header lines built above are dropped in this
			// case.
			data = "\nNO BASE LIST MANAGER";
		}

		//Remove all newlines from end
		while (data.endsWith("\n")) {
			data = data.substring(0, data.length()-1);
		}

		//Add dev log
		data += "\n\nDEV LOG\n" + devLog;

		final String finalText = data;
		// The text is built on the timer thread but must be set on the UI thread.
		TVPrefs.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thisView.setText(finalText);
			}
		});
	}


	// Local timer runner class for debug display
	class myDisplayTask extends TimerTask {
		/**
		 * Set while populateDevDebug runs for this task.
		 */
		private boolean inTimer = false;
		@Override
		public void run()
		{
			if (!inTimer) {
				timerInstance++; //increase timer instance counter
				inTimer = true;
				populateDevDebug(); //Populate view data
			}
			timerInstance--; //decrease timer instance counter
			inTimer = false;
		}
	}
}
