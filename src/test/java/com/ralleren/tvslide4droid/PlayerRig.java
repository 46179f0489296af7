package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ralleren.tvslide4droid.host.PlayerHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The tests' player: a configured player started as Android starts it (the application, then the
 * launcher activity), against a small server made in the test that serves files and answers SOAP
 * calls (TVService) the way the server does: "key=value" lines as the children of XxxResult.
 */
public class PlayerRig {

	/** Files served by GET/HEAD, by path. */
	public final Map<String, byte[]> served = new HashMap<>();
	/** SOAP answers as "key=value" lines, by "method.com" (genericMethod*) or "method"; none: a Fault. */
	public final Map<String, String> soap = new HashMap<>();
	/** Paths asked, in order. */
	public final List<String> asked = new ArrayList<>();
	/** SOAP calls received, in order. */
	public final List<Call> calls = new ArrayList<>();
	/** "user:password" that every request must carry (HTTP Basic); null: anything goes. */
	public String credentials;
	/** http://127.0.0.1:port/ once served. */
	public String root;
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
		synchronized (asked) { asked.add(path); }
		byte[] body = null;
		int status = 404;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
			status = 401;
		} else if (exchange.getRequestHeaders().containsKey("SOAPAction")) {
			Call call = parse(request);
			call.authorization = auth;
			synchronized (calls) { calls.add(call); }
			String fields = soap.containsKey(call.method + "." + call.params.get("com")) ? soap.get(call.method + "." + call.params.get("com")) : soap.get(call.method);
			StringBuilder inner = new StringBuilder();
			if (fields == null) {
				status = 500;
				inner.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>no answer</faultstring></soap:Fault>");
			} else {
				status = 200;
				inner.append('<').append(call.method).append("Response xmlns=\"http://vendor.example/\"><").append(call.method).append("Result>");
				for (String line : fields.split("\n")) {
					String[] kv = line.split("=", 2);
					inner.append('<').append(kv[0]).append('>').append(kv[1]).append("</").append(kv[0]).append('>');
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

	/** The first SOAP call of that method, null when none came. */
	public Call call(String method) {
		synchronized (calls) {
			for (Call c : calls)
				if (c.method.equals(method))
					return c;
		}
		return null;
	}

	/** The application, created as Android creates it, on a landscape full-HD screen with its ANDROID_ID. */
	public static Application app() {
		RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
		shadowOf(app).declareComponentUnbindable(new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"));
		return app;
	}

	/** The player's config folder (filesDir/config/, where TVSlide.ini, servers.xml … stand). */
	public static File config(String name) {
		return new File(app().getFilesDir(), "config/" + name);
	}

	/** The INI put where the player keeps it ({server} replaced by this server), then the start. */
	public TVSlideActivity start(String ini) throws Exception {
		Application app = app();
		Files.write(config("TVSlide.ini").toPath(), ini.replace("{server}", root == null ? "" : root).getBytes(StandardCharsets.UTF_8));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(TVSlideActivity.class, launch).setup();
		return controller.get();
	}

	/** A configured player's INI: this server, level demo, device Player1, the service answering Ping1. */
	public String ini(String more) {
		soap.putIfAbsent("Ping1", "res=1");
		return "[System]\nServerRoot={server}TVTSlide/\nServiceURL={server}nv/TVToolsWebService.asmx\nCustomerCode=demo\nDeviceName=Player1\n" + more;
	}

	/** 100 ms of clock time for the player's threads and its main looper. */
	public void tick() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (controller != null)
			PlayerHost.finishPageLoads(controller.get().getWindow().getDecorView());
	}

	/** Ticks until the condition holds, at most that many seconds; false when it never did. */
	public boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int t = 0; t < seconds * 10; t++) {
			if (condition.getAsBoolean())
				return true;
			tick();
		}
		return condition.getAsBoolean();
	}

	public void stop() {
		PlayerFixture.end(controller);
		if (server != null) server.stop(0);
	}

	/** A schedule zip holding one entry. */
	public static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A schedule item of 5 s. */
	public static String item(String name) {
		return "<ItemA><name>" + name + "</name><duration>125</duration></ItemA>";
	}


}
