package com.ralleren.tvslide4droid.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part of the start command (tools/play.sh): Android's, played by Robolectric. It puts the
 * given TVSlide.ini where the program keeps it, starts the manifest's application and then its launcher
 * activity, lets clock time run for N seconds while it delivers the host events of a small file, and
 * prints what is on the screen each time it changes (view tree: class, bounds, visibility, text, image
 * file, page; the windows of the dialogs shown after it) with the log. As Android does, it fires the alarms
 * that are due and runs the services that the program starts (see runDeviceWork). Not part of the test
 * suite: surefire runs it only when named with -Dtest.
 *
 * It starts the program's own activities asked for on top (registration ...) and prints the top one.
 *
 * System properties: player.ini (file), player.seconds, player.events (file, optional), player.out (dir),
 * player.prefs (file, optional: "key=value" lines stored in the device API's SharedPreferences "Preferences"),
 * player.displays (qualifiers of presentation displays to add, comma-separated, optional),
 * player.denied (permissions taken away, comma-separated, optional: the player is installed with READ_PHONE_STATE).
 * Events, one a line, "SECONDS key KEYCODE_NAME", "SECONDS touch X Y",
 * "SECONDS broadcast ACTION|package/.Receiver [name=value | name:int=5 | name:bool=true ...]",
 * "SECONDS dialog positive|negative|neutral [TEXT]" (TEXT into the first field of the dialog on top, then the button);
 * a broadcast at a negative second comes before the start.
 * player.config (dir, optional): its files go beside TVSlide.ini.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {

	private static final long TICK_MS = 100;

	@Test
	public void play() throws Exception {
		File out = new File(System.getProperty("player.out", "target/player"));
		out.mkdirs();
		// the log and the screens, as they come, on the console and in out/log.txt
		final FileOutputStream file = new FileOutputStream(new File(out, "log.txt"));
		ShadowLog.stream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				System.out.write(b);
				file.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				System.out.write(b, off, len);
				file.write(b, off, len);
			}
		}, true, "UTF-8");

		// a landscape full-HD screen, as signage players have
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		// every device has its ANDROID_ID (Robolectric's has none): -Dplayer.androidId, else this one
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("player.androidId", "0f1e2d3c4b5a6978"));
		// second screens (presentation displays), e.g. -Dplayer.displays=w1280dp-h720dp
		for (String display : System.getProperty("player.displays", "").split(","))
			if (!display.isEmpty())
				ShadowDisplayManager.addDisplay(display, Display.TYPE_EXTERNAL); // an external display is one for presentations
		// services that no app on this host provides cannot be bound, as on a device without them
		for (String service : System.getProperty("player.absentServices", "com.example.epdservice/.USBConnectionService").split(","))
			if (!service.isEmpty())
				shadowOf(app).declareComponentUnbindable(ComponentName.unflattenFromString(service));
		devicePlaysMedia();
		// the player was installed with READ_PHONE_STATE granted, as its device-owner setup gives;
		// -Dplayer.denied (comma-separated permissions) takes permissions away
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app).denyPermissions(System.getProperty("player.denied", "").split(","));
		// the device's config file, as the storage module keeps it (StoragePaths: filesDir/config/TVSlide.ini)
		File ini = new File(app.getFilesDir(), "config/TVSlide.ini");
		ini.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("player.ini")).toPath(), ini.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// other files of the device's config folder (servers.xml ...), when given
		File[] config = new File(System.getProperty("player.config", "")).listFiles();
		if (config != null)
			for (File f : config)
				Files.copy(f.toPath(), new File(ini.getParentFile(), f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		List<String[]> events = new ArrayList<>();
		String eventsFile = System.getProperty("player.events", "");
		if (!eventsFile.isEmpty())
			for (String line : Files.readAllLines(new File(eventsFile).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
					events.add(line.trim().split("\\s+"));

		// the device API's stored settings (its SharedPreferences "Preferences"), as a device that ran before keeps them
		String prefsFile = System.getProperty("player.prefs", "");
		if (!prefsFile.isEmpty()) {
			SharedPreferences.Editor stored = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
			for (String line : Files.readAllLines(new File(prefsFile).toPath(), StandardCharsets.UTF_8))
				if (line.contains("=") && !line.trim().startsWith("#"))
					stored.putString(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			stored.commit();
		}

		// events at a negative second come before the start (a broadcast to the installed player)
		for (String[] e : new ArrayList<>(events))
			if (Double.parseDouble(e[0]) < 0 && events.remove(e))
				deliver(null, app, e);
		shadowOf(Looper.getMainLooper()).idle();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// the activities on screen, the top one last
		List<ActivityController<? extends Activity>> shown = new ArrayList<>();
		shown.add(start(launch));

		long seconds = Long.parseLong(System.getProperty("player.seconds", "20"));
		long start = SystemClock.uptimeMillis();
		String lastScreen = "";
		int shot = 0;
		for (long t = 0; t <= seconds * 1000; t += TICK_MS) {
			for (String[] e : new ArrayList<>(events))
				if (Double.parseDouble(e[0]) * 1000 <= t) {
					events.remove(e);
					deliver(shown.get(shown.size() - 1).get(), app, e);
				}
			Thread.sleep(TICK_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
			followActivities(app, shown);
			runDeviceWork(app);
			Activity top = shown.get(shown.size() - 1).get();
			finishPageLoads(top.getWindow().getDecorView());
			String screen = describe(top.getWindow().getDecorView(), "");
			// dialogs (modal play lists, messages of the code) are windows of their own
			for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if (dialog.isShowing() && dialog.getWindow() != null)
					screen += "dialog " + dialog.getClass().getName().replace("com.ralleren.tvslide4droid.", "") + "\n" + describe(dialog.getWindow().getDecorView(), "  ");
			if (!screen.equals(lastScreen)) {
				lastScreen = screen;
				say(String.format("--- screen at %.1f s ---%n%s", (SystemClock.uptimeMillis() - start) / 1000.0, screen));
				if (screenshot(top, new File(out, String.format("screen-%03d.png", shot))))
					shot++;
			}
		}
		say("--- end after " + seconds + " s; log in " + new File(out, "log.txt") + " ---");
		// what the player keeps: its INI and the device API's settings
		say("--- TVSlide.ini at the end ---\n" + new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).trim());
		say("--- device API settings at the end ---\n" + new java.util.TreeMap<>(app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getAll()));
		for (int i = shown.size() - 1; i >= 0; i--)
			if (!shown.get(i).get().isDestroyed())
				shown.get(i).pause().stop().destroy();
		for (ServiceController<? extends Service> service : runningServices(app).values())
			service.destroy();
		DefaultContextExtKt.stopKoin();
	}

	private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		say("start " + intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/**
	 * Starts the program's own activities that were asked for on top of the shown ones (one of a kind), and
	 * takes a finished activity off the screen (the launcher stays on it, destroyed). Others (a process
	 * restart) are only named.
	 */
	private static void followActivities(Application app, List<ActivityController<? extends Activity>> shown) throws ClassNotFoundException {
		for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
			String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
			if (shown.stream().anyMatch(c -> c.get().getClass().getName().equals(name)))
				say("host: already shown: " + name);
			else if (name.startsWith("com.ralleren."))
				shown.add(start(next));
			else
				say("host: activity not started: " + next);
		}
		while (shown.size() > 1 && shown.get(shown.size() - 1).get().isFinishing()) {
			say("host: finished " + shown.get(shown.size() - 1).get().getClass().getName());
			shown.remove(shown.size() - 1).pause().stop().destroy();
		}
		if (shown.get(0).get().isFinishing() && !shown.get(0).get().isDestroyed()) {
			say("host: finished " + shown.get(0).get().getClass().getName());
			shown.get(0).pause().stop().destroy();
		}
	}

	/** The services running, by class, on each application (a test starts a new one). */
	private static final Map<Application, Map<String, ServiceController<? extends Service>>> running = new WeakHashMap<>();
	private static int startId = 0;

	/**
	 * What Android does beside the activity: it fires the alarms that are due, runs the program's
	 * services that were started (one instance a class, created once, then a start command each
	 * time) and ends those that were stopped. Services of other apps are only named.
	 */
	@SuppressWarnings("unchecked")
	public static void runDeviceWork(Application app) throws ClassNotFoundException {
		Map<String, ServiceController<? extends Service>> services = runningServices(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			if (alarm.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				say("host: alarm fired " + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : alarm.getTag()));
				alarms.fireAlarm(alarm);
			}
		}
		for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
			String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
			if (!name.startsWith("com.ralleren.")) {
				say("host: service not started: " + next);
				continue;
			}
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				say("host: service created " + name);
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
				services.put(name, service);
			}
			service.withIntent(next).startCommand(0, ++startId);
		}
		for (Intent next = shadowOf(app).getNextStoppedService(); next != null; next = shadowOf(app).getNextStoppedService()) {
			ServiceController<? extends Service> service = next.getComponent() != null ? services.remove(next.getComponent().getClassName()) : null;
			if (service != null) {
				say("host: service destroyed " + next.getComponent().getClassName());
				service.destroy();
			}
		}
	}

	/** The program's services that the host runs on this application, by class name. */
	public static Map<String, ServiceController<? extends Service>> runningServices(Application app) {
		synchronized (running) {
			return running.computeIfAbsent(app, a -> new HashMap<>());
		}
	}

	/**
	 * The device's media player: it opens any source as a media of 10 s, prepared at once, and plays
	 * it to its end (Robolectric's own refuses a source it wasn't told of, where a device opens it).
	 */
	public static void devicePlaysMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	private static void say(String s) {
		if (ShadowLog.stream != null)
			ShadowLog.stream.println(s);
	}

	private static void deliver(Activity activity, Application app, String[] e) {
		say("event " + String.join(" ", e));
		switch (e[1]) {
			case "key":
				int code = KeyEvent.keyCodeFromString(e[2]);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "touch":
				float x = Float.parseFloat(e[2]), y = Float.parseFloat(e[3]);
				long now = SystemClock.uptimeMillis();
				activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				break;
			case "broadcast":
				// ACTION, or a component ("package/.Receiver") for a receiver that only takes explicit intents
				Intent intent = e[2].contains("/") ? new Intent().setComponent(ComponentName.unflattenFromString(e[2]))
						: new Intent(e[2]).setPackage(app.getPackageName());
				for (int i = 3; i < e.length; i++) {
					String[] kv = e[i].split("=", 2);
					if (kv[0].endsWith(":int"))
						intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
					else if (kv[0].endsWith(":bool"))
						intent.putExtra(kv[0].substring(0, kv[0].length() - 5), Boolean.parseBoolean(kv[1]));
					else
						intent.putExtra(kv[0], kv[1]);
				}
				app.sendBroadcast(intent);
				break;
			case "dialog":
				answerDialog(e[2], e.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(e, 3, e.length)) : null);
				break;
			default:
				say("unknown event " + e[1]);
		}
	}

	/**
	 * Answers the dialog on top as a user would: TEXT (when not null) into its first text field, then
	 * the button ("positive", "neutral", else negative). False when no dialog is shown.
	 */
	public static boolean answerDialog(String button, String text) {
		if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
			say("host: no dialog shown");
			return false;
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = firstEditText(dialog.getWindow().getDecorView());
		if (field != null && text != null)
			field.setText(text);
		dialog.getButton(button.equals("positive") ? DialogInterface.BUTTON_POSITIVE
				: button.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE).performClick();
		// the dialog hands the click to its listener through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	private static EditText firstEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = firstEditText(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static final Map<WebView, String> loadedPages = new WeakHashMap<>();

	/**
	 * Robolectric's WebView fetches and draws nothing: the host reports each page it was asked for as
	 * loaded to the page's client, as a browser engine would once the page is there.
	 */
	public static void finishPageLoads(View v) {
		if (v instanceof WebView) {
			WebView w = (WebView) v;
			String url = shadowOf(w).getLastLoadedUrl();
			WebViewClient client = shadowOf(w).getWebViewClient();
			if (url != null && !url.startsWith("javascript:") && !url.equals(loadedPages.get(w)) && client != null) {
				loadedPages.put(w, url);
				say("host: page loaded " + url);
				client.onPageStarted(w, url, null);
				client.onPageFinished(w, url);
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				finishPageLoads(((ViewGroup) v).getChildAt(i));
	}

	/** The page a WebView was last asked to show (scripts run in it aside). */
	public static String pageOf(WebView w) {
		String loaded = loadedPages.get(w);
		return loaded != null ? loaded : shadowOf(w).getLastLoadedUrl();
	}

	/** One line a view: class, bounds on screen, visibility, and what it shows. */
	static String describe(View v, String indent) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		StringBuilder sb = new StringBuilder(indent).append(v.getClass().getName().replace("com.ralleren.tvslide4droid.", ""))
				.append(" [").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v.getVisibility() != View.VISIBLE)
			sb.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" text=\"").append(((TextView) v).getText().toString().replace("\n", "\\n")).append('"');
		if (v instanceof TextView && ((TextView) v).getError() != null)
			sb.append(" error=\"").append(((TextView) v).getError()).append('"');
		if (v instanceof ImageView)
			sb.append(" image=").append(imageOf(((ImageView) v).getDrawable()));
		if (v instanceof WebView)
			sb.append(" page=").append(pageOf((WebView) v));
		sb.append('\n');
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(describe(((ViewGroup) v).getChildAt(i), indent + "  "));
		return sb.toString();
	}

	private static String imageOf(Drawable d) {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
			return String.valueOf(d);
		try {
			String path = shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath();
			return path != null ? path : "bitmap";
		} catch (RuntimeException e) { // drawn for real (NATIVE graphics): no file is kept
			return "bitmap";
		}
	}

	/** A PNG of the window, where Robolectric draws for real (-Drobolectric.graphicsMode=NATIVE). */
	private static boolean screenshot(Activity activity, File file) {
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode")))
			return false;
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() <= 0 || root.getHeight() <= 0)
			return false;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			return false;
		}
	}
}
