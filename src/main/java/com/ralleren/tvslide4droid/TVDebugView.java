/*
 * Shows a draggable, resizable overlay that periodically lists diagnostic information about the
 * device, the app, video playback, networking, playlists and recent errors. Attaching the view
 * starts a timer, and each tick calls drawDebugInfo, which builds the text with getDebugInfo off
 * the UI thread and posts only the setText to the UI thread. Tapping the top-right corner removes
 * the overlay and its companion settings button from the base layout. That removal triggers
 * onDetachedFromWindow, which cancels the timer and notifies the callback. The version header and
 * the LibVLC version are cached in static fields after the first call, and so is the
 * network-traffic sample.
 */
package com.ralleren.tvslide4droid;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralleren.tvslide4droid.setup.DeviceConfigurator;
import com.ralleren.tvslide4droid.util.AdminUtils;
import com.ralleren.tvslide4droid.util.VideoUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.LibVLC;

public class TVDebugView extends AppCompatTextView {
	private static final String TAG = "TVDebugView";
	private TVSlideActivity appContext;
	private FrameLayout baseLayout;
	/**
	 * Always the same object as this; it is the view the click listener removes from baseLayout.
	 */
	private TVDebugView thisView;
	/**
	 * A negative value marks that no traffic sample has been taken yet, so the first
	 * getNetworkTraffic call reports zero rates. Like lastRX and lastTX it is static, so all
	 * instances share one sample.
	 */
	private static long lastTrafficTime = -1;
	private static long lastRX;
	private static long lastTX;
	/**
	 * Added to baseLayout by init and removed together with this view by the click listener; null
	 * once removed.
	 */
	private Button adminButton = null;
	Timer drawTimer = new Timer("DebugView Timer");
	Paint paint = null;
	private TVDebugViewCallback callback = null;
	/**
	 * Set while drawDebugInfo is building text, so an overlapping call returns at once instead of
	 * building a second copy. Guarded by drawDebugSync.
	 */
	private Boolean inDrawDebug = false;
	private final Object drawDebugSync = new Object();
	/**
	 * Built once per process by getDebugInfo and reused on later calls, so the root, phone and
	 * charging lines it contains reflect the state at the first call only.
	 */
	public static String versionText;
	public static String versionVLC;
	
	static final String noNetError = "WARNING: NO NETWORK CONNECTION DETECTED!\n";
	static final String netOk = "Network connection active";
	
	/**
	 * Only records thisView; the three-argument constructor is the one that sets the context,
	 * layout and callback and runs init.
	 */
	public TVDebugView(Context c) {
		super(c);
		thisView = this;
	}
	
	public TVDebugView(Context c, FrameLayout b, TVDebugViewCallback callback) {
		this(c);
		
		setContentDescription("TVDebugView");
		
		// The context must be a TVSlideActivity or this cast throws ClassCastException; its
		// runOnUiThread and baseListManager are used on every refresh.
		appContext = (TVSlideActivity)c;
		baseLayout = b;
		this.callback = callback;
		init();
	}

	private void init() {
		// The overlay starts one third of the physical display width wide, with its height
		// following the text, at the saved debugX/debugY position.
		TVBaseLayout.LayoutParams layParams = new TVBaseLayout.LayoutParams(TVUtils.getPhysicalDisplaySize().x / 3, TVBaseLayout.LayoutParams.WRAP_CONTENT);
		layParams.setMargins(TVPrefs.debugX, TVPrefs.debugY, 10, 10);
		setPadding(10, 10, 10, 10);
		this.setLayoutParams(layParams);
		this.setTextColor(Color.WHITE);
		this.setBackgroundColor(Color.argb(128, 64, 64, 64));
		
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getPhysicalTextSize(14));
		this.setTypeface(Typeface.create("monospace", Typeface.BOLD));

