package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Predicate;

/**
 * From the start: overlays above the list (logo with offset and scale, clock, scrolling ticker) and an
 * OVERLAYMEDIA list playing above the main list for its duration; an AIRCAST_ANDROID overlay names the
 * items playing and plays its pages as a stream's progress passes a point after its start or before its end;
 * the modal list (ELModalPlaylist, as a database list makes it for a message) shows a list in a dialog
 * over the main list until that list has played once.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	private PlayerRun run;

	@Before
	public void serve() throws Exception {
		run = new PlayerRun();
	}

	@After
	public void stop() {
		run.stop();
	}

	private static Predicate<List<String>> shows(String... prefixes) {
		return screen -> {
			if (screen.size() != prefixes.length) return false;
			for (int i = 0; i < prefixes.length; i++)
				if (!screen.get(i).startsWith(prefixes[i])) return false;
			return true;
		};
	}

	@Test
	public void aLogoAClockAndATickerStayAboveTheImages() throws Exception {
		run.image("logo.png", 0xffffff);
		run.schedule("schedules\\schedule.xml", command("TVTOvImage", "0", "2", "offset=(5,10) scale=(400,400)", "logo.png")
				+ command("TVTOvClock", "2", "3", "HH:mm") + command("TVTOvTexte", "0", "1", "", "255,255,255", "Breaking news")
				+ item(run.image("img1.png", 0xc81e1e), 25) + item(run.image("img2.png", 0x1e1ec8), 25));
		run.start();
		// below the ticker, the clock and the logo: the list's images in turn
		String[] over = { "text:Breaking news@", "text:", "image:logo.png@" };
		List<String> screen = run.waitFor(20, shows("image:img1.png@0,0,1920x1080", over[0], over[1], over[2]));
		assertTrue(screen.toString(), shows("image:img1.png@0,0,1920x1080", over[0], over[1], over[2]).test(screen));
		// top right, 5 % and 10 % of the screen from its edges, four times its 16x9 pixels
		assertEquals("image:logo.png@1760,108,64x36", screen.get(3));
		assertTrue(screen.get(2), screen.get(2).matches("text:\\d\\d:\\d\\d@.*"));
		screen = run.waitFor(3, shows("image:img2.png@0,0,1920x1080", over[0], over[1], over[2]));
		assertTrue(screen.toString(), shows("image:img2.png@0,0,1920x1080", over[0], over[1], over[2]).test(screen));
	}

	@Test
	public void anOverlayMediaListPlaysAboveTheMainListForItsDuration() throws Exception {
		run.served.put("/TVTSlide/demo/overlay.xml", "<COMMAND TYPE=\"OVERLAYMEDIA\"/>".getBytes());
		run.schedule("schedules\\schedule.xml", command("TVTCom", "overlay.xml") + command("TVTComP3", "3")
				+ item(run.image("img3.png", 0x1ec81e), 25) + item(run.image("img4.png", 0xc8c81e), 25) + command("TVTComEnd")
				+ item(run.image("img1.png", 0xc81e1e), 150));
		run.start();
		for (String on : new String[] { "img3", "img4" }) {
			List<String> screen = run.waitFor(20, s -> s.equals(List.of("image:img1.png@0,0,1920x1080", "image:" + on + ".png@0,0,1920x1080")));
			assertEquals(List.of("image:img1.png@0,0,1920x1080", "image:" + on + ".png@0,0,1920x1080"), screen);
		}
		// after its 3 s the overlay's list stops, the main list goes on below
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(3, s -> s.size() == 1));
	}

	@Test
	public void aLogoLineThatDoesNotParseAndAClockWithoutPlaceShowNothing() throws Exception {
		run.image("logo.png", 0xffffff);
		run.schedule("schedules\\schedule.xml", command("TVTOvImage", "x", "2", "", "logo.png") + command("TVTOvClock", "2", "0", "")
				+ item(run.image("img1.png", 0xc81e1e), 25) + item(run.image("img2.png", 0x1e1ec8), 25));
		run.start();
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.waitFor(20, s -> !s.isEmpty() && s.get(0).startsWith("image:")));
		assertEquals(List.of("image:img2.png@0,0,1920x1080"), run.waitFor(3, s -> s.equals(List.of("image:img2.png@0,0,1920x1080"))));
	}

	@Test
	public void anAircastOverlayNamesTheItemsAndPlaysAtAStreamsStartAndEnd() throws Exception {
		run.served.put("/TVTSlide/demo/aircast.xml", "<COMMAND TYPE=\"AIRCAST_ANDROID\"/>".getBytes());
		String first = item(run.image("img1.png", 0xc81e1e), 125).replace("</ItemA>", "<title>First</title></ItemA>");
		String second = item(run.image("img2.png", 0x1e1ec8), 125).replace("</ItemA>", "<title>Second</title></ItemA>");
		// its pages 10 s after the start and 10 s before the end
		run.schedule("schedules\\schedule.xml", command("TVTCom", "aircast.xml") + command("TVTComP2", "10") + command("TVTComP3", "10")
				+ command("TVTComP4", "0") + item(run.image("img3.png", 0x1ec81e), 25) + command("TVTComEnd") + first + second);
		run.start();
		run.waitFor(20, s -> s.contains("image:img1.png@0,0,1920x1080"));
		assertEquals("First", TVPrefs.variables.get("AIRCAST_ACTUAL_TITLE"));
		assertEquals("Second", TVPrefs.variables.get("AIRCAST_NEXT_TITLE"));

		// a stream of 100 s reports its progress as the video players do
		ELAircast aircast = run.controller.get().baseListManager.getActiveList().getAircast();
		aircast.onProgress(0.05f, 100000);
		assertEquals(false, aircast.getVisibility());
		aircast.onProgress(0.2f, 100000);
		assertEquals(true, aircast.getVisibility());
		aircast.setVisibility(false);
		// the start's point is behind: only the end's point plays it again
		aircast.onProgress(0.5f, 100000);
		assertEquals(false, aircast.getVisibility());
		aircast.onProgress(0.95f, 100000);
		assertEquals(true, aircast.getVisibility());
	}

	@Test
	public void theModalListShowsAListInADialogOverTheMainListUntilItHasPlayedOnce() throws Exception {
		run.schedule("schedules\\schedule.xml", item(run.image("img1.png", 0xc81e1e), 250),
				"groups\\message.xml", item(run.image("img3.png", 0x1ec81e), 25) + item(run.image("img4.png", 0xc8c81e), 25));
		run.start();
		run.waitFor(20, s -> s.equals(List.of("image:img1.png@0,0,1920x1080")));
		// as a database list's message: the list by its name, for the message's duration
		ELModalPlaylist modal = new ELModalPlaylist(TVPrefs.localRoot, "groups\\message.xml", 2000);
		modal.startView();
		for (String image : new String[] { "img3", "img4" }) {
			List<String> screen = run.waitFor(3, s -> modal().equals(List.of("image:" + image + ".png@0,0,1920x1080")));
			assertEquals(List.of("image:" + image + ".png@0,0,1920x1080"), modal());
			assertEquals(List.of("image:img1.png@0,0,1920x1080"), screen);
		}
		// its list looped: the dialog is gone, the main list goes on
		run.waitFor(3, s -> modal().isEmpty());
		assertEquals(List.of(), modal());
		assertEquals(List.of("image:img1.png@0,0,1920x1080"), run.screen());
	}

	/** What the dialogs over the player show. */
	private static List<String> modal() {
		List<String> out = new java.util.ArrayList<>();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog instanceof ImmersiveDialog && dialog.isShowing())
				out.addAll(PlayerRun.screen(dialog.getWindow().getDecorView()));
		return out;
	}
}
