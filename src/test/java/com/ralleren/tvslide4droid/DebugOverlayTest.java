/*
 * Starts the player from a served schedule of one image with extra INI lines, then checks two
 * debug features. The first test waits for the TVDebugView overlay among the base layout's
 * children to name the playing image and checks its lines. It clicks the overlay and expects it
 * gone, TVPrefs.debugMode 0 and the INI rewritten. The second test clears TVLog's static log-file
 * fields by reflection, starts with LogToFile=1 and logs a warning and an error directly, then
 * reads the file.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static com.ralleren.tvslide4droid.host.PlayerFixture.item;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.host.PlayerFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The debug overlay and the file log, from the start: with DebugMode=1 the list shows the overlay
 * (device, player and playlist information) until it is touched, which turns the mode off; with
 * LogToFile the log lines of the levels below it go to tvslide/tvslide1.log.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
		// TVLog keeps the file-log level in static state, so it is put back to 0 here; otherwise
		// later tests in the same JVM would go on writing to the file.
		TVLog.setLogToFile(0);
	}

	@Test
	public void theOverlayShowsThePlayerAndItsListUntilTouched() throws Exception {
		TVSlideActivity player = startWithAnImage("DebugMode=1\n");
		// The overlay can be present before its text names the item, so the wait needs both
		// conditions.
		assertTrue(rig.tickUntil(20, () -> overlay(player) != null && overlay(player).getText().toString().contains("Playing: image1.png")));

		String text = overlay(player).getText().toString();
		assertTrue(text, text.startsWith("TVSlide4Droid version "));
		assertTrue(text, text.contains("\nPlayer name: Player1\n"));
		// The media line names the flag file under the served root, followed by its status.
		assertTrue(text, text.contains("\nMedias: " + rig.root + "TVTSlide/demo/flag.txt (OK)\n"));
		assertTrue(text, text.contains("\nActual playlist: schedules\\schedule.xml timeblock 00:00 (playing)\n"));

		overlay(player).performClick();
		// One click both removes the overlay and turns the mode off, and it persists the mode into
		// the INI as "DebugMode = 0".
		assertEquals(null, overlay(player));
		assertEquals(0, TVPrefs.debugMode);
		assertTrue(new String(Files.readAllBytes(PlayerStart.config("TVSlide.ini").toPath()), StandardCharsets.UTF_8).contains("DebugMode = 0\n"));
	}

	@Test
	public void theFileLogKeepsTheLevelsBelowLogToFile() throws Exception {
		// a new process: the log files are named at their first use
		for (String name : new String[] {"logFile1", "logFile2"}) {
			Field f = TVLog.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		File log = new File(Environment.getExternalStorageDirectory(), "tvslide/tvslide1.log");
		startWithAnImage("LogToFile=1\n");
		// The tvslide directory appearing shows that file logging has begun before the lines below
		// are written.
		assertTrue(rig.tickUntil(20, () -> log.getParentFile().isDirectory()));

		TVLog.w("FileLogCheck", "a warning");
		TVLog.e("FileLogCheck", "an error");

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// With LogToFile=1 the error is written and the warning is not, so the file ends with the
		// error line.
		assertTrue(text, text.endsWith(" - ERROR - FileLogCheck - an error\n"));
		assertFalse(text, text.contains("a warning"));
	}

	private TVSlideActivity startWithAnImage(String ini) throws Exception {
		rig.serve();
		byte[] red = png(0xc81e1e);
		rig.served.put("/TVTSlide/demo/image1.png", red);
		rig.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		// One time block from 00:00 with a single entry: the image name, the MD5 of its served
		// bytes and 5.
		rig.served.put("/TVTSlide/demo/schedule.zip", zip("schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>"
				+ item("image1.png," + md5(red) + ",5") + "</items></TimeBlock></TimeBlocks></Schedule>"));
		return rig.launch(rig.serviceIni(ini));
	}

	/**
	 * Looks only at the direct children of baseLayout and returns null when none is a TVDebugView.
	 */
	private static TVDebugView overlay(TVSlideActivity player) {
		for (int i = 0; i < player.baseLayout.getChildCount(); i++) {
			View v = player.baseLayout.getChildAt(i);
			if (v instanceof TVDebugView)
				return (TVDebugView) v;
		}
		return null;
	}
}
