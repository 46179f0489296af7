package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.RemoteSchedule;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * From the start: with the WebSocket URL "PLAYER:127.0.0.1:<port>" this player is the hub of its
 * group (the address is its own): it runs the hub and joins it; another player of the group
 * (ID=5) logs into the P2P group "P2P demo" and exchanges P2P messages with it through the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHubTest {

	private final PlayerFixture player = new PlayerFixture();
	private Peer peer;
	private TVWebSocketServer hub;

	/** Another player (or the hub's test client): what it gets goes to received. */
	private static class Peer extends WebSocketClient {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		Peer(int port, int id) throws Exception {
			super(new URI("ws://127.0.0.1:" + port + "/?ID=" + id));
		}

		@Override public void onOpen(ServerHandshake handshake) { }
		@Override public void onMessage(String message) { received.add(message); }
		@Override public void onClose(int code, String reason, boolean remote) { }
		@Override public void onError(Exception ex) { }

		/** The next message that holds part (others are skipped), null after 10 s. */
		String next(String part) throws InterruptedException {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
				String m = received.poll(100, TimeUnit.MILLISECONDS);
				if (m != null && m.contains(part)) return m;
			}
			return null;
		}

		String ask(String message, String part) throws InterruptedException {
			send(message);
			return next(part);
		}
	}

	@After
	public void stop() throws Exception {
		if (peer != null) peer.closeBlocking();
		if (hub != null) hub.stop(1000);
		player.stop();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static String login(int id, String group) {
		return "{\"cmd\":0,\"id\":" + id + ",\"playListId\":0,\"groupName\":\"" + group + "\",\"forceSlave\":0}";
	}

	@Test
	public void theHubPlayerAnswersItsGroupThroughTheHub() throws Exception {
		int port = freePort();
		player.serve();
		RemoteSchedule.serve(player, new String[0]);
		player.start("WebSocketURL=PLAYER:127.0.0.1:" + port);
		assertTrue(player.tickUntil(40, () -> player.controller.get().getSocketServerInfo().contains("GROUP P2P demo (1 clients)")));

		peer = new Peer(port, 5);
		assertTrue(peer.connectBlocking(5, TimeUnit.SECONDS));
		// the hub player logged in first: it is the master, the other player a slave
		assertEquals("{\"cmd\":5,\"msg\":\"2\"}", peer.ask(login(5, "P2P demo"), "\"cmd\":5"));
		// a file request reaches the hub player, whose answer reaches the group: no such module here
		String answer = peer.ask("{\"cmd\":131,\"id\":\"5\",\"groupName\":\"P2P demo\",\"msg\":\"FILE_REQUEST\u00a4P2PFILES\u00a45\u00a4bWVkaWE=\"}", "FILE_ANSWER");
		assertTrue(answer, answer.contains("FILE_ANSWER\u00a4P2PFILES\u00a45\u00a4bWVkaWE=\u00a4NO"));
		assertTrue(player.controller.get().getSocketServerInfo().contains("GROUP P2P demo (2 clients)"));
	}

	@Test
	public void aHubURLWithoutItsPortStartsNothing() throws Exception {
		player.serve();
		RemoteSchedule.serve(player, new String[0]);
		player.start("WebSocketURL=PLAYER:127.0.0.1");
		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png")));
		assertEquals("", player.controller.get().getSocketServerInfo());
		assertNull(player.controller.get().getWebSocketClient());
	}

	@Test
	public void theHubKeepsItsGroupsMastersAndSlaves() throws Exception {
		int port = freePort();
		hub = new TVWebSocketServer("127.0.0.1", port, null);
		hub.start();
		Peer a = new Peer(port, 1), b = new Peer(port, 2);
		peer = a;
		for (int t = 0; t < 50 && !a.connectBlocking(1, TimeUnit.SECONDS); t++) a = peer = new Peer(port, 1);
		assertTrue(b.connectBlocking(5, TimeUnit.SECONDS));

		assertEquals("{\"cmd\":255,\"failed\":0,\"msg\":\"groupName is Missing\"}", a.ask("{\"cmd\":0,\"id\":1}", "\"cmd\":255"));
		assertEquals("{\"cmd\":5,\"msg\":\"1\"}", a.ask(login(1, "wall"), "\"cmd\":5"));
		assertEquals("{\"cmd\":5,\"msg\":\"2\"}", b.ask(login(2, "wall"), "\"cmd\":5"));
		// a command to the group reaches every member as 105, and its sender learns its status
		assertEquals("{\"cmd\":112,\"msg\":\"2\"}", b.ask("{\"cmd\":104,\"id\":2,\"playListId\":0,\"groupName\":\"wall\",\"msg\":\"go\"}", "\"cmd\":112"));
		assertTrue(a.next("\"cmd\":105").contains("\"msg\":\"go\""));
		// the master leaves: the slave becomes master; once removed it is nobody
		a.send("{\"cmd\":134,\"id\":1,\"playListId\":0,\"groupName\":\"wall\"}");
		assertEquals("{\"cmd\":106,\"msg\":\"3\"}", a.ask("{\"cmd\":107,\"id\":1,\"playListId\":0,\"groupName\":\"wall\"}", "\"cmd\":106"));
		assertEquals("{\"cmd\":106,\"msg\":\"1\"}", b.ask("{\"cmd\":107,\"id\":2,\"playListId\":0,\"groupName\":\"wall\"}", "\"cmd\":106"));
		// device 2 comes back before its old connection is seen closed: the new one is its member
		Peer b2 = new Peer(port, 2);
		assertTrue(b2.connectBlocking(5, TimeUnit.SECONDS));
		assertEquals("{\"cmd\":5,\"msg\":\"1\"}", b2.ask(login(2, "wall"), "\"cmd\":5"));
		b.closeBlocking();
		assertTrue(b2.ask("{\"cmd\":104,\"id\":2,\"playListId\":0,\"groupName\":\"wall\",\"msg\":\"again\"}", "\"cmd\":105").contains("\"msg\":\"again\""));
		b2.closeBlocking();
	}
}
