package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.DesignRun.design;
import static com.ralleren.tvslide4droid.DesignRun.item;
import static com.ralleren.tvslide4droid.DesignRun.page;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.DesignRun.schedule;
import static com.ralleren.tvslide4droid.DesignRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * From the start: a TVTMasterDatabase item plays the entries of its master database (media and a
 * design), and plays the new content when the server's file changes and the service gives its new
 * counter ("id,version,delay", genericMethod 35 with each pass of the download task).
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDatabaseTest {

	private static final String MDB = "/medias/misc/databases/shop/masterDB.xml";

	private final DesignRun run = new DesignRun();

	@After
	public void stop() {
		run.stop();
	}

	private static String entry(int id, String title, String media, String preview) {
		return "<ITEM><id>" + id + "</id><tvtid>" + id + "</tvtid><titre>" + title + "</titre><media>" + media + "</media>"
				+ "<tvtpreview>" + preview + "</tvtpreview><tvtdur>2</tvtdur><validate>true</validate></ITEM>";
	}

	private void start(String... entries) throws Exception {
		run.serve();
		run.served.put("/TVTSlide/demo/red.png", png(0xc81e1e));
		run.served.put("/TVTSlide/demo/blue.png", png(0x1e1ec8));
		run.served.put("/TVTSlide/demo/green.png", png(0x1ec81e));
		run.served.put("/medias/offer.xml", design(page(0, null, text(100, 100, "Offer of the day"))).getBytes(StandardCharsets.UTF_8));
		run.served.put(MDB, ("<TVTDatabase><Var4>77</Var4><Var5>1</Var5>" + String.join("", entries) + "</TVTDatabase>").getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		run.served.put("/TVTSlide/demo/schedule.zip", schedule(item("TVTMasterDatabase\u00a4shop/masterDB.xml", 250)));
		// the download task asks the databases' counters with each pass: every second
		run.start("[Media]", "CacheUpdateDelay=1");
	}

	/** What shows, each change once, until the last one is seen or the seconds are up. */
	private List<String> seen(double seconds, String last) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		run.tickUntil(seconds, () -> {
			String shown = run.shown();
			if (!shown.isEmpty() && !shown.startsWith("text:Checking") && !shown.startsWith("text:Downloading")
					&& (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown)))
				seen.add(shown);
			return shown.equals(last);
		});
		return seen;
	}

	@Test
	public void playsTheMediaAndTheDesignOfItsEntries() throws Exception {
		start(entry(1, "Media : red", "red.png", ""), entry(2, "Media : blue", "blue.png", ""), entry(3, "Offer", "", "offer.emi"));
		assertEquals(List.of("image:red.png", "image:blue.png", "text:Offer of the day"), seen(30, "text:Offer of the day"));
	}

	@Test
	public void aChangedDatabasePlaysItsNewContentWhenTheServiceGivesItsNewCounter() throws Exception {
		// the service answers the counter the database has: nothing is fetched again
		run.soap.put("genericMethod.35", "res=77,1,0;");
		start(entry(1, "Media : red", "red.png", ""));
		assertEquals(List.of("image:red.png"), seen(30, "image:red.png"));
		assertTrue(run.tickUntil(60, () -> {
			synchronized (run.calls) {
				return run.calls.stream().filter(c -> "77".equals(c.params.get("s1"))).count() >= 3;
			}
		}));
		assertEquals(1, run.askedCount(MDB));
		assertEquals("image:red.png", run.shown());

		run.served.put(MDB, ("<TVTDatabase><Var4>77</Var4><Var5>2</Var5>" + entry(4, "Media : green", "green.png", "") + "</TVTDatabase>").getBytes(StandardCharsets.UTF_8));
		run.soap.put("genericMethod.35", "res=77,2,0;");
		assertTrue(run.shown(), run.tickUntil(60, () -> run.shown().equals("image:green.png")));
	}
}
