/*
 * Plays a schedule in which one image follows device commands, so that reaching the image means
 * the list has gone past the commands, and then checks what each command left on the Robolectric
 * device. It checks bytes written to a port file, root shell lines in the log, the music stream
 * volume, started activities, broadcast intents, the stored INI file and the TVPrefs fields. Each
 * test builds its own PlayerRun before calling play, and stop ends it after the test. The logged
 * and sent methods read Robolectric's records of log entries and broadcasts.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Device commands of a list (TVTCom files): serial data to a port (SERIAL_CONFIG, DATAS), volume,
 * screen on/off (root shell), launch of an application, the HiSense timed shutdown, INI settings
 * (then a restart), fonts, the web browser's allow/deny lists and the legal parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

	/**
	 * Gives each test a fresh directory; the serial test makes its port here as an ordinary file,
	 * so the bytes sent can be read back.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Assigned by every test before play, because stop() calls run.stop() after each test.
	 */
	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * The image item is appended after the given command items, and the wait ends only once the
	 * last entry seen starts with "image:a.png". The commands before it have therefore been
	 * reached by then.
	 */
	private void play(String items) throws Exception {
		run.schedule("schedules\\schedule.xml", items + PlayerRun.item(run.image("a.png", 0xc81e1e), 125));
		run.start();
		run.waitFor(10, s -> !s.isEmpty() && s.get(s.size() - 1).startsWith("image:a.png"));
	}

	/**
	 * Collects the message text of every log entry under the tag, in logging order. The tags here
	 * have the form "Class/method".
	 */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/**
	 * Keeps only the broadcasts whose action matches. When an intent carries an "hour" extra, "
	 * hour:minute" is appended without zero padding, so hour 7 and minute 30 give the action
	 * followed by " 7:30".
	 */
	private static List<String> sent(Application app, String action) {
		List<String> sent = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				sent.add(i.getAction() + (i.hasExtra("hour") ? " " + i.getIntExtra("hour", -1) + ":" + i.getIntExtra("minute", -1) : ""));
		return sent;
	}

	@Test
	public void serialVolumeScreenAndApplicationCommandsReachTheDevice() throws Exception {
		// An ordinary file is passed as PORT, so whatever the SERIAL command writes to it can be
		// checked byte for byte.
		File port = folder.newFile("ttyS-standin");
		Application app = RuntimeEnvironment.getApplication();
		// Registers a launcher activity for the package, so the ANDROIDAPP command finds something
		// to start; the next test leaves its package unregistered.
		ResolveInfo menu = new ResolveInfo();
		menu.activityInfo = new ActivityInfo();
		menu.activityInfo.packageName = "com.example.menu";
		menu.activityInfo.name = "com.example.menu.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.menu"), menu);
		run = new PlayerRun();
		// served maps request paths to bytes. This SERIAL file sets the port settings and two data
		// entries, D0 as hex bytes and D1 as plain text.
		run.served.put("/TVTSlide/demo/SERIAL.xml", ("<COMMAND TYPE=\"SERIAL\"><SERIAL_CONFIG><PORT>" + port + "</PORT><BAUD_RATE>9600</BAUD_RATE>"
				+ "<DATA_BITS>8</DATA_BITS><PARITY>E</PARITY><STOP_BITS>1</STOP_BITS></SERIAL_CONFIG><PARAMS><DELAY>10</DELAY></PARAMS>"
				+ "<DATAS><D0>01 02 AB</D0><D1>on</D1></DATAS></COMMAND>").getBytes(StandardCharsets.UTF_8));
		// Five commands play in this order before the image; the shutdown command gets the two
		// times "00:00" and "07:30".
		play(run.tvtCom("SERIAL") + run.tvtCom("MIXER", "40") + run.tvtCom("ANDROIDSCREENONOFF", "off")
				+ run.tvtCom("ANDROIDAPP", "com.example.menu") + run.tvtCom("HISENSESHUTDOWN", "00:00", "07:30"));

		// D0 "01 02 AB" becomes the bytes 1, 2 and 0xAB, and D1 "on" is written as its characters,
		// with D0's bytes first.
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xab, 'o', 'n' }, Files.readAllBytes(port.toPath()));
		// The port settings map to stty flags: BAUD_RATE 9600, DATA_BITS 8 to cs8, PARITY E to
		// parenb -parodd, and STOP_BITS 1 to -cstopb.
		assertTrue(logged("TVUtils/runAsRoot").contains("# stty -F '" + port + "' 9600 cs8 parenb -parodd -cstopb raw -echo"));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 40% of 15
		// the screen is switched by the wake/sleep keys through the root shell, which this device refuses
		assertTrue(logged("TVUtils/runAsRoot").contains("# input keyevent 223"));
		assertTrue(logged("TVUtils/setScreenOn").contains("Unable to switch the screen off"));
		// Drains the queue of started activities and keeps the last intent aimed at the package,
		// matched either by its package or by its component's package.
		Intent launched = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if ("com.example.menu".equals(i.getPackage()) || (i.getComponent() != null && "com.example.menu".equals(i.getComponent().getPackageName())))
				launched = i;
		assertNotNull(launched);
		// up for less than 5 minutes: the HiSense shutdown waits
		assertEquals(List.of(), sent(app, "cms.intent.action.SHUTDOWN"));
	}

	/**
	 * A SERIAL file without SERIAL_CONFIG and a package with no registered launcher activity; only
	 * the log lines show what happened.
	 */
	@Test
	public void aSerialCommandWithoutPortAndAnAbsentApplicationDoNothing() throws Exception {
		run = new PlayerRun();
		run.served.put("/TVTSlide/demo/SERIAL.xml", "<COMMAND TYPE=\"SERIAL\"><DATAS><D0>01</D0></DATAS></COMMAND>".getBytes(StandardCharsets.UTF_8));
		play(run.tvtCom("SERIAL") + run.tvtCom("ANDROIDAPP", "com.example.absent"));

		assertTrue(logged("TVUtils/sendCommandToSerialPort").contains("No serial port"));
		assertTrue(logged("TVUtils/startApplication").contains("No launchable activity for com.example.absent"));
	}

	@Test
	public void theHiSenseShutdownSetsTheWakeUpTimeThenShutsDownOnceUpFiveMinutes() throws Exception {
		// Advances the main looper by six minutes before the player starts, so the shutdown
		// command does not wait as it does in the first test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		run = new PlayerRun();
		play(run.tvtCom("HISENSESHUTDOWN", "00:00", "07:30"));
		Application app = RuntimeEnvironment.getApplication();
		// Ticks the player at most 50 times, stopping as soon as a shutdown broadcast is seen.
		for (int t = 0; t < 50 && sent(app, "cms.intent.action.SHUTDOWN").isEmpty(); t++)
			run.tick();

		// The wake-up time comes from the command's second time: "07:30" gives hour 7 and minute
		// 30.
		assertEquals(List.of("com.tpv.action.SetPowerOnTime 7:30"), sent(app, "com.tpv.action.SetPowerOnTime"));
		// Only the first shutdown broadcast is checked; later ones are allowed.
		assertEquals(List.of("cms.intent.action.SHUTDOWN"), sent(app, "cms.intent.action.SHUTDOWN").subList(0, 1));
	}

	@Test
	public void iniParametersAreStoredThenThePlayerRestarts() throws Exception {
		run = new PlayerRun();
		byte[] params = "[System]\nDebugMode=0\n[Media]\nDefaultVolume=40\n".getBytes(StandardCharsets.UTF_8);
		run.served.put("/TVTSlide/demo/params.ini", params);
		// The params file goes in as an item just before the TVTComEnd marker. Its text is
		// "name,md5,0", and the item's duration is 0.
		play(run.tvtCom("SETINIPARAMETERS") .replace(PlayerRun.command("TVTComEnd"),
				PlayerRun.item("params.ini," + PlayerFixture.md5(params) + ",0", 0) + PlayerRun.command("TVTComEnd")));
		// Ticks until the controller activity is finishing, which is how the restart shows up,
		// with at most 60 ticks.
		for (int t = 0; t < 60 && !run.controller.get().isFinishing(); t++)
			run.tick();

		String ini = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config/TVSlide.ini").toPath()), StandardCharsets.UTF_8);
		// The stored file writes each pair as "key = value" and keeps the section headers.
		assertTrue(ini, ini.contains("DebugMode = 0") && ini.contains("[Media]") && ini.contains("DefaultVolume = 40"));
		assertTrue(run.controller.get().isFinishing());
	}

	@Test
	public void iniParametersWithAWrongLineChangeNothing() throws Exception {
		run = new PlayerRun();
		// The line "Volume" has no "=", so the whole file is refused: even the valid DefaultVolume
		// line is not stored, and no restart follows.
		byte[] params = "[Media]\nDefaultVolume=40\nVolume\n".getBytes(StandardCharsets.UTF_8);
		run.served.put("/TVTSlide/demo/params.ini", params);
		play(run.tvtCom("SETINIPARAMETERS").replace(PlayerRun.command("TVTComEnd"),
				PlayerRun.item("params.ini," + PlayerFixture.md5(params) + ",0", 0) + PlayerRun.command("TVTComEnd")));
		for (int t = 0; t < 30 && !logged("ELIniParameters").contains("Incorrect ini line: Volume"); t++)
			run.tick();

		assertTrue(logged("ELIniParameters").contains("Incorrect ini line: Volume"));
		String ini = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config/TVSlide.ini").toPath()), StandardCharsets.UTF_8);
		assertFalse(ini, ini.contains("DefaultVolume"));
		assertFalse(run.controller.get().isFinishing());
	}

	@Test
	public void fontsBrowserListsAndLegalParametersAreSetWhenTheListLoads() throws Exception {
		run = new PlayerRun();
		// Builds a zip in memory with one entry, "Signage.TTF".
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("Signage.TTF"));
			z.write("font bytes".getBytes(StandardCharsets.UTF_8));
		}
		run.served.put("/TVTSlide/demo/fonts.zip", zip.toByteArray());
		// Each url ITEM of these databases becomes one host in the allowed or denied list.
		run.served.put("/medias/misc/databases/allowed.xml", "<TVTDatabase><ITEM><url>good.example</url></ITEM><ITEM><url>127.0.0.1</url></ITEM></TVTDatabase>".getBytes(StandardCharsets.UTF_8));
		run.served.put("/medias/misc/databases/denied.xml", "<TVTDatabase><ITEM><url>bad.example</url></ITEM></TVTDatabase>".getBytes(StandardCharsets.UTF_8));
		run.served.put("/medias/misc/legalparameters/config_42.xml", ("<config><logo>logos\\l.png</logo><villePourAffichage>LYON</villePourAffichage>"
				+ "<email>info@city.example</email></config>").getBytes(StandardCharsets.UTF_8));
		// The fonts zip is inserted before TVTComEnd like the INI file. The browsing command gets
		// a delay of 120 and two "TVTDatabase,file" references, and the legal command gets the id
		// 42.
		play(run.tvtCom("LOADFONTS").replace(PlayerRun.command("TVTComEnd"),
				PlayerRun.item("fonts.zip," + PlayerFixture.md5(zip.toByteArray()) + ",0", 0) + PlayerRun.command("TVTComEnd"))
				+ run.tvtCom("WEBBROWSINGPARAMS", "120", "TVTDatabase,allowed.xml", "TVTDatabase,denied.xml")
				+ run.tvtCom("SETLEGALPARAMETERS", "42"));

		// The font is extracted under the storage directory with its name in lower case.
		assertTrue(new File(TVUtils.getStorageDirectory() + "/tvslide/fonts/signage.ttf").exists());
		// Hosts are joined with commas in document order.
		assertEquals("good.example,127.0.0.1", TVPrefs.authorizedHosts);
		assertEquals("bad.example", TVPrefs.forbiddenHosts);
		assertEquals(120, TVPrefs.webInactivityDelay);
		// The id is kept in slot 6 and picks config_42.xml.
		assertEquals("42", TVPrefs.userVariables[6]);
		assertEquals("LYON", TVPrefs.variables.get("LEGAL_CITY_NAME"));
		// The logo "logos\l.png" has its backslash turned into a slash and gets the
		// "TVTCloud:medias/videos/" prefix.
		assertEquals("TVTCloud:medias/videos/logos/l.png", TVPrefs.variables.get("LEGAL_LOGO"));
	}
}
