package com.ralleren.tvslide4droid;

import static com.ralleren.tvslide4droid.PlayerRun.command;

import java.nio.charset.StandardCharsets;

/**
 * The items of a TVTCom command in a list, as a schedule holds them: "TVTCom¤TYPE.xml" (its command
 * file, served beside the schedule), one "TVTComPn¤value" item a parameter, then "TVTComEnd".
 */
final class CommandItems {
	private CommandItems() {
	}

	/** The command's items; a null parameter is left out. Its file is served as TYPE.xml. */
	static String of(PlayerRun run, String type, String... params) {
		return withFile(run, type, "<COMMAND TYPE=\"" + type + "\"/>", params);
	}

	/** The same, with the command file's own text. */
	static String withFile(PlayerRun run, String type, String file, String... params) {
		run.served.put("/TVTSlide/demo/" + type + ".xml", file.getBytes(StandardCharsets.UTF_8));
		StringBuilder items = new StringBuilder(command("TVTCom", type + ".xml"));
		for (int i = 0; i < params.length; i++)
			if (params[i] != null)
				items.append(command("TVTComP" + (i + 1), params[i]));
		return items.append(command("TVTComEnd")).toString();
	}
}
