/*
 * Holds a static list of off-day time windows and answers whether now falls on one of those days
 * outside its window. updateOffDays refreshes a cached offDays.xml under TVPrefs.localRoot from
 * the URL in the config's bankHoliday parameter, then parses that file into OffDay entries.
 * isOffDay only reads the list. If the download fails, the previous cached file is parsed again.
 */
package com.ralleren.tvslide4droid;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TVOffDays {
	private static final String offDaysFile = "offDays.xml";
	private static final String TAG = "TVOffDays";

	private static final SimpleDateFormat offDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	private static final ArrayList<OffDay> offDays = new ArrayList<>();

	private static class OffDay {
		Date startDate;
		Date endDate;
		String sDate;
		String eDate;

		/**
		 * The start and end values are minute offsets from the date's midnight, and an end that
		 * falls before the start moves one day ahead. Example: offS 480 and offE 120 give 08:00
		 * until 02:00 the next day. A missing end of -1 first gives 23:59 of the previous day,
		 * which then moves to 23:59 of the same day.
		 */
		public OffDay(Date date, int offS, int offE) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.add(Calendar.MINUTE,offS);
			startDate = c.getTime();

			c.setTime(date);
			c.add(Calendar.MINUTE,offE);
			endDate = c.getTime();
			if (endDate.before(startDate)) {
				c.add(Calendar.DAY_OF_YEAR,1);
				endDate = c.getTime();
			}

			// The day strings let isOffDay match today against either the start day or the end
			// day.
			sDate = offDateFormat.format(startDate);
			eDate = offDateFormat.format(endDate);
		}
	}

	public static void updateOffDays(String config) {
		String offDaysURL = TVUtils.checkFlagParameter(config, "bankHoliday", "");
		// With no URL, the cached file is deleted and the method returns before parsing, so the
		// list in memory is not cleared here.
		if (offDaysURL.isEmpty()) {
			File f = new File(TVPrefs.localRoot + offDaysFile);
			f.delete();
			return;
		} else {
			String content = TVUtils.downloadTextFile(TVStringParser.staticParseString(offDaysURL, null));
			if (content != null) {
				TVUtils.writeTextFile(TVPrefs.localRoot + offDaysFile, content);
			}
		}

		TVXMLReader xml = TVXMLReader.Builder(TVPrefs.localRoot + offDaysFile, true);
		if (xml != null) {
			TVLog.i(TAG,"Parsing file");
			// The list is cleared only after the file has opened, so a file that can't be opened
			// keeps the previous entries.
			offDays.clear();
			xml.setUnitName("ITEM");
			int i=0;
			while(xml.selectUnit(i++)) {
				String strDate =  xml.getString("dateHoliday");
				String strOffS =  xml.getString("openingHour");
				String strOffE =  xml.getString("closinghour");

				Date date = null;
				try {
					date =  offDateFormat.parse(strDate);
				} catch (Exception e) {
				}
				if (date != null) {
					int offS = TVUtils.getIntFromString(strOffS,-1);
					// Rows with a bad date or a negative or unreadable start are skipped. The end
					// is not checked, and -1 is passed on as it is.
					if (offS >= 0) {
						int offE = TVUtils.getIntFromString(strOffE, -1);
						TVLog.i(TAG,"Offday found from " + offS + " to " + offE);
						OffDay od = new OffDay(date, offS, offE);
						offDays.add(od);

						TVLog.i(TAG,"From " + od.startDate + " (" + od.sDate + ") to " + od.endDate + " (" + od.eDate + ")");
					} else TVLog.w(TAG, "Bad start format: " + strOffS);
				} else TVLog.w(TAG, "Bad date format : " + strDate);
			}
			TVLog.i(TAG,"Parsing stopped at unit " + i);
		} else TVLog.w(TAG,"Unable to parse xml");
	}

	/**
	 * A day that matches no entry is never an off day. For a matching day, the result is true when
	 * the current time is outside that entry's start-to-end window, as
	 * TVUtils.isDateBetweenTwoDates judges it.
	 */
	public static boolean isOffDay() {
		Date date = new MyDate();
		String strDate = offDateFormat.format(date);

		for(int i = 0; i < offDays.size(); i++) {
			OffDay off = offDays.get(i);
			TVLog.i(TAG, "Checking " + date + " against " + off.startDate + " and " + off.endDate);
			if ((strDate.equals(off.sDate)) || (strDate.equals(off.eDate))) {
				// The first entry matching today decides
				return !TVUtils.isDateBetweenTwoDates(date, off.startDate, off.endDate);
			}
		}

		return false;
	}

}
