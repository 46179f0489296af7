package com.ralleren.tvslide4droid.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.TVPrefs;
import com.ralleren.tvslide4droid.TVSlideActivity;
import com.ralleren.tvslide4droid.TVUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The tests' player: a small server on 127.0.0.1 made in the test, which serves the files put in
 * served and answers SOAP calls (TVService) the way the server does ("key=value" lines as the
 * children of XxxResult), keeping what was asked; a configured player started as Android starts
 * it, clock time for it, and what it shows.
 */
public class PlayerFixture {

	/** Files served by GET/HEAD, by path; a test may change them while the player runs. */
	public final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/** SOAP answers as "key=value" lines, by "method.com" (genericMethod*) or "method"; none: a Fault. */
	public final Map<String, String> soap = new ConcurrentHashMap<>();
	/** Paths asked, in order. */
	public final List<String> asked = Collections.synchronizedList(new ArrayList<>());
	/** SOAP calls received, in order. */
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
	/** "user:password" that every request must carry (HTTP Basic); null: anything goes. */
	public String credentials;
	/** http://127.0.0.1:port/ once served. */
	public String root;
	/** Set before start when the device has the e-ink panel's service (the test binds its stand-in); else it has none. */
	public boolean eInkService = false;
	/** Set false before start when READ_PHONE_STATE was taken away (the player is installed with it). */
	public boolean phoneState = true;
	public ActivityController<TVSlideActivity> controller;
	private HttpServer server;

	/** One SOAP call as it arrived. */
	public static class Call {
		public String method, authorization;
		/** The leaf elements of the call by name (a nested one by its own name, e.g. "s3" of tvts). */
		public final Map<String, String> params = new HashMap<>();

		@Override
		public String toString() {
			return method + params;
		}
	}

	/** Starts the server; returns its root URL ("http://127.0.0.1:PORT/"). */
	public String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return root;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] request = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		asked.add(path);
		byte[] body = null;
		int status = 404;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			status = 401;
		} else if (exchange.getRequestHeaders().containsKey("SOAPAction")) {
			Call call = parse(request);
			call.authorization = auth;
			calls.add(call);
			String key = call.method + "." + call.params.get("com");
			String fields = soap.containsKey(key) ? soap.get(key) : soap.get(call.method);
			StringBuilder inner = new StringBuilder();
			if (fields == null) {
				status = 500;
				inner.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>no answer</faultstring></soap:Fault>");
			} else {
				status = 200;
				inner.append('<').append(call.method).append("Response xmlns=\"http://vendor.example/\"><").append(call.method).append("Result>");
				for (String line : fields.split("\n")) {
					String[] kv = line.split("=", 2);
					inner.append('<').append(kv[0]).append('>').append(kv.length > 1 ? kv[1] : "").append("</").append(kv[0]).append('>');
				}
				inner.append("</").append(call.method).append("Result></").append(call.method).append("Response>");
			}
			body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ inner + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		} else if (served.containsKey(path)) {
			status = 200;
			body = served.get(path);
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// a HEAD gives the file's size, as a server does (the player downloads no file it already has)
		if (head && body != null)
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length);
		if (body != null && !head)
			try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
		exchange.close();
	}

	private static Call parse(byte[] request) {
		Call call = new Call();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
			Element method = firstChild(firstChild(envelope, "Body"), null);
			call.method = method.getLocalName();
			leaves(method, call.params);
		} catch (Exception e) {
			call.method = "not SOAP: " + e;
		}
		return call;
	}

	private static Element firstChild(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("no " + name + " in " + e.getLocalName());
	}

	private static void leaves(Element e, Map<String, String> params) {
		boolean leaf = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				leaf = false;
				leaves((Element) n, params);
			}
		if (leaf)
			params.put(e.getLocalName(), e.getTextContent());
	}

	/** The first SOAP call of that "method" or "method.com", null when none came. */
	public Call call(String key) {
		synchronized (calls) {
			for (Call c : calls)
				if (c.method.equals(key) || (c.method + "." + c.params.get("com")).equals(key))
					return c;
		}
		return null;
	}

	/** Count of the paths asked that equal path. */
	public int askedCount(String path) {
		synchronized (asked) {
			return Collections.frequency(asked, path);
		}
	}

	/** A configured player's INI text: this server ({server}), level demo, device Player1, then the lines. */
	public static String ini(String... lines) {
		StringBuilder ini = new StringBuilder("[System]\nServerRoot={server}TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\n");
		for (String line : lines) ini.append(line).append('\n');
		return ini.toString();
	}

	/** The same INI, with this server as the player's SOAP service too, answering Ping1. */
	public String serviceIni(String... lines) {
		soap.putIfAbsent("Ping1", "res=1");
		String[] all = new String[lines.length + 1];
		all[0] = "ServiceURL={server}nv/TVToolsWebService.asmx";
		System.arraycopy(lines, 0, all, 1, lines.length);
		return ini(all);
	}

	/** The player as Android starts it, its TVSlide.ini holding this text ({server} standing for this server). */
	public TVSlideActivity launch(String ini) throws Exception {
		controller = PlayerStart.launch(ini.replace("{server}", root == null ? "" : root), eInkService, phoneState);
		return controller.get();
	}

	/** A configured player (see ini) started as Android starts it; lines may open other sections. */
	public void start(String... iniLines) throws Exception {
		launch(ini(iniLines));
	}

	public void stop() {
		end(controller);
		if (server != null) server.stop(0);
		// the IDs the server gave live as long as the player's process: the next test's player has none
		TVPrefs.webDeviceID = "0";
		TVPrefs.lastDeviceID = 0;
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

	public TVSlideActivity activity() {
		return controller.get();
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	public void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (controller != null)
			PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** Ticks until the condition holds or the seconds have passed; returns the condition. */
	public boolean tickUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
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
		String s = what(v);
		if (s != null) return s;
		// the last child is on top: a list adds its next view below the one shown, then removes that one
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			String c = shown(((ViewGroup) v).getChildAt(i));
			if (!c.isEmpty()) return c;
		}
		return "";
	}

	/** What one view shows as shown(View) names it ("image:bitmap" for an image made in memory); null for a layout. */
	public static String what(View v) {
		if (v instanceof WebView) return "page:" + PlayerHost.pageOf((WebView) v);
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			String path = shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath();
			return "image:" + (path == null ? "bitmap" : new File(path).getName());
		}
		if (v instanceof TextView) return "text:" + ((TextView) v).getText();
		return null;
	}

	/** A schedule item of 5 s. */
	public static String item(String name) {
		return item(name, 125);
	}

	/** An entry: its line, its duration in 1/25 s, then child name, value pairs (par1, cond, Id ...). */
	public static String item(String name, int duration, String... children) {
		StringBuilder sb = new StringBuilder("<ItemA><name>").append(xml(name)).append("</name><duration>").append(duration).append("</duration>");
		for (int i = 0; i < children.length; i += 2)
			sb.append('<').append(children[i]).append('>').append(xml(children[i + 1])).append("</").append(children[i]).append('>');
		return sb.append("</ItemA>").toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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
	public static String looping(String... items) {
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
