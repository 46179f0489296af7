package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The log upload from the start: the INI's [System] LogToServer names the tags and levels whose log
 * lines go to the server, together by genericMethod1 "43".
 */
@RunWith(RobolectricTestRunner.class)
public class LogToServerTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void theLinesOfTheTagsSetGoToTheServer() throws Exception {
		rig.serve();
		rig.soap.put("genericMethod1.43", "res=0");
		// the startup thread's lines (its tag "TVSlideActivity/InitTask" ends with InitTask), I and above; the
		// lines go 10 s after the setting, with the next line logged (the download task logs each second)
		rig.launch(rig.serviceIni("LogToServer=TAG1:InitTask|logLevel:3", "[Media]", "CacheUpdateDelay=1"));

		assertTrue(sent(), rig.tickUntil(60, () -> sent().contains(" I/TVSlideActivity/InitTask: Starting download and clock tasks\n")));
		assertEquals("Player1", rig.call("genericMethod1.43").params.get("s1"));
		for (String line : sent().split("\n"))
			assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} [IWE]/TVSlideActivity/InitTask: .*"));
	}

	/** The log lines of every upload so far. */
	private String sent() {
		StringBuilder all = new StringBuilder();
		synchronized (rig.calls) {
			for (PlayerFixture.Call c : rig.calls)
				if ("genericMethod1".equals(c.method) && "43".equals(c.params.get("com")))
					all.append(c.params.get("s3"));
		}
		return all.toString();
	}
}
