package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.host.PlayerFixture.item;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.host.PlayerFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralleren.tvslide4droid.host.PlayerFixture;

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

	private final PlayerFixture player = new PlayerFixture();

	@After
	public void stop() {
		player.stop();
	}

	@Test
	public void playsTheImagesThenTheWebPageOfTheDefaultList() throws Exception {
		String root = player.serve();
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8);
		player.served.put("/TVTSlide/demo/image1.png", red);
		player.served.put("/TVTSlide/demo/image2.png", blue);
		player.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		player.served.put("/TVTSlide/demo/schedule.zip", zip("schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>"
				+ item("image1.png," + md5(red) + ",5") + item("image2.png," + md5(blue) + ",5")
				+ item("TVTURL\u00a4" + root + "TVTSlide/demo/page.html\u00a40\u00a410000") + "</items></TimeBlock></TimeBlocks></Schedule>"));
		player.start();

		List<String> seen = new ArrayList<>();
		for (int t = 0; t < 250 && !seen.contains("image:image1.png#2"); t++) {
			player.tick();
			String shown = player.shown();
			// the configuration check's message may be too short to be seen
			if (!shown.isEmpty() && !shown.startsWith("text:Checking") && (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(shown)))
				seen.add(seen.contains(shown) ? shown + "#2" : shown);
		}
		assertEquals(List.of("text:Downloading, please wait...",
				"image:image1.png", "image:image2.png", "page:" + root + "TVTSlide/demo/page.html", "image:image1.png#2"), seen);
	}

	@Test
	public void withNoScheduleItKeepsItsDownloadMessage() throws Exception {
		player.serve();
		player.start();
		for (int t = 0; t < 30; t++) player.tick();
		assertEquals("text:Downloading, please wait...", player.shown());
		assertTrue(player.asked.toString(), player.asked.contains("/TVTSlide/demo/flag.txt"));
	}
}
