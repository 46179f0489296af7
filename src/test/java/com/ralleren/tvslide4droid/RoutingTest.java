/*
 * Schedule routing tests: each serves command XML files, builds a schedule of time blocks with
 * TVTAG and TVTCom entries, starts the player and records the sequence of images shown. The
 * keyinput.xml and key.xml commands served before each test are shared by all of them. key()
 * dispatches a key down and up to the activity. images() watches only image names, so texts shown
 * in between are ignored.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.ScheduleRun.block;
import static com.ralleren.tvslide4droid.ScheduleRun.clock;
import static com.ralleren.tvslide4droid.ScheduleRun.command;
import static com.ralleren.tvslide4droid.ScheduleRun.item;
import static com.ralleren.tvslide4droid.ScheduleRun.media;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.ScheduleRun.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 6 from the start: a TVTAG includes a group, keys route to the lists LOADPLAYLIST and LOADMDB
 * name and the main list comes back (at the end of the list, or on a touch), a RECURRING list
 * plays at its minute and a STANDBY list takes the main list's place.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	private ScheduleRun player;

	@Before
	public void create() throws Exception {
		// Every test gets its own player; stop() shuts it down after each test.
		player = new ScheduleRun();
		player.serve("keyinput.xml", "<COMMAND TYPE=\"KEYINPUT\"><PARAMS><INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>");
		player.serve("key.xml", "<COMMAND TYPE=\"KEYINPUTCOMMAND\"></COMMAND>");
	}

	@After
	public void stop() {
		player.stop();
	}

	private String image(String name, int rgb) throws Exception {
		// Every image item of these lists lasts 25.
		return item(player.image(name, rgb), 25);
	}

	private static String group(String... items) {
		// A group wraps one looping block that starts at 00:00.
		return "<Group>" + block("00:00", 1, items) + "</Group>";
	}

	private void key(int code) {
		// Down followed by up, as a real key press.
		player.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		player.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The images seen from now until done. */
	private List<String> images(java.util.function.Predicate<List<String>> done, int ticks) throws InterruptedException {
		// Non-image screens give null, which watch skips, so image:a, text:x, image:a records just
		// [image:a].
		return player.watch(() -> player.shown().startsWith("image:") ? player.shown() : null, done, ticks);
	}

	@Test
	public void aKeyPlaysTheLoadedListOnceThenTheMainListWithItsIncludedGroupIsBack() throws Exception {
		player.serve("load.xml", "<COMMAND TYPE=\"LOADPLAYLIST\"></COMMAND>");
		// Main list: intro group, main image, outro group, key input, bindings of key 1 to promo
		// and key 2 to a list that does not exist, then the LOADPLAYLIST list promo with two
		// images.
		player.schedule("startHour=00:00\n",
				"schedules\\schedule.xml", timeBlocks(block("00:00", 1,
						item("TVTAG\u00a4groups\\intro.xml", 0), image("main.png", 0xff0000), item("TVTAG\u00a4groups\\outro.xml", 0),
						command("keyinput.xml"),
						command("key.xml", "TVTComP1\u00a41", "TVTAG\u00a4promo"),
						command("key.xml", "TVTComP1\u00a42", "TVTAG\u00a4nosuchlist"),
						command("load.xml", "TVTComP1\u00a4promo", image("promo.png", 0x00ff00), image("extra.png", 0xffff00)))),
				"groups\\intro.xml", group(image("intro.png", 0x0000ff)),
				"groups\\outro.xml", group(image("outro.png", 0x00ffff)));
		player.start();

		// TVTAG items expand in place; the fourth image is intro again as the list loops.
		assertEquals(List.of("image:intro.png", "image:main.png", "image:outro.png", "image:intro.png"), images(s -> s.size() >= 4, 200));
		// a key no list answers plays no list (a key ends the image it reaches, as keys do)
		key(KeyEvent.KEYCODE_2);
		assertFalse(images(s -> s.size() >= 3, 100).contains("image:promo.png"));
		key(KeyEvent.KEYCODE_1);
		// Watches until promo has shown and main has come after it, meaning the loaded list ended
		// and the main list came back.
		List<String> seen = images(s -> s.contains("image:promo.png") && s.lastIndexOf("image:main.png") > s.indexOf("image:promo.png"), 200);
		// From promo on: promo and extra once each, then the main list again from intro.
		assertEquals(List.of("image:promo.png", "image:extra.png", "image:intro.png", "image:main.png"), seen.subList(seen.indexOf("image:promo.png"), seen.size()));
	}

	@Test
	public void aTouchOnTheLoadedDatabaseListBringsTheMainListBack() throws Exception {
		player.serve("mdb.xml", "<COMMAND TYPE=\"LOADMDB\"></COMMAND>");
		player.served.put("/medias/images/m1.png", png(0x111111));
		// A database with one item, m1, of duration 30, whose media points at the served m1.png.
		player.served.put("/medias/misc/databases/catalogue.xml", ("<MDB><TVTDatabase><Flag2>0</Flag2><Var4>7</Var4><Var5>1</Var5></TVTDatabase>"
				+ "<ITEM><id>1</id><titre>Media : m1</titre><media>TVTCloud:medias/images/m1.png</media><tvtdur>30</tvtdur><validate>true</validate></ITEM></MDB>").getBytes());
		// LOADMDB list catalogue from catalogue.xml with onClick=main; key 7 plays it.
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				image("main.png", 0xff0000),
				command("mdb.xml", "TVTComP1\u00a4catalogue", "TVTComP2\u00a4catalogue.xml", "TVTComP3\u00a4onClick=main"),
				command("keyinput.xml"), command("key.xml", "TVTComP1\u00a47", "TVTAG\u00a4catalogue"))));
		player.start();

		assertTrue(player.tickUntil(20, () -> player.shown().equals("image:main.png")));
		// main.png shows a second: then the list takes its key commands
		for (int t = 0; t < 20; t++) player.tick();
		key(KeyEvent.KEYCODE_7);
		assertTrue(player.tickUntil(10, () -> player.shown().equals("image:m1.png")));
		// The first TVLayout under the base layout, found depth first.
		View list = ScheduleRun.find(player.activity().baseLayout, TVLayout.class).get(0);
		long now = SystemClock.uptimeMillis();
		// A touch release at 960,540 on the list.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 960, 540, 0));
		assertTrue(player.tickUntil(10, () -> player.shown().equals("image:main.png")));
	}

	@Test
	public void aRecurringListPlaysOnceAtItsMinute() throws Exception {
		player.serve("recurring.xml", "<COMMAND TYPE=\"RECURRING\"></COMMAND>");
		player.schedule("startHour=00:00\n",
				"schedules\\schedule.xml", timeBlocks(block("00:00", 1, image("main.png", 0xff0000), image("main2.png", 0x00ff00),
						command("recurring.xml", "TVTComP2\u00a42", "TVTComP3\u00a4offset=1", "TVTAG\u00a4groups\\news.xml"))),
				"groups\\news.xml", group(image("news.png", 0x0000ff)));
		// The clock starts at 12:00:45 today, so the recurring list's minute arrives during the
		// run.
		player.start(clock(0, 12, 0, 45));

		// Watches until news.png has been followed by some other image.
		List<String> seen = images(s -> s.contains("image:news.png") && s.indexOf("image:news.png") < s.size() - 1, 300);
		List<String> around = new ArrayList<>(seen.subList(seen.indexOf("image:news.png"), seen.size()));
		// After news, main follows: the news group played once and the main list went on from its
		// start.
		assertEquals(List.of("image:news.png", "image:main.png"), around);
		// news.png is not first, so the main list was already playing before the minute.
		assertTrue(seen.indexOf("image:news.png") > 0);
	}

	@Test
	public void aStandbyListTakesTheMainListsPlace() throws Exception {
		player.serve("standby.xml", "<COMMAND TYPE=\"STANDBY\"></COMMAND>");
		player.schedule("startHour=00:00\n",
				"schedules\\schedule.xml", timeBlocks(block("00:00", 1, image("main.png", 0xff0000),
						command("standby.xml", "TVTAG\u00a4groups\\idle.xml", "TVTComP2\u00a40"))),
				"groups\\idle.xml", group(image("idle.png", 0x00ff00), image("idle2.png", 0x0000ff)));
		player.start();

		List<String> seen = images(s -> s.size() >= 5, 200);
		// main.png shows once, then the idle group loops in its place.
		assertEquals(List.of("image:main.png", "image:idle.png", "image:idle2.png", "image:idle.png", "image:idle2.png"), seen);
	}
}
