package com.ralleren.tvslide4droid;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralleren.launcher.MonitoringBaseActivitySimple;
import com.ralleren.permissions.PermissionManager;
import com.ralleren.tvslide4droid.reboot.QuitManager;
import com.ralleren.tvslide4droid.setup.DeviceConfigurator;
import com.ralleren.tvslide4droid.util.AdminUtils;
import com.ralleren.tvslide4droid.util.IniUtils;
import com.ralleren.tvtdeviceapi.domain.ApiBridge;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher activity of the player. It holds the base layout and the playlist managers, checks the
 * configuration, runs InitTask on the startup thread, and owns the background tasks: download of
 * the schedule and its media, clock (time blocks, working range, screen), WebSocket client/hub and
 * the HTTP and UDP inputs. Calls to the server go through callWebService.
 */
public class TVSlideActivity extends MonitoringBaseActivitySimple {
	private static final String TAG = "TVSlideActivity";

	private static final String INI_FILE_NAME = "TVSlide.ini";
	private static final String WATCHDOG_LOG = "/tvslide/watchdoglog.txt";
	/**
	 * A WebSocket URL "PLAYER:<address>:<port>" joins the players of a group through a hub that one
	 * of them runs: every player of the group has it (TVWebSocketClient watches a player hub's
	 * connection), and the player whose address it names starts the hub on it.
	 */
	private static final String HUB_PREFIX = "PLAYER";
	private static final long CLOCK_PERIOD = 1000L;
	/** Floor of the download period (ms). */
	private static final long MIN_DOWNLOAD_PERIOD = 1000L;
	private static final long WEBSOCKET_RETRY_DELAY = 10000L;
	private static final long THREAD_STOP_TIMEOUT = 10000L;
	private static final int LOADING_TEXT_SIZE = 32;

	/** Directory of TVSlide.ini and the other settings files, with a trailing "/" (set by TVSlideApplication). */
	public static String prefsFilePath = null;
	/** The running activity. TVLog checks it before logging to file. */
	public static TVSlideActivity mainActivity = null;

	public TVBaseLayout baseLayout = null;
	public TVPlayListManager baseListManager = null;
	public TVPlayListManager iptvListManager = null;
	public TVMessageManager messageManager = null;
	public PhilipsEInkConnection philipsEInkConnection = null;
	public boolean interactiveView = false;
	/** Set while a schedule is being loaded or downloaded, so that no second download starts. */
	public volatile boolean alreadyDownloading = false;

	private FrameLayout rootLayout = null;
	private TVTextView loadingView = null;
	private TVDebugView debugView = null;
	private Thread startupThread = null;
	private volatile boolean finishRequested = false;

	// Download task
	private final Object downloadSync = new Object();
	private Thread downloadThread = null;
	private volatile boolean serviceRunning = false;
	/** Set when the activity is destroyed: the startup thread may still be on its way to start the tasks. */
	private volatile boolean destroying = false;
	private volatile boolean downloadForced = false;
	/** Set while the playing schedule is replaced, so the clock task leaves the lists alone. */
	private volatile boolean swapping = false;

	// Clock task
	private final Object clockSync = new Object();
	private final Object listSync = new Object();
	private Thread clockThread = null;
	private volatile boolean clockRunning = false;
	private volatile Boolean playbackAllowed = null;
	private int clockListNumber = -1;
	private int oneShotListNumber = -1;
	private int lastClockMinute = -1;
	private long lastRecurringCheck = -1;
	private boolean offDay = false;

	// Screen
	private final Object screenSync = new Object();
	private final ExecutorService screenExecutor = Executors.newSingleThreadExecutor();
	private volatile Boolean screenOn = null;
	private int vestelBacklightLevel = -1;

	// Web service
	private final Object webServiceSync = new Object();
	private final Object serviceCallSync = new Object();
	private Thread webServiceThread = null;
	private volatile boolean webServiceRunning = false;
	private volatile TVWebSocket webSocketClient = null;
	private volatile TVWebSocketServer webSocketServer = null;
	private volatile boolean webSocketServerLost = false;

