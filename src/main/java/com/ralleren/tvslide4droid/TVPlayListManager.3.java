package com.ralleren.tvslide4droid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class TVPlayListManager {

	private ArrayList<TVPlayList>	playLists;
	private boolean						hasAircast;

	public void addElement(int listNum, ELBase element) {
		playLists.get(listNum).elementList.add(element);
	}

	/**
	 * The first name is startDate itself, because the day is advanced only after formatting. With
	 * numDays 3 this gives today, tomorrow and the day after as "dd-mm-yy.xml".
	 */
	public String[] getDayNames(Date startDate, int numDays) {

		String[] dayNames = new String[numDays];

		Calendar cal = MyCalendar.getInstance();
		cal.setTime(startDate);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.ENGLISH);
		String message = "Checking for daily playlists:";
		for (int d = 0; d < numDays; ++d) {
			dayNames[d] = sdf.format(cal.getTime()).toLowerCase(Locale.ENGLISH) + ".xml";
			message += " " + dayNames[d];
			cal.add(Calendar.DATE, 1);
		}
		TVLog.i("TVPlayListManager", message);

		return dayNames;
	}

	/**
	 * The "schedules" prefix test is case-sensitive, which is why hasDailyListsetChanged
	 * lowercases names first. SimpleDateFormat parses a leading date and is lenient by default, so
	 * trailing text or out-of-range fields may still pass.
	 */
	private boolean isValidDateFilename(String filename) {
		if (!filename.startsWith("schedules"))
			return false;

		// A backslash separator takes precedence; only when none is present is the last forward
		// slash used.
		int slashPos = filename.lastIndexOf("\\");
		if (slashPos < 0)
			slashPos = filename.lastIndexOf("/");
		if (slashPos >= 0 && slashPos < filename.length())
			filename = filename.substring(slashPos + 1);

		if (filename.endsWith(".xml")) {
			filename = filename.substring(0, filename.length() - 4);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		try {
			sdf.parse(filename);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Date getDateFromFilename(String filename) {
		if (!filename.startsWith("schedules"))
			return null;

		int slashPos = filename.lastIndexOf("\\");
		if (slashPos < 0)
			slashPos = filename.lastIndexOf("/");
		if (slashPos >= 0 && slashPos < filename.length())
			filename = filename.substring(slashPos + 1);

		if (filename.endsWith(".xml")) {
			filename = filename.substring(0, filename.length() - 4);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		try {
			Date d = sdf.parse(filename);
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	/* File names that are not date based are always accepted */
	public boolean isFilenameInDateList(String filename, String[] dateNames) {

		if (!isValidDateFilename(filename)) {
			TVLog.i("TVPlayListManager", filename + " is not a date based file name");
			return true;
		}

		String lowerName = filename.toLowerCase(Locale.ENGLISH);
		for (int d = 0; d < dateNames.length; ++d) {
			if (lowerName.endsWith(dateNames[d])) {
				TVLog.i("TVPlayListManager", filename + " is a valid date based file name");
				return true;
			}
		}

		return false;
	}

	public boolean hasDailyListsetChanged(String dataPath, String dailySet) {
		try {
			// Any failure opening or reading the archive is logged and reported as unchanged, so a
			// missing or unreadable set never triggers a reload.
			String[] dateNames = getDayNames(new MyDate(), TVPrefs.preloadDays);
			ZipFile zipFile = new ZipFile(dataPath + dailySet);
			zipFile.setPassword("<zip-password>");
			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaders = zipFile.getFileHeaders();
			for (int j = 0; j < fileHeaders.size(); j++) {
				FileHeader fileHeader = (FileHeader) fileHeaders.get(j);
				String fileName = fileHeader.getFileName().toLowerCase(Locale.ENGLISH);
				TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Checking " + fileName);
				if (!isValidDateFilename(fileName))
					continue;
				// The change test is true only for a date-named schedule inside the preload window
				// that no current list matches; names outside the window are ignored.
				if (fileName.startsWith("schedules") && fileName.endsWith(".xml") && isFilenameInDateList(fileName, dateNames)) {
					TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Date base name: " + fileName);
					if (getSpecificListNumber(fileName) < 0) {
						TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Not in lists: " + fileName);
						TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Daily List Set changed");
						return true;
					}
				}
			}
		} catch (Exception e) {
			TVLog.w("TVPlayListManager/hasDailyListsetChanged", e.toString());
		}
		TVLog.i("TVPlayListManager/hasDailyListsetChanged", "Daily List Set unchanged");
		return false;
	}

	/* Returns the last controller element only if it is a video */
	private ELBase getPreviousControllerElement(TVPlayList pl) {
		// The scan stops at the newest controller element; an older video behind a non-video
		// controller is never returned.
		for (int e = pl.elementList.size() - 1; e >= 0; --e) {
			LinkedList<ELBase> elementList = pl.elementList;
			ELBase element = elementList.get(e);
			if (element != null && element.isController) {
				if (element instanceof ELVideo)
					return element;
				else
					break;
			}
		}
		return null;
	}

	private ELBase getPreviousElement(TVPlayList pl) {
		int e = pl.elementList.size() - 1;
		if (e >= 0)
			return pl.elementList.get(e);
		else
			return null;
	}

	private ELBase findElementInList(TVPlayList pFirstList, TVPlayList pSecondList, ELBase pElementSame) {
		for (int e = 0; e < pFirstList.elementList.size(); ++e) {
			ELBase element = pFirstList.elementList.get(e);
			if (element instanceof ELMultiZone) {
				ELMultiZone multiZone = (ELMultiZone) element;
				// Multi-zone elements are searched through their sub-lists; a match also needs
				// both lists to have identical x, y, w and h.
				for (int z = 0; z < multiZone.playLists.length; ++z) {
					if (multiZone.playLists[z] != null) {
						ELBase result = findElementInList(multiZone.playLists[z], pSecondList, pElementSame);
						if (result != null)
							return result;
					}
				}
			} else if (element.isSame(pElementSame, false) && pFirstList.x == pSecondList.x && pFirstList.y == pSecondList.y
					&& pFirstList.w == pSecondList.w && pFirstList.h == pSecondList.h) {
				return element;
			}
		}
		return null;
	}

	private ELBase findElementInAnyList(TVPlayList pPlaylist, ELBase pElement) {
		for (int p = 0; p < playLists.size(); ++p) {
			ELBase elementInList = findElementInList(playLists.get(p), pPlaylist, pElement);
			if (elementInList != null)
				return elementInList;
		}
		return null;
	}

	private void addElementToList(TVPlayList playlist, ELBase element) {
		// The aircast flag describes only the list being filled, so it is cleared whenever a new
		// list starts.
		if (playlist.elementList.isEmpty())
			hasAircast = false;
		if (!hasAircast && element instanceof ELAircast)
			hasAircast = true;

		// Class.toString gives "class " plus the full name, so the text after the last dot is the
		// simple class name.
		String type = element.getClass().toString();
		int pos = type.lastIndexOf(".");
		if (pos > 0)
			type = type.substring(pos + 1);

		/* Reuse an identical element already present in any list */
		ELBase existingElement = findElementInAnyList(playlist, element);
		ELBase elementToAdd;
		if (existingElement != null) {
			elementToAdd = existingElement;
		} else {
			elementToAdd = element;
		}

		TVLog.i("TVPlayListManager/addElementToList", "Adding " + type + "(" + elementToAdd.getName() + ") to " + playlist.getName()
				+ ((existingElement != null) ? " from other list" : ""));

		playlist.elementList.add(elementToAdd);
	}

}
