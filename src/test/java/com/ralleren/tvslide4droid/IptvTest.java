package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * IPTV from the start: the flag file's modeIPTV, iptvDir and iptvConf bring the channel list and the
 * day's XMLTV guide with the schedule; ANDROIDIPTV plays the channels, zapped by keys.
 */
@RunWith(RobolectricTestRunner.class)
public class IptvTest {

	private static final String CHANNELS = "<IPTV><Channels>"
			+ "<TVTIPTVChannel><number>1</number><name>News One</name><uri>{root}live/one.m3u8</uri></TVTIPTVChannel>"
			+ "<TVTIPTVChannel><number>12</number><name>Sport Twelve</name><uri>{root}live/twelve.m3u8</uri></TVTIPTVChannel>"
			+ "<TVTIPTVChannel><number>5</number><name>Movies Five</name><uri>{root}live/five.m3u8</uri></TVTIPTVChannel>"
			+ "</Channels><Radios>"
			+ "<TVTIPTVChannel><number>1</number><name>Radio A</name><uri>{root}live/a.mp3</uri></TVTIPTVChannel>"
			+ "</Radios></IPTV>";

	private PlayerRun run;

	@After
	public void stop() {
		if (run != null)
			run.stop();
		else
			DefaultContextExtKt.stopKoin();
	}

	@Test
	public void playsTheChannelsOfTheListZappedByKeysWithTheGuide() throws Exception {
		run = new PlayerRun();
		run.served.put("/iptv/tv/channels.xml", CHANNELS.replace("{root}", run.root).getBytes(StandardCharsets.UTF_8));
		for (int day = 1; day <= 7; day++)
			run.served.put("/iptv/xmlTVDay" + day + ".xml", guide());
		iptvSchedule("tv");
		List<ShadowMediaPlayer> opened = Collections.synchronizedList(new ArrayList<>());
		run.start();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> opened.add(shadow));

		// the first channel, with what the guide says it shows now
		assertShows("1 - News One");
		assertEquals("News " + block(), program());
		// up: the next channel by number
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertShows("5 - Movies Five");
		// two digits make a channel number
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		assertShows("12 - Sport Twelve");
		assertEquals("Match " + block(), program());
		// enter opens the channel grid
		key(KeyEvent.KEYCODE_ENTER);
		run.waitFor(3, s -> s.toString().contains("text:5 - Movies Five@"));
		assertTrue(run.screen().toString(), run.screen().toString().contains("text:5 - Movies Five@"));
		// and enter on the grid takes its channel and closes it
		key(KeyEvent.KEYCODE_ENTER);
		run.waitFor(3, s -> !s.toString().contains("text:5 - Movies Five@"));
		assertShows("12 - Sport Twelve");

