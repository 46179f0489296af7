/*
 * Drives a ScheduleRun through one time block starting at 00:00 and compares the images shown, in
 * order, with fixed sequences. One test checks the rules of single entries: only-once, time
 * windows, date windows and cycle. Two tests use a master database list built by masterDatabase:
 * one with weights and a condition, one random.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.clock;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.ScheduleRun.media;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 4 from the start: the rules of the entries (onlyOnce, time and date windows, a one-shot
 * entry) and of a master database list (weights, play N, random order); stat=1 in StatsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementRulesTest {

	/**
	 * Created before each test and stopped after it.
	 */
	private ScheduleRun player;

	@Before
	public void create() throws Exception {
		player = new ScheduleRun();
	}

	@After
	public void stop() {
		player.stop();
	}

	/** The images in what was seen, in order. */
	private static List<String> images(List<String> seen) {
		// Drops everything that is not an image from what was seen, keeping the order.
		List<String> images = new ArrayList<>();
		for (String s : seen) if (s.startsWith("image:")) images.add(s);
		return images;
	}


	@Test
	public void entriesPlayByTheirRules() throws Exception {
		// The six entries are: one only-once entry, a window from 13:00 to 14:00, a window from
		// 11:00 to 13:00, a date window in 2000, a plain entry, and an entry with cycle 0.
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item(player.image("once.png", 0xff0000), 25, "par1", "onlyonce=1"),
				item(player.image("later.png", 0x00ff00), 25, "cond", "hd:13:00,hf:14:00"),
				item(player.image("now.png", 0x0000ff), 25, "cond", "hd:11:00,hf:13:00"),
				item(player.image("past.png", 0xffff00), 25, "cond", "dd:2000-01-01,df:2000-01-02"),
				item(player.image("every.png", 0x00ffff), 25),
				item(player.image("cycle0.png", 0xff00ff), 25, "cycle", "0"))));
		player.start(clock(0, 12, 0, 0));

		// Watches until eight images have been seen, with a limit of 200.
		List<String> seen = images(player.watch(s -> images(s).size() >= 8, 200));
		// The first turn plays once, now, every and cycle0, while later and past never play. Later
		// turns drop once (already played) and cycle0, leaving now and every.
		assertEquals(List.of("image:once.png", "image:now.png", "image:every.png", "image:cycle0.png",
				"image:now.png", "image:every.png", "image:now.png", "image:every.png"), seen);
	}

	/** A master database list of m1, m2, m3 with the given flags and conditions. */
	private String masterDatabase(String flag2, String weights, String cond) throws Exception {
		// Flag2 chooses random order (0 in the weighted test, 1 in the random one), and weightList
		// and tvtcond come from the caller. Var4 and Var5 stay fixed.
		StringBuilder mdb = new StringBuilder("<MDB><TVTDatabase><Flag2>" + flag2 + "</Flag2><Var4>42</Var4><Var5>1</Var5><weightList>" + weights
				+ "</weightList><tvtcond>" + cond + "</tvtcond></TVTDatabase>");
		for (int i = 1; i <= 3; i++) {
			// Each of m1 to m3 is served as an image and listed as an ITEM with a duration of 1
			// and validate set to true.
			player.served.put("/medias/images/m" + i + ".png", png(0x111111 * i));
			mdb.append("<ITEM><id>").append(i).append("</id><titre>Media : m").append(i).append("</titre><media>TVTCloud:medias/images/m").append(i)
					.append(".png</media><tvtdur>1</tvtdur><validate>true</validate></ITEM>");
		}
		player.served.put("/medias/misc/databases/mdb.xml", mdb.append("</MDB>").toString().getBytes());
		return item("TVTMasterDatabase\u00a4mdb.xml", 0);
	}

	@Test
	public void aMasterDatabaseListPlaysItsWeightedEntriesNAtATime() throws Exception {
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item(player.image("main.png", 0xff0000), 25), masterDatabase("0", "3,1", "setIN:1"))));
		player.start();

		List<String> seen = images(player.watch(s -> images(s).size() >= 6, 250));
		// Weights 3,1 with setIN:1 give one database entry after each main.png, in the order m3,
		// m1, m3.
		assertEquals(List.of("image:main.png", "image:m3.png", "image:main.png", "image:m1.png", "image:main.png", "image:m3.png"), seen);
	}

	@Test
	public void aRandomMasterDatabaseListPlaysEachEntryOnceATurn() throws Exception {
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item(player.image("main.png", 0xff0000), 25), masterDatabase("1", "", ""))));
		player.start();

		// Watches until main.png appears a second time, so the images in between make up one full
		// turn of the database list.
		List<String> seen = images(player.watch(s -> s.indexOf("image:main.png") != s.lastIndexOf("image:main.png"), 250));
		// Drops the two main.png entries and sorts the rest, so the check ignores the random order
		// and requires each of m1 to m3 exactly once.
		List<String> turn = new ArrayList<>(seen.subList(1, seen.size() - 1));
		turn.sort(null);
		assertEquals(List.of("image:m1.png", "image:m2.png", "image:m3.png"), turn);
	}
}
