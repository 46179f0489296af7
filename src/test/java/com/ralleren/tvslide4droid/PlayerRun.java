package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.host.PlayerHost;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tests' part of the start: a small HTTP server serving what a test puts in {@link #served}, and a
 * configured player (its INI names that server and the level "demo") started as Android starts it.
 */
public class PlayerRun {

	public final Map<String, byte[]> served = new HashMap<>();
	public final List<String> asked = new ArrayList<>();
	public final String root;
	public ActivityController<TVSlideActivity> controller;
	/** Set before start when the device has the e-ink panel's service (the test binds its stand-in); else it has none. */
	public boolean eInkService = false;
	private final HttpServer server;

	public PlayerRun() throws Exception {
		server = PlayerFixture.contentServer(served, asked);
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Serves the flag file and the schedule zip of the level, made of (entry name, items) pairs. */
	public void schedule(String... entriesAndItems) throws Exception {
		served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entriesAndItems.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entriesAndItems[i]));
				zip.write(("<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>" + entriesAndItems[i + 1]
						+ "</items></TimeBlock></TimeBlocks></Schedule>").getBytes(StandardCharsets.UTF_8));
			}
		}
		served.put("/TVTSlide/demo/schedule.zip", bytes.toByteArray());
	}

	/** Serves a small PNG of one colour as DIR/name and gives its media line (shown for the item's duration). */
	public String image(String name, int rgb) throws Exception {
		byte[] png = png(rgb);
		served.put("/TVTSlide/demo/" + name, png);
		return name + "," + md5(png) + ",5";
	}

	/** The player as Android starts it, with INI lines of [System] after the server's. */
	public void start(String... iniLines) throws Exception {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		PlayerHost.devicePlaysMedia();
		// the device's storage is this test's own (a thread of the last test may have asked for its own
		// after the reset, which Robolectric then keeps)
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
		if (!eInkService)
			shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
		Files.write(new File(app.getFilesDir(), "config/TVSlide.ini").toPath(),
				("[System]\nServerRoot=" + root + "TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\n" + String.join("\n", iniLines) + "\n")
						.getBytes(StandardCharsets.UTF_8));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(TVSlideActivity.class, launch).setup();
	}

	public void stop() {
		PlayerFixture.end(controller);
		server.stop(0);
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	public void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** Ticks until the screen matches, at most the given seconds; the last screen seen. */
	public List<String> waitFor(double seconds, Predicate<List<String>> done) throws InterruptedException {
		List<String> screen = screen();
		for (int t = 0; t < seconds * 10 && !done.test(screen); t++) {
			tick();
			screen = screen();
		}
		return screen;
	}

	/** What the player shows, bottom to top: each visible image, page or text with its bounds on screen. */
	public List<String> screen() {
		return screen(controller.get().baseLayout);
	}

	/** What a view shows, bottom to top, as {@link #screen()}. */
	public static List<String> screen(View root) {
		List<String> out = new ArrayList<>();
		visible(root, out);
		return out;
	}

	/** What the topmost visible view of the player shows ("" for none). */
	public String shown() {
		return shown(controller.get().baseLayout);
	}

	private static void visible(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String s = what(v);
		if (s != null) {
			int[] at = new int[2];
			v.getLocationOnScreen(at);
			out.add(s + "@" + at[0] + "," + at[1] + "," + v.getWidth() + "x" + v.getHeight());
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				visible(((ViewGroup) v).getChildAt(i), out);
	}

	private static String what(View v) {
		if (v instanceof WebView) return "page:" + PlayerHost.pageOf((WebView) v);
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			String path = shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath();
			return "image:" + (path == null ? "bitmap" : new File(path).getName());
		}
		if (v instanceof TextView) return "text:" + ((TextView) v).getText();
		return null;
	}

	private static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		String s = what(v);
		if (s != null) return s;
		// the last child is on top: a list adds its next view below the one shown, then removes that one
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			String c = shown(((ViewGroup) v).getChildAt(i));
			if (!c.isEmpty()) return c;
		}
		return "";
	}

	/** An item of a list; its duration in 1/25 s. */
	public static String item(String name, int duration) {
		return "<ItemA><name>" + name.replace("&", "&amp;").replace("<", "&lt;") + "</name><duration>" + duration + "</duration></ItemA>";
	}

	/** A command line of a list: its fields joined by the separator. */
	public static String command(String... fields) {
		return item(String.join("\u00a4", fields), 0);
	}

	/**
	 * A device command of a list (TVTCom): serves its file DIR/TYPE.xml (<COMMAND TYPE="TYPE"/>, unless
	 * the test serves another) and gives its items: the command, its parameters TVTComP1..., its end.
	 */
	public String tvtCom(String type, String... parameters) {
		served.putIfAbsent("/TVTSlide/demo/" + type + ".xml", ("<COMMAND TYPE=\"" + type + "\"/>").getBytes(StandardCharsets.UTF_8));
		StringBuilder items = new StringBuilder(command("TVTCom", type + ".xml"));
		for (int i = 0; i < parameters.length; i++)
			items.append(command("TVTComP" + (i + 1), parameters[i]));
		return items.append(command("TVTComEnd")).toString();
	}


}
