/*
 * Runs TVUtils helpers on real inputs. A JDK HttpServer on the loopback address serves one media
 * file for the download checks, temporary files act as flag files, and Calendar values drive the
 * day masks and row conditions. downloadFile writes to a .tmp path, and moveTempToFinal renames
 * such files under a root. updateWorkingRange reads a flag file and changes the state that
 * isInWorkingRange reports, so the test restores it in a finally block.
 */
package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * TVUtils as the player calls it: media download with MD5 check (from a server on 127.0.0.1),
 * the flag file, the working range and day masks, the conditions of database rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TVUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private final byte[] media = "media content of the test".getBytes(StandardCharsets.UTF_8);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the tests read it back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only this path is served, so any other path, such as missing.bin, gets the server's
		// not-found reply.
		server.createContext("/medias/clip.bin", exchange -> {
			exchange.sendResponseHeaders(200, media.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(media);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		DefaultContextExtKt.stopKoin();
	}

	/**
	 * Gives lowercase hex, two digits per byte. The mask b & 0xff turns each signed byte into
	 * 0..255 before formatting.
	 */
	private static String md5Hex(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return sb.toString();
	}

	private File writeFlag(String text) throws Exception {
		File flag = tmp.newFile();
		Files.write(flag.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return flag;
	}

	private static String hhmm(int minutes) {
		// Wraps minutes into a single day so offsets across midnight still format: -30 gives 1410,
		// "23:30", and 1470 gives 30, "00:30".
		int m = ((minutes % 1440) + 1440) % 1440;
		return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
	}

	@Test
	public void downloadFileChecksMD5() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/medias/clip.bin";
		File root = tmp.newFolder("media");
		String local = root.getPath() + "/medias/clip.bin";

		// As downloadList does: to name.tmp with the schedule's MD5, then moved in place
		assertEquals(0, TVUtils.downloadFile(local + ".tmp", url, md5Hex(media), false));
		// The root is passed with its trailing slash, and medias/clip.bin.tmp becomes
		// medias/clip.bin, as the next two asserts show.
		assertTrue(TVUtils.moveTempToFinal(root.getPath() + "/"));
		assertArrayEquals(media, Files.readAllBytes(new File(local).toPath()));
		assertFalse(new File(local + ".tmp").exists());

		// A wrong MD5 is a failed file (code 2) and leaves no file
		String other = root.getPath() + "/other.bin.tmp";
		assertEquals(2, TVUtils.downloadFile(other, url, "0123456789abcdef0123456789abcdef", false));
		assertFalse(new File(other).exists());

		// So is a file the server doesn't have
		assertEquals(2, TVUtils.downloadFile(other, url.replace("clip.bin", "missing.bin"), null, false));
		assertFalse(new File(other).exists());
	}

	@Test
	public void checkFlagParameterReadsTheFlagFile() throws Exception {
		// The reads below show that the line starting with '#' is skipped, so startHour is 06:30.
		// They also show that "iptvDir = /iptv" is trimmed to "/iptv".
		File flag = writeFlag("modeIPTV=1\n# startHour=05:00\niptvDir = /iptv\nstartHour=06:30\n");
		String path = flag.getPath();

		assertEquals("1", TVUtils.checkFlagParameter(path, "modeIPTV", "0"));
		assertEquals("/iptv", TVUtils.checkFlagParameter(path, "iptvDir", null));
		assertNull(TVUtils.checkFlagParameter(path, "emergencyDatabase", null));
		assertArrayEquals(new int[] {6, 30, 0}, TVUtils.valuesFromHourMinSec(TVUtils.checkFlagParameter(path, "startHour", "00:00") + ":00"));
		// When the flag file does not exist, the default passed in is returned.
		assertEquals("00:00", TVUtils.checkFlagParameter(path + ".none", "startHour", "00:00"));
	}

	@Test
	public void workingRangeAndDayMask() throws Exception {
		int now = (int) (TVUtils.getMSInDay() / 60000L);
		try {
			TVUtils.updateWorkingRange(writeFlag("workingStart=" + hhmm(now - 60) + "\nworkingEnd=" + hhmm(now + 60) + "\n").getPath());
			assertTrue(TVUtils.isInWorkingRange());
			TVUtils.updateWorkingRange(writeFlag("workingStart=" + hhmm(now + 60) + "\nworkingEnd=" + hhmm(now + 120) + "\n").getPath());
			assertFalse(TVUtils.isInWorkingRange());
		} finally {
			// A flag file with no working keys leaves isInWorkingRange true, which the assert
			// after the finally block checks.
			TVUtils.updateWorkingRange(writeFlag("modeIPTV=0\n").getPath());
		}
		assertTrue(TVUtils.isInWorkingRange());

		// Monday 1 January 2024 and Sunday 7 January 2024
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.JANUARY, 1, 12, 0, 0);
		// The mask puts Monday at bit 0 (1) and Sunday at bit 6 (64). The two mapping calls below
		// convert between that 0..6 index and Calendar's day constants.
		assertEquals(1, TVUtils.getDayMask(cal));
		cal.set(2024, Calendar.JANUARY, 7, 12, 0, 0);
		assertEquals(64, TVUtils.getDayMask(cal));
		assertEquals(Calendar.MONDAY, TVUtils.getDayCalendarNumber(0));
		assertEquals(Calendar.SUNDAY, TVUtils.getDayCalendarNumber(6));
		assertEquals(6, TVUtils.getDayNumberFromCalendar(Calendar.SUNDAY));
	}

	@Test
	public void checkConditions() {
		int now = (int) (TVUtils.getMSInDay() / 60000L);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		Calendar cal = MyCalendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = day.format(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 2);
		String tomorrow = day.format(cal.getTime());

		assertTrue(TVUtils.checkConditions(""));
		assertEquals("15", TVUtils.getCondValue("dur:15,hd:08:00", "dur"));
		assertTrue(TVUtils.checkConditions("dd:" + yesterday + ",df:" + tomorrow));
		assertFalse(TVUtils.checkConditions("dd:" + tomorrow));
		assertFalse(TVUtils.checkConditions("df:" + yesterday));
		// A time window around now, then one that has passed or not yet started
		if (now >= 60 && now < 1380) {
			assertTrue(TVUtils.checkConditions("dur:10,hd:" + hhmm(now - 60) + ",hf:" + hhmm(now + 60)));
			// This window opened 59 minutes ago and closed 30 minutes ago, so the row fails even
			// though its dd date is met.
			assertFalse(TVUtils.checkConditions("hd:" + hhmm(now - 59) + ",hf:" + hhmm(now - 30) + ",dd:" + yesterday));
		}
	}
}
