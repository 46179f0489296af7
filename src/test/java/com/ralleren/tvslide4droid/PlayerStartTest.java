package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.item;
import static com.ralleren.tvslide4droid.PlayerRun.md5;
import static com.ralleren.tvslide4droid.PlayerRun.png;
import static com.ralleren.tvslide4droid.PlayerRun.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: a configured player fetches its flag file and zipped schedule from its server and
 * plays the default list (two images, then a web page); with no schedule on the server it keeps its
 * download message and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

	private final PlayerRun run = new PlayerRun();

	@After
	public void stop() {
		run.stop();
	}

	@Test
	public void playsTheImagesThenTheWebPageOfTheDefaultList() throws Exception {
		String root = run.serve().root;
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8);
		run.served.put("/TVTSlide/demo/image1.png", red);
		run.served.put("/TVTSlide/demo/image2.png", blue);
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("image1.png," + md5(red) + ",5", 125), item("image2.png," + md5(blue) + ",5", 125),
				item("TVTURL\u00a4" + root + "TVTSlide/demo/page.html\u00a40\u00a410000", 125)));
		run.start("");

		List<String> seen = new ArrayList<>();
		for (int t = 0; t < 250 && !seen.contains("image:image1.png#2"); t++) {
			run.tick();
			String shown = run.shown();
			if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(shown)))
				seen.add(seen.contains(shown) ? shown + "#2" : shown);
		}
		assertEquals(List.of("text:Checking configuration, please wait...", "text:Downloading, please wait...",
				"image:image1.png", "image:image2.png", "page:" + root + "TVTSlide/demo/page.html", "image:image1.png#2"), seen);
	}

	@Test
	public void withNoScheduleItKeepsItsDownloadMessage() throws Exception {
		run.serve().start("");
		for (int t = 0; t < 30; t++) run.tick();
		assertEquals("text:Downloading, please wait...", run.shown());
		assertTrue(run.asked.toString(), run.asked.contains("/TVTSlide/demo/flag.txt"));
	}
}
