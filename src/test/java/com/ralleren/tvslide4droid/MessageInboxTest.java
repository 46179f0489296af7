/*
 * Robolectric tests of the message inbox, run through `DesignRun`. `serve` sets up the server
 * before start. `findAndroid` answers the device ID 7, under which the message list is served. A
 * design with an "Inbox" text runs `TVTools.displayLastMessage` when its key is pressed. Mess3 and
 * Mess4 both point to one zip whose `message_android.xml` shows their title and text. The first
 * test opens message 3 with the D-pad center, moves right to message 4, and checks that exactly
 * one genericMethod 27 call marked message 3 read. The second test lists message 9, whose file is
 * not served, and checks that nothing is added to the screen.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.DesignRun.design;
import static com.ralleren.tvslide4droid.DesignRun.item;
import static com.ralleren.tvslide4droid.DesignRun.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.DesignRun.page;
import static com.ralleren.tvslide4droid.DesignRun.schedule;
import static com.ralleren.tvslide4droid.DesignRun.text;
import static com.ralleren.tvslide4droid.host.PlayerFixture.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.ralleren.tvslide4droid.host.PlayerFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * From the start: the server gives the device its ID (findAndroid), the device's message list
 * (IPTVMessages/IDs/File_id.xml) comes with the schedule;
 * a design script shows the first unread message (MessN.xml: its design, zipped, with its title and
 * text), the D-pad goes to the next one, whose design is already on the device, and marks the one
 * read (genericMethod 27).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageInboxTest {

	/**
	 * Started in `serve` and stopped after each test.
	 */
	private final DesignRun run = new DesignRun();

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * Everything must be served before `run.start`, since the schedule, ID and message list are
	 * fetched at startup.
	 */
	private void serve(String list) throws Exception {
		run.serve();
		// The Inbox text is bound to key "M", and its script, base64 encoded, opens the latest
		// message.
		String show = design(page(0, null, text(100, 900, "Inbox", "BBActiveKey", "M",
				"BBParam", DesignRun.base64("function onClick() { TVTools.displayLastMessage(); }"))));
		run.served.put("/TVTSlide/demo/design.xml", show.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		// The line carries the design's MD5, so the downloaded file passes the check.
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("design.emi," + md5(show) + ",0", 2500)));
		// The list lives under File_7, the ID that `findAndroid` gives this device.
		run.served.put("/TVTSlide/IPTVMessages/IDs/File_7.xml", list.getBytes(StandardCharsets.UTF_8));
		for (int n = 3; n <= 4; n++)
			run.served.put("/TVTSlide/IPTVMessages/Mess" + n + ".xml", ("<Params><command1>Title " + n + "</command1><command2>message.zip</command2>"
					+ "<command3>Text " + n + "</command3></Params>").getBytes(StandardCharsets.UTF_8));
		// the first _android.xml of the zip is the design
		run.served.put("/TVTSlide/message.zip", zip("message.xml", design(page(0, null, text(100, 100, "Not this one"))),
				"message_android.xml", design(page(0, null, text(100, 100, "#TITLE"), text(100, 300, "#TEXT"))),
				"other_android.xml", design(page(0, null, text(100, 100, "Nor this one")))));
		// The service's answer to the read mark (genericMethod 27).
		run.soap.put("genericMethod.27", "res=yes27");
		// the server's ID of the device Player1
		run.soap.put("findAndroid", "res=7");
		run.start("");
	}

	/**
	 * `received` false means the message is unread, so it can be shown first.
	 */
	private static String entry(int num, boolean read) {
		return "<IPTVMLItem><num>" + num + "</num><received>" + read + "</received><answer>0</answer></IPTVMLItem>";
	}

	/**
	 * Waits until exactly these texts are visible, in this order.
	 */
	private boolean shows(double seconds, String... what) throws InterruptedException {
		return run.tickUntil(seconds, () -> run.visible().equals(List.of(what)));
	}

	private void key(int code) throws InterruptedException {
		// Gives the player half a second before each key press.
		run.tickUntil(0.5, () -> false);
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void showsTheFirstUnreadMessageAndTheDpadMarksItReadAndGoesToTheNext() throws Exception {
		serve("<IPTVMessageList>" + entry(3, false) + entry(4, false) + "</IPTVMessageList>");
		assertTrue(run.visible().toString(), shows(30, "text:Inbox"));
		String found = String.valueOf(run.call("findAndroid"));
		// The device was looked up by its name Player1 and company ID 1.
		assertTrue(found, found.contains("name=Player1") && found.contains("myCompanyID=1"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The zip's `message_android.xml` design is used, with #TITLE and #TEXT replaced by
		// message 3's title and text.
		assertTrue(run.visible().toString(), shows(10, "text:Inbox", "text:Title 3", "text:Text 3"));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(run.visible().toString(), shows(10, "text:Inbox", "text:Title 4", "text:Text 4"));
		List<PlayerFixture.Call> read = run.calls.stream().filter(c -> c.method.equals("genericMethod") && "27".equals(c.params.get("com")))
				.collect(Collectors.toList());
		assertEquals(1, read.size());
		// Moving on marked message 3 read, for device 7: val1 carries the ID, val2 the message
		// number.
		assertTrue(read.toString(), "7".equals(read.get(0).params.get("val1")) && "3".equals(read.get(0).params.get("val2")));
	}

	@Test
	public void aMessageWhoseFileIsMissingShowsNothing() throws Exception {
		serve("<IPTVMessageList>" + entry(9, false) + "</IPTVMessageList>");
		assertTrue(run.visible().toString(), shows(30, "text:Inbox"));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Mess9.xml is not served, so the play list manager logs that it can't download it.
		assertTrue(run.tickUntil(10, () -> ShadowLog.getLogsForTag("TVPlayListManager").stream().anyMatch(l -> l.msg.equals("Can't download onMessage xml"))));
		// The inbox stays alone on screen.
		assertEquals(List.of("text:Inbox"), run.visible());
	}
}
