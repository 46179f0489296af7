/*
 * Tests that a "changeserver" broadcast makes CommandReceiver switch the player to a saved server
 * and reboot the device. The test serves a player, writes a servers.xml with two entries before
 * the start, and waits for the first image. It then sends an unknown name and a matching name.
 * After each one it compares the INI text and the reboot count kept by Robolectric's PowerManager
 * shadow, so a no-op is told apart from a switch.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.RemoteSchedule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * From the start: the broadcast command "changeserver" (CommandReceiver) looks the named server up
 * in servers.xml, writes its settings into the INI and restarts the device; a name that no saved
 * server has changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeServerTest {

	/**
	 * Owns the served player for the whole test; it is stopped after each test.
	 */
	private final PlayerFixture player = new PlayerFixture();

	@After
	public void stop() {
		player.stop();
	}

	/**
	 * Every space is removed, so an entry written as "Key = value" compares as "Key=value".
	 * Backslash escapes such as "\:" are kept, and the assertions below expect them.
	 */
	private String ini() throws Exception {
		return new String(Files.readAllBytes(PlayerStart.config("TVSlide.ini").toPath()), StandardCharsets.UTF_8).replace(" ", "");
	}

	/**
	 * The intent names CommandReceiver as its component, so no other receiver gets it. The ten
	 * ticks let the looper deliver the broadcast and run what it starts before the caller checks.
	 */
	private void changeServer(String name) throws InterruptedException {
		Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), CommandReceiver.class))
				.putExtra("command", "changeserver").putExtra("name", name);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		for (int t = 0; t < 10; t++) player.tick();
	}

	private int reboots() {
		// Each reboot the player requests adds one here, so the test expects 0 after the unknown
		// name and 1 after the match.
		return shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
	}

	@Test
	public void aSavedServerIsWrittenIntoTheIniAndTheDeviceRestarts() throws Exception {
		String root = player.serve();
		RemoteSchedule.serve(player, new String[0]);
		// The first entry points at this test's own server so the player can start from it. The
		// second carries its own company, password and HTTP login, so the INI shows which entry
		// was written.
		Files.write(PlayerStart.config("servers.xml").toPath(), ("<SERVERS>"
				+ "<SERVER><name>" + root + "TVTSlide/</name><serviceURL>" + root + "nv/TVToolsWebService.asmx</serviceURL><companyName>first</companyName>"
				+ "<password>p1</password><httpLogin></httpLogin><httpPassword></httpPassword></SERVER>"
				+ "<SERVER><name>http://127.0.0.1:18935/TVTSlide/</name><serviceURL>http://127.0.0.1:18935/nv/TVToolsWebService.asmx</serviceURL>"
				+ "<companyName>second</companyName><password>p2</password><httpLogin>l2</httpLogin><httpPassword>h2</httpPassword></SERVER>"
				+ "</SERVERS>").getBytes(StandardCharsets.UTF_8));
		player.start();
		assertTrue(player.tickUntil(30, () -> player.shown().equals("image:image1.png")));
		// A baseline taken once playing; the unknown name must leave the INI byte-for-byte like
		// this.
		String before = ini();

		changeServer("nowhere.example");
		assertEquals(before, ini());
		assertEquals(0, reboots());

		// The name given lacks the saved name's trailing "TVTSlide/", yet the ServerRoot check
		// below shows that it selects the second entry.
		changeServer("http://127.0.0.1:18935");
		String ini = ini();
		// The INI keeps colons escaped as backslash-colon, hence the doubled backslashes in these
		// Java strings.
		assertTrue(ini, ini.contains("ServerRoot=http\\://127.0.0.1\\:18935/TVTSlide/"));
		assertTrue(ini, ini.contains("ServiceURL=http\\://127.0.0.1\\:18935/nv/TVToolsWebService.asmx"));
		assertTrue(ini, ini.contains("CompanyName=second") && ini.contains("Password=p2") && ini.contains("HttpLogin=l2"));
		assertEquals(1, reboots());
	}
}
