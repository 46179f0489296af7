/*
 * Plays a single design whose page scripts call the TVTools API. The design is served the same way
 * as in DesignPlayTest: design.xml, flag.txt and a zipped schedule holding one "design.emi" item
 * of 2500 (100 seconds). The tests then check the visible texts: setVar feeding a #VAL(number=3)
 * text, and an onClick that changes the variable and calls playPage(2). They also check sendStats
 * and sendPoll answered through the fixture's SOAP stubs, and an unknown TVTools function logged
 * under TVScriptEngine.TAG.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.DesignRun.design;
import static com.ralleren.tvslide4droid.DesignRun.item;
import static com.ralleren.tvslide4droid.DesignRun.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.DesignRun.page;
import static com.ralleren.tvslide4droid.DesignRun.schedule;
import static com.ralleren.tvslide4droid.DesignRun.text;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * From the start: the JavaScript of a design (Rhino, the TVTools API) changes a variable that a
 * text shows and moves to another page; a script that fails is logged and the design goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignScriptTest {

	private final DesignRun run = new DesignRun();

	@After
	public void stop() {
		run.stop();
	}

	private void play(String design) throws Exception {
		run.serve();
		run.served.put("/TVTSlide/demo/design.xml", design.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("design.emi," + md5(design) + ",0", 2500)));
		run.start("");
	}

	private boolean shows(double seconds, String... what) throws InterruptedException {
		return run.tickUntil(seconds, () -> run.visible().equals(List.of(what)));
	}

	@Test
	public void aScriptChangesAVariableThatATextShowsThenMovesToAnotherPage() throws Exception {
		// Page one's onPageStart sets VAL3 before the texts are checked. The "Next" text has its
		// own onClick script, which changes VAL3 again and moves to page two.
		play(design(page(0, "function onPageStart(n) { TVTools.setVar(\"VAL3\", \"set by the page\"); }",
						text(100, 100, "Value: #VAL(number=3)"),
						text(100, 300, "Next", "BBParam", DesignRun.base64("function onClick() { TVTools.setVar(\"VAL3\", \"clicked\"); TVTools.playPage(2); }"))),
				page(0, null, text(100, 500, "Now: #VAL(number=3)"))));
		assertTrue(run.visible().toString(), shows(30, "text:Value: set by the page", "text:Next"));
		run.tickUntil(0.5, () -> false);
		long now = SystemClock.uptimeMillis();
		// The tap at (200, 350) falls inside "Next", which spans x 100–900 and y 300–400.
		run.activity().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 350, 0));
		run.activity().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 350, 0));
		assertTrue(run.visible().toString(), shows(5, "text:Now: clicked"));
	}

	@Test
	public void aPollAnswerGoesToPollXmlThenToTheServer() throws Exception {
		// findAndroid answers res=7, and that 7 comes back as val1 and deviceID in the stats call
		// checked below.
		run.soap.put("findAndroid", "res=7");
		play(design(page(0, "function onPageStart(n) { TVTools.sendStats(\"survey-1\", 2, 4, \"fine\"); TVTools.setVar(\"VAL4\", \"\" + TVTools.sendPoll(\"\")); }",
				text(100, 100, "Sent: #VAL(number=4)"))));
		// The stub for genericMethod.30 is registered before the ticking in shows(), which lets
		// the script's sending complete.
		run.soap.put("genericMethod.30", "res=yes30");
		assertTrue(run.visible().toString(), shows(30, "text:Sent: true"));
		String call = String.valueOf(run.call("genericMethod.30"));
		// The recorded call carries the device id from findAndroid and the guid, question, answer
		// and comment passed to sendStats.
		assertTrue(call, call.contains("val1=7") && call.contains("<deviceID>7</deviceID>") && call.contains("<guid>survey-1</guid>") && call.contains("<question>2</question>")
				&& call.contains("<answer>4</answer>") && call.contains("<comment>fine</comment>"));
		// Once the answer has reached the server, poll.xml no longer exists in the storage
		// directory.
		assertTrue(!new java.io.File(TVUtils.getStorageDirectory() + "/tvslide/poll.xml").exists());
	}

	@Test
	public void aFailingScriptIsLoggedAndThePageStillShows() throws Exception {
		play(design(page(0, "function onPageStart(n) { TVTools.noSuchFunction(); }", text(100, 100, "Still here"))));
		assertTrue(run.visible().toString(), shows(30, "text:Still here"));
		// The logged message names the function and its argument count, then the Rhino error,
		// which mentions the missing function.
		assertTrue(ShadowLog.getLogsForTag(TVScriptEngine.TAG).stream().anyMatch(l ->
				l.msg.startsWith("Function: onPageStart\nArgs:1\nJavascript execute error: ") && l.msg.contains("noSuchFunction")));
	}
}
