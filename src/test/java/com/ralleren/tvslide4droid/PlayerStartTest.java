package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.host.PlayerHost;
import com.ralleren.tvslide4droid.host.PlayerStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * From the start: a configured player fetches its flag file and zipped schedule from its server and
 * plays the default list (two images, then a web page); with no schedule on the server it keeps its
 * download message and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

	private final Map<String, byte[]> served = new HashMap<>();
	private final List<String> asked = new ArrayList<>();
	private HttpServer server;
	private ActivityController<TVSlideActivity> controller;

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
		server.stop(0);
		DefaultContextExtKt.stopKoin();
	}

	@Test
	public void playsTheImagesThenTheWebPageOfTheDefaultList() throws Exception {
		String root = serve();
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8);
		served.put("/TVTSlide/demo/image1.png", red);
		served.put("/TVTSlide/demo/image2.png", blue);
		served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		served.put("/TVTSlide/demo/schedule.zip", zip("schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>"
				+ item("image1.png," + md5(red) + ",5") + item("image2.png," + md5(blue) + ",5")
				+ item("TVTURL\u00a4" + root + "TVTSlide/demo/page.html\u00a40\u00a410000") + "</items></TimeBlock></TimeBlocks></Schedule>"));
		start(root);

		List<String> seen = new ArrayList<>();
		for (int t = 0; t < 250 && !seen.contains("image:image1.png#2"); t++) {
			tick();
			String shown = shown(controller.get().baseLayout);
			if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(shown)))
				seen.add(seen.contains(shown) ? shown + "#2" : shown);
		}
		assertEquals(List.of("text:Checking configuration, please wait...", "text:Downloading, please wait...",
				"image:image1.png", "image:image2.png", "page:" + root + "TVTSlide/demo/page.html", "image:image1.png#2"), seen);
	}

	@Test
	public void withNoScheduleItKeepsItsDownloadMessage() throws Exception {
		start(serve());
		for (int t = 0; t < 30; t++) tick();
		assertEquals("text:Downloading, please wait...", shown(controller.get().baseLayout));
		assertTrue(asked.toString(), asked.contains("/TVTSlide/demo/flag.txt"));
	}

	private String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (asked) { asked.add(path); }
			byte[] body = served.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null && !"HEAD".equals(exchange.getRequestMethod()))
				try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A configured player (its INI names the server and the level) started as Android starts it. */
	private void start(String root) throws Exception {
		controller = PlayerStart.launch("[System]\nServerRoot=" + root + "TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\n");
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	private void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** What the topmost visible view of the player shows ("" for none). */
	private static String shown(View v) {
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

	private static String item(String name) {
		return "<ItemA><name>" + name + "</name><duration>125</duration></ItemA>";
	}

	private static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A small PNG of one colour. */
	private static byte[] png(int rgb) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
