package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerStart;
import com.ralleren.tvslide4droid.host.ServerStandIn;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;
import static com.ralleren.tvslide4droid.host.PlayerFixture.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Statistics: the clock task keeps trafficstats.xml when TrafficStats is set, and its totals read
 * back as rates and estimates; the play records of the entries that ask for them (stat=1) go to the
 * device API's statistics call.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PlayerRun rig;
	private ServerStandIn server;

	@Before
	public void create() throws Exception {
		rig = new PlayerRun();
	}

	@After
	public void stop() throws Exception {
		rig.stop();
		if (server != null) server.close();
	}

	@Test
	public void theClockTaskKeepsTheTrafficRecordAndItsTotalsReadAsRates() throws Exception {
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
	public void theRecordsOfStatEntriesGoToTheDeviceApiEachOnce() throws Exception {
		rig.schedule("schedules\\schedule.xml", item(rig.image("stat.png", 0x00ffff), 50, "par1", "stat=1", "Id", "K77") + item(rig.image("plain.png", 0xff0000), 50));
		File content = folder.newFolder("server");
		server = new ServerStandIn(content);
		// a device registered with the device API on the server stand-in (its schedule comes from the player's server)
		Preferences.set(PreferenceKeys.SERVER_URL, server.url);
		Preferences.set(PreferenceKeys.DEVICE_ID, "3401");
		rig.start("UseNewApi=1", "CompanyName=Acme", "[Media]", "CacheUpdateDelay=1");

		// the server has no answer yet: the records stay on the device and go again with the next ones
		assertTrue(rig.tickUntil(60, () -> !statistics(false).isEmpty()));
		List<String> kept = statistics(false).get(0);
		File answer = new File(content, "api/Notification/statistics.json");
		answer.getParentFile().mkdirs();
		Files.write(answer.toPath(), "{\"res\": \"ok\", \"error\": \"\"}".getBytes(StandardCharsets.UTF_8));
		assertTrue(rig.tickUntil(60, () -> statistics(true).size() >= 2));

		List<String> sent = new ArrayList<>();
		for (List<String> records : statistics(true)) sent.addAll(records);
		assertTrue(sent.toString(), sent.containsAll(kept));
		assertEquals("each record once", new HashSet<>(sent).size(), sent.size());
		for (String record : sent)
			assertTrue(record, record.matches("K77,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
	}

	/** The records of each statistics call the server answered (or, with false, did not), in order. */
	private List<List<String>> statistics(boolean answered) {
		List<List<String>> calls = new ArrayList<>();
		try {
			for (String line : server.received()) {
				JSONObject r = new JSONObject(line);
				if ("/api/Notification/statistics".equals(r.optString("path")) && r.has("answer") == answered)
					calls.add(Arrays.asList(r.getJSONObject("query").getString("statsData").split(";")));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return calls;
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
