package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerFixture.block;
import static com.ralleren.tvslide4droid.PlayerFixture.item;
import static com.ralleren.tvslide4droid.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.PlayerFixture.png;
import static com.ralleren.tvslide4droid.PlayerFixture.timeBlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * From the start: a configured player fetches its flag file and zipped schedule from its server and
 * plays the default list (two images, then a web page); with no schedule on the server it keeps its
 * download message and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

	private PlayerFixture player;

	@After
	public void stop() {
		player.stop();
	}

	@Test
	public void playsTheImagesThenTheWebPageOfTheDefaultList() throws Exception {
		player = new PlayerFixture();
		String root = player.root;
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8);
		player.serve("image1.png", red);
		player.serve("image2.png", blue);
		player.schedule("startHour=00:00\n", "schedules\\schedule.xml", timeBlocks(block("00:00", 1,
				item("image1.png," + md5(red) + ",5", 125), item("image2.png," + md5(blue) + ",5", 125),
				item("TVTURL\u00a4" + root + "TVTSlide/demo/page.html\u00a40\u00a410000", 125))));
		player.start();

		List<String> seen = player.watch(s -> s.contains("image:image1.png") && s.lastIndexOf("image:image1.png") > s.indexOf("image:image1.png"), 250);
		assertEquals(List.of("text:Checking configuration, please wait...", "text:Downloading, please wait...",
				"image:image1.png", "image:image2.png", "page:" + root + "TVTSlide/demo/page.html", "image:image1.png"), seen);
	}

	@Test
	public void withNoScheduleItKeepsItsDownloadMessage() throws Exception {
		player = new PlayerFixture();
		player.start();
		for (int t = 0; t < 30; t++) player.tick();
		assertEquals("text:Downloading, please wait...", player.shown());
		assertTrue(player.asked.toString(), player.asked.contains("/TVTSlide/demo/flag.txt"));
	}
}
