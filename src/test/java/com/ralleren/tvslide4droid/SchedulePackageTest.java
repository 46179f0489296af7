/*
 * Serves four one-colour PNGs before each test, then serves a zipped schedule and checks the lists
 * the player installs and what it shows. day() formats a date as dd-MM-yy, the form used in dated
 * schedule entry names. The second test serves a broken schedule first, then a new version.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.clock;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.ScheduleRun.media;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Job 1 from the start: the zipped schedule (default, dated and group entries) becomes the lists of
 * the player with their start and end; entries that don't parse are left out, and a schedule that
 * doesn't parse is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulePackageTest {

	private ScheduleRun player;
	private byte[] a, b, d, e;

	@Before
	public void serveMedia() throws Exception {
		player = new ScheduleRun();
		// The PNG bytes are kept so that media() can give each item the MD5 of what is served.
		a = png(0xff0000); b = png(0x00ff00); d = png(0x0000ff); e = png(0xffff00);
		player.serve("a.png", a);
		player.serve("b.png", b);
		player.serve("d.png", d);
		player.serve("e.png", e);
	}

	@After
	public void stop() {
		player.stop();
	}

	/**
	 * The name of today's schedule when days is 0, or of a later day.
	 */
	private static String day(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("dd-MM-yy", Locale.ENGLISH).format(cal.getTime());
	}

	@Test
	public void theZippedScheduleBecomesTheListsAndTheDatedListPlaysAtNoon() throws Exception {
		// The first block holds one good item and two that do not parse; there is a dated schedule
		// for today, one five days ahead, and a group.
		player.schedule("startHour=00:00\n",
				"schedules\\schedule.xml", timeBlocks(
						block("00:00", 1, item(media("a.png", a), 25), item("TVTOvImage\u00a4notanumber", 25), item("NoSuchCommand\u00a41", 25)),
						block("11:00", 1, item(media("b.png", b), 25))),
				"schedules\\" + day(0) + ".xml", timeBlocks(
						block("10:00", 1, item(media("d.png", d), 25), item(media("e.png", e), 25)),
						block("18:30", 1, item(media("a.png", a), 25))),
				"schedules\\" + day(5) + ".xml", timeBlocks(block("00:00", 1, item(media("a.png", a), 25))),
				"groups\\promo.xml", "<Group>" + block("00:00", 1, item(media("e.png", e), 25)) + "</Group>");
		// The player's clock starts at noon today.
		player.start(clock(0, 12, 0, 0));

		List<String> seen = player.watch(s -> s.contains("image:e.png"), 150);
		// Each block ends where the next begins and the last ends at 24:00; the unparsable items
		// are dropped, leaving size 1; the schedule five days ahead is not listed.
		assertEquals(List.of("schedules\\schedule.xml 00:00-11:00 1", "schedules\\schedule.xml 11:00-24:00 1",
				"schedules\\" + day(0) + ".xml 10:00-18:30 2", "schedules\\" + day(0) + ".xml 18:30-24:00 1",
				"groups\\promo.xml 00:00-24:00 1"), player.lists());
		// At noon, today's 10:00-18:30 list plays d then e.
		assertEquals(List.of("image:d.png", "image:e.png"), seen.subList(seen.size() - 2, seen.size()));
	}

	@Test
	public void aScheduleThatDoesNotParseIsNotInstalledTheNextOneIs() throws Exception {
		// Truncated XML that does not parse.
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock>");
		// CacheUpdateDelay=1 makes the player check the schedule again.
		player.start("[Media]", "CacheUpdateDelay=1");
		assertTrue(player.tickUntil(10, () -> player.askedCount("/TVTSlide/demo/schedule.zip") >= 1));
		for (int t = 0; t < 5; t++) player.tick();
		// Nothing is installed, so the download text stays on screen.
		assertEquals("text:Downloading, please wait...", player.shown());
		assertEquals(List.of(), player.lists());

		// version=2 in the flag leads the player to take the new zip.
		player.schedule("startHour=00:00\nversion=2\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1, item(media("a.png", a), 25))));
		assertTrue(player.tickUntil(10, () -> player.shown().equals("image:a.png")));
	}
}
