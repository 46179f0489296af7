/*
 * Serves a schedule with one image, an alert master database and a flag file, then starts a
 * DesignRun with extra INI text. The tests check that the database's record shows in a dialog
 * while the schedule keeps showing its own image. The emergency database is named either in the
 * flag file or in the INI's [Media] section. inDialogs gathers what the showing dialogs display.
 */
package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.DesignRun.item;
import static com.ralleren.tvslide4droid.DesignRun.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.DesignRun.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: the flag file's emergencyDatabase (or the INI's [Media] EmergencyDatabase) shows the record of that master database as the
 * modal bar over the schedule; once the record is gone from the database, it shows no more.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	/**
	 * Holds one record, with id and tvtid both 5, media alert.png and a duration of 2; Var5 is 1.
	 */
	private static final String ALERT = "<TVTDatabase><Var4>90</Var4><Var5>1</Var5>"
			+ "<ITEM><id>5</id><tvtid>5</tvtid><titre>Media : alert</titre><media>alert.png</media><tvtdur>2</tvtdur></ITEM></TVTDatabase>";

	private final DesignRun run = new DesignRun();

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * flag becomes the served flag.txt, and iniMore is passed to run.start as extra INI text.
	 */
	private void start(String flag, String iniMore) throws Exception {
		run.serve();
		byte[] red = png(0xc81e1e);
		run.served.put("/TVTSlide/demo/red.png", red);
		run.served.put("/TVTSlide/demo/alert.png", png(0xfafa00));
		run.served.put("/medias/misc/databases/alert/masterDB.xml", ALERT.getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", flag.getBytes(StandardCharsets.UTF_8));
		// The schedule zip holds one item, "red.png,md5,5", with a duration of 125.
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("red.png," + md5(red) + ",5", 125)));
		run.start(iniMore);
	}

	/** What the dialogs shown show. */
	private static List<String> inDialogs() {
		List<String> all = new ArrayList<>();
		// Only dialogs still showing count, and each contributes the visible content of its
		// window's decor view.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) all.addAll(DesignRun.visible(dialog.getWindow().getDecorView()));
		return all;
	}

	@Test
	public void theEmergencyRecordShowsAsTheModalBarOverTheSchedule() throws Exception {
		start("startHour=00:00\nemergencyDatabase=misc/databases/alert/masterDB.xml\n", "");
		// Ticks at most 30 times until the dialogs show just the alert image; the main view must
		// still show red.png.
		assertTrue(inDialogs().toString(), run.tickUntil(30, () -> inDialogs().equals(List.of("image:alert.png"))));
		assertEquals("image:red.png", run.shown());
	}

	@Test
	public void aRecordGoneFromTheDatabaseShowsNoMore() throws Exception {
		start("startHour=00:00\n", "[Media]\nEmergencyDatabase=misc/databases/alert/masterDB.xml\n");
		assertTrue(run.tickUntil(30, () -> inDialogs().equals(List.of("image:alert.png"))));
		// The database is replaced by one with Var5 2 and no ITEM, so record 5 no longer exists.
		// The direct call then returns false and logs "Record 5 not found.".
		run.served.put("/medias/misc/databases/alert/masterDB.xml", "<TVTDatabase><Var4>90</Var4><Var5>2</Var5></TVTDatabase>".getBytes(StandardCharsets.UTF_8));
		assertFalse(run.activity().baseListManager.playEmergencyList(run.root + "medias/misc/databases/alert/masterDB.xml", 5, 0, false, null));
		assertTrue(ShadowLog.getLogsForTag("TVPlayListManager/playEmergencyList").stream().anyMatch(l -> l.msg.equals("Record 5 not found.")));
	}
}
