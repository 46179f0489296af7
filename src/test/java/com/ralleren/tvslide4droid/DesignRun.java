package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.host.PlayerFixture.zip;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import com.ralleren.tvslide4droid.host.PlayerFixture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configured player started as Android starts it, against a small server in the test: it serves
 * the files put in {@link #served} and answers the SOAP methods put in {@link #soap} ("Method" or
 * "Method.com" → "key=value" lines, as the stand-in's data files), and keeps what was asked.
 */
class DesignRun {

	final Map<String, byte[]> served = Collections.synchronizedMap(new HashMap<>());
	final Map<String, String> soap = Collections.synchronizedMap(new HashMap<>());
	/** Paths asked, and for SOAP calls "Method com=N" followed by the request body. */
	final List<String> asked = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	ActivityController<TVSlideActivity> controller;
	String root;

	/** Starts the server; root is its address ("http://127.0.0.1:port/"). */
	DesignRun serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestHeaders().containsKey("SOAPAction")) {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String method = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll("^.*/|\"", "");
				Matcher com = Pattern.compile("<com[^>]*>([^<]*)</com>").matcher(request);
				String key = method + (com.find() ? "." + com.group(1) : "");
				asked.add(key.replace('.', ' ').replaceFirst(" ", " com=") + " " + request);
				String fields = soap.containsKey(key) ? soap.get(key) : soap.get(method);
				StringBuilder result = new StringBuilder();
				if (fields != null)
					for (String line : fields.split("\n")) {
						String[] kv = line.split("=", 2);
						result.append('<').append(kv[0]).append('>').append(kv.length > 1 ? kv[1] : "").append("</").append(kv[0]).append('>');
					}
				String inner = fields != null
						? "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>"
						: "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>no answer</faultstring></soap:Fault>";
				status = fields != null ? 200 : 500;
				body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
						+ inner + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			} else {
				asked.add(path);
				body = served.get(path);
				if (body == null) status = 404;
			}
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null && !"HEAD".equals(exchange.getRequestMethod()))
				try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
			exchange.close();
		});
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return this;
	}

	/** The player, configured for this server (level "demo") with more INI lines if given. */
	void start(String iniMore) throws Exception {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
		File ini = new File(app.getFilesDir(), "config/TVSlide.ini");
		ini.getParentFile().mkdirs();
		Files.write(ini.toPath(), ("[System]\nServerRoot=" + root + "TVTSlide/\nServiceURL=" + root + "nv/TVToolsWebService.asmx\n"
				+ "CustomerCode=demo\nDeviceName=Player1\n" + iniMore).getBytes(StandardCharsets.UTF_8));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(TVSlideActivity.class, launch).setup();
	}

	void stop() {
		PlayerFixture.end(controller);
		if (server != null) server.stop(0);
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** Ticks until the condition holds, at most the given seconds; false when it never did. */
	boolean waitFor(double seconds, Supplier<Boolean> condition) throws InterruptedException {
		for (int t = 0; t < seconds * 10; t++) {
			tick();
			if (condition.get()) return true;
		}
		return false;
	}

	TVSlideActivity activity() {
		return controller.get();
	}

	/** What the topmost visible view of the player shows ("" for none). */
	String shown() {
		return PlayerFixture.shown(activity().baseLayout);
	}


	/** Every visible text and image of a view tree, in drawing order, as shown() names them. */
	static List<String> visible(View v) {
		List<String> all = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return all;
		if (v instanceof ImageView || v instanceof TextView || v instanceof WebView) {
			String s = PlayerFixture.shown(v);
			if (!s.isEmpty()) all.add(s);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(visible(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	List<String> visible() {
		return visible(activity().baseLayout);
	}

	/** A schedule item; a duration in 1/25 s. */
	static String item(String name, int duration) {
		return "<ItemA><name>" + name + "</name><duration>" + duration + "</duration></ItemA>";
	}

	/** The zipped schedule of one time block holding these items. */
	static byte[] schedule(String... items) throws Exception {
		return zip("schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>"
				+ String.join("", items) + "</items></TimeBlock></TimeBlocks></Schedule>");
	}




	static String md5(String text) throws Exception {
		return PlayerFixture.md5(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A design object: its type (1 background … 6 text) and its fields as name, value pairs. */
	static String object(int type, Object... fields) {
		StringBuilder core = new StringBuilder("<O>");
		for (int i = 0; i < fields.length; i += 2)
			core.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
		return "<OBJECT><typeObjet>" + type + "</typeObjet><Core>" + base64(core + "</O>") + "</Core></OBJECT>";
	}

	/** A text object of 800x100 at x, y. */
	static String text(int x, int y, String text, Object... more) {
		Object[] fields = {"dx", x, "dy", y, "tx", 800, "ty", 100, "textFontSize", 40, "CTXT", base64(text)};
		Object[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return object(6, all);
	}

	/** A design page shown for the given seconds (0: until moved), with its script (or null). */
	static String page(int seconds, String script, String... objects) {
		return "<PAGE><myTempsf>" + seconds + "</myTempsf>" + (script != null ? "<BBParam>" + base64(script) + "</BBParam>" : "")
				+ String.join("", objects) + "</PAGE>";
	}

	static String design(String... pages) {
		return "<XMLDesign><PARAMS><resx>1920</resx><resy>1080</resy></PARAMS>" + String.join("", pages) + "</XMLDesign>";
	}

	static String base64(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