		// The listener returns true for every event, so the view's own touch handling never runs:
		// a plain tap does not raise click or long-click. The click listener is reached only
		// through performClick in the top-right corner.
		this.setOnTouchListener(new OnTouchListener() {
			   private int _xDelta;
			   private int oldX;
			   private int oldY;
			   private int _yDelta;
			   private boolean resizeMode = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
			    final int X = (int) event.getRawX();
			    final int Y = (int) event.getRawY();
			    switch (event.getAction() & MotionEvent.ACTION_MASK) {
			    	case MotionEvent.ACTION_DOWN:
			    		resizeMode = false;
			    		TVBaseLayout.LayoutParams lParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
			    		// The deltas are the touch offset from the view's left and top margins, so
			    		// while dragging the grabbed point stays under the finger (margin = raw
			    		// position − delta).
			    		_xDelta = X - lParams.leftMargin;
			    		_yDelta = Y - lParams.topMargin;
			    		oldX = X;
			    		oldY = Y;
			    		
			    		// Touch in the top right corner closes the view
			    		if(view.getWidth() - _xDelta < view.getWidth() / 6 &&
			    		   _yDelta < view.getHeight() / 6) {
			    			view.performClick();
			    		}
			    		
			    		// Touch in the bottom right corner starts resizing
			    		if(view.getWidth() - _xDelta < view.getWidth() / 6 &&
			    		   view.getHeight() - _yDelta < view.getHeight() / 6) {
			    			resizeMode = true;
			    			break;
			    		}
			    		break;
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_MOVE:
			    		// A drag moves the view on every MOVE, but the new position is persisted
			    		// only on UP, so intermediate positions are not written to the ini file.
			    		if(!resizeMode) {
			    			lParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
			    			TVPrefs.debugX = X - _xDelta; 
			    			TVPrefs.debugY = Y - _yDelta;
			    			lParams.leftMargin = TVPrefs.debugX;
			    			lParams.topMargin = TVPrefs.debugY;
			    			lParams.rightMargin = -250;
			    			lParams.bottomMargin = -250;
			    			view.setLayoutParams(lParams);
			    			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			    				TVPrefs.setIniNode("System", "DebugX", String.valueOf(TVPrefs.debugX), false);
			    				TVPrefs.setIniNode("System", "DebugY", String.valueOf(TVPrefs.debugY), true);
			    			}
			    		} else {
			    			lParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
			    			// The deltas are measured from the previous event because oldX/oldY
			    			// are updated below, so each MOVE grows the view incrementally. For
			    			// example, width 400 and a 30 px move to the right give 430.
			    			int x = X - oldX;
			    			int y = Y - oldY;
			    			TVLog.i(TAG, "X= " + x + " Y=" + y);
			    			// The size never drops below 100 px in either direction, however far
			    			// the finger moves up or left.
			    			lParams.width = Math.max(100, view.getWidth() + x);
			    			lParams.height = Math.max(100, view.getHeight() + y);
			    			view.setLayoutParams(lParams);
			    			oldX = X;
			    			oldY = Y;
			    		}
			    		break;
			    }
			    return true;
			}
		});

		// Opens the device configuration dialog. Because the touch listener consumes all touches,
		// this fires only through non-touch input.
		this.setOnLongClickListener(view -> {
			DeviceConfigurator.configDialog(false, false);
			return true;
		});

		// Removing the view detaches it from the window, which in turn stops the timer and calls
		// callback.onClose. Debug mode is then reset to 0 and system UI visibility is restored.
		setOnClickListener(view -> {
			if(adminButton != null) {
				baseLayout.removeView(adminButton);
				adminButton = null;
			}
			baseLayout.removeView(thisView);
			TVPrefs.setDebugMode(0);
			TVUtils.setUIVisibility(TVPrefs.mainActivity.getWindow().getDecorView(), TVPrefs.mainActivity.interactiveView);
		});

		
		TVBaseLayout.LayoutParams buttonParams = new TVBaseLayout.LayoutParams(
			TVBaseLayout.LayoutParams.WRAP_CONTENT,
			TVBaseLayout.LayoutParams.WRAP_CONTENT);
		
		// The large bottom margin keeps the button 100 px above the bottom edge of the parent, at
		// the bottom right.
		buttonParams.setMargins(10, 10, 10, 100);

		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		adminButton = new Button(appContext);
		adminButton.setAlpha(0.5f);
		adminButton.setText("SETTINGS");
		adminButton.setLayoutParams(buttonParams);

		adminButton.setOnClickListener(view -> AdminUtils.askAdminPassWord(0));

		// Not focusable, so remote or D-pad navigation does not land on the button; it is reached
		// only by touch.
		adminButton.setFocusable(false);
		adminButton.setFocusableInTouchMode(false);
		baseLayout.addView(adminButton);

		setDrawingCacheEnabled(false);
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TVLog.i(TAG, "Starting debug display timer");
		// Refreshes start immediately and repeat every debugRefreshRate ms on the timer's own
		// thread. A java.util.Timer that has been cancelled rejects new tasks, so attaching the
		// same instance again after a detach would throw IllegalStateException here.
		drawTimer.schedule(new myDisplayTask(), 0, TVPrefs.debugRefreshRate);
	}

	@Override
	protected void onDetachedFromWindow() {
		TVLog.i(TAG, "Stopping debug display timer");
		// Cancelling the timer stops any further ticks. A tick that is already running still
		// finishes and may post one more setText.
		drawTimer.cancel();

		if(callback != null) {
			callback.onClose();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Returns receive and transmit rates as bytes per millisecond since the previous call. For
	 * example, 500000 new RX bytes over 1000 ms gives "RX:500.00". The interval covers everything
	 * since the last sample, including refreshes that skipped this call because there was no
	 * network.
	 */
	static String getNetworkTraffic() {
		long rxBytes;
		long txBytes;
		float rxTraffic = 0;
		float txTraffic = 0;
		
		long currentTime = System.currentTimeMillis();
		rxBytes = TrafficStats.getTotalRxBytes();
		txBytes = TrafficStats.getTotalTxBytes();
		
		// The first call only stores a baseline, so both rates are 0.00.
		if(lastTrafficTime >= 0) {
			rxTraffic = ((float) (rxBytes - lastRX)) / ((float)(currentTime - lastTrafficTime)); 
			txTraffic = ((float) (txBytes - lastTX)) / ((float)(currentTime - lastTrafficTime)); 
		}
		
		lastTrafficTime = currentTime;
		lastRX = rxBytes;
		lastTX = txBytes;
		
		return String.format(Locale.ENGLISH, "RX:%.2f/TX:%.2f", rxTraffic, txTraffic);
	}

	/**
	 * Builds the full multi-line report as one string. It does blocking work such as remote path
	 * checks and file queries, so it is called from the timer thread rather than the UI thread.
	 * When detailed is true it adds GPU, display metrics, luminosity, full external storage, the
	 * NTP server and extra playlist lines; the overlay passes false.
	 */
	public static String getDebugInfo(TVSlideActivity appContext, boolean detailed) {
		String debugText;
		TVLog.i(TAG, "Updating debug info");

		// Everything up to the closing brace of this block is computed only while versionText is
		// null.
		if(versionText == null) {
			TVLog.i(TAG, "Generating version text");
			versionText = "TVSlide4Droid ";

			try {
				versionText += "version " + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName +
							   " (" +
							   appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode +
							   ")";
			} catch (Exception e) {
				TVLog.e(TAG, e.toString());
			}

			try {
				// Build timestamp
				MyDate d = new MyDate(1768321368333L);
				versionText += " build time " + new SimpleDateFormat("dd/MM-HH:mm:ss", Locale.ENGLISH).format(d);
			} catch (Exception e) {
				TVLog.e(TAG, e.toString());
			}
			versionText += "\n";

			// A missing package throws from getPackageInfo, and the catch turns that into a "not
			// installed" text.
			try {
				versionText += "TVLauncher version " + appContext.getPackageManager().getPackageInfo("com.ralleren.tvlauncher", 0).versionName;
			} catch (Exception e) {
				versionText += "TVLauncher not installed";
			}

			try {
				versionText += " - TVService version " + appContext.getPackageManager().getPackageInfo("com.ralleren.tvservice", 0).versionName;
			} catch (Exception e) {
				versionText += " - TVService not installed";
			}

			versionText += "\n";

			versionText += "Hardware Model: " + android.os.Build.MODEL + " - Hardware: " + android.os.Build.HARDWARE + " - Product: " + android.os.Build.PRODUCT + " - Brand: " + android.os.Build.BRAND + " - Display: " + android.os.Build.DISPLAY + "\n";

			UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);

			versionText += "Android" +
						   ((uiModeManager != null) && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ?
								   " TV" : "") + " version " + Build.VERSION.RELEASE;

			versionText += " \"";
			// Finds the release name by comparing every public field of VERSION_CODES with
			// SDK_INT. The object passed to getInt is ignored for static fields. A failed read
			// leaves -1, which never matches. If several names share the SDK value, they are all
			// concatenated.
			for (Field f : Build.VERSION_CODES.class.getFields()) {
				String name = f.getName();
				int value = -1;
				try {
					value = f.getInt(new Object());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				if(value == Build.VERSION.SDK_INT) {
					versionText += name;
				}
			}

			versionText += "\" (sdk " + Build.VERSION.SDK_INT + ")";

			String vm = System.getProperty("java.vm.version");
			if(vm != null) {
				// ART reports a VM version starting with "2", while Dalvik reports 1.x.
				if(vm.startsWith("2")) {
					versionText += " runtime ART";
				} else {
					versionText += " runtime DALVIK";
				}
			}

			versionText += "\n";

			if(TVUtils.isRooted()) {
				versionText += "Device is rooted, is";
			} else {
				versionText += "Device is NOT rooted, is";
			}

			versionText += (TVUtils.isPhone(appContext) ? " a phone, is" : " NOT a phone, is");
			versionText += (TVUtils.isCharging(appContext) ? " charging\n" : " on battery\n");
		}

		debugText = versionText;

		TVLog.i(TAG, "Getting CPU info");
		debugText += "Cores: " + (Runtime.getRuntime().availableProcessors())
				+ " - Temps (°C): " +
				TVCPUUtils.getALlSystemTemperaturesString()
				+ "\n";

		int pid = TVUtils.getPID();
		String fileHandles = TVUtils.getFilesOpen(pid);

		Map<Thread, StackTraceElement[]> m;
		m = null;
		// getAllStackTraces may throw, for example SecurityException; m then stays null and the
		// thread count is left out of the line.
		try {
			m = Thread.getAllStackTraces();
		} catch (Throwable ignored) {
		}

		debugText += "PID: " + pid + " - " + "Files open: " + fileHandles +
				((m != null) ? " - Threads: " + m.size() : "") +
				"\n";

		TVLog.i(TAG, "Getting graphics info");

		if(TVUtils.isQuitting) {
			debugText += "Device about to shutdown\n";
		}

		if(detailed) {
			if(!TVPrefs.glRenderer.isEmpty()) {
				debugText += "GPU: " +
						TVPrefs.glRenderer +
						" (" + TVPrefs.glVersion + ")" +
						"(" + TVPrefs.glVendor + ") - " +
						TVPrefs.glExtensions + "\n";
			}
		}

		Point realDisplaySize = TVUtils.getRealDisplaySize(detailed);
		Point physicalDisplaySize = TVUtils.getPhysicalDisplaySize(detailed);

		debugText += "Screen resolution: " + physicalDisplaySize.x + "x" + physicalDisplaySize.y;

		// The offset is shown only when non-zero, and the virtual size only when the real size
		// differs from the physical size.
		if((TVPrefs.offsetX != 0) || (TVPrefs.offsetY != 0)) {
			debugText += " off. " + TVPrefs.offsetX + "x" + TVPrefs.offsetY;
		}

		if(realDisplaySize.x != physicalDisplaySize.x || realDisplaySize.y != physicalDisplaySize.y) {
			debugText += " virt. " + realDisplaySize.x + "x" + realDisplaySize.y;
		}

		DisplayMetrics d = TVPrefs.mainActivity.getResources().getDisplayMetrics();
		float fontScale = TVPrefs.mainActivity.getResources().getConfiguration().fontScale;
		TVBaseLayout tvBaseLayout = TVPrefs.mainActivity.baseLayout;
		View mainView = null;
		if(tvBaseLayout != null) {
			// Child 0 of the base layout is taken as the main view; its size ends the display
			// line, and the size is omitted if the view is missing.
			try {
				mainView = tvBaseLayout.getChildAt(0);
			} catch (Exception e) {
			}
		}

		debugText += " (" + TVUtils.getAspectRatio(realDisplaySize) +
					 ") " +
					 (detailed ? d.toString() + " fonts " + fontScale : "") +
					 (detailed ? " Lum.: " + TVUtils.getScreenLuminosity(appContext) : "") +
					 " " + TVUtils.getScreenState() +
					 " (" + TVPrefs.mainActivity.getScreenStatusInfo() + ") " +
					 (TVUtils.isInForeground("com.ralleren.tvslide4droid") ? "FOREGROUND" : "BACKGROUND") +
					 " " + (mainView != null ? mainView.getWidth() + "x" + mainView.getHeight() : "") +
					 "\n";

		String bluetooth = TVUtils.getBluetoothStatus();
		debugText += TVUtils.getAudioInfo() + (bluetooth != null ? " - " + "Bluetooth: " + bluetooth : "") + "\n";

		// Render mode 0 reports the player chosen by the USE_LIBVLC flag, mode 1 reports the
		// TextureView player by video API code, and any other mode is reported as the OpenGL path.
		if(TVPrefs.videoRenderMode == 0) {
			if(TVPrefs.USE_LIBVLC) {
				// A LibVLC instance is created once only to read the library version, released at
				// once, and the version is cached in versionVLC.
				if(versionVLC == null) {
					LibVLC vlc = new LibVLC(appContext);
					versionVLC = LibVLC.version();
					vlc.release();
				}
				debugText += "Using LIBVLC version " + versionVLC + " for video playback\n";
			} else {
				debugText += "Exoplayer version 2.19.1 (AT) - " +
				"files: " + (TVPrefs.USE_EXOPLAYER ? "on" : "off") + " - " +
				"streams: " + (TVPrefs.ONLY_EXOPLAYER ? "on" : "off") +
				"\n";
			}
		} else if(TVPrefs.videoRenderMode == 1) {
			if(VideoUtils.getVideoAPI() == 4) {
				debugText += "Using LibVLC on a TextureView for video playback\n";
			} else if(VideoUtils.getVideoAPI() == 1) {
				debugText += "Using ExoPlayer on a TextureView for video playback\n";
			} else {
				debugText += "Using MediaPlayer on a TextureView for video playback\n";
			}
		} else {
			debugText += "Using ExoPlayer on an OpenGL view for video playback\n";
		}

		TVLog.i(TAG, "Getting memory info");
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Byte counts become megabytes by dividing by 1048576; for example, 268435456 bytes shows
		// as 256.00.
		float systemMemory = (float) mi.availMem / 1048576.0f;
		String systemMemoryText = String.format(Locale.ENGLISH, "%.2f", systemMemory);

		debugText += "Heap: " + String.format(Locale.ENGLISH, "%.2f", ((float) Runtime.getRuntime().totalMemory()) / 1048576.0f) + " MB" +
				" (Max: " +
				String.format(Locale.ENGLISH, "%.2f", ((float) Runtime.getRuntime().maxMemory()) / 1048576.0f) + " MB)" +
				" Used: " +
				String.format(Locale.ENGLISH, "%.2f", ((float) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1048576.0f) + " MB";
		debugText += " System: " + systemMemoryText + " MB";
		debugText += "\n";
		
		debugText += "Storage - Internal: " + TVUtils.getInternalStorageInfo();
		
		if(detailed) {
			debugText += "\n" + TVUtils.getExternalStorage(appContext) + "\n";
		} else {
			debugText += " - External: " + TVUtils.getExternalStorageInfo() + "\n";
		}
		debugText += "\n";

		// The currently played element is read here, before the time and network sections, and
		// used for the "Playing" section further down.
		ELBase currentlyPlayedList = appContext.baseListManager.getCurrentlyPlayedElement();

		TVLog.i(TAG, "Getting player info");
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		MyDate d2 = new MyDate();

		debugText += "Player name: " + TVPrefs.deviceName + "\n";

		TimeZone tz = TimeZone.getDefault();
		// The raw offset is divided by 3600000 with integer division, so fractional-hour zones are
		// truncated: 19800000 ms (+5:30) prints as 5.
		debugText += "Timezone: " + tz.getID() + " (" + tz.getDisplayName(true, TimeZone.SHORT, Locale.getDefault()) + " - " +
					 tz.getRawOffset() / 3600000 + ") " +
					 "Lang.: " + Locale.getDefault().getDisplayLanguage() + "\n";

		int uptime = TVUtils.getUptime();
		// Only a positive uptime is shown; otherwise the line is omitted.
		if(uptime > 0) {
			debugText += "System uptime: " + TVUtils.sToDDHHMMSS(uptime) + "\n";
		}
		
		debugText += "Player system time: " + df.format(new Date()) + "\n";
		debugText += "Player start time: " + df.format(TVPrefs.startDate) + "\n";
		debugText += "Current time: " + df.format(d2) + "\n";
		debugText += "Player uptime: " + TVUtils.dhmsDifference(TVPrefs.startDate, d2) + "\n\n";

		TVLog.i(TAG, "Getting network info");
		if(!TVUtils.hasNetworkConnection()) {
			debugText += noNetError;
		} else {
			WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			@SuppressWarnings("deprecation")
			WifiInfo wi = wm.getConnectionInfo();
			int wifiRSSI = wi.getRssi();

			int networkType = TVUtils.getNetworkType();

			// Network types: 1 = Ethernet, 2 = Wifi, 3 = Mobile
			debugText += netOk +
						 " (" +
						 (networkType == 2 ?
						  (wifiRSSI > -127 ? " Wifi " + wifiRSSI + " DBm / " + wi.getLinkSpeed() + " Mbps" : " Wifi no signal") :
						  (networkType == 1 ?
						   ("Ethernet " + TVUtils.getNetworkSpeed())
						   : ((networkType == 3 ?
						   	"Mobile" : "Other" + ": " + networkType))));

			debugText += ")(" + getNetworkTraffic() + ")" + "\n";

			debugText += "MAC: " + TVUtils.getActiveMACAddress() + "\n";
			debugText += "Internal IP: " + TVUtils.getIPAddress(true, true, true) + "\n";
			String dns = TVUtils.getDNSInfo();
			if((!dns.isEmpty())) {
				debugText += "DNS: " + dns + "\n";
			}
			String external = TVUtils.getExternalIP();
			if(!external.isEmpty()) {
				debugText += "External IP: " + external + "\n";
			}

			if(detailed) {
				try {
					Resources res = appContext.getResources();
					// An identifier that cannot be resolved makes getString throw, which is
					// reported as unavailable.
					String timeServer = res.getString(Resources.getSystem().getIdentifier("config_ntpServer", "string", "android"));
					debugText += "NTP Server: " + timeServer + "\n";
				} catch (Exception e) {
					debugText += "NTP Server: <unavailable>\n";
				}
			}
		}

		// localMode 0 checks both the service and the media path. Mode 1 skips both checks. Any
		// other non-zero mode skips only the service check and still probes the media path.
		if(TVPrefs.localMode != 0) {
			debugText += "No service connection required\n";
		} else {
			// Each remote check runs synchronously with 1000 passed as its limit, which can delay
			// a refresh while it waits.
			String serviceOK = TVUtils.isValidRemotePath(TVPrefs.serviceURL, 1000) ? "(OK)" : "(ERROR)";
			debugText += "Service: " + TVPrefs.serviceURL + " " + serviceOK + "\n";
		}

		if(TVPrefs.localMode == 1) {
			debugText += "No network connection required\n\n";
		} else {
			String listOK = TVUtils.isValidRemotePath(TVPrefs.tvServer + TVPrefs.scheduleLevel + "/" + TVPrefs.flagFileName, 1000) ? "(OK)" : "(ERROR)";
			debugText += "Medias: " + TVPrefs.tvServer + TVPrefs.scheduleLevel + "/" + TVPrefs.flagFileName + " " + listOK + "\n\n";
		}

		TVLog.i(TAG, "Getting playlist info");
		debugText += "Playlist download start date: ";
		// The ".tmp" playlist file is present while a download is in progress, and its
		// modification time, corrected by the time offset, is shown as the download start.
		File f = new File(TVPrefs.localRoot + TVPrefs.listFileName + ".tmp");
		if(f.exists()) {
			Date date = new Date((f.lastModified() + TVPrefs.getTimeOffset()));
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH);
			debugText += sdf.format(date);
		} else {
			debugText += "N/A";
		}

		debugText += "\nDownload status: " + TVUtils.getInfoService() + "\n\n";

		if(TVPrefs.IPTV_Enabled) {
			debugText += "IPTV is enabled, langFromIso. " + TVPrefs.IPTV_Language + "\n";
		}

		debugText += "Playlist date: ";

		f = new File(TVPrefs.localRoot + TVPrefs.listFileName);
		if(f.exists()) {
			// The flag date is printed only if it can be read; the local download time of the
			// playlist file follows it in either case.
			Date flagDate = TVUtils.getFlagDate(TVPrefs.localRoot + TVPrefs.flagFileName);
			if(flagDate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH);
				debugText += sdf.format(flagDate);
			}

			Date date = new Date((f.lastModified() + TVPrefs.getTimeOffset()));
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH);
			debugText += " - Downloaded: " + sdf.format(date);
		} else {
			debugText += "N/A";
		}

		debugText += "\n";
		
		debugText += "Actual playlist: " + appContext.baseListManager.getCurrentPlayListName() + " timeblock " +
					 appContext.baseListManager.getCurrentPlayListTimeBlock() +
					 (appContext.baseListManager.getCurrentPlaylistStatus() ? " (playing)" : " (stopped)") +
					 "\n";

		debugText += "Playing: ";
		
		if(currentlyPlayedList != null) {
			// With a null name nothing follows "Playing: ". With a null last-played time no
			// newline is added after the name, so any zone or channel text continues on the same
			// line.
			if(currentlyPlayedList.getName() != null) {
				debugText += currentlyPlayedList.getName();

				if(currentlyPlayedList.getLastPlayed() != null) {
					String master =
							(appContext.baseListManager.isSyncMaster() ? "(MASTER)" : "(SLAVE)");
					
					debugText += " for " +
							TVUtils.dhmsDifference(currentlyPlayedList.getLastPlayed(), new MyDate()) + " " + master + "\n";
				}

				if(currentlyPlayedList instanceof ELMultiZone) {
					int maxZones = ((ELMultiZone) currentlyPlayedList).zones;

					// One line per zone: the zone playlist name, its current element and how long
					// it has played, then MASTER or SLAVE. A zone with no playlist prints "null".
					for(int zone = 0; zone < maxZones; zone++) {
						if(((ELMultiZone) currentlyPlayedList).playLists[zone] != null) {
							debugText += ((ELMultiZone) currentlyPlayedList).playLists[zone].getName() + ": ";
							ELBase actualZone = ((ELMultiZone) currentlyPlayedList).playLists[zone].getActualElement();
							
							if(actualZone != null) {
								debugText += actualZone.getName();
								
								if(actualZone.lastPlayed != null) {
									debugText += " for " + TVUtils.dhmsDifference(actualZone.getLastPlayed(), new MyDate());
								}
							}
							
							debugText += " " + (((ELMultiZone) currentlyPlayedList).playLists[zone].isSyncMaster() ?
										 "(MASTER)" : "(SLAVE)") + "\n";
						} else {
							debugText += "null\n";
						}
					}
				} else if(currentlyPlayedList instanceof ELMultiStream) {
					TVChannel actualChannel = ((ELMultiStream)currentlyPlayedList).getActualChannel();

					if(actualChannel != null) {
						debugText += actualChannel.number + " - " +
									 actualChannel.name + " - " +
									 actualChannel.uri + "\n";
					}
				} else if(currentlyPlayedList instanceof ELDesign) {
					if(((ELDesign)currentlyPlayedList).getDesign() != null) {
						debugText += ((ELDesign) currentlyPlayedList).getDesign().fileName + "\n";
					}
				} else if(currentlyPlayedList instanceof ELDynamicPlayList) {
					if(detailed) {
						debugText += currentlyPlayedList.getInfo() + "\n";
					}
				}
			}
		} else {
			debugText += "<paused>";

			if(detailed) {
				TVPlayList actualList = appContext.baseListManager.getActualList(true);
				if(actualList == null || !actualList.hasControlElement()) {
					debugText += " - no actual timeblock to play";
				} else {
					boolean inForeground = TVUtils.isInForeground("com.ralleren.tvslide4droid");
					// The timeblock start is zero-padded, so hour 8 and minute 5 print as "08:05".
					debugText += " - should be playing timeblock " + actualList.getName() +
								 " from " + String.format("%02d", actualList.getStartHour()) + ":" + String.format("%02d", actualList.getStartMinute()) +
								 (inForeground ? "" : " (background)") +
								 (TVUtils.isScreenOff() ? " (screen off)" : "");
				}
			}

			debugText += "\n";
		}

		debugText += "\n";

		TVLog.i(TAG, "Getting socket info");
		debugText += TVPrefs.mainActivity.getSocketServerInfo() + "\n";

		TVLog.i(TAG, "Getting errors");
		ArrayList<TVLog.TVErrorEntry> errors = TVLog.getHistory();
		if(errors.size() > 0) {
			debugText += "Error history:" + "\n";

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ENGLISH);

			// The error history is walked from the last entry to the first. A repeat count appears
			// only when an error occurred more than once, and the last-occurrence time appears
			// only when it is set.
			for(int i = errors.size() - 1; i >= 0; i--) {
				TVLog.TVErrorEntry error = errors.get(i);
				debugText += sdf.format(error.date) + (error.last != null ? " - " + sdf.format(error.last) : "") + " in class " + error.tag +
							 (error.count > 1 ? " (" + error.count + ")" : "") + ":" + "\n" +
							 error.error + "\n";
			}
			debugText += "\n";
		}

		TVLog.i(TAG, "Done!");
		return debugText;
	}
	
	/**
	 * Runs on the timer thread. If a previous call is still building text, this call returns and
	 * that refresh is skipped. The flag is cleared only after setText has been posted, not after
	 * it runs.
	 */
	private void drawDebugInfo() {
		synchronized (drawDebugSync) {
			if(inDrawDebug) {
				return;
			}
			inDrawDebug = true;
		}

		appContext.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  // Raising the overlay and then its button on each refresh keeps both above any
				  // views added to the layout after them.
				  bringToFront();
				  if(adminButton != null) {
					  adminButton.bringToFront();
				  }
			  }
		});

		String debugText = getDebugInfo(appContext, false);

		TVLog.i(TAG, "Displaying");
		// Removes up to two trailing newlines from the text. When there is an error history these
		// are its two closing newlines; otherwise it is the newline after the socket info.
		SpannableString finalText = new SpannableString(debugText.replaceAll("\n{1,2}\\z", ""));

		appContext.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  setText(finalText);
			  }
		});

		synchronized (drawDebugSync) {
			inDrawDebug = false;
		}
	}

	/**
	 * Scheduled in onAttachedToWindow; each run performs one refresh on the timer's thread.
	 */
	class myDisplayTask extends TimerTask {
	    @Override
	    public void run() {
	    	drawDebugInfo();
	    }
	}

	/**
	 * onClose is called from onDetachedFromWindow, after the refresh timer has been cancelled.
	 */
	interface TVDebugViewCallback {
		void onClose();
	}
}
