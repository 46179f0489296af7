/*
 * Tests that a list's FTPPRINTING command lets a script's printScreen upload a JPEG of the screen
 * to an FTP server, that nothing is sent when no print host is set, and that printing text to the
 * ticket printer triggers a permission request. A nested daemon thread answers FTP on the loopback
 * interface. It records each command line and each uploaded file, keyed by the session's directory
 * path plus the file name. The tests read those collections after ticking the player. Each test
 * builds its own PlayerRun, which @After stops, and any FTP server is closed in a finally block.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Printing: the FTPPRINTING command of a list names the FTP print server (host, folder, login,
 * password); a script's printScreen then sends a JPEG of the screen there. The ticket printer
 * (npi.sdk) asks for its permissions before it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

	/**
	 * The current test's player; each test assigns it before starting so that stop() can shut it
	 * down.
	 */
	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	/** Stand-in for an FTP print server on 127.0.0.1: it logs in anyone and keeps the files stored (passive mode). */
	private static final class FtpStandIn extends Thread {
		/**
		 * Uploads keyed by the CWD path plus the STOR argument: CWD prints then CWD lobby, or a
		 * single CWD prints/lobby, followed by STOR ticket 1.jpg both give "prints/lobby/ticket
		 * 1.jpg". The server thread writes while the test thread polls isEmpty, hence the
		 * concurrent map.
		 */
		final Map<String, byte[]> stored = new ConcurrentHashMap<>();
		/**
		 * Raw command lines in arrival order across all sessions; synchronized because the server
		 * thread adds and the test thread reads.
		 */
		final List<String> commands = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Port 0 lets the system pick a free port, bound to loopback with a backlog of 5; it is
		 * opened before the constructor body runs, so it is listening once the object exists.
		 */
		private final ServerSocket control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());

		FtpStandIn() throws IOException {
			// As a daemon, a thread blocked in accept does not keep the test JVM from exiting.
			setDaemon(true);
			start();
		}

		int port() {
			return control.getLocalPort();
		}

		@Override
		public void run() {
			// After close(), accept throws, the catch swallows it and this check ends the loop.
			while (!control.isClosed()) {
				// One client at a time: another connection waits in the backlog until this session
				// returns.
				try (Socket s = control.accept()) {
					session(s);
				} catch (IOException e) {
					// the next client
				}
			}
		}

		/**
		 * Greets with 220, then answers each line by its verb until QUIT or end of stream; dir and
		 * the passive data socket last only for this session.
		 */
		private void session(Socket s) throws IOException {
			// ISO-8859-1 maps each byte to one char, so file name bytes pass through unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String dir = "";
			ServerSocket data = null;
			reply(out, "220 stand-in");
			for (String line; (line = in.readLine()) != null; ) {
				commands.add(line);
				// The verb is upper-cased so that lower-case commands match; arg keeps everything
				// after the first space, so a name like "ticket 1.jpg" stays whole.
				String verb = line.split(" ", 2)[0].toUpperCase();
				String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
				switch (verb) {
					case "USER": reply(out, "331 password please"); break;
					case "PASS": reply(out, "230 logged in"); break;
					// Each CWD appends its argument and a slash, so the path grows with every CWD
					// of the session.
					case "CWD": dir = dir + arg + "/"; reply(out, "250 ok"); break;
					// For example, dir "prints/lobby/" gives 257 "/prints/lobby/".
					case "PWD": reply(out, "257 \"/" + dir + "\""); break;
					case "EPSV":
					case "PASV":
						data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
						int p = data.getLocalPort();
						// EPSV carries only the port; PASV splits it into two bytes, e.g. port
						// 50000 gives 195,80 because 50000>>8 is 195 and 50000&255 is 80.
						reply(out, verb.equals("EPSV") ? "229 passive (|||" + p + "|)" : "227 passive (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")");
						break;
					case "STOR":
						reply(out, "150 send it");
						// Relies on an earlier PASV or EPSV in this session, and reads the upload
						// until the client closes the data connection.
						try (Socket d = data.accept()) {
							stored.put(dir + arg, d.getInputStream().readAllBytes());
						}
						// The data listener is closed after each upload, so every STOR needs its
						// own passive request.
						data.close();
						reply(out, "226 stored");
						break;
					case "QUIT": reply(out, "221 bye"); return;
					// Any other verb is accepted with 200 and has no effect.
					default: reply(out, "200 ok"); break;
				}
			}
		}

		/**
		 * Each reply is CRLF-terminated and flushed at once, because the client waits for it
		 * before sending its next command.
		 */
		private static void reply(OutputStream out, String text) throws IOException {
			out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		void close() throws IOException {
			// Closing the control socket wakes the blocked accept and ends run's loop.
			control.close();
		}
	}

	@Test
	public void aScriptPrintsTheScreenToTheFtpPrintServerOfTheList() throws Exception {
		// The server is started first so that its port can go into the list's FTPPRINTING
		// parameters.
		FtpStandIn ftp = new FtpStandIn();
		try {
			run = new PlayerRun();
			// The FTPPRINTING parameters, in order: host:port, folder, login and password.
			run.schedule("schedules\\schedule.xml", run.tvtCom("FTPPRINTING", "127.0.0.1:" + ftp.port(), "prints/lobby", "kiosk", "secret")
					+ PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
			run.start();
			// Waits for the image to be on screen so the capture has content.
			run.waitFor(10, s -> !s.isEmpty() && s.get(s.size() - 1).startsWith("image:a.png"));

			// The upload happens after this call returns, so ticks follow.
			new TVScriptEngine(null).execute("function print() { TVTools.printScreen(0, 'ticket 1.jpg'); }", "print()");
			// At most 50 ticks, stopping at the first stored file.
			for (int t = 0; t < 50 && ftp.stored.isEmpty(); t++)
				run.tick();

			byte[] jpeg = ftp.stored.get("prints/lobby/ticket 1.jpg");
			// On failure the message lists the names that were stored.
			assertNotNull(ftp.stored.keySet().toString(), jpeg);
			assertTrue(jpeg.length > 0);
			// The login must come from the list's credentials.
			assertTrue(ftp.commands.toString(), ftp.commands.containsAll(List.of("USER kiosk", "PASS secret")));
		} finally {
			ftp.close();
		}
	}

	@Test
	public void withoutAnFtpPrintServerNothingIsSent() throws Exception {
		FtpStandIn ftp = new FtpStandIn();
		try {
			run = new PlayerRun();
			run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
			run.start();
			run.waitFor(10, s -> !s.isEmpty() && s.get(s.size() - 1).startsWith("image:a.png"));
			TVPrefs.ftpPrintHost = ""; // as in a new process: an earlier test's list may have set one

			// This list sets no print host and the printScreen file name is empty.
			new TVScriptEngine(null).execute("function print() { TVTools.printScreen(0, ''); }", "print()");
			for (int t = 0; t < 10; t++)
				run.tick();
			// No session was opened at all, not even a USER line.
			assertEquals(List.of(), ftp.commands);
		} finally {
			ftp.close();
		}
	}

	@Test
	public void theTicketPrinterAsksForItsPermissionsFirst() throws Exception {
		run = new PlayerRun();
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();

		new TVScriptEngine(null).execute("function print() { TVTools.printTextToUSB('Ticket 42'); }", "print()");
		// Ticks until a permission request is recorded, at most 10 times.
		for (int t = 0; t < 10 && shadowOf(run.controller.get()).getLastRequestedPermission() == null; t++)
			run.tick();
		List<String> asked = List.of(shadowOf(run.controller.get()).getLastRequestedPermission().requestedPermissions);
		// The Bluetooth connect permission must be among those requested.
		assertTrue(asked.toString(), asked.contains("android.permission.BLUETOOTH_CONNECT"));
	}
}
