package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The log upload: once configured by setServerLog, the log lines of the given tags and levels go to
 * the server in one genericMethod1 "43" call, at most once per 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class LogToServerTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		TVLogToServer.setServerLog("disable");
		rig.stop();
	}

	@Test
	public void matchingLinesAreSentByGenericMethod1() throws Exception {
		rig.serve();
		rig.soap.put("genericMethod1.43", "res=0");
		rig.launch(rig.serviceIni(""));
		assertTrue(rig.tickUntil(10, () -> rig.call("Ping1") != null));

		assertTrue(TVLogToServer.setServerLog("TAG1:TVCache|TAG2:Elsewhere|start:0h00|end:24h00|logLevel:2"));
		TVLog.w("TVCache/disk", "warning one");
		TVLog.i("TVCache", "info two");
		TVLog.e("Elsewhere", "error three");
		TVLog.e("Other", "error four");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		TVLog.e("Elsewhere", "error five");
		assertTrue(rig.tickUntil(5, () -> rig.call("genericMethod1") != null));

		PlayerFixture.Call sent = rig.call("genericMethod1");
		assertEquals("43", sent.params.get("com"));
		assertEquals("Player1", sent.params.get("s1"));
		assertEquals("0", sent.params.get("v1"));
		String log = sent.params.get("s3");
		int one = log.indexOf(" W/TVCache/disk: warning one\n"), three = log.indexOf(" E/Elsewhere: error three\n"), five = log.indexOf(" E/Elsewhere: error five\n");
		assertTrue(log, 0 < one && one < three && three < five);
		assertTrue(log, log.substring(0, one).matches("(?s)(.*\n)?\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertFalse(log, log.contains("info two") || log.contains("error four"));
	}

	@Test
	public void aWrongSettingLeavesTheUploadOff() {
		assertFalse("a time without h", TVLogToServer.setServerLog("TAG1:TVCache|start:830|logLevel:3"));
		assertFalse("no logLevel", TVLogToServer.setServerLog("TAG1:TVCache"));
		assertFalse(TVLogToServer.shouldLog(0, "TVCache"));
	}

	@Test
	public void linesOutsideTheHoursAreNotSent() {
		assertTrue(TVLogToServer.setServerLog("start:0h00|end:0h00|logLevel:3"));
		assertFalse(TVLogToServer.shouldLog(0, "TVCache"));
	}
}
