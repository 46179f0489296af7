package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * From the start: multizone screens (TVTMZStart / TVTMZBStart, TVTZone, TVTMZF, TVTMZEnd) split the
 * screen into zones, each playing its own list at its bounds; TVTAG fills a zone from another list, and a
 * key action plays a list in a zone for a while (changeZonePlaylist).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiZoneTest {

	private PlayerRun run;
	private String img1, img2, img3, img4, img5;

	@Before
	public void serve() throws Exception {
		run = new PlayerRun();
		img1 = item(run.image("img1.png", 0xc81e1e), 25);
		img2 = item(run.image("img2.png", 0x1e1ec8), 25);
		img3 = item(run.image("img3.png", 0x1ec81e), 25);
		img4 = item(run.image("img4.png", 0xc8c81e), 25);
		img5 = item(run.image("img5.png", 0xc81ec8), 25);
	}

	@After
	public void stop() {
		run.stop();
	}

	/** Waits for the screen to show these, in any order: the zones' layouts stack as their lists start. */
	private void expect(double seconds, String... screen) throws InterruptedException {
		Set<String> want = new TreeSet<>(List.of(screen));
		assertEquals(want, new TreeSet<>(run.waitFor(seconds, s -> s.size() == want.size() && want.containsAll(s))));
	}

	@Test
	public void playsEachZoneAtItsBoundsThenTheNextItemThenTheZonesAgain() throws Exception {
		run.schedule("schedules\\schedule.xml", command("TVTMZStart", "2", "1920", "1080")
				+ command("TVTZone", "0", "0", "0", "960", "1080") + img1 + img2
				+ command("TVTZone", "1", "960", "0", "960", "1080") + command("TVTAG", "groups\\side.xml")
				+ command("TVTMZEnd") + img5,
				"groups\\side.xml", img3 + img4);
		run.start();
		expect(20, "image:img1.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
		expect(3, "image:img2.png@0,0,960x1080", "image:img4.png@960,0,960x1080");
		expect(3, "image:img5.png@0,0,1920x1080");
		// both zones start again when the list comes back to the multizone
		expect(3, "image:img1.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
	}

	@Test
	public void aBackgroundMultizoneKeepsItsFirstZoneBelowAndEndsWithTheOther() throws Exception {
		run.schedule("schedules\\schedule.xml", command("TVTMZBStart", "2", "1920", "1080")
				+ command("TVTZone", "0", "0", "0", "1920", "1080") + item(run.image("img7.png", 0x5a5a5a), 250)
				+ command("TVTZone", "1", "480", "270", "960", "540") + img1 + command("TVTMZF") + img2
				+ command("TVTMZEnd") + img5);
		run.start();
		expect(20, "image:img7.png@0,0,1920x1080", "image:img1.png@480,270,960x540");
		expect(3, "image:img7.png@0,0,1920x1080", "image:img2.png@480,270,960x540");
		// the zone on top ends the multizone, before the 10 s of the background
		expect(3, "image:img5.png@0,0,1920x1080");
		expect(3, "image:img7.png@0,0,1920x1080", "image:img1.png@480,270,960x540");
	}

	@Test
	public void aKeyActionPlaysAListInAZoneThenTheZoneGoesBack() throws Exception {
		run.served.put("/TVTSlide/demo/keyin.xml", "<COMMAND TYPE=\"KEYINPUT\"><PARAMS><INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>".getBytes());
		run.served.put("/TVTSlide/demo/keycmd.xml", "<COMMAND TYPE=\"KEYINPUTCOMMAND\"/>".getBytes());
		run.schedule("schedules\\schedule.xml", command("TVTCom", "keyin.xml") + command("TVTComEnd")
				+ command("TVTCom", "keycmd.xml") + command("TVTComP1", "1") + command("TVTAG", "groups\\alt.xml")
				+ command("TVTComP4", "1") + command("TVTComEnd")
				+ command("TVTMZStart", "2", "1920", "1080")
				+ command("TVTZone", "0", "0", "0", "960", "1080") + item(run.image("img7.png", 0x5a5a5a), 500)
				+ command("TVTZone", "1", "960", "0", "960", "1080") + item(run.image("img3.png", 0x1ec81e), 250)
				+ command("TVTMZEnd"),
				"groups\\alt.xml", img4 + img5);
		run.start();
		expect(20, "image:img7.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		// the keys typed are looked up after a second
		expect(3, "image:img7.png@0,0,960x1080", "image:img4.png@960,0,960x1080");
		expect(3, "image:img7.png@0,0,960x1080", "image:img5.png@960,0,960x1080");
		expect(3, "image:img7.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
	}

	@Test
	public void withoutAnEndOrAListForEveryZoneTheZonesPlayOn() throws Exception {
		run.schedule("schedules\\schedule.xml", command("TVTMZStart", "3", "1920", "1080")
				+ command("TVTZone", "0", "0", "0", "960", "1080") + img1 + img2
				+ command("TVTZone", "1", "960", "0", "960", "1080") + img3);
		run.start();
		expect(20, "image:img1.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
		expect(3, "image:img2.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
		expect(3, "image:img1.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
		expect(3, "image:img2.png@0,0,960x1080", "image:img3.png@960,0,960x1080");
	}
}
