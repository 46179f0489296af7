package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * From the start: a list with SYNCHRODEV logs in to its group on the WebSocket server and takes the role
 * the server gives it; a slave shows the element index its master sends, a master sends the index of each
 * element it plays. The test plays the group's server and the other player.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private PlayerRun run;
	private Group group;

	/** The group's server: the role it gives at a login, "still in the group" to the checks, and what the player sent. */
	private static class Group extends WebSocketServer {
		final Map<String, String> roles;
		final List<JSONObject> got = Collections.synchronizedList(new ArrayList<>());
		volatile WebSocket player;

		Group(int port, Map<String, String> roles) {
			super(new InetSocketAddress("127.0.0.1", port));
			this.roles = roles;
			setReuseAddr(true);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			player = conn;
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			JSONObject json;
			try {
				json = new JSONObject(message);
			} catch (org.json.JSONException e) {
				return;
			}
			got.add(json);
			String role = roles.getOrDefault(json.optString("groupName"), "1");
			switch (json.optInt("cmd")) {
				case 0: conn.send("{\"cmd\":5,\"msg\":\"" + role + "\"}"); break;      // login: the role
				case 104: conn.send("{\"cmd\":112,\"msg\":\"" + role + "\"}"); break;  // a master's element: still master
				case 107: conn.send("{\"cmd\":106,\"msg\":\"" + role + "\"}"); break;  // a slave's check: still slave
				default: break;
			}
		}

		/** What the player sent to the wall group with this command, in order. */
		List<String> sent(int cmd) {
			synchronized (got) {
				return got.stream().filter(j -> j.optInt("cmd") == cmd && "wall".equals(j.optString("groupName")))
						.map(j -> j.optString("msg")).collect(Collectors.toList());
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		@Override
		public void onStart() {
		}
	}

	@Before
	public void serve() throws Exception {
		run = new PlayerRun();
		run.served.put("/TVTSlide/demo/sync.xml", "<COMMAND TYPE=\"SYNCHRODEV\"/>".getBytes());
	}

	@After
	public void stop() throws Exception {
		run.stop();
		group.stop(1000);
	}

	/** Starts the group's server and the player on a list of three images of 1 s after SYNCHRODEV with these players expected. */
	private void start(String role, String players) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
		group = new Group(port, Map.of("wall", role));
		group.start();
		run.schedule("schedules\\schedule.xml", command("TVTCom", "sync.xml") + command("TVTComP1", "wall") + command("TVTComP2", players)
				+ command("TVTComP3", "2000") + command("TVTComP4", "ind=1") + command("TVTComEnd")
				+ item(run.image("img1.png", 0xc81e1e), 25) + item(run.image("img2.png", 0x1e1ec8), 25) + item(run.image("img3.png", 0x1ec81e), 25));
		run.start("WebSocketURL=ws://127.0.0.1:" + port + "/ws");
		run.waitFor(20, s -> !group.sent(0).isEmpty());
		assertEquals(1, group.sent(0).size());
	}

	private void master(String index) {
		group.player.send("{\"cmd\":105,\"groupName\":\"wall\",\"groupDevices\":\"2\",\"msg\":\"" + index + "\"}");
	}

	@Test
	public void aSlaveShowsTheElementIndexItsMasterSends() throws Exception {
		start("2", "2");
		master("index=3");
		assertEquals(List.of("image:img3.png@0,0,1920x1080"), run.waitFor(10, s -> s.equals(List.of("image:img3.png@0,0,1920x1080"))));
		master("index=1");
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(10, s -> s.equals(List.of("image:img1.png@0,0,1920x1080"))));
		// its 1 s over, the slave stays on it until its master sends another
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(3, s -> !s.equals(List.of("image:img1.png@0,0,1920x1080"))));
		assertEquals(List.of(), group.sent(104));
	}

	@Test
	public void aMasterSendsTheIndexOfEachElementItPlays() throws Exception {
		start("1", "2");
		// the other player is there: the master stops waiting for it
		run.waitFor(5, s -> !group.sent(104).isEmpty());
		master("CHECK");
		run.waitFor(10, s -> s.equals(List.of("image:img2.png@0,0,1920x1080")));
		List<String> sent = group.sent(104);
		assertEquals(List.of("index=1", "index=2"), sent.subList(sent.indexOf("index=1"), sent.size()));
		assertTrue(sent.toString(), sent.indexOf("index=1") < 4);
	}

	@Test
	public void withAPlayerCountThatIsNoNumberTheMasterWaitsItsWholeDelay() throws Exception {
		start("1", "two");
		run.waitFor(5, s -> !group.sent(104).isEmpty());
		master("CHECK");
		run.waitFor(10, s -> s.equals(List.of("image:img1.png@0,0,1920x1080")));
		// checks every 250 ms for its 2 s, though both players are there
		List<String> sent = group.sent(104);
		assertTrue(sent.toString(), sent.indexOf("index=1") >= 6);
	}
}
