package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules of ELBase that playback rests on, called as TVPlayList and the dynamic lists call
 * them (shouldPlayNow(false) to play, shouldPlayNow(true) to select), BlockingOnUIRunnable as the
 * lists use it from their threads, and the local names of TVCache.
 */
@RunWith(RobolectricTestRunner.class)
public class ELBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	/** The player's clock (MyDate / MyCalendar) is set to 12:00 today. */
	@Before
	public void noon() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		TVPrefs.setTimeOffset(cal.getTimeInMillis() - System.currentTimeMillis());
	}

	@After
	public void reset() {
		TVPrefs.setTimeOffset(0L);
		DefaultContextExtKt.stopKoin();
	}

	private String dayFromToday(int days) {
		Calendar cal = MyCalendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return day.format(cal.getTime());
	}

	@Test
	public void timeAndDateWindowsDecideWhetherAnElementPlays() {
		ELBase el = new ELError();
		assertTrue("no condition: always", el.shouldPlayNow(false));

		el.setConditions("hd:11:00,hf:13:00");
		assertEquals(11 * 3600000L, el.startTime);
		assertEquals(13 * 3600000L, el.endTime);
		assertTrue(el.shouldPlayNow(false));
		el.setConditions("hd:13:00,hf:18:00");
		assertFalse("window not open yet", el.shouldPlayNow(false));
		assertFalse(el.shouldPlayNow(true));
		el.setConditions("hd:08:00,hf:12:00");
		assertFalse("end is exclusive", el.shouldPlayNow(false));
		el.setConditions("hd:12:00,hf:12:30");
		assertTrue("start is inclusive", el.shouldPlayNow(false));

		el.setConditions("dd:" + dayFromToday(-1) + ",df:" + dayFromToday(1));
		assertEquals(1, el.dates.size());
		assertTrue(el.shouldPlayNow(false));
		el.setConditions("dd:" + dayFromToday(0) + ",df:" + dayFromToday(0));
		assertTrue("both days are included", el.shouldPlayNow(false));
		el.setConditions("dd:" + dayFromToday(1));
		assertFalse("starts tomorrow", el.shouldPlayNow(false));
		el.setConditions("df:" + dayFromToday(-1));
		assertFalse("ended yesterday", el.shouldPlayNow(false));
		el.setConditions("dd:2001-01-01,df:2001-01-31,dd:" + dayFromToday(-3));
		assertEquals("one window per dd", 2, el.dates.size());
		assertTrue(el.shouldPlayNow(false));

		el.setConditions("dur:30,hd:11:00,hf:13:00,dd:" + dayFromToday(1));
		assertEquals(30000L, el.duration);
		assertEquals("dur:30,hd:11:00,hf:13:00,dd:" + dayFromToday(1), el.conditions);
		assertFalse("time fits, date doesn't", el.shouldPlayNow(false));

		el.setConditions("");
		assertTrue(el.dates.isEmpty());
		assertTrue(el.shouldPlayNow(false));
		assertEquals("25", ELBase.getCondValue("setIN:25,pc:10", "setIN"));
		assertNull(ELBase.getCondValue("setIN:25", "pc"));
	}

	@Test
	public void onlyOnceElementsPlayOnceAndSelectingDoesNotUseThem() {
		ELBase el = new ELError();
		el.onlyOnce = true;

		// Dynamic lists select with true: that does not count as played
		assertTrue(el.shouldPlayNow(true));
		assertTrue(el.shouldPlayNow(true));
		assertFalse(el.hasPlayed);

		// TVPlayList.playNextElement plays with false: once
		assertTrue(el.shouldPlayNow(false));
		assertTrue(el.hasPlayed);
		assertFalse(el.shouldPlayNow(false));
		// ... while an element depending on it still sees it as playing now
		assertTrue(el.shouldPlayNow(true));

		// A copy made for another list (TVTAG) has not played, and is another element
		ELBase copy;
		try {
			copy = el.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		assertNotEquals(el, copy);
		assertTrue(copy.shouldPlayNow(false));

		// Hidden elements are skipped, but may still be selected
		ELBase hidden = new ELError();
		hidden.isDisplayed = false;
		assertFalse(hidden.shouldPlayNow(false));
		assertTrue(hidden.shouldPlayNow(true));
	}

	@Test
	public void aPeriodicElementComesBackOnlyAfterItsPeriod() {
		ELBase el = new ELError();
		assertFalse(el.isPeriodic());
		el.setPeriodicUpdate(900);
		assertTrue(el.isPeriodic());
		assertTrue("never played", el.shouldPlayNow(true));
		el.startView();
		assertFalse(el.shouldPlayNow(true));
		el.lastPlayed = new Date(new MyDate().getTime() - 901000L);
		assertTrue(el.shouldPlayNow(true));
	}

	@Test
	public void blockingOnUIRunnableReturnsOnlyAfterTheUIWorkRan() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicBoolean ran = new AtomicBoolean(false);
		final AtomicReference<Thread> uiThread = new AtomicReference<>();
		final AtomicBoolean ranWhenReturned = new AtomicBoolean(false);
		final AtomicBoolean interrupted = new AtomicBoolean(true);

		Thread worker = new Thread(() -> {
			boolean result = new BlockingOnUIRunnable(activity, () -> {
				uiThread.set(Thread.currentThread());
				ran.set(true);
			}).startOnUiAndWait();
			ranWhenReturned.set(ran.get());
			interrupted.set(result);
		});
		worker.start();

		// Nothing runs the UI thread yet: the worker waits
		worker.join(300);
		assertTrue("the worker waits for the UI thread", worker.isAlive());
		assertFalse(ran.get());

		long end = System.currentTimeMillis() + 10000;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			worker.join(10);
		}
		assertFalse(worker.isAlive());
		assertTrue(ranWhenReturned.get());
		assertFalse(interrupted.get());
		assertSame(Looper.getMainLooper().getThread(), uiThread.get());

		// On the UI thread itself the work runs at once
		ran.set(false);
		assertFalse(new BlockingOnUIRunnable(activity, () -> ran.set(true)).startOnUiAndWait());
		assertTrue(ran.get());
	}

	@Test
	public void tvCacheMapsRemoteNamesToLocalFiles() throws Exception {
		String root = tmp.getRoot().getPath() + "/cache/";
		TVCache cache = new TVCache(root, 0L, -1L);

		String url = "http://127.0.0.1:9/medias/pic.png?v=2";
		String local = cache.getLocalName(url);
		assertTrue(local.startsWith(root));
		assertTrue("the extension stays", local.endsWith("_pic.png"));
		assertEquals(local, cache.getLocalName(url));
		assertNotEquals(local, cache.getLocalName("http://127.0.0.1:9/other/pic.png"));

		// A copy in cache is used as it is: no update with an update delay of -1
		Files.write(new File(local).toPath(), "image".getBytes(StandardCharsets.UTF_8));
		assertEquals(local, cache.getLocalFileName(url, false));
		assertTrue(cache.isFileInCache(local));
		assertFalse(cache.isFileInCache(tmp.newFile("outside.png").getPath()));

		// Content given by the caller
		String virtual = cache.getLocalVirtualFileName("gfa.json", "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
		assertNotNull(virtual);
		assertTrue(virtual.startsWith(root));
		assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(virtual).toPath()), StandardCharsets.UTF_8));
		assertTrue(cache.isFileInCache(virtual));

		// Files of the device are used where they are
		File onDevice = tmp.newFile("local.xml");
		assertEquals(onDevice.getPath(), cache.getLocalFileName(onDevice.getPath(), false));

		// Expired copies go at cleaning, content given by the caller stays
		TVCache expiring = new TVCache(root, 1L, -1L);
		assertTrue(new File(local).setLastModified(System.currentTimeMillis() - 10000L));
		expiring.cleanCache();
		assertFalse(new File(local).exists());
		assertTrue(new File(virtual).exists());
	}
}
