package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every playlist element (EL*). A TVPlayList calls, per element: init, ready, then for
 * each display shouldPlayNow, prepareView, createView (UI thread), startView, and stopView /
 * removeView when it moves on. Controllers (isController) drive the list: they end their turn
 * with finished(); the other elements (overlays, commands) are shown along with them.
 *
 * Conditions (setConditions) are comma-separated "key:value" items. Besides the keys that
 * subclasses read themselves (setIN, setMD, setED, pc, dist, ov …), this class applies:
 * <ul>
 * <li>dur:S - duration in seconds</li>
 * <li>hd:HH:mm / hf:HH:mm - time-of-day window, start inclusive, end exclusive</li>
 * <li>dd:yyyy-MM-dd / df:yyyy-MM-dd - date window, both days included, either side may be left out;
 * each "dd" opens a new window, so several windows can be given</li>
 * </ul>
 * A periodic element (setPeriodicUpdate) plays again only once its period has passed since it
 * last started; TVPlayList.findPeriodicElementToPlay brings it back on screen then.
 */
public abstract class ELBase implements Cloneable {
	
	long uniqueID = -1;
	public String ID = "";
	public boolean isController = false;
	public boolean isDisplayed = true;
	public String localRoot = null;
	public String name = null;
	public String fileName = name;
	public Date lastPlayed = null;
	public View elementView = null;
	public String MD5 = null;
	public long duration = Long.MAX_VALUE;
	public long mediaDuration = 0;
	public String mediaTitle = "";
	public String mediaComment = "";
	public boolean checkContent = false;
	public boolean sendStats = false;
	public boolean onlyOnce = false;
	public boolean hasPlayed = false;

	// Raw conditions string as given to setConditions ("" when none)
	public String conditions = "";
	// Plays only right after the previous element of the list, when that one may play
	public boolean dependOnPrevious = false;
	// Dynamic elements rebuild their content: prepareView is called again when they loop on themselves
	public boolean isDynamic = false;
	// Elements that start and remove their own view (they have none for the playlist to attach)
	public boolean autoManagesView = false;
	// No file of its own to download (only its additional files, see downloadFiles)
	public boolean hasNoPhysicalFile = false;
	// Sound volume factor, 1 = as recorded
	public float volume = 1;
	// Entry index of the command line that created the element ("TVTDatabase2" ...), -1 when none
	public int cmdIndex = -1;
	// Identifiers of the element in its master database and in its playlist
	public ELMasterDB.MasterDB masterDB = new ELMasterDB.MasterDB(-1, -1, null);
	public String playListID = null;
	// Access token given with the name (4-argument constructor), null otherwise
	public String token = null;
	// Option lists of the entry (foreground and background), from the master database
	public String[] levelList = null;
	public String[] bgLevelList = null;
	// Period of a periodic element in ms, 0 when not periodic
	long period = 0;
	// Set by elements that call viewFinished once their view has loaded (web pages)
	public boolean callsViewFinished = false;
	boolean viewIsFinished = false;
	// Media start follows the element's own timing (false: it waits for startMedia)
	public boolean autoSync = true;
	// The element may stand more than once in the lists
	public boolean canBeUsedTwice = false;
	// Content given with the element instead of its file (a design's XML), null when it has a file
	public String dynamicData = null;
	// Database the element comes from, null when none
	public String databaseID = null;
	
	TVPlayList playList = null;
	
	public static final String TAG = "ELBase";
	//Date enabled ranges
	long startTime = 0;
	long endTime = 0;
	public class DateInterval {
		Date startDate;
		Date endDate;
		public DateInterval(Date startDate,Date endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}
		public boolean isInInterval(Date date) {
			if (date.after(startDate)&&date.before(endDate))
				return true;
			return false;
		}
	};
	ArrayList<DateInterval> dates = new ArrayList<DateInterval>();
	
	
	public void addDateInterval(Date start,Date end) {
		dates.add(new DateInterval(start,end));
	}

	/**
	 * Start is inclusive and end exclusive. A null start or end leaves that side open.
	 */
	private boolean isBetweenTwoDates(Date now,Date start,Date end)
	{
	    if((start == null || now.getTime() >= start.getTime()) && (end == null || now.before(end)))
	        return true;
	    return false;
	}