	// Inputs
	private TVHTTPDaemon httpDaemon = null;
	private TVUDPUnicastClient udpClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TVLog.i(TAG, "Creating activity");
		mainActivity = this;
		TVPrefs.mainActivity = this;
		// Settings from TVSlide.ini in prefsFilePath (set by TVSlideApplication)
		TVPrefs.loadPrefs();
		// Made before the activity is started (it registers its result launcher): the serial number
		// (registration, configuration) needs READ_PHONE_STATE, and without it the player ends
		new PermissionManager(this, this, new ComponentName(this, AdminReceiver.class)).ensureReadPhoneState();
		if (isFinishing()) {
			TVLog.e(TAG, "READ_PHONE_STATE not granted, leaving");
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Black root layout holding the base layout, where playlists, overlays and the loading text go
		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		baseLayout = new TVBaseLayout(this);
		baseLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		rootLayout.addView(baseLayout);
		setContentView(rootLayout);
		TVUtils.setUIVisibility(getWindow().getDecorView(), interactiveView);

		// Every TVPlayList takes the base manager as its root manager, so it exists before any list
		baseListManager = new TVPlayListManager(baseLayout, TVPrefs.localRoot, TVPrefs.flagFileName);
		iptvListManager = new TVPlayListManager(baseLayout, TVPrefs.IPTV_LOCALROOT, TVPrefs.flagFileName);
		messageManager = new TVMessageManager();

		// Always registered: playlist commands call the HiSense helpers whatever the brand
		ControlHiSense.registerReceiver(this);
		// Brings the player back when the screen goes off (its screen receiver is registered by the service)
		startService(new Intent(this, ScreenService.class));

		// Throwaway GL view reading the renderer strings shown by the debug view
		new TVGLInfo(this, rootLayout, new TVGLInfo.GLInfoCallback() {
			@Override
			public void glInfoReady(String renderer, String vendor, String version, String extensions) {
				TVPrefs.glRenderer = (renderer != null) ? renderer : "";
				TVPrefs.glVendor = (vendor != null) ? vendor : "";
				TVPrefs.glVersion = (version != null) ? version : "";
				TVPrefs.glExtensions = (extensions != null) ? extensions : "";
				TVLog.i(TAG, "OpenGL: " + TVPrefs.glRenderer + " (" + TVPrefs.glVendor + ") " + TVPrefs.glVersion);
			}
		});

		// No server in the settings: the player has to be configured first (licence file,
		// registration or configuration dialog); each of these restarts the player.
		if (TVPrefs.tvServer.isEmpty()) {
			TVLog.w(TAG, "Player not configured, starting device configuration");
			displayLoadingScreen("Player not configured", Gravity.CENTER_VERTICAL);
			DeviceConfigurator.configDialog(true, true);
			return;
		}

		startupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (checkConfiguration()) {
					new InitTask(TVSlideActivity.this, TAG + "/InitTask").run();
				}
			}
		}, "TVSlide startup");
		startupThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TVUtils.setUIVisibility(getWindow().getDecorView(), interactiveView);
	}

	@Override
	public void finish() {
		// QuitManager finishes the player while TVUtils.isQuitting is set, and clears it before the
		// player is destroyed: the quit request is kept here for the anti-quit
		finishRequested |= TVUtils.isQuitting;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		TVLog.w(TAG, "Destroying activity");
		// Anti-quit: a player finished by anything else than a quit request comes back
		boolean bringBack = isFinishing() && TVPrefs.enableAntiQuit && !TVUtils.isQuitting && !finishRequested;
		destroying = true;
		stopAllTasks();
		stopWebService();
		final TVPlayListManager manager = baseListManager;
		if (manager != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					manager.stopActiveList(false, true);
				}
			}, "TVSlide stop playback").start();
		}
		screenExecutor.shutdown();
		super.onDestroy();
		if (bringBack) {
			TVLog.w(TAG, "Anti-quit: bringing the player back");
			TVUtils.bringBackApplication(getApplicationContext());
		}
	}

	/**
	 * Startup check of the settings against the web service, run on the startup thread before
	 * InitTask. A refused configuration stops the startup and opens the configuration dialog.
	 * Without network, in local mode or when the service does not answer, the check can't be made
	 * and the player starts on what it has.
	 */
	private boolean checkConfiguration() {
		if (TVPrefs.localMode != 0) {
			TVLog.i(TAG, "Local mode, configuration not checked against the web service");
			return true;
		}
		if (!TVUtils.hasNetworkConnection()) {
			TVLog.w(TAG, "No network connection, configuration not checked");
			return true;
		}
		displayLoadingScreen("Checking configuration, please wait...", Gravity.TOP);
		String result = IniUtils.validateINI(prefsFilePath + INI_FILE_NAME);
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		if (!"ok".equals(result)) {
			if (result.startsWith("Cannot connect")) {
				TVLog.w(TAG, "Configuration not checked: " + result);
				return true;
			}
			TVLog.e(TAG, "Configuration refused: " + result);
			setLoadingScreenText(result.trim());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceConfigurator.configDialog(false, true);
				}
			});
			return false;
		}
		if (IniUtils.checkRemoteINI()) {
			setLoadingScreenText("Configuration updated, restarting...");
			QuitManager.quitApplication(true, false, false, false, true);
			return false;
		}
		// The server's ID of this device: the device API's registration stored it, else findAndroid
		// gives it for the device's name in the company that Ping1 named; none leaves 0
		if (TVPrefs.useNewApi) {
			TVPrefs.lastDeviceID = Preferences.getInt(PreferenceKeys.DEVICE_ID, 0);
		} else {
			TVToolsResponse found = sendServiceCommand("findAndroid", TVPrefs.deviceName, TVPrefs.webCompanyID);
			TVPrefs.lastDeviceID = TVUtils.getIntFromString(found != null ? found.result : null, 0);
		}
		TVPrefs.webDeviceID = Integer.toString(TVPrefs.lastDeviceID);
		return true;
	}

	/**
	 * Stops the startup thread (InitTask checks for interruption) and waits for it to end.
	 */
	public void waitForStartupThreadToFinish() {
		Thread t = startupThread;
		if ((t == null) || (t == Thread.currentThread()) || !t.isAlive()) {
			return;
		}
		TVLog.i(TAG, "Waiting for the startup thread to finish");
		t.interrupt();
		try {
			t.join(THREAD_STOP_TIMEOUT);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (t.isAlive()) {
			TVLog.w(TAG, "Startup thread still running");
		}
	}

	/**
	 * Interrupts a task thread. Off the UI thread it also waits a while for the thread to end.
	 */
	private void stopThread(Thread t) {
		if ((t == null) || (t == Thread.currentThread())) {
			return;
		}
		t.interrupt();
		if (!isUiThread()) {
			try {
				t.join(THREAD_STOP_TIMEOUT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void stopAllTasks() {
		TVLog.i(TAG, "Stopping all tasks");
		Thread t = startupThread;
		if ((t != null) && (t != Thread.currentThread())) {
			t.interrupt();
		}
		stopDownloadTask("stopping all tasks");
		stopClockTask();
		stopHTTPD();
		stopUDPU();
	}

	/**
	 * Stops everything before leaving. reinitAll also deletes the local content, so the next start
	 * downloads it again; clearWatchdog deletes the watchdog log.
	 */
	public void resetPlayer(boolean reinitAll, boolean clearWatchdog) {
		TVLog.w(TAG, "Resetting player" + (reinitAll ? ", deleting local content" : "") + (clearWatchdog ? ", clearing watchdog log" : ""));
		stopAllTasks();
		if (baseListManager != null) {
			baseListManager.stopActiveList(false, true);
		}
		if (reinitAll) {
			TVUtils.deleteDirectory(TVPrefs.localRoot, false);
		}
		if (clearWatchdog) {
			File f = new File(TVUtils.getStorageDirectory() + WATCHDOG_LOG);
			if (f.exists() && !f.delete()) {
				TVLog.w(TAG, "Unable to delete " + f.getPath());
			}
		}
	}

	/**
	 * Leaves the player for good (the local-mode device check failed): no task goes on and the
	 * anti-quit does not bring it back.
	 */
	public void clearAndFinish() {
		TVLog.e(TAG, "Player not allowed on this device, leaving");
		finishRequested = true;
		stopAllTasks();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				baseLayout.removeAllViews();
				loadingView = null;
				finish();
			}
		});
	}

	public void clearScreen() {
		new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				baseLayout.removeAllViews();
				loadingView = null;
			}
		}).startOnUiAndWait();
	}

	/**
	 * Shows text on the base layout (placed by gravity) until the playlist replaces it. Returns the
	 * text view, or null when the calling thread was interrupted.
	 */
	public TVTextView displayLoadingScreen(final String text, final int gravity) {
		final TVTextView[] view = { null };
		boolean interrupted = new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				if ((loadingView == null) || (loadingView.getParent() == null)) {
					loadingView = new TVTextView(TVSlideActivity.this);
					loadingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getTextSize(LOADING_TEXT_SIZE));
					loadingView.setPadding(10, 10, 10, 10);
					baseLayout.addView(loadingView);
				}
				TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.MATCH_PARENT, TVBaseLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = gravity | Gravity.CENTER_HORIZONTAL;
				loadingView.setLayoutParams(params);
				loadingView.setText(text);
				loadingView.bringToFront();
				view[0] = loadingView;
			}
		}).startOnUiAndWait();
		TVLog.i(TAG, "Loading screen: " + text);
		return interrupted ? null : view[0];
	}

	public void setLoadingScreenText(final String text) {
		final TVTextView view = loadingView;
		if (view == null) {
			TVLog.i(TAG, "No loading screen for: " + text);
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}

	/**
	 * Debug overlay on the base layout; playlists add it again after clearing the layout.
	 */
	public void addDebugOverlay() {
		if (!isUiThread()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDebugOverlay();
				}
			});
			return;
		}
		if ((debugView != null) && (debugView.getParent() != null)) {
			debugView.bringToFront();
			return;
		}
		final TVDebugView[] self = { null };
		self[0] = new TVDebugView(this, baseLayout, new TVDebugView.TVDebugViewCallback() {
			@Override
			public void onClose() {
				if (debugView == self[0]) {
					debugView = null;
				}
			}
		});
		debugView = self[0];
		baseLayout.addView(debugView);
	}

	/**
	 * Applies the virtual screen (wall or e-ink) to the base layout: size, offset of this screen,
	 * pivot and rotation.
	 */
	public void moveBaseLayout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TVLog.i(TAG, "Virtual screen " + TVPrefs.virtualResX + "x" + TVPrefs.virtualResY + " offset " + TVPrefs.offsetX + "," + TVPrefs.offsetY +
						" pivot " + TVPrefs.pivotX + "," + TVPrefs.pivotY + " rotation " + TVPrefs.rotZ);
				if ((TVPrefs.virtualResX > 0) && (TVPrefs.virtualResY > 0)) {
					baseLayout.setLayoutParams(new FrameLayout.LayoutParams(TVPrefs.virtualResX, TVPrefs.virtualResY));
				}
				baseLayout.setPivotX(TVPrefs.pivotX);
				baseLayout.setPivotY(TVPrefs.pivotY);
				baseLayout.setTranslationX(-TVPrefs.offsetX);
				baseLayout.setTranslationY(-TVPrefs.offsetY);
				baseLayout.setRotation(TVPrefs.rotZ);
			}
		});
	}

	//------------------------------------------------------------
	// Keys
	//------------------------------------------------------------

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up is forwarded, so each press reaches the element once
		if (event.getAction() == KeyEvent.ACTION_UP) {
			sendKeyEventToActualElement(event.getKeyCode(), event, null);
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The back key never leaves the player: when nothing takes it, the admin password is asked to quit.
	 */
	@Override
	public void onBackPressed() {
		TVLog.i(TAG, "Back key: asking for the admin password");
		AdminUtils.askAdminPassWord(AdminUtils.ADMIN_ACTION_QUIT_APP);
	}

	public boolean sendKeyEventToActualElement(int keyCode, KeyEvent event, String keyString) {
		return sendKeyEventToActualElement(keyCode, event, keyString, false);
	}

	public boolean sendKeyEventToActualElement(int keyCode, KeyEvent event, String keyString, boolean immediate) {
		return sendKeyEventToActualElement(keyCode, event, keyString, immediate, false, "");
	}

	/**
	 * Offers a key (a real key event, or a string from an input) to the key actions of the playlist,
	 * then to the playing element and its interactive overlay.
	 * @param immediate the string is one key action looked up at once, instead of typed keys gathered by TVKeyManager
	 * @param toElement the element also gets the key when a key action took it
	 * @param bridge source passed on to the element's receiveKeyAction
	 * @return true when a key action or an element took the key
	 */
	public boolean sendKeyEventToActualElement(int keyCode, KeyEvent event, String keyString, boolean immediate, boolean toElement, String bridge) {
		if ((keyString == null) && (event == null)) {
			return false;
		}
		String key = keyString;
		if (key == null) {
			int label = KeyCharacterMap.load(event.getDeviceId()).getDisplayLabel(keyCode);
			key = (label != 0) ? Character.toString((char) label) : "";
		}
		boolean taken = false;
		if (!key.isEmpty()) {
			taken = keyPressed(key, immediate);
		}
		if (taken && !toElement) {
			return true;
		}
		if (baseListManager != null) {
			taken |= baseListManager.sendKeyToActualPlaylist(keyCode, event, keyString, bridge);
		}
		return taken;
	}

	/**
	 * TVKeyManager shows the typed keys on the base layout, so it is called on the UI thread.
	 */
	private boolean keyPressed(final String key, final boolean immediate) {
		final boolean[] taken = { false };
		new BlockingOnUIRunnable(this, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread() {
				taken[0] = TVKeyManager.keyPressed(key, immediate);
			}
		}).startOnUiAndWait();
		return taken[0];
	}

	//------------------------------------------------------------
	// Web service calls
	//------------------------------------------------------------

	/**
	 * args[0] namespace, args[1] service URL, args[2] method, then its parameters. The new device
	 * API (ApiBridge) answers when TVPrefs.useNewApi, the SOAP service (TVService) otherwise.
	 * Returns null when nothing answered.
	 */
	public TVToolsResponse callWebService(String... args) {
		if ((args == null) || (args.length < 3)) {
			TVLog.e(TAG, "callWebService: not enough arguments");
			return null;
		}
		if (TVPrefs.useNewApi) {
			return ApiBridge.dispatch(args);
		}
		// TVService keeps its answer in a static field, so SOAP calls go one at a time
		synchronized (serviceCallSync) {
			TVService service = new TVService();
			service.execute(args);
			return service.getResponse();
		}
	}

	/**
	 * Web service call on the configured service (TVPrefs.serviceNamespace and serviceURL).
	 */
	public TVToolsResponse sendServiceCommand(String method, String... args) {
		int n = (args != null) ? args.length : 0;
		String[] params = new String[3 + n];
		params[0] = TVPrefs.serviceNamespace;
		params[1] = TVPrefs.serviceURL;
		params[2] = method;
		if (n > 0) {
			System.arraycopy(args, 0, params, 3, n);
		}
		return callWebService(params);
	}

	/**
	 * Date and time of the player's clock, corrected by the server time offset (MyDate).
	 */
	public String getServerDate() {
		return TVUtils.formatDateTime(new MyDate());
	}

	/**
	 * Keeps the room shown by the room-booking design and the result of its set-up for scripts and
	 * designs (variables BOOKINGROOMID and BOOKINGROOMSTATUS).
	 */
	public void setBookingRoomID(String roomId, String status) {
		TVLog.i(TAG, "Booking room " + roomId + ": " + status);
		TVPrefs.variables.put("BOOKINGROOMID", roomId);
		TVPrefs.variables.put("BOOKINGROOMSTATUS", status);
	}

	//------------------------------------------------------------
	// Download task
	//------------------------------------------------------------

	public void startDownloadTask(String reason) {
		synchronized (downloadSync) {
			if (destroying) {
				return;
			}
			if ((downloadThread != null) && downloadThread.isAlive()) {
				TVLog.i(TAG, "Download task already running (" + reason + ")");
				return;
			}
			TVLog.i(TAG, "Starting download task: " + reason);
			serviceRunning = true;
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					downloadLoop();
				}
			}, "TVSlide download");
			downloadThread.start();
		}
	}

	/**
	 * @return true when the task had been started, so that the caller can start it again
	 */
	public boolean stopDownloadTask(String reason) {
		Thread t;
		synchronized (downloadSync) {
			t = downloadThread;
			downloadThread = null;
			serviceRunning = false;
			downloadSync.notifyAll();
		}
		if (t == null) {
			return false;
		}
		TVLog.i(TAG, "Stopping download task: " + reason);
		stopThread(t);
		return true;
	}

	/**
	 * false makes the download task stop at its next step; startDownloadTask sets it again.
	 */
	public void setServiceRunning(boolean running) {
		TVLog.i(TAG, "Download service " + (running ? "running" : "stopping"));
		synchronized (downloadSync) {
			serviceRunning = running;
			downloadSync.notifyAll();
		}
	}

	/**
	 * Forces a full download of the schedule at the next pass of the download task. Asked from the
	 * download task itself (a schedule found faulty after loading) the pass waits for the next
	 * period, so a faulty schedule is not fetched in a loop.
	 */
	public void triggerDownload(String localRoot) {
		TVLog.w(TAG, "Forcing download of the schedule in " + localRoot);
		downloadForced = true;
		synchronized (downloadSync) {
			if (Thread.currentThread() != downloadThread) {
				downloadSync.notifyAll();
			}
		}
	}

	private void downloadLoop() {
		TVLog.i(TAG, "Download task started");
		while (serviceRunning && !Thread.currentThread().isInterrupted()) {
			boolean skipped = alreadyDownloading;
			if (skipped) {
				TVLog.i(TAG, "Schedule already being loaded, download skipped");
			} else {
				alreadyDownloading = true;
				try {
					boolean forced = downloadForced;
					downloadForced = false;
					downloadSchedule(forced);
				} catch (Exception e) {
					TVLog.e(TAG, "Download failed: " + e.toString());
				} finally {
					alreadyDownloading = false;
					TVUtils.clearInfoService();
				}
			}
			// The schedule is checked as often as cached content is updated, and never more often
			// than the minimum reload delay; a pass skipped for one still under way (the previous
			// task's, when it was stopped from the UI thread and started again) is tried again soon
			long period = skipped ? MIN_DOWNLOAD_PERIOD : Math.max(Math.max(TVPrefs.cacheUpdateDelay * 1000L, TVPrefs.minReloadDelay), MIN_DOWNLOAD_PERIOD);
			synchronized (downloadSync) {
				if (!serviceRunning) {
					break;
				}
				try {
					downloadSync.wait(period);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		TVLog.i(TAG, "Download task ended");
	}

	/**
	 * One pass: the flag file tells whether the schedule changed on the server. A new schedule and
	 * its media are downloaded as ".tmp" files beside the current ones and replace them only when
	 * no more media failed than TVPrefs.errorTolerance.
	 */
	private void downloadSchedule(boolean forced) {
		final String localRoot = TVPrefs.localRoot;
		final String remoteRoot = TVPrefs.remoteRoot;
		final String flagFile = localRoot + TVPrefs.flagFileName;

		if (TVPrefs.localMode == 1) {
			TVLog.i(TAG, "Local mode, nothing to download");
			return;
		}
		if ((remoteRoot == null) || remoteRoot.isEmpty()) {
			TVLog.w(TAG, "No remote root, nothing to download");
			return;
		}
		if (!TVUtils.hasNetworkConnection()) {
			TVLog.w(TAG, "No network connection, download skipped");
			return;
		}
		// the play records go to the server with each pass, and the service (genericMethod 35) answers the
		// counters of the master databases played ("id,version,delay" for their IDs); without an answer the
		// last ones are dispatched again
		baseListManager.stats.sendStats();
		String databases = baseListManager.getDatabaseIDs();
		if (!databases.isEmpty()) {
			TVToolsResponse counters = sendServiceCommand("genericMethod", "35", "0", "0", databases, "");
			baseListManager.dispatchDatabaseUpdates((counters != null) ? counters.result : null);
		}

		TVUtils.setInfoService("Checking " + TVPrefs.flagFileName);
		if (!forced && new File(flagFile).exists() && (TVUtils.compareTextFiles(flagFile, remoteRoot + TVPrefs.flagFileName) == 1)) {
			// Same schedule on the server, but a new day may bring a date-named schedule of the local archive
			if (baseListManager.hasDailyListsetChanged(localRoot, TVPrefs.listFileName)) {
				TVLog.i(TAG, "Daily list set changed, reloading the schedule");
				TVPlayListManager loadingListManager = new TVPlayListManager(baseLayout, localRoot, TVPrefs.flagFileName);
				if (loadingListManager.loadZippedXMLList(localRoot, TVPrefs.listFileName)) {
					initIPTV(loadingListManager, flagFile);
					installSchedule(loadingListManager, false);
				} else {
					loadingListManager.clearList();
				}
			}
			return;
		}

		TVLog.i(TAG, "Downloading schedule from " + remoteRoot + (forced ? " (forced)" : ""));
		TVUtils.setInfoService("Downloading " + TVPrefs.flagFileName);
		if (TVUtils.downloadFile(flagFile + ".tmp", remoteRoot + TVPrefs.flagFileName, null, false) != 0) {
			TVLog.e(TAG, "Flag file download failed");
			return;
		}
		if (!serviceRunning) {
			return;
		}
		TVUtils.setInfoService("Downloading " + TVPrefs.listFileName);
		if (TVUtils.downloadFile(localRoot + TVPrefs.listFileName + ".tmp", remoteRoot + TVPrefs.listFileName, null, false) != 0) {
			TVLog.e(TAG, "Schedule download failed");
			return;
		}
		if (!serviceRunning) {
			return;
		}

		// The new schedule reads its settings from the new flag file
		TVPlayListManager loadingListManager = new TVPlayListManager(baseLayout, localRoot, TVPrefs.flagFileName + ".tmp");
		if (!loadingListManager.loadZippedXMLList(localRoot, TVPrefs.listFileName + ".tmp")) {
			TVLog.e(TAG, "Downloaded schedule can't be loaded");
			loadingListManager.clearList();
			return;
		}
		// its IPTV lists are downloaded with it
		initIPTV(loadingListManager, flagFile + ".tmp");
		int failures = loadingListManager.downloadAllLists(localRoot, remoteRoot, false);
		if ((failures > TVPrefs.errorTolerance) || !serviceRunning) {
			TVLog.e(TAG, "Media download failed (" + failures + " failures), keeping the current schedule");
			loadingListManager.clearList();
			return;
		}
		installSchedule(loadingListManager, true);
	}

	/**
	 * IPTV lists come with the schedule when its flag file asks for them (as InitTask does).
	 */
	private static void initIPTV(TVPlayListManager loadingListManager, String flagFile) {
		if (TVUtils.checkFlagParameter(flagFile, "modeIPTV", "0").equals("1")) {
			String s = TVUtils.checkFlagParameter(flagFile, "iptvDir", null);
			if (s != null) {
				if (!s.endsWith("/")) {
					s += "/";
				}
				loadingListManager.initIPTV(s, TVUtils.checkFlagParameter(flagFile, "iptvConf", ""));
			}
		}
	}

	/**
	 * Replaces the playing schedule by the loaded one and plays it. A downloaded schedule waits for
	 * the end of the current cycle of the main list, then its files replace the current ones.
	 */
	private void installSchedule(TVPlayListManager loadingListManager, boolean downloaded) {
		final String localRoot = TVPrefs.localRoot;
		final String flagFile = localRoot + TVPrefs.flagFileName;
		// Taken under the list lock, so a clock tick in progress ends before the swap starts
		synchronized (listSync) {
			swapping = true;
		}
		try {
			if (downloaded) {
				// Only the main list of the time block reports its loop end; any other list stops now
				TVPlayList active = baseListManager.getActiveList();
				boolean mainListPlaying = (active != null) && (active == baseListManager.getActualList(true, true));
				baseListManager.stopActiveList(mainListPlaying, true);
				TVUtils.setInfoService("Installing new schedule");
				while (!TVUtils.moveTempToFinal(localRoot)) {
					if (!serviceRunning || TVUtils.threadSleep(100)) {
						TVLog.e(TAG, "New schedule not installed, files not moved");
						loadingListManager.clearList();
						playActualListNow(true);
						return;
					}
				}
				TVOffDays.updateOffDays(flagFile);
			} else {
				baseListManager.stopActiveList(false, true);
			}
			TVUtils.updateWorkingRange(flagFile);
			synchronized (listSync) {
				baseListManager.clearList();
				baseListManager.duplicateAndInitManager(loadingListManager);
				loadingListManager.clearList();
				playActualListNow(true);
			}
			TVLog.i(TAG, "New schedule playing");
			showEmergencyRecord();
		} finally {
			swapping = false;
		}
	}

	//------------------------------------------------------------
	// Clock task
	//------------------------------------------------------------

	public void startClockTask() {
		synchronized (clockSync) {
			if (destroying) {
				return;
			}
			if ((clockThread != null) && clockThread.isAlive()) {
				TVLog.i(TAG, "Clock task already running");
				return;
			}
			TVLog.i(TAG, "Starting clock task");
			clockRunning = true;
			playbackAllowed = null;
			lastClockMinute = -1;
			lastRecurringCheck = -1;
			clockThread = new Thread(new Runnable() {
				@Override
				public void run() {
					clockLoop();
				}
			}, "TVSlide clock");
			clockThread.start();
		}
	}

	private void stopClockTask() {
		Thread t;
		synchronized (clockSync) {
			clockRunning = false;
			t = clockThread;
			clockThread = null;
		}
		if (t != null) {
			TVLog.i(TAG, "Stopping clock task");
			stopThread(t);
		}
	}

	private void clockLoop() {
		while (clockRunning && !Thread.currentThread().isInterrupted()) {
			try {
				clockTick();
			} catch (Exception e) {
				TVLog.e(TAG, "Clock task error: " + e.toString());
			}
			try {
				Thread.sleep(CLOCK_PERIOD);
			} catch (InterruptedException e) {
				break;
			}
		}
		TVLog.i(TAG, "Clock task ended");
	}

	/**
	 * Every second: working range and time blocks. Every minute: off days, recurring lists and
	 * periodic elements. Outside working hours playback stops and the screen goes off.
	 */
	private void clockTick() {
		TVTrafficStats.updateTrafficStats();
		if (swapping) {
			return;
		}
		long now = TVUtils.getMSInDay();
		int minute = (int) (now / 60000L);
		boolean newMinute = (minute != lastClockMinute);
		if (newMinute) {
			lastClockMinute = minute;
			offDay = TVOffDays.isOffDay();
		}
		boolean allowed = TVUtils.isInWorkingRange() && !offDay;

		synchronized (listSync) {
			if (swapping) {
				return;
			}
			if (!allowed) {
				if (!Boolean.FALSE.equals(playbackAllowed)) {
					TVLog.i(TAG, offDay ? "Off day, stopping playback" : "Out of working range, stopping playback");
					baseListManager.stopActiveList(false, true);
					setScreenOn(false);
				}
				playbackAllowed = false;
				lastRecurringCheck = -1;
				return;
			}
			boolean starting = !Boolean.TRUE.equals(playbackAllowed);
			playbackAllowed = true;

			int oneShot = baseListManager.getActualListNumber(false, true);
			if (oneShot >= 0) {
				// A one-shot time block is due; starting it marks it as played today
				if (oneShot != oneShotListNumber) {
					TVLog.i(TAG, "Starting one-shot time block " + oneShot);
					oneShotListNumber = oneShot;
					baseListManager.playActualList(true, false);
					// It plays once, then the looping list of the time block is back
					clockListNumber = baseListManager.getActualListNumber(true, true);
				}
			} else {
				oneShotListNumber = -1;
				int n = baseListManager.getActualListNumber(true, true);
				if (starting || (n != clockListNumber)) {
					TVLog.i(TAG, "Time block change: list " + clockListNumber + " -> " + n);
					playActualListNow(true);
					lastRecurringCheck = now;
				} else if (newMinute && (n >= 0)) {
					if ((lastRecurringCheck >= 0) && (now > lastRecurringCheck)) {
						baseListManager.playRecurringList(baseListManager.getActualList(true, true), lastRecurringCheck, now);
					}
					lastRecurringCheck = now;
				}
			}
		}
		if (newMinute) {
			baseListManager.checkPeriodicElements();
			showEmergencyRecord();
		}
	}

	/**
	 * The record of the emergency database (flag file emergencyDatabase or [Media] EmergencyDatabase:
	 * the list "_emergency") shows as the modal bar while the database holds it.
	 */
	private void showEmergencyRecord() {
		TVPlayList list = baseListManager.getList(TVPlayListManager.EMERGENCY_LIST_NAME);
		if ((list == null) || (list.getSize() == 0) || !(list.getElement(0) instanceof ELMasterDB)) {
			return;
		}
		ELMasterDB emergency = (ELMasterDB) list.getElement(0);
		emergency.checkForChanges(false, false);
		TVPlayList records = emergency.dynPlayList;
		if ((records != null) && (records.getSize() > 0)) {
			baseListManager.playEmergencyList(emergency.getName(), records.getElement(0).masterDB.id, 0, false, null);
		}
	}

	private void playActualListNow(boolean restart) {
		synchronized (listSync) {
			baseListManager.playActualList(restart);
			clockListNumber = baseListManager.getActualListNumber(true, true);
		}
	}

	//------------------------------------------------------------
	// Screen
	//------------------------------------------------------------

	/**
	 * Screen on or off for playback: window brightness, the monitor commands of the flag file, and
	 * the backlight of the panels that have a control for it (HiSense, Vestel).
	 */
	public void setScreenOn(final boolean on) {
		synchronized (screenSync) {
			if ((screenOn != null) && (screenOn == on)) {
				return;
			}
			screenOn = on;
		}
		TVLog.i(TAG, "Screen " + (on ? "on" : "off"));
		// The screen is kept awake (ScreenService would wake it up again): off is the lowest
		// backlight the window can ask for
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
				getWindow().setAttributes(params);
			}
		});
		final TVSerialCommand monitorCommand = on ? baseListManager.monitorOn : baseListManager.monitorOff;
		// Panel commands can take seconds, they go one after the other off the caller's thread
		screenExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Monitor command named in the flag file (XMLScreenOn / XMLScreenOff)
				if ((monitorCommand != null) && (monitorCommand.command != null)) {
					TVUtils.sendCommandToSerialPort(TVSlideActivity.this, monitorCommand.command);
				}
				if (ControlHiSense.isHiSense()) {
					ControlHiSense.setBacklight(on);
				} else if (ControlVestel.isVestel()) {
					if (on) {
						ControlVestel.setBacklightLevel((vestelBacklightLevel > 0) ? vestelBacklightLevel : 100);
					} else {
						int level = ControlVestel.getBacklightLevel();
						if (level > 0) {
							vestelBacklightLevel = level;
						}
						ControlVestel.setBacklightLevel(0);
					}
				}
			}
		});
	}

	public String getScreenStatusInfo() {
		Boolean on = screenOn;
		String info = "screen " + ((on == null) ? "not set" : (on ? "on" : "off"));
		if (Boolean.FALSE.equals(playbackAllowed)) {
			info += offDay ? ", off day" : ", out of working range";
		}
		return info;
	}

	//------------------------------------------------------------
	// Web service: WebSocket client, and hub server when this player is the hub
	//------------------------------------------------------------

	public void startWebService() {
		synchronized (webServiceSync) {
			if ((webServiceThread != null) && webServiceThread.isAlive()) {
				TVLog.i(TAG, "Web service already running");
				return;
			}
			String url = TVPrefs.webSocketURL;
			if ((url == null) || url.isEmpty()) {
				TVLog.w(TAG, "No WebSocket URL, web service not started");
				return;
			}
			TVLog.i(TAG, "Starting web service on " + url);
			webServiceRunning = true;
			webServiceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					webServiceLoop();
				}
			}, "TVSlide web service");
			webServiceThread.start();
		}
	}

	/**
	 * Keeps the WebSocket connected (and the hub server up), checking every few seconds.
	 */
	private void webServiceLoop() {
		final String url = TVPrefs.webSocketURL;
		String clientURL = url;
		String hubAddress = null;
		int port = -1;
		if (url.startsWith(HUB_PREFIX)) {
			String[] address = url.substring(HUB_PREFIX.length()).replaceFirst("^:", "").split(":");
			port = (address.length == 2) ? TVUtils.getIntFromString(address[1], -1) : -1;
			if (address[0].isEmpty() || (port <= 0)) {
				TVLog.e(TAG, "No hub address and port in WebSocket URL " + url + ", web service not started");
				return;
			}
			clientURL = "ws://" + address[0] + ":" + port + "/";
			if (isOwnAddress(address[0])) {
				hubAddress = address[0];
			}
		}
		while (webServiceRunning && !Thread.currentThread().isInterrupted()) {
			if ((hubAddress != null) && ((webSocketServer == null) || webSocketServerLost)) {
				startWebSocketServer(hubAddress, port);
			}
			if (clientURL != null) {
				if (webSocketClient == null) {
					try {
						TVWebSocket client = new TVWebSocket(addDeviceID(clientURL), 0, TVPrefs.lastDeviceID);
						WebSocketP2P.registerSocketUser(client);
						webSocketClient = client;
					} catch (Exception e) {
						TVLog.e(TAG, "WebSocket client error: " + e.toString());
					}
				}
				TVWebSocket client = webSocketClient;
				if ((client != null) && !client.isConnected() && webServiceRunning) {
					TVLog.i(TAG, "Connecting WebSocket " + client.getURL());
					client.connect();
				}
			}
			try {
				Thread.sleep(WEBSOCKET_RETRY_DELAY);
			} catch (InterruptedException e) {
				break;
			}
		}
		TVLog.i(TAG, "Web service ended");
	}

	private static boolean isOwnAddress(String address) {
		try {
			return NetworkInterface.getByInetAddress(InetAddress.getByName(address)) != null;
		} catch (Exception e) {
			TVLog.w(TAG, "Address " + address + " not checked: " + e.toString());
			return false;
		}
	}

	/**
	 * The hub server listens on this player's address named by the URL; its own client connects to
	 * it like the others.
	 */
	private void startWebSocketServer(String ip, int port) {
		stopWebSocketServer();
		webSocketServerLost = false;
		TVWebSocketServer server = new TVWebSocketServer(ip, port, new TVWebSocketServer.Callback() {
			@Override
			public void onConnectionLost() {
				TVLog.w(TAG, "WebSocket server lost its network, restarting it");
				webSocketServerLost = true;
			}
		});
		server.start();
		webSocketServer = server;
		TVLog.i(TAG, "WebSocket server started on " + ip + ":" + port);
	}

	private void stopWebSocketServer() {
		TVWebSocketServer server = webSocketServer;
		webSocketServer = null;
		if (server != null) {
			try {
				server.stop(1000);
			} catch (Exception e) {
				TVLog.w(TAG, "Error stopping WebSocket server: " + e.toString());
			}
		}
	}

	/**
	 * The server knows the player by the ID given in the connection URL.
	 */
	private static String addDeviceID(String url) {
		if (url.contains("ID=")) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "ID=" + TVPrefs.lastDeviceID;
	}

	public void stopWebService() {
		Thread t;
		synchronized (webServiceSync) {
			webServiceRunning = false;
			t = webServiceThread;
			webServiceThread = null;
		}
		if (t != null) {
			TVLog.i(TAG, "Stopping web service");
			t.interrupt();
		}
		WebSocketP2P.unregisterSocketUser();
		TVWebSocket client = webSocketClient;
		webSocketClient = null;
		if (client != null) {
			try {
				client.disconnect();
			} catch (Exception e) {
				TVLog.w(TAG, "Error disconnecting WebSocket: " + e.toString());
			}
		}
		stopWebSocketServer();
	}

	public TVWebSocket getWebSocketClient() {
		return webSocketClient;
	}

	public String getSocketServerInfo() {
		TVWebSocketServer server = webSocketServer;
		return (server != null) ? server.getInfo() : "";
	}

	public String getSocketClientInfo() {
		TVWebSocket client = webSocketClient;
		if (client == null) {
			return "";
		}
		return "WEBSOCKET CLIENT " + client.getURL() + (client.isConnected() ? " (connected)" : " (disconnected)") + "\n" +
				client.getInfo() + "\n" + WebSocketP2P.getInfo();
	}

	//------------------------------------------------------------
	// HTTP and UDP inputs: their commands go to the playing element
	//------------------------------------------------------------

	public synchronized void startHTTPD(String url, long freq) {
		stopHTTPD();
		TVLog.i(TAG, "Starting HTTP input " + url + " every " + freq + " ms");
		httpDaemon = new TVHTTPDaemon(url, freq);
	}

	public synchronized void stopHTTPD() {
		if (httpDaemon != null) {
			TVLog.i(TAG, "Stopping HTTP input");
			httpDaemon.stop();
			httpDaemon = null;
		}
	}

	public synchronized void startUDPU(int port) {
		stopUDPU();
		TVLog.i(TAG, "Starting UDP input on port " + port);
		udpClient = new TVUDPUnicastClient("0.0.0.0", port);
	}

	public synchronized void stopUDPU() {
		if (udpClient != null) {
			TVLog.i(TAG, "Stopping UDP input");
			udpClient.close();
			udpClient = null;
		}
	}
}
