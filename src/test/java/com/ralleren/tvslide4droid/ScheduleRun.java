package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The player and its server (see PlayerFixture) with the schedules, time blocks and entries that
 * the schedule tests serve; the test's part of the start command (tools/play.sh).
 */
public class ScheduleRun extends PlayerFixture {

	public ScheduleRun() throws Exception {
		serve();
	}

	/** Serves a file of the player's level (TVTSlide/demo/). */
	public void serve(String name, byte[] body) {
		served.put("/TVTSlide/demo/" + name, body);
	}

	public void serve(String name, String text) {
		serve(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The flag file and the zipped schedule, its entries given as name, XML, name, XML ... */
	public void schedule(String flag, String... entries) throws Exception {
		serve("flag.txt", flag);
		serve("schedule.zip", zip(entries));
	}

	/** The INI line that sets the player's clock to today (plus days) at h:m:s, from now on. */
	public static String clock(int days, int h, int m, int s) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, h);
		cal.set(Calendar.MINUTE, m);
		cal.set(Calendar.SECOND, s);
		cal.set(Calendar.MILLISECOND, 0);
		return "TimeOffset=" + (cal.getTimeInMillis() - System.currentTimeMillis());
	}

	/**
	 * What the screen shows, each change once ("image:a.png", "text:..."), ticking until the
	 * condition on the list holds or the ticks run out.
	 */
	public List<String> watch(Predicate<List<String>> done, int ticks) throws InterruptedException {
		return watch(this::shown, done, ticks);
	}

	/** Each change of what (empty and null values left out), ticking until done or the ticks run out. */
	public List<String> watch(Supplier<String> what, Predicate<List<String>> done, int ticks) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		for (int t = 0; t < ticks && !done.test(seen); t++) {
			tick();
			String s = what.get();
			if (s != null && !s.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)))
				seen.add(s);
		}
		return seen;
	}

	/** Name of the element the playing list shows, null when none. */
	public String playing() {
		ELBase el = activity().baseListManager.getCurrentlyPlayedElement();
		return el == null ? null : el.getName().substring(el.getName().lastIndexOf('/') + 1);
	}

	/** File name of the bitmap an image view shows, null when none. */
	public static String imageName(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) v.getDrawable()).getBitmap() == null) return null;
		String path = shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromPath();
		return path == null ? null : new File(path).getName();
	}

	/** Every view under v of the given class, depth first. */
	public static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(find(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	/** The lists of the playing schedule as "name start-end size". */
	public List<String> lists() {
		List<String> lists = new ArrayList<>();
		for (TVPlayList pl : activity().baseListManager.getPlayLists())
			lists.add(pl.getName() + " " + pl.getFormattedStart() + "-" + pl.getFormattedEnd() + " " + pl.getSize());
		return lists;
	}

	/** A schedule XML of time blocks. */
	public static String timeBlocks(String... blocks) {
		return "<Schedule><TimeBlocks>" + String.join("", blocks) + "</TimeBlocks></Schedule>";
	}

	/** A looping (cycle 1) or one-shot (cycle 0) time block starting at HH:mm. */
	public static String block(String start, int cycle, String... items) {
		return "<TimeBlock><start>" + start + "</start><cycle>" + cycle + "</cycle><items>" + String.join("", items) + "</items></TimeBlock>";
	}

	/**
	 * Entries of a TVTCom command: the command file, its parameter lines (or entries made by
	 * item(), which go to the command's playlist), then TVTComEnd.
	 */
	public static String command(String file, String... lines) {
		StringBuilder sb = new StringBuilder(item("TVTCom\u00a4" + file, 0));
		for (String line : lines) sb.append(line.startsWith("<ItemA>") ? line : item(line, 0));
		return sb.append(item("TVTComEnd", 0)).toString();
	}

	/** The media line of a served file: "name,MD5,0". */
	public static String media(String name, byte[] data) throws Exception {
		return name + "," + md5(data) + ",0";
	}

	/** Serves a PNG of one colour under the name; returns its media line. */
	public String image(String name, int rgb) throws Exception {
		byte[] data = png(rgb);
		serve(name, data);
		return media(name, data);
	}
}
