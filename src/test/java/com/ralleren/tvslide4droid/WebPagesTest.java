package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;
import static com.ralleren.tvslide4droid.PlayerRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Web pages from the start: TVTURL, ANDROIDDYNAMICWEB, ANDROIDZIPPEDWEB, a _ppt.zip presentation,
 * ANDROIDRESTRICTEDWEB and the booking form on the WebView engine, and the Gecko engine (webEngine=1)
 * with the hosts of WEBBROWSINGPARAMS.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	@Test
	public void playsEachKindOfPageInTurn() throws Exception {
		run = new PlayerRun();
		String demo = run.root + "TVTSlide/demo/";
		// The zip holds index.html and home.html. The item names home.html, so that page shows,
		// while index.html is still unpacked, as the file check below shows.
		run.served.put("/TVTSlide/demo/site.zip", zip("index.html", "<p>index</p>", "home.html", "<p>home</p>"));
		// The _ppt.zip item unpacks to deck_ppt/, and its page is myPPt/myPPt.html inside that
		// folder.
		run.served.put("/TVTSlide/demo/deck_ppt.zip", zip("myPPt/myPPt.html", "<p>slides</p>"));
		run.schedule("schedules\\schedule.xml",
				command("TVTURL", demo + "a.html", "0", "1500")
				// 13: interactive, turned 90 degrees; a half-transparent red background
				+ CommandItems.of(run, "ANDROIDDYNAMICWEB", demo + "dyn.html", "1", "13", "128 255 0 0")
				+ CommandItems.of(run, "ANDROIDZIPPEDWEB", "site.zip", "1", "home.html")
				+ item("deck_ppt.zip,,1", 25)
				+ CommandItems.of(run, "ANDROIDRESTRICTEDWEB", demo + "r.html", "1", "127.0.0.1;Example.org", "No access to #URL"));
		run.start();

		List<String> seen = new ArrayList<>();
		View dynamic = null;
		// Stops once r.html appears or after 150 ticks. Repeats in a row are dropped, so each page
		// is listed once per turn.
		for (int t = 0; t < 150 && !seen.contains("page:" + demo + "r.html"); t++) {
			run.tick();
			String shown = run.shown();
			if (shown.startsWith("page:") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown)))
				seen.add(shown);
			if (shown.equals("page:" + demo + "dyn.html"))
				dynamic = page(run.controller.get().baseLayout, shown);
		}
		String local = "page:file://" + TVPrefs.localRoot;
		assertEquals(List.of("page:" + demo + "a.html", "page:" + demo + "dyn.html", local + "site/home.html",
				local + "deck_ppt/myPPt/myPPt.html", "page:" + demo + "r.html"), seen);
		assertTrue(new java.io.File(TVPrefs.localRoot + "site/index.html").exists());
		// turned about its centre: a 1080x1920 page at (420,-420) on the 1920x1080 screen
		assertNotNull(dynamic);
		assertEquals(90f, dynamic.getRotation(), 0f);
		// 420 is (1920-1080)/2, and -420 is (1080-1920)/2: the page's swapped sizes are centred on
		// the screen.
		assertEquals(420f, dynamic.getX(), 0f);
		assertEquals(1920, dynamic.getLayoutParams().height);
		// The colour "128 255 0 0" reads as alpha, red, green, blue, giving argb(128, 255, 0, 0).
		assertEquals(Color.argb(128, 255, 0, 0), ((TVWebView) dynamic).element.bgColor);
		assertTrue(((TVWebView) dynamic).element.interactive);
	}

	@Test
	public void aRestrictedPageOpensItsHostsAndRefusesTheOthers() throws Exception {
		run = new PlayerRun();
		String demo = run.root + "TVTSlide/demo/";
		run.schedule("schedules\\schedule.xml",
				CommandItems.of(run, "ANDROIDRESTRICTEDWEB", demo + "r.html", "1", "127.0.0.1;Example.org", "No access to #URL"));
		run.start();
		run.waitFor(10, s -> run.shown().equals("page:" + demo + "r.html"));
		WebView page = (WebView) page(run.controller.get().baseLayout, "page:" + demo + "r.html");

		// a link to another host is refused with the list's message; one to a listed host opens
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.test/x.html"));
		run.tick();
		// #URL in the list's message is replaced by the refused address.
		assertEquals("No access to http://other.test/x.html", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(demo + "r.html", com.ralleren.tvslide4droid.host.PlayerHost.pageOf(page));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.org/y.html");
		assertEquals("https://www.example.org/y.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void pageSettingsThatDontParseFallBackAndABrokenZipStillShowsItsPage() throws Exception {
		run = new PlayerRun();
		String demo = run.root + "TVTSlide/demo/";
		run.served.put("/TVTSlide/demo/broken.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
		run.schedule("schedules\\schedule.xml",
				CommandItems.of(run, "ANDROIDZIPPEDWEB", "broken.zip", "1")
				+ command("TVTURL", demo + "c.html", "0", "soon")
				+ CommandItems.of(run, "ANDROIDDYNAMICWEB", demo + "dyn.html", "1", "fit", "red"));
		run.start();
		// Waits for the first local page, which is the broken zip's.
		run.waitFor(10, s -> run.shown().startsWith("page:file:"));

		// the zip can't be extracted: its folder's index page is asked all the same
		assertEquals("page:file://" + TVPrefs.localRoot + "broken/index.html", run.shown());
		List<ELBase> list = run.controller.get().baseListManager.getList("schedules\\schedule.xml").elementList;
		ELWebPage url = (ELWebPage) list.get(2), dynamic = (ELWebPage) list.get(4);
		// a period that is no number gives a minute; flags and colour that are no numbers give a
		// plain dynamic page on a transparent background
		assertEquals(60000L, url.duration);
		assertEquals(ELWebPage.ELWEB_DYNAMIC, dynamic.type);
		assertFalse(dynamic.interactive);
		assertEquals(0, dynamic.rotation);
		assertEquals(Color.argb(0, 0, 0, 0), dynamic.bgColor);
	}

	@Test
	public void theBookingFormChecksItsFieldsThenBooksIntoTheCalendarOrLeaves() throws Exception {
		run = new PlayerRun();
		String demo = run.root + "TVTSlide/demo/";
		run.schedule("schedules\\schedule.xml",
				CommandItems.of(run, "ANDROIDWEBBOOKINGFORM", demo + "book.html", "60")
				+ command("TVTURL", demo + "after.html", "0", "60000"));
		run.start();
		run.waitFor(10, s -> run.shown().equals("page:" + demo + "book.html"));
		TVWebBookingView form = (TVWebBookingView) page(run.controller.get().baseLayout, "page:" + demo + "book.html");
		TVWebBookingView.MyBridge bridge = (TVWebBookingView.MyBridge) shadowOf(form).getJavascriptInterface("bridge");

		// An empty second field is refused with the all-fields message.
		bridge.doIt("Room 1", "", "16/12/2026", "10:00", "11:00", "Weekly", "dd/MM/yyyy", "HH:mm", "Rooms", "desk@example.org", "Europe/Paris");
		run.tick();
		assertEquals("All fields must be filled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A start of 11:00 after an end of 10:00 is refused with the time-order message.
		bridge.doIt("Room 1", "Team", "16/12/2026", "11:00", "10:00", "Weekly", "dd/MM/yyyy", "HH:mm", "Rooms", "desk@example.org", "Europe/Paris");
		run.tick();
		assertEquals("End time must be after Start time.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// a right booking goes to TVCalendar; this device has no such calendar, so the form stays
		bridge.doIt("Room 1", "Team", "16/12/2026", "10:00", "11:00", "Weekly", "dd/MM/yyyy", "HH:mm", "Rooms", "desk@example.org", "Europe/Paris");
		// A condition that never holds makes waitFor run its full wait, giving the booking attempt
		// time to finish.
		run.waitFor(1, s -> false);
		assertEquals("page:" + demo + "book.html", run.shown());
		// cancelling leaves the form for the next page
		bridge.cancelIt();
		run.waitFor(5, s -> run.shown().equals("page:" + demo + "after.html"));
		assertEquals("page:" + demo + "after.html", run.shown());
	}

	@Test
	public void theGeckoEngineShowsThePagesWithTheHostsOfTheBrowsingParameters() throws Exception {
		run = new PlayerRun();
		String demo = run.root + "TVTSlide/demo/";
		// WEBBROWSINGPARAMS below names these databases. white.xml's url becomes an authorized
		// host, black.xml's a forbidden one, and 30 becomes TVPrefs.webInactivityDelay.
		run.served.put("/medias/misc/databases/white.xml", "<TVTDatabase><ITEM><url>wiki.example.net</url></ITEM></TVTDatabase>".getBytes(StandardCharsets.UTF_8));
		run.served.put("/medias/misc/databases/black.xml", "<TVTDatabase><ITEM><url>ads.example.org</url></ITEM></TVTDatabase>".getBytes(StandardCharsets.UTF_8));
		run.schedule("schedules\\schedule.xml",
				CommandItems.of(run, "WEBBROWSINGPARAMS", "30", "TVTDatabase,white.xml", "TVTDatabase,black.xml")
				+ command("TVTURL", demo + "g1.html", "0", "1500")
				+ CommandItems.of(run, "ANDROIDDYNAMICWEB", demo + "g2.html", "2"));
		// These are INI lines passed to start; WebEngine=1 under [Web] selects the Gecko engine.
		run.start("[Web]", "WebEngine=1");

		List<String> seen = new ArrayList<>();
		TVGeckoView gecko = null;
		for (int t = 0; t < 100 && seen.size() < 3; t++) {
			run.tick();
			gecko = gecko(run.controller.get().baseLayout);
			// Without a visible TVGeckoView, nothing is recorded for this tick.
			String shown = gecko == null ? "" : String.valueOf(gecko.getContentDescription());
			if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown)))
				seen.add(shown);
		}
		// g1, g2, then g1 again as the list loops, so both the TVTURL page and the dynamic page
		// show in the Gecko view.
		assertEquals(List.of("TVGeckoView " + demo + "g1.html", "TVGeckoView " + demo + "g2.html", "TVGeckoView " + demo + "g1.html"), seen);
		assertTrue(gecko.isAuthorized("wiki.example.net"));
		assertTrue(gecko.isForbidden("http://ads.example.org/banner.html"));
		// other.test is on neither database and is not authorized.
		assertFalse(gecko.isAuthorized("other.test"));
		assertEquals(30, TVPrefs.webInactivityDelay);
	}

	/** The visible web view showing what run.shown() calls it, topmost first. */
	private static View page(View v, String shown) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof WebView && ("page:" + com.ralleren.tvslide4droid.host.PlayerHost.pageOf((WebView) v)).equals(shown)) return v;
		// Children are visited last to first, so the sibling drawn above the others is found
		// first. A view that is not a group starts at -1 and skips the loop.
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = page(((ViewGroup) v).getChildAt(i), shown);
			if (found != null) return found;
		}
		return null;
	}

	private static TVGeckoView gecko(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TVGeckoView) return (TVGeckoView) v;
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			TVGeckoView found = gecko(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** A zip of (name, text) pairs. */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
