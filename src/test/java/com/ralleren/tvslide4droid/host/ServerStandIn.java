package com.ralleren.tvslide4droid.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The server stand-in (stubs/server/tvserver.py) over HTTPS for a test, serving a content folder. Its
 * key pair and certificate are made once per test JVM (tools/make-cert.sh, in target/test-tls), and the
 * JVM trusts it through its own trust store setting (javax.net.ssl.trustStore), set here before the
 * first HTTPS call of the device API, whose client reads it then.
 */
public final class ServerStandIn implements AutoCloseable {

	private static File tls;

	private final Process process;
	private final File content;
	/** The stand-in's address, e.g. "https://127.0.0.1:40123" (no trailing slash). */
	public final String url;

	public ServerStandIn(File content) throws IOException {
		this.content = content;
		process = new ProcessBuilder("python3", "stubs/server/tvserver.py", "--port", "0", "--content", content.getPath(),
				"--cert", new File(tls(), "server.pem").getPath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("listening on ")) {
			// the stand-in says nothing else before it listens
		}
		if (line == null)
			throw new IOException("the server stand-in did not start");
		url = line.substring("listening on ".length()).split("/ ")[0];
	}

	private static synchronized File tls() throws IOException {
		if (tls == null) {
			File dir = new File("target/test-tls").getAbsoluteFile();
			try {
				if (new ProcessBuilder("bash", "tools/make-cert.sh", dir.getPath()).inheritIO().start().waitFor() != 0)
					throw new IOException("tools/make-cert.sh failed");
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			tls = dir;
		}
		return tls;
	}

	/** What the stand-in received so far: the lines of its received.log (JSON objects). */
	public List<String> received() throws IOException {
		File log = new File(content, "received.log");
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor(5, TimeUnit.SECONDS);
	}
}
