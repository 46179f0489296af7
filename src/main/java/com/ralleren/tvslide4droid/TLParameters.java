/*
 * Parses the timeline options from a key/value map. Start and end times (HH:mm, taken as today)
 * and a 1-based recordset number are required and checked, and a failed check throws. Colours,
 * now-bar width and gradient fall back to defaults when they are missing or cannot be parsed.
 */
package com.ralleren.tvslide4droid;

import java.util.Date;
import java.util.LinkedHashMap;

class TLParameters
{
	final ELDesign.DesignPlayer designPlayer;
	final Date dStart;
	final Date dEnd;
	final int numBdd;

	int backColor;
	int futureColor;
	int pastColor;
	int nowColor;
	int nowBarWidth;
	float gradient;

	public TLParameters(ELDesign.DesignPlayer designPlayer, LinkedHashMap<String, String> map) throws Exception
	{
		this.designPlayer = designPlayer;

		dStart = TVUtils.makeDateToday(TVStringParser.getArgDate(map, "starttime", "HH:mm"));
		dEnd = TVUtils.makeDateToday(TVStringParser.getArgDate(map, "endtime", "HH:mm"));

		// Equal or reversed times are rejected, which keeps end - start positive for the
		// timeline's divisions.
		if (dStart.equals(dEnd) || dStart.after(dEnd))
			throw new Exception("Start date after end date");

		// The recordset number is 1-based in the map; e.g. 1 selects index 0.
		numBdd = TVStringParser.getArgInt(map, "recordset") - 1;
		if (numBdd < 0 || numBdd >= designPlayer.elDesign.xmlDesign.xmlBDD.size())
			throw new Exception("Recordset number out of range");

		try	{
			// Colours are hex ARGB. Parsing as a long and then casting lets values such as
			// ffc0c0ff, which exceed Integer.MAX_VALUE, keep their bits; a null or invalid value
			// falls back to the default.
			backColor = (int) Long.parseLong(map.get("backcolor"), 16);
		}
		catch (Exception e) {
			backColor = 0xffc0c0ff;
		}

		try	{
			futureColor = (int) Long.parseLong(map.get("futurecolor"), 16);
		}
		catch (Exception e) {
			futureColor = 0xff00ff00;
		}

		try	{
			pastColor = (int) Long.parseLong(map.get("pastcolor"), 16);
		}
		catch (Exception e) {
			pastColor = 0xff8080ff;
		}

		try	{
			nowColor = (int) Long.parseLong(map.get("nowcolor"), 16);
		}
		catch (Exception e) {
			nowColor = 0xffff0000;
		}

		try {
			nowBarWidth = TVStringParser.getArgInt(map, "nowbarwidth");
		}
		catch (Exception e) {
			nowBarWidth = 5;
		}
		
		try {
			gradient = TVStringParser.getArgFloat(map, "gradient");
		}
		catch (Exception e) {
			gradient = 0.33f;
		}
	}
};
