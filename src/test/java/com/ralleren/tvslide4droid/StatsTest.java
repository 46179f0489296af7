package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import com.ralleren.tvslide4droid.host.PlayerStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Statistics: the clock task keeps trafficstats.xml when TrafficStats is set, and its totals read
 * back as rates and estimates; play records are kept for the elements that ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private final PlayerFixture rig = new PlayerFixture();

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void theClockTaskKeepsTheTrafficRecordAndItsTotalsReadAsRates() throws Exception {
		rig.serve();
		File stats = PlayerStart.config("trafficstats.xml");
		String before = "<TRAFFICSTATS><updateTime>" + (System.nanoTime() / 1000000L - 60000L) + "</updateTime><statsRX>1000</statsRX><statsTX>500</statsTX>"
				+ "<time>7200000</time><totalRX>7200000</totalRX><totalTX>3600000</totalTX></TRAFFICSTATS>";
		Files.write(stats.toPath(), before.getBytes(StandardCharsets.UTF_8));
		rig.launch(rig.serviceIni("TrafficStats=1\n"));

		assertTrue(rig.tickUntil(10, () -> read(stats).contains("</TRAFFICSTATS>") && !before.equals(read(stats))));
		String after = read(stats);
		// this host's counters are unsupported (-1): kept as the new reference, nothing added
		assertTrue(after, after.contains("<statsRX>-1</statsRX>") && after.contains("<totalRX>7200000</totalRX>") && after.contains("<time>7200000</time>"));
		assertTrue(TVTrafficStats.getTrafficStats(), TVTrafficStats.getTrafficStats().startsWith("NETWORK TRAFFIC STATS (over 2h0mn)\n\n"
				+ "RX: 1.00 KB/s\nTX: 0.50 KB/s\n\nESTIMATED DAILY USAGE:\n\nRX: 0.09 GB\nTX: 0.04 GB\n\n"));
	}

	@Test
	public void playRecordsAreKeptForElementsThatSendStatsAndHandedOverOnce() {
		TVStats stats = new TVStats();
		ELBase counted = new ELError(), other = new ELError();
		counted.sendStats = true;
		counted.ID = "42";
		stats.playNow(other);
		for (int i = 0; i < 1001; i++)
			stats.playNow(counted);
		stats.playDesignPage(other, "page2");

		ArrayList<TVStats.ElementStats> taken = stats.getStats();
		assertEquals("the oldest record goes past 1000", 1000, taken.size());
		assertEquals("42", taken.get(0).ID);
		assertEquals("page2", taken.get(999).pointStat);
		assertTrue(stats.getStats().isEmpty());

		stats.playNow(counted);
		stats.addStats(taken);
		ArrayList<TVStats.ElementStats> again = stats.getStats();
		assertEquals("unsent records go back before the new ones", 1001, again.size());
		assertSame(taken.get(999), again.get(999));
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
