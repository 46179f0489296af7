/*
 * Tests that the player drives the display it runs on, chosen by the brand set through ShadowBuild
 * before each test builds its PlayerRun and plays a one-image schedule through startPlayer.
 * Broadcast panels are checked through the intents the application sent, the socket panel through
 * a local thread that records each command on port 1986 and answers on 1987, the sysfs LED through
 * the root shell's log lines, and the e-ink panel through an AIDL stub that Robolectric binds as
 * its service. Each test creates run itself, after its brand or service is in place.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.example.epdservice.IEPDAidlCallback;
import com.example.epdservice.IEPDAidlInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Panels: the player drives the display it runs on. A HiSense panel takes broadcasts (backlight with
 * the screen, and its status answered by a reply), a Vestel panel commands to its daemon on
 * localhost:1986 answered on 1987, an Iiyama panel its LED through sysfs (root), a Philips e-ink panel
 * the images played, through its bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * The screen lists views bottom to top, so this waits up to 10 s for a.png to be the topmost
	 * view, which means the list is playing.
	 */
	private void startPlayer() throws Exception {
		run.schedule("schedules\\schedule.xml", PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		run.waitFor(10, s -> !s.isEmpty() && s.get(s.size() - 1).startsWith("image:a.png"));
	}

	/**
	 * Gives the extra of every broadcast with this action, in the order Robolectric recorded them;
	 * String.valueOf turns a missing extra, or an intent without extras, into "null".
	 */
	private static List<String> sent(Application app, String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				values.add(String.valueOf(i.getExtras() == null ? null : i.getExtras().get(extra)));
		return values;
	}

	@Test
	public void hiSenseBacklightFollowsTheScreenAndItsStatusComesByReply() throws Exception {
		ShadowBuild.setBrand("HiSense");
		run = new PlayerRun();
		startPlayer();
		Application app = RuntimeEnvironment.getApplication();
		// off while there is no list to play, on with the list
		assertEquals(List.of("0", "1"), sent(app, "cms.intent.action.BACKLIGHT_CNTRL", "switch"));

		// the panel answers a status request with its reply broadcast
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent("cms.intent.action.reply.getBACKLIGHT_STATUS").putExtra("status", "1"));
			}
		}, new IntentFilter("cms.intent.action.getBACKLIGHT_STATUS"), Context.RECEIVER_EXPORTED);
		// -2 marks that the asking thread has not stored an answer yet.
		AtomicInteger status = new AtomicInteger(-2);
		Thread asking = new Thread(() -> status.set(ControlHiSense.getBacklightStatus()));
		asking.start();
		// getBacklightStatus runs on its own thread and waits there, while the reply can only be
		// delivered by idling the main looper; the loop idles it and joins 10 ms at a time until
		// the thread ends.
		while (asking.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			asking.join(10);
		}
		assertEquals(1, status.get());

		// power times are hours and minutes of the day: a wrong one is not sent
		assertTrue(ControlHiSense.setPowerOnTime("7:30"));
		// The hour 24 is outside 0 to 23, so the call gives false and sends nothing, while "7:30"
		// sends the hour extra "7".
		assertFalse(ControlHiSense.setPowerOffTime("24:10"));
		assertEquals(List.of("7"), sent(app, "com.tpv.action.SetPowerOnTime", "hour"));
		assertEquals(List.of(), sent(app, "com.tpv.action.SetPowerOffTime", "hour"));
		// Orientation 2 is expected to be sent as an angle of 270.
		ControlHiSense.setScreenOrientation(2);
		assertEquals(List.of("270"), sent(app, "cms.intent.action.ScreenRotation", "Angle"));
	}

	/** Stand-in for the Vestel panel's daemon: each command on localhost:1986 is answered on 1987. */
	private static final class VestelDaemon extends Thread {
		/**
		 * Synchronized, as the daemon thread adds to it while the test thread reads it.
		 */
		final List<String> commands = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Bound to loopback with a backlog of 5; a field initializer, so the constructor throws if
		 * port 1986 is already taken.
		 */
		private final ServerSocket server = new ServerSocket(1986, 5, InetAddress.getLoopbackAddress());

		VestelDaemon() throws IOException {
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			// Each connection carries one command, read until the client closes its side; once
			// close() shuts the server, accept throws and the thread returns.
			while (!server.isClosed()) {
				String command;
				try (Socket s = server.accept()) {
					command = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException e) {
					return;
				}
				commands.add(command);
				// For example "GETBACKLIGHTLEVEL: 70"; every other command is answered "<command>:
				// OK".
				String answer = command + ": " + (command.equals("GETBACKLIGHTLEVEL") ? "70" : "OK");
				// Up to 100 tries 10 ms apart, about a second in all, for the player to listen on
				// 1987; after that the answer is dropped.
				for (int tries = 0; tries < 100; tries++) {
					try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 1987); OutputStream out = s.getOutputStream()) {
						out.write(answer.getBytes(StandardCharsets.UTF_8));
						break;
					} catch (IOException notListeningYet) {
						try { Thread.sleep(10); } catch (InterruptedException e) { return; }
					}
				}
			}
		}

		void close() throws IOException {
			server.close();
		}
	}

	@Test
	public void vestelBacklightGoesOffAndBackToItsLevelThroughItsDaemon() throws Exception {
		ShadowBuild.setBrand("Vestel");
		VestelDaemon daemon = new VestelDaemon();
		try {
			run = new PlayerRun();
			startPlayer();
			// At most 100 ticks, stopping once all seven expected commands have arrived.
			for (int t = 0; t < 100 && daemon.commands.size() < 7; t++)
				run.tick();
			// The level read first, 70, is the one restored after the off sequence.
			assertEquals(List.of("GETBACKLIGHTLEVEL", "SETBACKLIGHTLEVEL 0", "SETBACKLIGHT OFF", "Led 0",
					"SETBACKLIGHTLEVEL 70", "SETBACKLIGHT ON", "Led 1"), daemon.commands);
			// a device without the e-ink service: no panel connection
			assertNull(run.controller.get().philipsEInkConnection);
		} finally {
			// Closing the server socket ends the daemon's loop and frees port 1986 for the other
			// tests.
			daemon.close();
		}
	}

	@Test
	public void iiyamaLedColoursGoToItsSysfsThroughTheRootShell() throws Exception {
		ShadowBuild.setBrand("iiyama");
		run = new PlayerRun();
		startPlayer();
		TVScriptEngine engine = new TVScriptEngine(null);
		// Cleared so that only the root commands of the two calls below are counted.
		ShadowLog.clear();

		engine.executeImmediate("function led() { TVTools.setLedColor('', 'red', '00FF00', '100'); TVTools.setLedColor('', 'FF0000', '00FF00', '100'); }", "led()");
		// At most 20 ticks, stopping once both root commands are logged.
		for (int t = 0; t < 20 && rootCommands().size() < 2; t++)
			run.tick();
		assertEquals(List.of("# echo w 0x66FF0000 > /sys/devices/platform/led_con_h/zigbee_reset",
				"# echo w 0x6600FF00 > /sys/devices/platform/led_con_h/zigbee_reset"), rootCommands());
	}

	/**
	 * The commands that the root shell logged at INFO under its tag, taken from lines that start
	 * with "# ".
	 */
	private static List<String> rootCommands() {
		List<String> commands = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TVUtils/runAsRoot"))
			if (item.type == Log.INFO && item.msg.startsWith("# "))
				commands.add(item.msg);
		return commands;
	}

	/** Stand-in for the e-ink panel's service: it answers each request through the registered callback. */
	private static final class EpdService extends IEPDAidlInterface.Stub {
		/**
		 * Each image sent, as "file WxH", for example "eInk.jpg 1600x1200"; synchronized, as the
		 * binder call and the test may run on different threads.
		 */
		final List<String> images = Collections.synchronizedList(new ArrayList<>());
		private IEPDAidlCallback callback;

		/**
		 * Any exception from the callback is rethrown unchecked, so it fails the call that
		 * answered; each reply needs registerCallback to have run first.
		 */
		private void reply(Intent intent) {
			try {
				callback.onServiceCallback(intent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void registerCallback(IEPDAidlCallback callback) {
			this.callback = callback;
			reply(new Intent("android.epdservice.action.RSP_READY"));
		}

		@Override
		public void getEPDInfo() {
			// Reports a 1600x1200 panel, which the test expects the player to take as its virtual
			// resolution and layout width.
			reply(new Intent("android.epdservice.action.RSP_GETDEVICEINFO").putExtra("panelName", "stand-in").putExtra("panelW", 1600).putExtra("panelH", 1200));
		}

		@Override
		public int sendImage(String path, int x, int y, int width, int height, boolean fullRefresh, int mode) {
			images.add(path.substring(path.lastIndexOf('/') + 1) + " " + width + "x" + height);
			reply(new Intent("android.epdservice.action.RSP_SENDIMAGE").putExtra("path", path).putExtra("result", 0));
			return 0;
		}

		@Override
		public void powerOff(int seconds) {
			reply(new Intent("android.epdservice.action.RSP_POWEROFF").putExtra("result", 0));
		}
	}

	@Test
	public void anEInkPanelGetsTheImagesPlayedAtItsOwnSize() throws Exception {
		EpdService panel = new EpdService();
		// Robolectric hands this stub to whatever binds the named component.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService"), panel);
		run = new PlayerRun();
		// Set before start, so the player looks for the e-ink service as it starts.
		run.eInkService = true;
		startPlayer();
		// At most 30 ticks, stopping once the first image has reached the panel.
		for (int t = 0; t < 30 && panel.images.isEmpty(); t++)
			run.tick();

		assertEquals(1600, TVPrefs.virtualResX);
		assertEquals(1200, TVPrefs.virtualResY);
		assertEquals(1600, run.controller.get().baseLayout.getLayoutParams().width);
		assertEquals("eInk.jpg 1600x1200", panel.images.get(0));
	}
}
