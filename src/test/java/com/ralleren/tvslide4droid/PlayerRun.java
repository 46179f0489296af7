package com.ralleren.tvslide4droid;

import com.ralleren.tvslide4droid.host.PlayerFixture;

import android.view.View;
import android.view.ViewGroup;

import com.ralleren.tvslide4droid.host.PlayerHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The tests' part of the start: the player and its server (see PlayerFixture), on a device whose
 * media player plays any source, with what it shows read as the screen's views.
 */
public class PlayerRun extends PlayerFixture {

	public PlayerRun() throws Exception {
		serve();
	}

	/** Serves the flag file and the schedule zip of the level, made of (entry name, items) pairs. */
	public void schedule(String... entriesAndItems) throws Exception {
		served.put("/TVTSlide/demo/flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		String[] entries = entriesAndItems.clone();
		for (int i = 1; i < entries.length; i += 2)
			entries[i] = looping(entries[i]);
		served.put("/TVTSlide/demo/schedule.zip", zip(entries));
	}

	/** Serves a small PNG of one colour as DIR/name and gives its media line (shown for the item's duration). */
	public String image(String name, int rgb) throws Exception {
		byte[] png = png(rgb);
		served.put("/TVTSlide/demo/" + name, png);
		return name + "," + md5(png) + ",5";
	}

	/** The player as Android starts it, with INI lines of [System] after the server's. */
	@Override
	public void start(String... iniLines) throws Exception {
		PlayerHost.devicePlaysMedia();
		super.start(iniLines);
	}

	/** Ticks until the screen matches, at most the given seconds; the last screen seen. */
	public List<String> waitFor(double seconds, Predicate<List<String>> done) throws InterruptedException {
		List<String> screen = screen();
		for (int t = 0; t < seconds * 10 && !done.test(screen); t++) {
			tick();
			screen = screen();
		}
		return screen;
	}

	/** What the player shows, bottom to top: each visible image, page or text with its bounds on screen. */
	public List<String> screen() {
		return screen(controller.get().baseLayout);
	}

	/** What a view shows, bottom to top, as {@link #screen()}. */
	public static List<String> screen(View root) {
		List<String> out = new ArrayList<>();
		visible(root, out);
		return out;
	}

	private static void visible(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String s = what(v);
		if (s != null) {
			int[] at = new int[2];
			v.getLocationOnScreen(at);
			out.add(s + "@" + at[0] + "," + at[1] + "," + v.getWidth() + "x" + v.getHeight());
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				visible(((ViewGroup) v).getChildAt(i), out);
	}

	/** A command line of a list: its fields joined by the separator. */
	public static String command(String... fields) {
		return item(String.join("\u00a4", fields), 0);
	}

	/**
	 * A device command of a list (TVTCom): serves its file DIR/TYPE.xml (<COMMAND TYPE="TYPE"/>, unless
	 * the test serves another) and gives its items: the command, its parameters TVTComP1..., its end.
	 */
	public String tvtCom(String type, String... parameters) {
		served.putIfAbsent("/TVTSlide/demo/" + type + ".xml", ("<COMMAND TYPE=\"" + type + "\"/>").getBytes(StandardCharsets.UTF_8));
		StringBuilder items = new StringBuilder(command("TVTCom", type + ".xml"));
		for (int i = 0; i < parameters.length; i++)
			items.append(command("TVTComP" + (i + 1), parameters[i]));
		return items.append(command("TVTComEnd")).toString();
	}
}
