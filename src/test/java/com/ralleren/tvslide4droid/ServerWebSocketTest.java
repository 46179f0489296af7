/*
 * Drives the player against a local WebSocket server that stands in for the real one. Server
 * queues every text frame the player sends and keeps the last opened connection, so a test can
 * push commands through `player` and read replies with `next`. The first test runs in order: the
 * ping echo, then calibration with sizes, then saving the place, then the code that switches the
 * list, so the saved INI reflects the earlier calibration. The second test opens a bare
 * TVWebSocket and checks the refusals.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.RemoteSchedule;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * From the start: the server's WebSocket (TVPrefs.webSocketURL) pings the player, places its screen
 * on a video wall (calibration, answered to its sender), saves that place, and types a code for the
 * playing list; "FromNV:" XML commands carry their inner command Base64-encoded in s1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerWebSocketTest {

	private final PlayerFixture player = new PlayerFixture();
	private final Server server = new Server();

	/** The server's WebSocket on 127.0.0.1: what the player sends goes to received. */
	private static class Server extends WebSocketServer {
		/**
		 * Filled on the server's own threads and drained by `next`, which is why it is a blocking
		 * queue.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final CountDownLatch started = new CountDownLatch(1);
		volatile WebSocket player;

		Server() {
			// Port 0 lets the system choose a free port; `url` reads the bound port back with
			// getPort once the server has started.
			super(new InetSocketAddress("127.0.0.1", 0));
			setReuseAddr(true);
		}

		@Override public void onOpen(WebSocket conn, ClientHandshake handshake) { player = conn; }
		@Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
		@Override public void onMessage(WebSocket conn, String message) { received.add(message); }
		@Override public void onError(WebSocket conn, Exception ex) { }
		@Override public void onStart() { started.countDown(); }

		String url() throws InterruptedException {
			start();
			// Blocks for up to 5 s until onStart has counted the latch down, so the port is bound
			// before the URL is built.
			started.await(5, TimeUnit.SECONDS);
			return "ws://127.0.0.1:" + getPort() + "/";
		}

		/** The next message from the player that starts with prefix (others are skipped). */
		String next(String prefix) throws InterruptedException {
			return next(prefix, 10000);
		}

		String next(String prefix, long millis) throws InterruptedException {
			// Polls in 100 ms slices until the deadline. Any message that does not match the
			// prefix is consumed and lost, so a later `next` call cannot see it.
			for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
				String m = received.poll(100, TimeUnit.MILLISECONDS);
				if (m != null && m.startsWith(prefix)) return m;
			}
			// Null means nothing with the prefix arrived in time; callers assert on it.
			return null;
		}
	}

	@After
	public void stop() throws Exception {
		player.stop();
		server.stop(1000);
	}

	/** A server command: outer com 1, the inner XML in s1, from the device sourceID when given. */
	private static String fromNV(String inner, String sourceID) {
		return "FromNV:<NVMessage><com>1</com><s1>" + Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8)) + "</s1>"
				+ (sourceID != null ? "<sourceID>" + sourceID + "</sourceID><destID>0</destID>" : "") + "</NVMessage>";
	}

	private static String calibration(String sizes) {
		return "<Cmd><com>8</com><var3>2</var3><var4>48000</var4><var5>0</var5><var6>96000</var6><var7>54000</var7><var8>0</var8>"
				+ "<command3>" + sizes + "</command3></Cmd>";
	}

	@Test
	public void serverCommandsReachThePlayer() throws Exception {
		player.serve();
		RemoteSchedule.serve(player, new String[0]);
		player.start("WebSocketURL=" + server.url());
		// Waits until the first image is on screen and the player's connection has reached onOpen,
		// so `server.player` is usable.
		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png") && server.player != null));

		server.player.send("{\"cmd\":1,\"id\":7,\"t\":\"hello\"}");
		// A ping (cmd 1) must come back as cmd 2 with the same id and text.
		assertEquals("{\"cmd\":2,\"id\":7,\"t\":\"hello\"}", server.next("{\"cmd\":2"));

		// this screen is the right half (960 of 1920 wide, 540 high) of a wall of 3840x1080 virtual pixels
		server.player.send(fromNV(calibration("vWidth=3840;vHeight=1080;pWidth=1920;pHeight=540"), "12"));
		String answer = server.next("FromNV:");
		assertNotNull(answer);
		// Whitespace is stripped first, so the check does not depend on how the reply's XML is
		// laid out. The reply goes to sender 12 from source 0.
		assertTrue(answer, answer.replaceAll("\\s", "").contains("<s1>OK</s1><sourceID>0</sourceID><destID><int>12</int></destID>"));
		// An offset of 960 appears as a base-layout translation of -960, shifting the view left by
		// that many pixels.
		assertTrue(player.tickUntil(3, () -> player.controller.get().baseLayout.getTranslationX() == -960f));
		assertEquals(3840, TVPrefs.virtualResX);

		server.player.send(fromNV("<Cmd><com>8</com><var3>3</var3></Cmd>", "12"));
		answer = server.next("FromNV:");
		assertTrue(answer, answer.contains("<s1>OK</s1>"));
		String ini = new String(Files.readAllBytes(PlayerStart.config("TVSlide.ini").toPath()), StandardCharsets.UTF_8);
		// Spaces are removed so "OffsetX = 960.0" and "OffsetX=960.0" both match. The values come
		// from the calibration sent just before.
		assertTrue(ini, ini.replace(" ", "").contains("VirtualResX=3840") && ini.replace(" ", "").contains("OffsetX=960.0"));

		// A command with no sourceID; its only visible effect is the switch to image3.
		server.player.send(fromNV("<Cmd><com>10</com><var3>0</var3><command4>123</command4></Cmd>", null));
		assertTrue(player.shown(), player.tickUntil(5, () -> player.shown().equals("image:image3.png")));
	}

	@Test
	public void aCalibrationWithoutTheSizesIsAnsweredNotImplemented() throws Exception {
		// Kept so the test can show that a refused calibration leaves the wall width unchanged.
		int wall = TVPrefs.virtualResX;
		TVWebSocket socket = new TVWebSocket(server.url(), 0, 0);
		assertTrue(socket.connect());
		assertTrue(server.started.await(5, TimeUnit.SECONDS));
		// Waits up to 5 s, in 100 ms steps, for onOpen to record the connection.
		for (int t = 0; t < 50 && server.player == null; t++) Thread.sleep(100);
		server.player.send(fromNV(calibration("vWidth=3840"), "12"));
		String answer = server.next("FromNV:");
		assertTrue(answer, answer.contains("<s1>not implemented</s1>"));
		assertEquals(wall, TVPrefs.virtualResX);
		// without a sender, nothing is answered
		server.player.send(fromNV(calibration("vWidth=3840"), null));
		// The shorter 2 s wait keeps the test quick; null proves no reply came.
		assertNull(server.next("FromNV:", 2000));
		socket.disconnect();
	}
}
