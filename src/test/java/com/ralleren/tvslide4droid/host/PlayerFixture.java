package com.ralleren.tvslide4droid.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.TVSlideActivity;
import com.ralleren.tvslide4droid.TVUtils;
import com.sun.net.httpserver.HttpServer;

import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tests' player: a content server on 127.0.0.1 (the paths in served, answered as files; what
 * the player asked for in asked), a configured player started as Android starts it, clock time
 * for it, and what it shows.
 */
public class PlayerFixture {

	public final Map<String, byte[]> served = new HashMap<>();
	public final List<String> asked = new ArrayList<>();
	public ActivityController<TVSlideActivity> controller;
	private HttpServer server;

	/** Starts the content server; returns its root URL ("http://127.0.0.1:PORT/"). */
	public String serve() throws Exception {
		server = contentServer(served, asked);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A started server on 127.0.0.1 answering the paths in served as files, noting each path asked. */
	public static HttpServer contentServer(Map<String, byte[]> served, List<String> asked) throws java.io.IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (asked) { asked.add(path); }
			byte[] body;
			synchronized (served) { body = served.get(path); }
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null && !"HEAD".equals(exchange.getRequestMethod()))
				try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Puts a served file, also while the player runs. */
	public void put(String path, byte[] body) {
		synchronized (served) { served.put(path, body); }
	}

	/** A configured player (its INI names the server and the level) started as Android starts it. */
	public void start(String root) throws Exception {
		start(root, "");
	}

	/** The same, with more [System] lines in its INI (each ending with a line break). */
	public void start(String root, String moreSystemLines) throws Exception {
		controller = PlayerStart.launch("[System]\nServerRoot=" + root + "TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\n" + moreSystemLines);
	}

	/** A file of the device's config folder, where TVSlide.ini is kept. */
	public static File configFile(String name) {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	public void stop() {
		end(controller);
		if (server != null) server.stop(0);
	}

	/**
	 * Ends a test's player: the dialogs the code keeps in a static list, the activity, then the
	 * player's own threads (they end with the main looper's help: the next test's player must not
	 * meet them) and Koin, whatever failed before.
	 */
	public static void end(ActivityController<? extends android.app.Activity> controller) {
		try {
			TVUtils.closeAllDialogs();
			shadowOf(Looper.getMainLooper()).idle();
			if (controller != null) controller.pause().stop().destroy();
		} finally {
			try {
				for (int t = 0; t < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(th -> th.getName().startsWith("TVSlide ")); t++) {
					Thread.sleep(100);
					try {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					} catch (RuntimeException e) {
						// the player's work left for the UI after it was destroyed: not what the test checks
						System.out.println("after the player's end: " + e);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				DefaultContextExtKt.stopKoin();
			}
		}
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	public void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** Ticks until the condition holds or the seconds have passed; returns the condition. */
	public boolean tickUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
		for (int t = 0; t < seconds * 10 && !condition.getAsBoolean(); t++) tick();
		return condition.getAsBoolean();
	}

	/** What the player shows on top (see shown(View)). */
	public String shown() {
		return shown(controller.get().baseLayout);
	}

	/** What the topmost visible view shows ("" for none): "image:FILE", "page:URL" or "text:TEXT". */
	public static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof WebView) return "page:" + PlayerHost.pageOf((WebView) v);
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			return "image:" + new File(shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath()).getName();
		if (v instanceof TextView) return "text:" + ((TextView) v).getText();
		// the last child is on top: a list adds its next view below the one shown, then removes that one
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			String s = shown(((ViewGroup) v).getChildAt(i));
			if (!s.isEmpty()) return s;
		}
		return "";
	}

	/** A schedule item of 5 s. */
	public static String item(String name) {
		return "<ItemA><name>" + name + "</name><duration>125</duration></ItemA>";
	}

	/** A schedule zip: entry names and XML texts, in pairs. */
	public static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** A schedule file with one time block from midnight, looping over the items. */
	public static String schedule(String... items) {
		return "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>" + String.join("", items)
				+ "</items></TimeBlock></TimeBlocks></Schedule>";
	}

	/** A small PNG of one colour. */
	public static byte[] png(int rgb) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