	/**
	 * forceUse true only asks whether the element may play at this time (date and time-of-day
	 * windows, period): it neither looks at nor changes isDisplayed / onlyOnce / hasPlayed. This is
	 * how lists that select elements (dynamic lists, periodic checks, the dependency on the previous
	 * element) ask. forceUse false is the decision to play: hidden elements and onlyOnce elements
	 * that have played are refused, and a true answer marks the element as played.
	 */
	public boolean shouldPlayNow(boolean forceUse) {
		Date now;
		// Hidden elements never qualify, and onlyOnce elements stop qualifying once hasPlayed is
		// set.
		if(forceUse || (isDisplayed  && (!onlyOnce || !hasPlayed))) {
			now = new MyDate();
			boolean goodTime = false;
			// When endTime is not after startTime (for example both 0), there is no time-of-day
			// limit, so a window crossing midnight also plays all day.
			if(startTime>=endTime) {
				goodTime = true;
			} else {
				// startTime and endTime are offsets from today's midnight
				Calendar cal = MyCalendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long day = cal.getTime().getTime();
				// The window is [day+startTime, day+endTime): startTime 28,800,000 and endTime
				// 64,800,000 allow 08:00 up to but not including 18:00 today.
				if(isBetweenTwoDates(now, new MyDate(day+startTime), new MyDate(day+endTime))) {
					goodTime = true;
				}
		}
			// A periodic element waits for its period since it last started
			if (goodTime && isPeriodic() && lastPlayed != null && now.getTime() - lastPlayed.getTime() < period) {
				goodTime = false;
			}
			if (goodTime) {
				// Is it in one of the ranges ?
				if (dates.size() == 0)
				{
					// A true result also marks the element as played, so an onlyOnce element
					// answers true at most once.
					if (!forceUse) hasPlayed = true;
					return true;
				}
				for (int i = 0 ; i < dates.size() ; i++) {
					DateInterval interval = dates.get(i);
					if(isBetweenTwoDates(now, interval.startDate, interval.endDate)) {
						if (!forceUse) hasPlayed = true;
						return true;
					}
				}
			} 
		}
		return false;
	}

	public boolean isPeriodic() {
		return period > 0;
	}

	/**
	 * Makes the element periodic: shown again every seconds (0 ends it).
	 */
	public void setPeriodicUpdate(int seconds) {
		period = Math.max(0, seconds) * 1000L;
	}

	public void setHasNoPhysicalFile(boolean hasNoPhysicalFile) {
		this.hasNoPhysicalFile = hasNoPhysicalFile;
	}

