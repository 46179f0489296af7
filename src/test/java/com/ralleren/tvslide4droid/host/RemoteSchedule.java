package com.ralleren.tvslide4droid.host;

import static com.ralleren.tvslide4droid.host.PlayerFixture.item;
import static com.ralleren.tvslide4droid.host.PlayerFixture.md5;
import static com.ralleren.tvslide4droid.host.PlayerFixture.png;
import static com.ralleren.tvslide4droid.host.PlayerFixture.looping;
import static com.ralleren.tvslide4droid.host.PlayerFixture.zip;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The remote-control tests' content: the main list turns the key input on and gives two typed
 * codes to the list groups\promo.xml (image3.png): "123", and "77" behind the password "secret";
 * then the caller's items, then image1.png and image2.png (5 s each).
 */
public final class RemoteSchedule {
	public static final String SEP = "\u00a4";

	private RemoteSchedule() {
	}

	/** Serves the flag file, the schedule and its files under /TVTSlide/demo/; commands are "file.xml", "<COMMAND .../>" pairs. */
	public static void serve(PlayerFixture player, String[] commands, String... items) throws Exception {
		byte[] red = png(0xc81e1e), blue = png(0x1e1ec8), green = png(0x1ec81e);
		String demo = "/TVTSlide/demo/";
		player.served.put(demo + "image1.png", red);
		player.served.put(demo + "image2.png", blue);
		player.served.put(demo + "image3.png", green);
		player.served.put(demo + "flag.txt", "startHour=00:00\n".getBytes(StandardCharsets.UTF_8));
		player.served.put(demo + "keyinput.xml", bytes("<COMMAND TYPE=\"KEYINPUT\"><PARAMS><INPUTMODE>1</INPUTMODE></PARAMS></COMMAND>"));
		player.served.put(demo + "code.xml", bytes("<COMMAND TYPE=\"KEYINPUTCOMMAND\"/>"));
		player.served.put(demo + "codepass.xml", bytes("<COMMAND TYPE=\"KEYINPUTCOMMANDPASS\"/>"));
		for (int i = 0; i < commands.length; i += 2)
			player.served.put(demo + commands[i], bytes(commands[i + 1]));
		List<String> main = new ArrayList<>(Arrays.asList(
				item("TVTCom" + SEP + "keyinput.xml"), item("TVTComEnd"),
				item("TVTCom" + SEP + "code.xml"), item("TVTComP1" + SEP + "123"), item("TVTAG" + SEP + "groups\\promo.xml"), item("TVTComEnd"),
				item("TVTCom" + SEP + "codepass.xml"), item("TVTComP1" + SEP + "77"), item("TVTComP2" + SEP + "secret"),
				item("TVTAG" + SEP + "groups\\promo.xml"), item("TVTComEnd")));
		main.addAll(Arrays.asList(items));
		main.add(item("image1.png," + md5(red) + ",5"));
		main.add(item("image2.png," + md5(blue) + ",5"));
		player.served.put(demo + "schedule.zip", zip("schedules\\schedule.xml", looping(main.toArray(new String[0])),
				"groups\\promo.xml", looping(item("image3.png," + md5(green) + ",5"))));
	}

	/** A command of the schedule: its file, then its parameters ("TVTComP1", value ...). */
	public static String[] command(String file, String... params) {
		List<String> items = new ArrayList<>();
		items.add(item("TVTCom" + SEP + file));
		for (int i = 0; i < params.length; i += 2)
			items.add(item(params[i] + SEP + params[i + 1]));
		items.add(item("TVTComEnd"));
		return items.toArray(new String[0]);
	}

	public static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