		// each channel plays from its address (the grid's choice plays its channel again)
		List<DataSource> played = new ArrayList<>();
		for (ShadowMediaPlayer p : opened)
			if (!played.contains(p.getDataSource()))
				played.add(p.getDataSource());
		assertEquals(List.of(DataSource.toDataSource(run.root + "live/one.m3u8"), DataSource.toDataSource(run.root + "live/five.m3u8"),
				DataSource.toDataSource(run.root + "live/twelve.m3u8")), played);
	}

	@Test
	public void aChannelNumberThatIsNotInTheListShowsNoChannel() throws Exception {
		run = new PlayerRun();
		run.served.put("/iptv/tv/channels.xml", CHANNELS.replace("{root}", run.root).getBytes(StandardCharsets.UTF_8));
		iptvSchedule("tv");
		run.start();
		assertShows("1 - News One");
		key(KeyEvent.KEYCODE_9);
		assertShows("No Channel");
	}

	@Test
	public void aScheduleWhoseChannelListIsMissingIsNotInstalled() throws Exception {
		run = new PlayerRun();
		iptvSchedule("nowhere");
		run.start();
		run.waitFor(5, s -> run.asked.contains("/iptv/nowhere/channels.xml"));
		run.waitFor(2, s -> false);
		// the channel list counts as a media of the schedule: it failed, so the player keeps waiting
		assertTrue(run.asked.contains("/iptv/nowhere/channels.xml"));
		assertEquals("text:Downloading, please wait...", run.shown());
	}

	@Test
	public void theGuideGivesAChannelItsProgramByNameAndRefusesAGuideItCantRead() throws Exception {
		run = new PlayerRun();
		run.served.put("/iptv/xmlTVDay1.xml", guide());
		run.served.put("/iptv/broken.xml", "<tv><programme".getBytes(StandardCharsets.UTF_8));
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		TVXmlTv guide = new TVXmlTv(dir, run.root + "iptv/xmlTVDay1.xml", run.root + "iptv/");
		// the guide's channel name is looked for in the channel's name, whatever the case
		TVXmlTv.TVProgram now = guide.getProgram("SPORT TWELVE HD", new MyDate(), null);
		assertNotNull(now);
		assertEquals("Match " + block(), now.name);
		assertNull(guide.getProgram("Weather", new MyDate(), null));
		try {
			new TVXmlTv(dir, run.root + "iptv/broken.xml", run.root + "iptv/");
			throw new AssertionError("a broken guide is refused");
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(new File(dir + "xmlTVDay1.xml").exists());
	}

	@Test
	public void languagesAreNamedFromTheirIsoCodes() {
		TVISO639 languages = new TVISO639(RuntimeEnvironment.getApplication());
		assertEquals("French", languages.getEnglishNameFromIso("fra"));
		assertEquals("Deutsch", languages.getOriginalNameFromIso("de"));
		// the first of several names
		assertEquals("español", languages.getOriginalNameFromIso("spa"));
		assertEquals("xx", languages.getEnglishNameFromIso("xx"));
	}

	/** Flag file asking for IPTV from the server's iptv/ folder, and a list that plays it. */
	private void iptvSchedule(String conf) throws Exception {
		run.schedule("schedules\\schedule.xml", CommandItems.withFile(run, "ANDROIDIPTV",
				"<COMMAND TYPE=\"ANDROIDIPTV\"><PARAMS><INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>"));
		run.served.put("/TVTSlide/demo/flag.txt", ("startHour=00:00\nmodeIPTV=1\niptvDir=" + run.root + "iptv\niptvConf=" + conf + "\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private void assertShows(String text) throws InterruptedException {
		run.waitFor(5, s -> s.stream().anyMatch(v -> v.startsWith("text:" + text + "@")));
		assertTrue(run.screen().toString(), run.screen().stream().anyMatch(v -> v.startsWith("text:" + text + "@")));
	}

	/** What the guide says the channel playing shows now. */
	private String program() throws InterruptedException {
		ELMultiStream tv = (ELMultiStream) run.controller.get().baseListManager.getList(".IPTV").elementList.get(0);
		run.waitFor(2, s -> tv.getActualChannel().program != null);
		return tv.getActualChannel().program.name;
	}

	/** A key pressed on the remote; then time for the channel change (at most one each 750 ms). */
	private void key(int code) throws InterruptedException {
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run.waitFor(0.8, s -> false);
	}

	/** Today's guide: six-hour programmes for two of the channels. */
	private static byte[] guide() {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		StringBuilder x = new StringBuilder("<tv><channel id=\"n1\"><display-name>News One</display-name></channel>"
				+ "<channel id=\"s12\"><display-name>Sport Twelve</display-name></channel>");
		for (String[] c : new String[][] {{"n1", "News"}, {"s12", "Match"}})
			for (int h = 0; h < 24; h += 6) {
				Calendar start = (Calendar) day.clone();
				start.add(Calendar.HOUR_OF_DAY, h);
				Calendar end = (Calendar) start.clone();
				end.add(Calendar.HOUR_OF_DAY, 6);
				x.append("<programme start=\"").append(f.format(start.getTime())).append(" +0000\" stop=\"").append(f.format(end.getTime()))
						.append(" +0000\" channel=\"").append(c[0]).append("\"><title>").append(c[1]).append(' ').append(h).append("</title></programme>");
			}
		return x.append("</tv>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The start hour of the six-hour block now. */
	private static int block() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6 * 6;
	}
}
