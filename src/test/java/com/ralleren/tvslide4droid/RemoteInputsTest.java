/*
 * Starts a player whose playlist turns on a polled HTTP input for input.xml, a UDP input, and a
 * UDP send to a local socket, then checks which image shows. inputs() builds the schedule's
 * command entries and files() the command definitions. Both are handed to RemoteSchedule.serve,
 * and the test changes input.xml on the fixture server between ticks. A background thread receives
 * one datagram on the device socket into a copy-on-write list that the test thread reads.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.host.RemoteSchedule.bytes;
import static com.ralleren.tvslide4droid.host.RemoteSchedule.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.RemoteSchedule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: playlist commands turn on the polled HTTP input (a new Count runs its Command,
 * the first reading only counts) and the UDP input (each datagram a key), and send a text by UDP;
 * the inputs' keys are typed codes (123 plays groups\promo.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputsTest {

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh fixture.
	 */
	private final PlayerFixture player = new PlayerFixture();
	/**
	 * Receives the SENDUDPCOMMAND text; closing it in stop() also ends a receive that is still
	 * waiting.
	 */
	private DatagramSocket device;

	@After
	public void stop() {
		player.stop();
		if (device != null) device.close();
	}

	private static String[] inputs(String root, int udpPort, int devicePort) {
		List<String> items = new ArrayList<>();
		items.addAll(List.of(command("fileinput.xml", "TVTComP3", root + "input.xml")));
		items.addAll(List.of(command("udpinput.xml")));
		items.addAll(List.of(command("udpsend.xml", "TVTComP1", "127.0.0.1", "TVTComP2", Integer.toString(devicePort), "TVTComP3", "POWER ON")));
		return items.toArray(new String[0]);
	}

	/**
	 * The TCPINPUT file gets a PORT only when udpPort is positive, so files(0) leaves it out.
	 */
	private static String[] files(int udpPort) {
		return new String[] {
				"fileinput.xml", "<COMMAND TYPE=\"FILEINPUT\"><PARAMS><INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>",
				"udpinput.xml", "<COMMAND TYPE=\"TCPINPUT\"><PARAMS>" + (udpPort > 0 ? "<PORT>" + udpPort + "</PORT>" : "")
						+ "<INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>",
				"udpsend.xml", "<COMMAND TYPE=\"SENDUDPCOMMAND\"/>" };
	}

	/**
	 * Finds a free port, then closes the socket so the player's UDP input can bind that port.
	 */
	private static int freeUdpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	public void inputsRunTheirCommandsAndAUdpCommandIsSent() throws Exception {
		int udpPort = freeUdpPort();
		device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The timeout lets the receiving thread end if nothing is sent.
		device.setSoTimeout(15000);
		String root = player.serve();
		// Count 1 is the first reading, which only sets the baseline.
		player.served.put("/input.xml", bytes("<Input><Count>1</Count><Command>123</Command></Input>"));
		RemoteSchedule.serve(player, files(udpPort), inputs(root, udpPort, device.getLocalPort()));
		List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
		// receive blocks, so it runs on its own thread and keeps a single datagram.
		new Thread(() -> {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[100], 100);
				device.receive(packet);
				// Only the received length is decoded, not the whole 100-byte buffer.
				sent.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}).start();
		player.start();

		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png")));
		player.tickUntil(15, () -> !sent.isEmpty());
		// The text arrives with CRLF appended.
		assertEquals(List.of("POWER ON\r\n"), sent);
		// Further ticks while Count is still 1 must not run the Command.
		for (int t = 0; t < 20; t++) player.tick();
		assertEquals("the first reading only counts", "image:image1.png", player.shown());
		// Count rising to 2 is the new reading that runs Command 123.
		player.served.put("/input.xml", bytes("<Input><Count>2</Count><Command>123</Command></Input>"));
		assertTrue(player.shown(), player.tickUntil(5, () -> player.shown().equals("image:image3.png")));

		// Waits for image1 to return before the UDP keys are typed.
		assertTrue(player.tickUntil(10, () -> player.shown().equals("image:image1.png")));
		for (int t = 0; t < 5; t++) player.tick();
		try (DatagramSocket remote = new DatagramSocket()) {
			for (String key : new String[] { "1", "2", "3" }) {
				// One datagram per digit, with a tick between them, so "1", "2" and "3" arrive as
				// three keys typing 123.
				remote.send(new DatagramPacket(bytes(key), 1, InetAddress.getByName("127.0.0.1"), udpPort));
				player.tick();
			}
		}
		assertTrue(player.shown(), player.tickUntil(5, () -> player.shown().equals("image:image3.png")));
	}

	@Test
	public void aReadingWithoutItsCommandRunsNothing() throws Exception {
		String root = player.serve();
		player.served.put("/input.xml", bytes("<Input><Count>1</Count><Command>123</Command></Input>"));
		// Only the file input is served, with no UDP port.
		RemoteSchedule.serve(player, files(0), command("fileinput.xml", "TVTComP3", root + "input.xml"));
		player.start();
		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png")));
		for (int t = 0; t < 15; t++) player.tick();
		// A new Count without a Command element.
		player.served.put("/input.xml", bytes("<Input><Count>2</Count></Input>"));
		for (int t = 0; t < 30; t++) player.tick();
		assertEquals("image:image1.png", player.shown());
	}
}
