/*
 * Serves coloured PNGs through ScheduleRun, writes a flag file and schedule lists, and starts the
 * player at a clock built by ScheduleRun.clock. It then follows either what is shown or the
 * window's screenBrightness. screenBrightness set to BRIGHTNESS_OVERRIDE_OFF means the player has
 * turned the screen off. BRIGHTNESS_OVERRIDE_NONE means it has handed control back.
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

import android.view.WindowManager;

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
 * Job 2 from the start: the list of the time of day (weekday, default), the day starting at the
 * flag file's startHour, a one-shot time block, the working range and the off days turning the
 * screen off and on.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeOfDayTest {

	private ScheduleRun player;
	private byte[] red, green, blue;

	@Before
	public void serveMedia() throws Exception {
		player = new ScheduleRun();
		red = png(0xff0000); green = png(0x00ff00); blue = png(0x0000ff);
		player.serve("red.png", red);
		player.serve("green.png", green);
		player.serve("blue.png", blue);
	}

	@After
	public void stop() {
		player.stop();
	}

	private static String weekday(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		// Gives the English weekday name in lower case, the given number of days from today,
		// matching list files such as "monday.xml".
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(cal.getTime()).toLowerCase(Locale.ENGLISH);
	}

	private float brightness() {
		return player.activity().getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void beforeTheFlagsStartHourYesterdaysListPlaysThenTodays() throws Exception {
		player.schedule("startHour=06:00\n",
				"schedules\\schedule.xml", timeBlocks(block("06:00", 1, item(media("blue.png", blue), 50))),
				"schedules\\" + weekday(-1) + ".xml", timeBlocks(block("06:00", 1, item(media("red.png", red), 50))),
				"schedules\\" + weekday(0) + ".xml", timeBlocks(block("06:00", 1, item(media("green.png", green), 50))));
		player.start(clock(0, 5, 59, 48));

		// Watches until green shows. The part from the first red onward must be exactly red then
		// green: yesterday's list plays before today's, and blue from schedule.xml does not come
		// in between.
		List<String> seen = player.watch(s -> s.contains("image:green.png"), 250);
		assertEquals(List.of("image:red.png", "image:green.png"), seen.subList(seen.indexOf("image:red.png"), seen.size()));
	}

	@Test
	public void outOfTheWorkingRangeTheScreenIsOffThenTheOneShotBlockPlaysOnceAndTheLoopGoesOn() throws Exception {
		// The 12:00 block is the one-shot block. It is the second play list, the one checked with
		// hasPlayedToday below.
		player.schedule("startHour=00:00\nworkingStart=12:00\nworkingEnd=12:01\n", "schedules\\schedule.xml", timeBlocks(
				block("00:00", 1, item(media("red.png", red), 50)),
				block("12:00", 0, item(media("green.png", green), 50))));
		player.start(clock(0, 11, 59, 50));

		assertTrue(player.tickUntil(10, () -> brightness() == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF));
		List<String> seen = player.watch(s -> s.contains("image:red.png"), 250);
		// The last two images are green then red: the one-shot block played once, then the looping
		// list went on with the screen back on.
		assertEquals(List.of("image:green.png", "image:red.png"), seen.subList(seen.size() - 2, seen.size()));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		assertTrue(player.activity().baseListManager.getPlayLists().get(1).hasPlayedToday());
	}

	@Test
	public void anOffDayStopsPlaybackAndTheScreenAtTheEndOfItsOpeningHours() throws Exception {
		// a day of its own: off days stay known to the player process
		Calendar offDay = Calendar.getInstance();
		offDay.add(Calendar.DAY_OF_MONTH, 400);
		// The first entry's date, 31/02/x, does not parse. The screen still goes off for the
		// second entry, so a bad entry does not stop the rest.
		player.serve("offDays.xml", "<ITEMS><ITEM><dateHoliday>31/02/x</dateHoliday><openingHour>0</openingHour></ITEM>"
				+ "<ITEM><dateHoliday>" + new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(offDay.getTime())
				+ "</dateHoliday><openingHour>600</openingHour><closinghour>720</closinghour></ITEM></ITEMS>");
		player.schedule("startHour=00:00\nbankHoliday=TVTCloud:TVTSlide/demo/offDays.xml\n",
				"schedules\\schedule.xml", timeBlocks(block("00:00", 1, item(media("red.png", red), 50))));
		player.start(clock(400, 11, 59, 54));

		assertTrue(player.tickUntil(10, () -> player.shown().equals("image:red.png")));
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		assertTrue(player.tickUntil(15, () -> brightness() == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF));
		// Once the opening hours end, nothing is shown as well as the screen being off.
		assertEquals("", player.shown());
	}
}
