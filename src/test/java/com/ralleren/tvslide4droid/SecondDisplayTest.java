/*
 * Serves a MULTISCREEN command, with TVTComP1 set to 1 and TVTComP2 naming groups\second.xml,
 * ahead of img1 on the main list. It checks that the second group plays on an added external
 * display while the main display keeps img1. second() describes each Presentation dialog that is
 * showing as its display id followed by its screen.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.Presentation;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

/**
 * From the start: MULTISCREEN plays a list on a second display (an Android presentation) while the main
 * list goes on; with no such display the main list plays alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondDisplayTest {

	private PlayerRun run;

	@Before
	public void serve() throws Exception {
		run = new PlayerRun();
		run.served.put("/TVTSlide/demo/multiscreen.xml", "<COMMAND TYPE=\"MULTISCREEN\"/>".getBytes());
		// The TVTCom block is written as separate command() entries ending in TVTComEnd; the group
		// has two images of 25.
		run.schedule("schedules\\schedule.xml", command("TVTCom", "multiscreen.xml") + command("TVTComP1", "1")
				+ command("TVTComP2", "groups\\second.xml") + command("TVTComEnd")
				+ item(run.image("img1.png", 0xc81e1e), 125),
				"groups\\second.xml", item(run.image("img3.png", 0x1ec81e), 25) + item(run.image("img4.png", 0xc8c81e), 25));
	}

	@After
	public void stop() {
		run.stop();
	}

	/** What the presentation shows, as {@link PlayerRun#screen()} does for the main display. */
	private static List<String> second() {
		List<String> out = new ArrayList<>();
		// Dialogs created but no longer showing are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof Presentation && dialog.isShowing())
				out.add("display " + ((Presentation) dialog).getDisplay().getDisplayId() + ": " + PlayerRun.screen(dialog.getWindow().getDecorView()));
		return out;
	}

	@Test
	public void aListPlaysOnTheSecondDisplayWhileTheMainListGoesOn() throws Exception {
		// An external 1280x720dp display; its id prefixes the expected text.
		int display = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
		run.start();
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(20, s -> s.equals(List.of("image:img1.png@0,0,1920x1080"))));
		// img3, img4, img3: the second list wraps around and keeps looping.
		for (String image : new String[] { "img3", "img4", "img3" }) {
			String want = "display " + display + ": [image:" + image + ".png@0,0,1280x720]";
			// Up to 100 ticks for each image to appear.
			for (int t = 0; t < 100 && !second().equals(List.of(want)); t++) run.tick();
			assertEquals(List.of(want), second());
		}
		// The main display still shows img1 at full size.
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.screen());
	}

	@Test
	public void withNoSecondDisplayTheMainListPlaysAlone() throws Exception {
		run.start();
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(20, s -> s.equals(List.of("image:img1.png@0,0,1920x1080"))));
		// These ticks give time for a presentation to appear, and none may.
		for (int t = 0; t < 20; t++) run.tick();
		assertEquals(List.of(), second());
	}
}
