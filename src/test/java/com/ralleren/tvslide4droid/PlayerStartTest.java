package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRig.item;
import static com.ralleren.tvslide4droid.PlayerRig.md5;
import static com.ralleren.tvslide4droid.PlayerRig.png;
import static com.ralleren.tvslide4droid.PlayerRig.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.host.PlayerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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

	private final PlayerRig rig = new PlayerRig();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void playsTheImagesThenTheWebPageOfTheDefaultList() throws Exception {
		String root = rig.serve();
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8);
		rig.served.put("/TVTSlide/demo/image1.png", red);
		rig.served.put("/TVTSlide/demo/image2.png", blue);
		rig.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		rig.served.put("/TVTSlide/demo/schedule.zip", zip("schedules\\schedule.xml", "<Schedule><TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>"
				+ item("image1.png," + md5(red) + ",5") + item("image2.png," + md5(blue) + ",5")
				+ item("TVTURL\u00a4" + root + "TVTSlide/demo/page.html\u00a40\u00a410000") + "</items></TimeBlock></TimeBlocks></Schedule>"));
		TVSlideActivity player = start();

		List<String> seen = new ArrayList<>();
		for (int t = 0; t < 250 && !seen.contains("image:image1.png#2"); t++) {
			rig.tick();
			String shown = shown(player.baseLayout);
			if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).startsWith(shown)))
				seen.add(seen.contains(shown) ? shown + "#2" : shown);
		}
		assertEquals(List.of("text:Checking configuration, please wait...", "text:Downloading, please wait...",
				"image:image1.png", "image:image2.png", "page:" + root + "TVTSlide/demo/page.html", "image:image1.png#2"), seen);
	}

	@Test
	public void withNoScheduleItKeepsItsDownloadMessage() throws Exception {
		rig.serve();
		TVSlideActivity player = start();
		for (int t = 0; t < 30; t++) rig.tick();
		assertEquals("text:Downloading, please wait...", shown(player.baseLayout));
		assertTrue(rig.asked.toString(), rig.asked.contains("/TVTSlide/demo/flag.txt"));
	}

	/** A configured player (its INI names the server and the level) started as Android starts it. */
	private TVSlideActivity start() throws Exception {
		return rig.start("[System]\nServerRoot={server}TVTSlide/\nCustomerCode=demo\nDeviceName=Player1\n");
	}

	/** What the topmost visible view of the player shows ("" for none). */
	static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof WebView) return "page:" + PlayerHost.pageOf((WebView) v);
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			return "image:" + new File(shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath()).getName();
		if (v instanceof TextView) return "text:" + ((TextView) v).getText();
		// the last child is on top: a list adds its next view below the one shown, then removes that one
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			String s = shown(((ViewGroup) v).getChildAt(i));
			if (!s.isEmpty()) return s;
		}
		return "";
	}
}
