/*
 * Plays a schedule with one ticker item and one image through ScheduleRun, with the player's time
 * offset so that it starts at 14 February 2030, 10:00. It compares the whole ticker text as soon
 * as a TVHScrollTextView has any. The user variable comes from the INI lines given to start, and
 * the named variable from TVPrefs.variables, which stop() clears because it outlives the test.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.ScheduleRun.media;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Job 7 from the start: the placeholders of a ticker's text (TVTOvTexte) are replaced by
 * TVStringParser: dates and times with their offsets, saints' days from R.raw.fetes, a countdown,
 * the INI's user variables and named variables (unknown ones left out), the device name and
 * TVTCloud: paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TextPlaceholdersTest {

	private ScheduleRun player;

	@After
	public void stop() {
		player.stop();
		TVPrefs.variables.remove("room");
	}

	@Test
	public void theTickerShowsItsTextWithThePlaceholdersReplaced() throws Exception {
		player = new ScheduleRun();
		byte[] red = png(0xff0000);
		player.serve("a.png", red);
		String text = "Date #DAF time #TIM(format=\"HH:mm\")+3600 saint #FER (#FET) left #CNTDWN(date=\"14/02/2030 12:30:00\",format=\"%hh:%mm\")"
				+ " ended #CNTDWN(date=\"01/01/2000 00:00:00\") in #VAR(\"room\") for #VAL(number=3) on #IDN var[#VAR(\"none\")] at TVTCloud:x.png";
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item("TVTOvTexte\u00a41\u00a43\u00a4n1\u00a4255,255,255\u00a4" + text, 0), item(media("a.png", red), 50))));
		Calendar valentine = Calendar.getInstance();
		valentine.set(2030, Calendar.FEBRUARY, 14, 10, 0, 0);
		TVPrefs.variables.put("room", "Hall B");
		// TimeOffset is the gap in milliseconds between that date and the real time. #TIM
		// therefore shows 10:00 plus 3600 seconds, which is 11:00. With a few seconds gone, the
		// countdown to 12:30 shows 02:29.
		player.start("TimeOffset=" + (valentine.getTimeInMillis() - System.currentTimeMillis()), "[Media]", "UserVariable3=Guests");

		assertTrue(player.tickUntil(15, () -> !ScheduleRun.find(player.activity().baseLayout, TVHScrollTextView.class).isEmpty()
				&& ScheduleRun.find(player.activity().baseLayout, TVHScrollTextView.class).get(0).getText().length() > 0));
		// The countdown whose date has passed reads 0:00:00:00, #VAR of an unknown name gives
		// nothing, and TVTCloud: becomes the player's root.
		assertEquals("Date 14/02/30 time 11:00 saint Valentine (Valentine, Cyril) left 02:29 ended 0:00:00:00 in Hall B for Guests on Player1 var[] at "
				+ player.root + "x.png", ScheduleRun.find(player.activity().baseLayout, TVHScrollTextView.class).get(0).getText().toString());
	}
}
