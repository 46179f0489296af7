/*
 * Static logging front end: v, d, i, w and e print to the Android log when logLevel exceeds their
 * threshold (4 down to 0), then pass the message and its numeric level to log2File. log2File
 * forwards every message to TVLogToServer.logToServer and, when logToFile exceeds the level,
 * appends a timestamped line to one of two files that take turns once one passes maxLength. Errors
 * from e are also kept in errorHistory, a bounded list guarded by synchronizing on the list
 * itself, which getHistory ages out and copies. getFileLog and deleteFileLog use the two file
 * paths, which only log2File sets.
 */
package com.ralleren.tvslide4droid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TVLog {

	/**
	 * File threshold: a message of level L is written only when logToFile > L, so 0 writes nothing
	 * and 5 writes every level including verbose (4).
	 */
	private static int logToFile = TVPrefs.getLogToFile();
	/**
	 * Android log threshold only: v needs > 4, d > 3, i > 2, w > 1, e > 0, so the default 5 prints
	 * everything; file and server output ignore it.
	 */
	public static int logLevel = 5;
	/**
	 * Maximum number of distinct entries in errorHistory; adding beyond it drops the oldest.
	 */
	private static int historySize = 5;
	/**
	 * 250 MiB = 262,144,000 bytes, computed in int arithmetic, which fits below Integer.MAX_VALUE.
	 */
	private static final long maxLength = 250*1024*1024;

	public static void setLogToFile(int x)
	{
		logToFile = x;
	}

	public static void setLogLevel(int x)
	{
		logLevel = x;
	}

	public static void setHistorySize(int x)
	{
		historySize = x;
	}

	/**
	 * Tags that v, d and i keep out of the Android log; their messages still go to file and
	 * server, and w and e do not check this list.
	 */
	public static final String[] excludedTags = 
		{
			"TVString",
			"TVStringParser",
			"TVXmlReader"
		};

	public static final ArrayList<TVErrorEntry> errorHistory = new ArrayList<TVErrorEntry>();

	/**
	 * w prints to the Android log only when its message differs from the last printed warning, so
	 * only back-to-back repeats are dropped; the file and server still get every call.
	 */
	private static String lastWarning = "";

	private static boolean isTagIgnored(String tag)
	{
		for(int i = 0; i < TVLog.excludedTags.length; i++)
			if(tag.equals(TVLog.excludedTags[i]))
				return true;
		return false;
	}

	public static void v(String tag, String message)
	{
		if(TVLog.logLevel > 4 && !isTagIgnored(tag))
			Log.v(tag, message);

		TVLog.log2File(4, tag, message);
	}

	public static void d(String tag, String message)
	{
		if(TVLog.logLevel > 3 && !isTagIgnored(tag))
			Log.d(tag, message);

		TVLog.log2File(3, tag, message);
	}
	public static void i(String tag, String message)
	{
		// Only i replaces a null message; v and d pass theirs on unchanged.
		if(message == null) message = "null";

		if(TVLog.logLevel > 2 && !isTagIgnored(tag))
			Log.i(tag, message);

		TVLog.log2File(2, tag, message);
	}

	/**
	 * Writes everything at debug level; an extra whose value is null is skipped without a line.
	 */
	public static void logIntentStrings(String TAG, Intent intent)
	{
	    if (intent == null) {
	        d(TAG, "Intent is null");
	        return;
	    }

	    // Action
	    d(TAG, "Intent action: " + intent.getAction());

	    // Data URI
	    d(TAG, "Intent data: " + intent.getDataString());

	    // Full stringified intent (includes flags, component, category, etc.)
	    d(TAG, "Full intent: " + intent.toString());

	    Bundle extras = intent.getExtras();
	    if (extras == null) {
	        d(TAG, "No extras in intent");
	        return;
	    }

	    d(TAG, "Extras count: " + extras.size());

	    for (String key : extras.keySet()) {
	        Object value = extras.get(key);

	        if (value instanceof String) {
	            d(TAG, "String extra -> " + key + " = " + value);
	        } else if (value instanceof String[]) {
	            // Handle String[] properly
	            String[] arr = (String[]) value;
	            d(TAG, "String[] extra -> " + key + " = " + java.util.Arrays.toString(arr));
	        } else if (value != null) {
	            // For other types, just print raw toString()
	            d(TAG, "Non-string extra -> " + key + " = " + value.toString() + " (" + value.getClass().getSimpleName() + ")");
	        }
	    }
	}

	public static void w(String tag, String message)
	{
		if(TVLog.logLevel > 1 && !message.equals(TVLog.lastWarning)) {
			TVLog.lastWarning = message;
			Log.w(tag, message);
		}

		TVLog.log2File(1, tag, message);
	}

	public static void e(String tag, String message)
	{
		if(TVLog.logLevel > 0)
			Log.e(tag, message);

		TVLog.log2File(0, tag, message);

		// The history update runs on its own thread, so a getHistory call right after e may not
		// yet see this entry.
		TVLog.addToHistory(new TVErrorEntry(tag, message));
	}

	/**
	 * Any value outside 0 to 3, including the verbose level 4, maps to "V".
	 */
	public static String getStringFromType(int logLevel)
	{
		if(logLevel == 3) return "D";
		else if(logLevel == 2) return "I";
		else if(logLevel == 1) return "W";
		else if(logLevel == 0) return "E";
		else return "V";
	}

	/**
	 * Each value is printed as at least two hex digits, e.g. message "rx" with {10, 255} logs "rx
	 * (2): 0a ff" at info level; a null array logs "rx: <empty>".
	 */
	public static void integerArrayHex(String TAG, String message, int[] result)
	{
		String s = "";
		if (result != null) {
			s = message + " (" + result.length + "):";

			for (int i = 0; i < result.length; i++)
				s += " " + String.format("%02x", result[i]);

			i(TAG, s);
		} else
			i(TAG, message + ": <empty>");
	}

	/**
	 * Same format as integerArrayHex with decimal values, e.g. "ids (3): 1 2 3".
	 */
	public static void integerList(String TAG, String message, List<Integer> result)
	{
		String s = "";
		if (result != null) {
			s = message + " (" + result.size() + "):";

			for (int i = 0; i < result.size(); i++)
				s += " " + result.get(i);

			i(TAG, s);
		} else
			i(TAG, message + ": <empty>");
	}

	public static void list(String TAG, String message, List<String> result)
	{
		String s = "";
		if (result != null) {
			s = message + " (" + result.size() + "):";

			for (int i = 0; i < result.size(); i++)
				s += " " + result.get(i);

			i(TAG, s);
		} else
			i(TAG, message + ": <empty>");
	}

	public static void resetHistory()
	{
		synchronized(errorHistory) {
			errorHistory.clear();
		}
	}

	/**
	 * Entries are stored oldest first, so the loop trims from the front: anything 5 minutes old
	 * goes while more than one remains, and a lone survivor lasts up to 10 minutes. E.g. entries
	 * 12 and 6 minutes old: the first is removed, the second is kept. The returned entries are
	 * copies made with the copy constructor, so they share the Date objects.
	 */
	public static ArrayList<TVErrorEntry> getHistory()
	{

		Date currentDate = new MyDate();


		ArrayList<TVErrorEntry> result = new ArrayList<TVErrorEntry>();
		synchronized(errorHistory) {

			// Remove the first item of the list if it is too old (5 minutes)
			while(errorHistory.size() > 1 && currentDate.getTime() - errorHistory.get(0).date.getTime() >= 5*60*1000)
				errorHistory.remove(0);

			// Special case: if the entry is the only entry of the list, and it is 10 minutes old, remove it
			if(errorHistory.size() == 1 && currentDate.getTime() - errorHistory.get(0).date.getTime() >= 10*60*1000)
				errorHistory.remove(0);

			for(int i = 0; i < errorHistory.size(); i++) {
				TVErrorEntry errorEntry = errorHistory.get(i);
				result.add(new TVErrorEntry(errorEntry));
			}
		}

		return result;
	}

	/**
	 * Each call starts a new thread. Consecutive duplicates (same tag and text per equals) are
	 * merged into the last entry by raising count and setting last; otherwise the entry is
	 * appended, and with historySize 5 a sixth distinct error pushes out the first.
	 */
	private static void addToHistory(final TVErrorEntry entry)
	{
		Runnable runnable = new Runnable() {
			public void run() {
				synchronized(errorHistory) {

					boolean added = false;

					if(errorHistory.size() > 0) {
						TVErrorEntry last = errorHistory.get(errorHistory.size()-1);
						if(last.equals(entry)) { // duplicate error
							last.count++;
							last.last = new MyDate();
							added = true;
						}
					}

					if(!added) {
						errorHistory.add(entry);
						if(errorHistory.size() > historySize)
							errorHistory.remove(0);
					}
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * date is the first occurrence, last stays null until a duplicate is merged, and count is the
	 * number of merged occurrences; equals compares only tag and error.
	 */
	public static class TVErrorEntry {
		public Date date = null;
		public Date last = null;
		public String tag = "";
		public String error = "";
		public int count = 1;

		/**
		 * Field-by-field copy; the Date references are shared with the source.
		 */
		public TVErrorEntry(TVErrorEntry other)
		{
			date = other.date;
			last = other.last;
			tag = other.tag;
			error = other.error;
			count = other.count;
		}

		public TVErrorEntry(String tag, String error)
		{
			date = new MyDate();
			this.tag = tag;
			this.error = error;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof TVErrorEntry) { 
				TVErrorEntry e = (TVErrorEntry) obj; 
				return e.error.equals(error) && e.tag.equals(tag);
			} 
			else
				return false; 
		}
	}

	public static void clearHistory()
	{
		synchronized(TVLog.errorHistory) {
			TVLog.errorHistory.clear();
		}
	}

	private static String logFile1 = null;
	private static String logFile2 = null;

	private static final Object fileLogSync = new Object();
	/**
	 * Server forwarding happens on every call, but file output needs TVSlideActivity.mainActivity
	 * set and a storage directory; the two paths are computed on the first such call and then
	 * reused.
	 */
	private static void log2File(int logLevel, String tag, String message)
	{

		// Send to server
		TVLogToServer.logToServer(logLevel, tag, message);

		if(TVSlideActivity.mainActivity != null) {
			String directoryPath = TVUtils.getStorageDirectory();
			if(directoryPath != null) {
				if(logFile1 == null) logFile1 = directoryPath + "/tvslide/tvslide1.log";
				if(logFile2 == null) logFile2 = directoryPath + "/tvslide/tvslide2.log";
				synchronized(fileLogSync) {
					if (logToFile > logLevel) {
						try {
							String filePath = logFile1;
							File currentFile = new File(logFile1);
							File otherFile = new File(logFile2);
							// Rotation: writes go to file1 until it passes maxLength, then to
							// file2; when both are over the limit, file1 is deleted and reused.
							if(currentFile.length() > maxLength) {
								// File too big
								if(otherFile.length() > maxLength) {
									// Recycling file1
									currentFile.delete();
									filePath = logFile1;
								} else
									// Switching to file2
									filePath = logFile2;
							}

							FileWriter outputWriter = new FileWriter(filePath, true);
							try {

							// Time fields are not zero-padded, so 9:05:03 appears as "9:5:3";
							// level 0 lines are also marked " - ERROR".
							Calendar myCal = MyCalendar.getInstance();
							int hour = myCal.get(Calendar.HOUR_OF_DAY);
							int min = myCal.get(Calendar.MINUTE);
							int sec = myCal.get(Calendar.SECOND);

							outputWriter.write(Integer.toString(hour) + ":"
									+ Integer.toString(min) + ":"
									+ Integer.toString(sec));
							if (logLevel == 0)
								outputWriter.write(" - ERROR");
							outputWriter.write(" - " + tag + " - " + message
									+ "\n");
							outputWriter.flush();
							} finally {
								outputWriter.close();
							}

							// Deleting file2 here means that on the next call file1 is over the
							// limit while file2 is empty, so output switches to file2. This keeps
							// at most about two maxLength files on disk.
							if(filePath.equals(logFile1) && new File(logFile1).length() > maxLength) {
								// Maximum file size reached, The other file will become the used file
								// First empty the other file
								otherFile.delete();
							}

						} catch (Exception ex) {
							// Reports the failure through Log.w directly, not TVLog.w, so it does
							// not re-enter log2File.
							Log.w(tag, "Error logging to file: " + ex.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * The longer file's text comes first; with equal lengths file2 comes first.
	 */
	public static String getFileLog()
	{
		synchronized(fileLogSync) {
			String s1 = TVUtils.loadTextFile(logFile1);
			String s2 = TVUtils.loadTextFile(logFile2);
			if(s1.length() > s2.length())
				return s1 + s2;
			else
				return s2 + s1;
		}
	}

	public static void deleteFileLog()
	{
		synchronized(fileLogSync) {
			File file1 = new File(logFile1);
			file1.delete();
			File file2 = new File(logFile2);
			file2.delete();
		}
	}
}