	/**
	 * Keeps the raw string in conditions and applies the keys of this class (see the class
	 * comment); unknown keys are left to the subclasses. An empty string clears them.
	 */
	public void setConditions(String cond) {
		conditions = (cond == null) ? "" : cond;
		startTime = 0;
		endTime = 0;
		dates.clear();

		String value = getCondValue(conditions, "dur");
		if (value != null) {
			long seconds = TVUtils.getLongFromString(value, 0);
			if (seconds > 0) {
				mediaDuration = seconds * 1000L;
				duration = mediaDuration;
			}
		}
		value = getCondValue(conditions, "hd");
		if (value != null) startTime = parseTimeOfDay(value);
		value = getCondValue(conditions, "hf");
		if (value != null) endTime = parseTimeOfDay(value);

		// Date windows, in the order given
		DateInterval open = null;
		String[] items = conditions.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.startsWith("dd:")) {
				open = new DateInterval(parseDay(item.substring(3), 0), null);
				dates.add(open);
			} else if (item.startsWith("df:")) {
				Date end = parseDay(item.substring(3), 1);
				if (open != null && open.endDate == null) open.endDate = end;
				else dates.add(new DateInterval(null, end));
				open = null;
			}
		}
		if (!conditions.isEmpty())
			TVLog.i(TAG, "Conditions of " + name + ": " + conditions + " - time " + startTime + "-" + endTime + " - " + dates.size() + " date windows");
	}

	/**
	 * Value of the first "key:value" item of a comma-separated conditions string, null when the
	 * key is not there.
	 */
	public static String getCondValue(String cond, String key) {
		if (cond == null || key == null) return null;
		String[] items = cond.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.startsWith(key + ":")) {
				return item.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	// "HH:mm" (or "HH:mm:ss") as ms from midnight, 0 when unreadable
	private long parseTimeOfDay(String value) {
		String[] parts = value.trim().split(":");
		try {
			long ms = Long.parseLong(parts[0]) * 3600000L;
			if (parts.length > 1) ms += Long.parseLong(parts[1]) * 60000L;
			if (parts.length > 2) ms += Long.parseLong(parts[2]) * 1000L;
			return ms;
		} catch (NumberFormatException e) {
			TVLog.w(TAG, "Invalid time condition " + value + " for " + name);
			return 0;
		}
	}

	// Midnight of the day "yyyy-MM-dd" plus addDays days, null when unreadable
	private Date parseDay(String value, int addDays) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			format.setLenient(false);
			Date day = format.parse(value.trim());
			Calendar cal = MyCalendar.getInstance();
			cal.setTime(day);
			cal.add(Calendar.DAY_OF_MONTH, addDays);
			return cal.getTime();
		} catch (ParseException e) {
			TVLog.w(TAG, "Invalid date condition " + value + " for " + name);
			return null;
		}
	}

	public void setCheckContent(boolean b) {
		checkContent = b;
	}
	public boolean shouldCheckContent() {
		return checkContent;
	}
	
	/**
	 * Called when the list content is validated. Returns false when the element can't be used.
	 */
	public boolean init(TVPlayList list) {
		TVLog.i(TAG, "Element init for "+name);
		this.playList = list;
		return true;
	}

	/**
	 * Called before the first play of the list, to prime the element. Returns false when the
	 * element has nothing to prepare.
	 */
	public boolean ready() {
		TVLog.i(TAG, "Element ready: "+name);
		return true;
	}
	
	
	public int downloadFiles(String serverRoot,boolean checkContent) {
		return 0;
	}
	
	public ELBase(String localRoot_,String name_,boolean isController_) {
		this.localRoot = localRoot_;
		name = TVStringParser.staticParseString(name_,null);
		fileName = TVUtils.fixAndroidFilename(name,true);
		TVLog.i(TAG,"Name: "+name+" - FileName: "+fileName);
		uniqueID = System.nanoTime();
		lastPlayed = null;
		duration = Long.MAX_VALUE;
		isController = isController_;
	}

	public ELBase(String localRoot_,String name_,boolean isController_,String token_) {
		this(localRoot_, name_, isController_);
		token = token_;
	}

	public String getName() {
		return name;
	}
	public String getFileName() {
		return fileName;
	}
	public long getDuration() {
		return duration;
	}

	public void setMasterDB(ELMasterDB.MasterDB masterDB) {
		this.masterDB = masterDB;
	}

	public void setPlayListID(String playListID) {
		this.playListID = playListID;
	}

	public void setLevelLists(String[] levelList, String[] bgLevelList) {
		this.levelList = levelList;
		this.bgLevelList = bgLevelList;
	}

	/**
	 * Same content: same class and name. Unless nameOnly, also the same file, duration,
	 * conditions, MD5, ID and flags, so that one element can stand for the other in a list.
	 */
	public boolean isSame(ELBase other, boolean nameOnly) {
		if (other == null || other.getClass() != getClass()) return false;
		if (!equalStrings(name, other.name)) return false;
		if (nameOnly) return true;
		return equalStrings(fileName, other.fileName) && equalStrings(localRoot, other.localRoot)
				&& duration == other.duration && equalStrings(conditions, other.conditions)
				&& equalStrings(MD5, other.MD5) && equalStrings(ID, other.ID)
				&& isController == other.isController && isDisplayed == other.isDisplayed
				&& onlyOnce == other.onlyOnce && dependOnPrevious == other.dependOnPrevious;
	}

	private static boolean equalStrings(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	
	public boolean isFileProtected(String filename) {
		// This is true only when both names are non-null and match exactly.
		return (filename != null && fileName != null && filename.equals(fileName));
	}
	
	@Override
	public boolean equals(Object element) {
		// Equality uses the nanoTime ID taken at construction, so two elements with the same name
		// are still unequal.
		return (element instanceof ELBase && element != null && this.uniqueID == ((ELBase)element).uniqueID);
	}

	@Override
	public int hashCode() {
		return (int) (uniqueID ^ (uniqueID >>> 32));
	}

	/**
	 * A copy is another element (its own ID for equals), with no view and not played yet.
	 */
	@Override
	public ELBase clone() throws CloneNotSupportedException {
		ELBase copy = (ELBase) super.clone();
		copy.uniqueID = System.nanoTime();
		copy.elementView = null;
		copy.lastPlayed = null;
		copy.hasPlayed = false;
		copy.dates = new ArrayList<DateInterval>(dates);
		return copy;
	}
	
	public View getView() {
		return elementView;
	}
	public Date getLastPlayed() {
		return lastPlayed;
	}

	/**
	 * Last change of the element's content: the date of its local file, null when there is none.
	 */
	public Date getLastUpdate() {
		if (localRoot == null || fileName == null) return null;
		File file = new File(localRoot + fileName);
		return file.exists() ? new Date(file.lastModified()) : null;
	}
	
	public boolean prepareView(final TVPlayList playList_) {
		playList = playList_;
		viewIsFinished = false;
		return true;
	}
	
	@SuppressWarnings("static-access")
	public View createView(Context ctx) {
		elementView = null;
		return elementView;
	}

	/**
	 * True when the first page (or image) of the element is ready to be shown: for elements that
	 * call viewFinished, once they have called it since prepareView.
	 */
	public boolean isFirstPageReady() {
		return !callsViewFinished || viewIsFinished;
	}

	/**
	 * Called by the view of the element once it has loaded, with the number of errors met.
	 */
	public void viewFinished(int errorCount) {
		if (errorCount > 0)
			TVLog.w(TAG, "View of " + name + " loaded with " + errorCount + " errors");
		else
			TVLog.i(TAG, "View of " + name + " loaded");
		viewIsFinished = true;
	}
	
	public void removeView() {
		if (elementView!=null) {
			elementView = null;
		}
	}
	
	public void startView() {
		TVLog.i(TAG,"changing date for element");
		lastPlayed = new MyDate();
	}

	/**
	 * Called when the media of the element may start (synchronised lists wait for it).
	 */
	public void startMedia() {
		TVLog.i(TAG, "Start media for " + name);
	}

	/**
	 * The element is played again right after itself: returns true when it restarted on its own,
	 * false when the list must stop and start its view again.
	 */
	public boolean loopView() {
		return false;
	}
	
	public void pauseView() {
	}

	public boolean requiresBackKey() {
		return false;
	}

	
	public void stopView() {
	}
	
	public void finished()
	{
		if (playList != null) {
			TVLog.i(TAG,"Element calling pageEnd");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					playList.pageEndCallback();
				}
			};
			
			// pageEndCallback runs on a new thread, so finished() can return before the callback
			// completes.
			new Thread(runnable).start();
		}
	}

	/**
	 * Short description for lists (debug screens): the name.
	 */
	public String getDescription() {
		return name;
	}

	/**
	 * One line on what is played: kind and name.
	 */
	public String getInfo() {
		return getClass().getSimpleName() + ": " + name;
	}

	/**
	 * Several lines on the element's state, each ending with a new line.
	 */
	public String getStatus() {
		return getClass().getSimpleName() + " " + name + "\n"
				+ "File: " + (localRoot != null ? localRoot : "") + (fileName != null ? fileName : "") + "\n"
				+ "Duration: " + duration + " - Displayed: " + isDisplayed + " - Controller: " + isController
				+ (onlyOnce ? " - Only once, " + (hasPlayed ? "played" : "not played") : "") + "\n"
				+ (conditions.isEmpty() ? "" : "Conditions: " + conditions + "\n")
				+ "Last played: " + (lastPlayed != null ? lastPlayed.toString() : "never") + "\n";
	}

	/**
	 * Problems found in the element, one per line, "" when none: here, its file missing from the
	 * device.
	 */
	public String analyse() {
		if (localRoot == null || hasNoPhysicalFile || fileName == null || fileName.isEmpty())
			return "";
		File file = new File(localRoot + fileName);
		return file.exists() ? "" : "File " + file + " of " + name + " not found on device\n";
	}

	/**
	 * Extra media files of the element, one per line (flags select which); none here.
	 */
	public String getMedias(int flags) {
		return "";
	}

}
