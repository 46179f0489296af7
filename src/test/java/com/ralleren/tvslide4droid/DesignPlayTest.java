/*
 * Plays designs end to end. Each test serves a design.xml built with DesignRun's helpers, a
 * flag.txt and a zipped schedule whose single item is "design.emi" with the design's MD5, then
 * starts the player. It then polls run.visible(), the ordered texts and images on screen, until
 * they equal the expected list. Input goes through the activity, as touch down/up pairs or D-pad
 * key presses, each after half a second of ticking so the page is laid out. Some tests also check
 * log tags: the EPG view's, and those of a design that fails to parse.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static com.ralleren.tvslide4droid.DesignRun.design;
import static com.ralleren.tvslide4droid.DesignRun.item;
import static com.ralleren.tvslide4droid.DesignRun.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.DesignRun.object;
import static com.ralleren.tvslide4droid.DesignRun.page;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.DesignRun.schedule;
import static com.ralleren.tvslide4droid.DesignRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

/**
 * From the start: a schedule item "design.emi" plays the pages of its design (design.xml): its texts
 * and images, the next playable page when a page's time is up, the page an object goes to when
 * touched or clicked with the D-pad, and its first page again after the inactivity delay; an agenda
 * container gives the date of a touched slot to its script.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignPlayTest {

	private final DesignRun run = new DesignRun();
	/**
	 * A red PNG, built once per test instance; it is served as logo.png and shown by the logo()
	 * image objects.
	 */
	private final byte[] logo;

	public DesignPlayTest() throws Exception {
		logo = png(0xc81e1e);
	}

	@After
	public void stop() {
		run.stop();
	}

	/** The player with one design in its schedule, its first page shown as long as the item says (1/25 s). */
	private void play(String design, int duration) throws Exception {
		run.serve();
		run.served.put("/TVTSlide/demo/logo.png", logo);
		run.served.put("/TVTSlide/demo/design.xml", design.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		// The item's duration is in 1/25 s, so the default 2500 keeps the design for 100 seconds
		// and 50 is 2 seconds.
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("design.emi," + md5(design) + ",0", duration)));
		// The empty string adds no INI line to the service configuration.
		run.start("");
	}

	private void play(String design) throws Exception {
		play(design, 2500);
	}

	/**
	 * The comparison is exact and ordered, so a leftover view from the previous page keeps it
	 * false until that view goes.
	 */
	private boolean shows(double seconds, String... what) throws InterruptedException {
		return run.tickUntil(seconds, () -> run.visible().equals(List.of(what)));
	}

	private String logo(Object... more) {
		// The position is (1000, 100) and the size 320x180, so the image spans x 1000–1320 and y
		// 100–280. Any extra name/value pairs are appended after these.
		Object[] fields = {"dx", 1000, "dy", 100, "tx", 320, "ty", 180, "nomImage", "logo.png"};
		Object[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return object(2, all);
	}

	/** A touch once the page is laid out. */
	private void touch(float x, float y) throws InterruptedException {
		// The condition is never true, so this only ticks for half a second.
		run.tickUntil(0.5, () -> false);
		long now = SystemClock.uptimeMillis();
		run.activity().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run.activity().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The text of the object that has the focus. */
	private String focused() {
		View focus = run.activity().getWindow().getDecorView().findFocus();
		// Falls back to String.valueOf, which gives "null" when nothing has focus and the view's
		// description for a non-text view.
		return focus instanceof DesignTextView ? ((DesignTextView) focus).getText().toString() : String.valueOf(focus);
	}

	private void key(int code) throws InterruptedException {
		run.tickUntil(0.5, () -> false);
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void showsItsTextsAndImagesThenTheNextPageItsScriptLetsPlay() throws Exception {
		// Page one lasts 2 seconds. Page two's shouldPlayPage returns false, so it is skipped.
		// Page three (0) stays until moved.
		play(design(page(2, null, text(100, 100, "Hello design"), logo()),
				page(2, "function shouldPlayPage() { return false; }", text(100, 300, "Hidden")),
				page(0, null, text(100, 500, "Page three"))), 50);
		assertTrue(run.visible().toString(), shows(30, "text:Hello design", "image:logo.png"));
		assertTrue(run.visible().toString(), shows(5, "text:Page three"));
	}

	@Test
	public void aTouchedObjectGoesToItsPage() throws Exception {
		play(design(page(0, null, text(100, 100, "Hello design"), logo("BBGotoPage", 2)), page(0, null, text(100, 300, "Page two"))));
		assertTrue(run.visible().toString(), shows(30, "text:Hello design", "image:logo.png"));
		// The point falls inside the logo's 1000–1320 by 100–280 box, and the logo's BBGotoPage is
		// 2.
		touch(1100, 150);
		assertTrue(run.visible().toString(), shows(5, "text:Page two"));
	}

	@Test
	public void theDpadMovesToTheNextSelectableObjectAndItsCentreKeyClicksIt() throws Exception {
		// Both texts have a BBActiveKey, which makes them selectable. "One" sits at x 100 and
		// "Two" at x 1000, so moving right leads from One to Two.
		play(design(page(0, null, text(100, 100, "One", "BBActiveKey", "A"), text(1000, 100, "Two", "BBActiveKey", "B", "BBGotoPage", 2)),
				page(0, null, text(100, 300, "Page two"))));
		assertTrue(run.visible().toString(), shows(30, "text:One", "text:Two"));
		// With no key pressed yet, the first selectable object is expected to hold the focus.
		assertTrue(run.tickUntil(5, () -> focused().equals("One")));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("Two", focused());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(run.visible().toString(), shows(5, "text:Page two"));
	}

	@Test
	public void afterTheInactivityDelayItGoesBackToItsFirstPage() throws Exception {
		// Page one's script sets a 1-second inactivity timer. After the touch moves to page two,
		// the design is expected back on its first page within 5 seconds.
		play(design(page(0, "function onPageStart(n) { TVTools.setInactivityTimer(1); }", text(100, 100, "Hello design"), logo("BBGotoPage", 2)),
				page(0, null, text(100, 300, "Page two"))));
		assertTrue(run.visible().toString(), shows(30, "text:Hello design", "image:logo.png"));
		touch(1100, 150);
		assertTrue(run.visible().toString(), shows(5, "text:Page two"));
		assertTrue(run.visible().toString(), shows(5, "text:Hello design", "image:logo.png"));
	}

	@Test
	public void aPlaylistObjectPlaysItsListInItsPlaceAndAnEpgObjectItsGuide() throws Exception {
		// A playlist object fills the top-right quarter of the 1920x1080 design, and an EPG object
		// the bottom-left quarter.
		String design = design(page(0, null, text(100, 100, "Promotions"),
				object(2, "dx", 960, "dy", 0, "tx", 960, "ty", 540, "nomImage", "playlist:groups/promo.xml"),
				object(2, "dx", 0, "dy", 540, "tx", 960, "ty", 540, "nomImage", "epg:(channels=1)")));
		byte[] blue = png(0x1e1ec8);
		run.serve();
		run.served.put("/TVTSlide/demo/logo.png", logo);
		run.served.put("/TVTSlide/demo/blue.png", blue);
		run.served.put("/TVTSlide/demo/design.xml", design.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		String block = "<TimeBlocks><TimeBlock><start>00:00</start><cycle>1</cycle><items>%s</items></TimeBlock></TimeBlocks>";
		// The zip holds the schedule and groups/promo.xml. The group plays logo.png and then
		// blue.png, 2 seconds (50) each, inside the design.
		run.served.put("/TVTSlide/demo/schedule.zip", PlayerFixture.zip("schedules\\schedule.xml", "<Schedule>" + String.format(block, item("design.emi," + md5(design) + ",0", 2500)) + "</Schedule>",
				"groups/promo.xml", "<Group>" + String.format(block, item("logo.png," + md5(logo) + ",2", 50) + item("blue.png," + md5(blue) + ",2", 50)) + "</Group>"));
		run.start("");
		assertTrue(run.visible().toString(), shows(30, "text:Promotions", "image:logo.png"));
		assertTrue(run.visible().toString(), shows(5, "text:Promotions", "image:blue.png"));
		assertTrue(TVUtils.getView(run.activity().baseLayout, "TVEpgView") instanceof TVEpgView);
		// The EPG view is still created without any IPTV configuration; it only logs that it has
		// none.
		assertTrue(ShadowLog.getLogsForTag("TVEpgView").stream().anyMatch(l -> l.msg.equals("No IPTV URL and Config")));
	}

	@Test
	public void aContainerShowsTheRecordsOfItsDatabaseInTurn() throws Exception {
		// The model shows each record's title and, after it, the description read as weather: its
		// wc value becomes a condition name.
		String design = newsContainer("", "News: #BDD\"title\" (#BDD(meteoCond=0,meteoFL=1)\"description\")");
		run.serve();
		run.served.put("/TVTSlide/demo/news.xml", ("<rss><channel><item><title>First</title><description>time:900;wc:113;</description></item>"
				+ "<item><title>Second</title><description>time:900;wc:122;</description></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/design.xml", design.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("design.emi," + md5(design) + ",0", 2500)));
		run.start("");
		// a weather field's condition code is named from R.raw.wconds
		assertTrue(run.visible().toString(), shows(30, "text:News: First (Clear)"));
		assertTrue(run.visible().toString(), shows(5, "text:News: Second (Overcast)"));
		assertTrue(run.visible().toString(), shows(5, "text:News: First (Clear)"));
	}

	@Test
	public void aRotatingDatabaseWhoseRecordsShrinkBelowItsPlaceStartsAgainAtItsFirst() throws Exception {
		String design = newsContainer("<DonneesFirst>1</DonneesFirst><DonneesOrg>2</DonneesOrg><datasCollectorMode>1</datasCollectorMode>", "News: #BDD\"title\"");
		// Five records are served at first; the feed is swapped for three below while the design
		// plays.
		run.served.put("/TVTSlide/demo/news.xml", rss("One", "Two", "Three", "Four", "Five"));
		play(design);
		// two records a turn, read again each turn: after the turn from Three the next starts at the fifth
		// record, which the shorter feed does not have
		assertTrue(run.visible().toString(), shows(60, "text:News: Three"));
		run.served.put("/TVTSlide/demo/news.xml", rss("A", "B", "C"));
		assertTrue(run.visible().toString(), shows(30, "text:News: A"));
	}

	/** A design whose page holds a container of the records of news.xml (its recordset's more fields), shown with its model text. */
	private static String newsContainer(String moreFields, String model) {
		// A recordset reading news.xml, base64-encoded into an XMLBDD Core inserted just before
		// the design's closing tag.
		String bdd = "<O><DonneesFL>4</DonneesFL><DonneesRSSName>news.xml</DonneesRSSName><name>news</name>" + moreFields + "</O>";
		// Page one holds a type-6 container at (100, 100), 800x400, with cont_h 2 and
		// cont_numRecordSet 0. Page two is its model; the replace gives that page
		// <visible>1</visible>.
		return design(page(0, null, object(6, "dx", 100, "dy", 100, "tx", 800, "ty", 400, "cont_h", 2, "cont_numRecordSet", 0, "CTXT", "")),
				// the container's model page, hidden in the design's own order
				page(2, null, text(0, 0, model)).replace("<PAGE>", "<PAGE><visible>1</visible>"))
				.replace("</XMLDesign>", "<XMLBDD><Core>" + DesignRun.base64(bdd) + "</Core></XMLBDD></XMLDesign>");
	}

	private static byte[] rss(String... titles) {
		// Each item carries only a title, which is all the "#BDD"title"" models read.
		StringBuilder rss = new StringBuilder("<rss><channel>");
		for (String title : titles) rss.append("<item><title>").append(title).append("</title></item>");
		return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void agendaAndRoomBookingWithoutTheirOptionalObjectsPlayAndATouchedAgendaSlotGivesItsDate() throws Exception {
		String bdd = "<O><DonneesFL>4</DonneesFL><DonneesRSSName>news.xml</DonneesRSSName><name>news</name></O>";
		// The agenda's parameters are comment lines (CONT_MODE, the first and last hour and day),
		// base64-encoded like every BBParam.
		String agenda = DesignRun.base64("// CONT_MODE=666;\n// FIRST_HOUR=0;\n// LAST_HOUR=24;\n// FIRST_DAY=0;\n// LAST_DAY=6;\n");
		// the room booking's background object (page 9, object 1) is not in the design
		run.served.put("/TVTSlide/demo/booking.xml", "<TVTBookingDefinitionFile><bitmapFilename>9,1</bitmapFilename><barExtent>10</barExtent></TVTBookingDefinitionFile>".getBytes(StandardCharsets.UTF_8));
		// Page one holds three objects: the agenda container, a room-booking container defined by
		// booking.xml, and a text showing VAL3.
		String design = design(page(0, null, object(6, "dx", 0, "dy", 0, "tx", 1400, "ty", 960, "cont_h", 2, "cont_numRecordSet", 0, "CTXT", "", "BBParam", agenda),
						object(6, "dx", 1500, "dy", 300, "tx", 400, "ty", 600, "cont_h", 2, "cont_numRecordSet", 0, "CTXT", "",
								"cont_definitionFile", "booking.xml", "BBParam", DesignRun.base64("// CONT_MODE=8;\n")),
						text(1500, 100, "Clicked: #VAL(number=3)")),
				// the agenda's model page: its now line and the box behind its slots, no V_ or H_SEPARATOR
				page(2, null, text(0, 0, "NOW", "ty", 10, "BBParam", DesignRun.base64("// NAME=NOW_LINE;\n")),
						text(0, 0, "", "BBParam", DesignRun.base64("// NAME=BACK_BOX;\nfunction onDateClick(d) { TVTools.setVar(\"VAL3\", d); }"))
				).replace("<PAGE>", "<PAGE><visible>1</visible>"))
				.replace("</XMLDesign>", "<XMLBDD><Core>" + DesignRun.base64(bdd) + "</Core></XMLBDD></XMLDesign>");
		run.served.put("/TVTSlide/demo/news.xml", "<rss><channel><item><title>First</title></item></channel></rss>".getBytes(StandardCharsets.UTF_8));
		play(design);
		// The agenda's NOW line appearing shows that it has been laid out.
		assertTrue(run.visible().toString(), run.tickUntil(30, () -> run.visible().contains("text:NOW")));
		// a slot far from the now line
		touch(700, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 930 : 30);
		// The BACK_BOX script's onDateClick stores the slot's date in VAL3. The text then reads
		// "Clicked: " followed by dd/dd/dddd dd:dd.
		assertTrue(run.visible().toString(), run.tickUntil(5, () -> run.visible().stream().anyMatch(t -> t.matches("text:Clicked: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"))));
	}

	@Test
	public void aDesignWhoseXmlCantBeReadShowsNothing() throws Exception {
		// The XML is cut off: the PAGE element is never closed and XMLDesign never ends.
		play("<XMLDesign><PARAMS><resx>1920</resx></PARAMS><PAGE>");
		// The failure shows under two tags: createView reports a design without xml, and
		// loadDesign the parse error.
		assertTrue(run.tickUntil(15, () -> ShadowLog.getLogsForTag("ELDesign/createView").stream().anyMatch(l -> l.msg.contains("without xml"))));
		assertTrue(ShadowLog.getLogsForTag("ELDesign/loadDesign").stream().anyMatch(l -> l.msg.startsWith("Error while parsing design design.xml")));
		assertEquals(List.of(), run.visible());
	}
}
