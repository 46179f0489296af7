package com.ralleren.tvslide4droid;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.tvslide4droid.host.PlayerFixture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The player and its server (see PlayerFixture) with the server as its SOAP service too, and the
 * designs, pages and objects that the design tests serve.
 */
class DesignRun extends PlayerFixture {

	/** The player, configured for this server (level "demo") with more INI lines if given. */
	@Override
	public void start(String... iniLines) throws Exception {
		launch(serviceIni(iniLines));
	}

	/** Every visible text and image of a view tree, in drawing order, as shown() names them. */
	static List<String> visible(View v) {
		List<String> all = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return all;
		if (v instanceof ImageView || v instanceof TextView || v instanceof WebView) {
			String s = shown(v);
			if (!s.isEmpty()) all.add(s);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all.addAll(visible(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	List<String> visible() {
		return visible(activity().baseLayout);
	}

	/** The zipped schedule of one time block holding these items. */
	static byte[] schedule(String... items) throws Exception {
		return zip("schedules\\schedule.xml", looping(items));
	}

	static String md5(String text) throws Exception {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A design object: its type (1 background … 6 text) and its fields as name, value pairs. */
	static String object(int type, Object... fields) {
		StringBuilder core = new StringBuilder("<O>");
		for (int i = 0; i < fields.length; i += 2)
			core.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
		return "<OBJECT><typeObjet>" + type + "</typeObjet><Core>" + base64(core + "</O>") + "</Core></OBJECT>";
	}

	/** A text object of 800x100 at x, y. */
	static String text(int x, int y, String text, Object... more) {
		Object[] fields = {"dx", x, "dy", y, "tx", 800, "ty", 100, "textFontSize", 40, "CTXT", base64(text)};
		Object[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return object(6, all);
	}

	/** A design page shown for the given seconds (0: until moved), with its script (or null). */
	static String page(int seconds, String script, String... objects) {
		return "<PAGE><myTempsf>" + seconds + "</myTempsf>" + (script != null ? "<BBParam>" + base64(script) + "</BBParam>" : "")
				+ String.join("", objects) + "</PAGE>";
	}

	static String design(String... pages) {
		return "<XMLDesign><PARAMS><resx>1920</resx><resy>1080</resy></PARAMS>" + String.join("", pages) + "</XMLDesign>";
	}

	static String base64(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
