/*
 * Buffers selected log lines in memory and uploads them through
 * TVPrefs.mainActivity.callWebService. setServerLog parses a configuration string into an enable
 * flag, a level threshold, an optional minute-of-day window and tag filters; shouldLog applies
 * them, and logToServer appends matching lines to the shared log string under logSync. After each
 * append attempt, sendToServer(false) starts an upload thread only when none is running, the
 * buffer is non-empty and logDelay has passed since the last success. sendToServer(report, exit)
 * uploads a separate report at once; both upload paths serialize on sendSync.
 */
package com.ralleren.tvslide4droid;

import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class TVLogToServer {

	private final static String TAG = "TVLogToServer";

	/**
	 * Minimum gap of 10 seconds between unforced uploads, measured from the last successful one.
	 */
	private static long logDelay = 10*1000;
	private static boolean logToServer = false;
	private static ArrayList<String> tags = new ArrayList<String>();
	/**
	 * Minutes since midnight, with -1 for no bound; start is inclusive and end exclusive.
	 */
	private static int startTime = -1;
	private static int endTime = -1;
	/**
	 * Lines whose level is below this are sent, e.g. 2 sends errors (0) and warnings (1); -1
	 * leaves server logging off.
	 */
	private static int level = -1;
	private static long lastLog = SystemClock.elapsedRealtime();

	private final static Object logSync = new Object();
	private final static Object sendSync = new Object();
	private static String log = "";

	/**
	 * A tag passes a filter t when it ends with t or starts with t followed by '/', ' ' or '('.
	 * E.g. "Net" matches "MyNet", "Net/io" and "Net (x)" but not "Network". An empty filter list
	 * passes every tag.
	 */
	public static boolean shouldLog(int logLevel, String tag)
	{
		boolean result = false;
		if(logToServer) {
			if(TVLogToServer.level > logLevel) {
				Calendar calendar = MyCalendar.getInstance();
				int timeNow = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
				if(startTime == -1 || timeNow >= startTime) {
					if(endTime == -1 || timeNow < endTime) {
						if(TVLogToServer.tags.isEmpty()){
							result = true;
						} else synchronized(tags) {
							for(String t: tags) {
								if(tag.endsWith(t) || 
										tag.startsWith(t+"/") ||
										tag.startsWith(t+" ") ||
										tag.startsWith(t+"("))
								{
									result = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	private static boolean alreadySending = false;

	/**
	 * The snapshot is taken under logSync, so lines appended during the upload survive the
	 * substring below, which removes only the sent prefix. The date argument is day, 1-based month
	 * and year joined by dots.
	 */
	public static void sendToServer(final boolean force)
	{
		final long now = SystemClock.elapsedRealtime();

		// lastLog advances and the sent lines leave the buffer only on success. After a failure the whole buffer
		// is retried on a later call.
		if(!alreadySending && !log.isEmpty() && (force || now - lastLog > logDelay)) {
			alreadySending = true;
			new Thread(new Runnable() {
				public void run() {
					synchronized(sendSync) {
						String sending;
						synchronized(logSync) {
							sending = log;
						}
						Calendar calendar = MyCalendar.getInstance();
						String dateString = "";
						dateString += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + ".";
						dateString += String.format("%02d", calendar.get(Calendar.MONTH)+1) + ".";
						dateString += String.format("%02d", calendar.get(Calendar.YEAR));

						TVToolsResponse response = TVPrefs.mainActivity.callWebService(TVPrefs.serviceNamespace, TVPrefs.serviceURL, "genericMethod1",
								"43", TVPrefs.deviceName, dateString, sending, "0");

						if(response != null && response.result.equals("0")) {
							Log.i(TAG, "Log send to server successfully");
							synchronized(logSync) {
								log = log.substring(sending.length());
							}
							lastLog = now;
						} else {
							TVLog.e(TAG, "Failed to send log to server: " + response + " - " + (response != null ? response.result : ""));
						}
					}
					// Cleared after sendSync is released, on success and failure alike, so a later
					// call can start the next attempt.
					alreadySending = false;
				}
			}).start();
		}
	}

	/**
	 * The report bypasses the buffer and the delay check, and a thread is started on every call;
	 * the last argument is "1" when exit is true.
	 */
	public static void sendToServer(final String report, final boolean exit)
	{
		SystemClock.elapsedRealtime();

		{
			new Thread(new Runnable() {
				public void run() {
					synchronized(sendSync) {
						Calendar calendar = MyCalendar.getInstance();
						String dateString = "";
						dateString += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)) + ".";
						dateString += String.format("%02d", calendar.get(Calendar.MONTH)+1) + ".";
						dateString += String.format("%02d", calendar.get(Calendar.YEAR));

						TVToolsResponse response = TVPrefs.mainActivity.callWebService(TVPrefs.serviceNamespace, TVPrefs.serviceURL, "genericMethod1",
								"43", TVPrefs.deviceName, dateString, report, exit ? "1" : "0");

						if(response != null && response.result.equals("0")) {
							Log.i(TAG, "Report send to server successfully");
						} else {
							TVLog.e(TAG, "Failed to send log to server: " + response + " - " + (response != null ? response.result : ""));
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Lines look like "09:05:03.042 W/Net: timeout". sendToServer(false) runs even when nothing
	 * was appended, so a pending buffer is retried on later log calls.
	 */
	public static void logToServer(int logLevel, String tag, String message)
	{
		if(shouldLog(logLevel, tag)) {
			Calendar calendar = MyCalendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);
			int msec = calendar.get(Calendar.MILLISECOND);
			String timeString = String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" +String.format("%02d", sec) + "." + String.format("%03d", msec);

			String newLog = timeString + " " + TVLog.getStringFromType(logLevel) + "/" + tag + ": " + message + "\n";

			synchronized(logSync) {
				log = log + newLog;
			}
		}
		sendToServer(false);
	}

	/**
	 * "8h30" gives 8*60+30 = 510; null gives -1. A missing or non-numeric part throws, which
	 * setServerLog catches.
	 */
	private static int getTimeFromCondition(String s) 
	{
		int time = -1;
		if(s != null) {
			time = Integer.parseInt(s.split("h")[0])*60 + Integer.parseInt(s.split("h")[1]);
		}
		return time;
	}

	/**
	 * Settings are reset first and logging is enabled only at the end, so an exception leaves it
	 * off. Input is pipe-separated key:value pairs, e.g.
	 * "logLevel:2|start:8h00|end:18h30|TAG1:Net" sets level 2, the window 480 to 1110 and the tag
	 * Net. Guava's splitter throws on a duplicate key or a pair without ':'. Without logLevel,
	 * level stays -1 and logging stays off.
	 */
	public static boolean setServerLog(String s)
	{
		try {
			logToServer = false;
			synchronized(tags) { tags.clear(); }
			startTime = -1;
			endTime = -1;
			level = -1;
			if(!s.startsWith("disable") && !s.isEmpty()) {

				Map<String, String> entries = Splitter.on("|").withKeyValueSeparator(":").split(s);

				for(String key: entries.keySet()) {
					if(key.startsWith("TAG")) { synchronized(tags) { tags.add(entries.get(key)); } }
					else if(key.equals("end")) endTime = getTimeFromCondition(entries.get("end"));
					else if(key.equals("start")) startTime = getTimeFromCondition(entries.get("start"));
					else if(key.equals("logLevel")) {
						String lev = entries.get("logLevel");
						if(lev != null)
							level = Integer.parseInt(lev);
					}
				}
				// Restarts the delay so the first automatic upload waits a full logDelay after
				// configuration.
				lastLog = SystemClock.elapsedRealtime();

				if(level >= 0) {
					TVLog.i(TAG, "Server configured with " + s);
					logToServer = true;
				} else {
					TVLog.i(TAG, "Server log is disabled because of level " + level);
				}
			} else {
				TVLog.i(TAG, "Server log is disabled, parameters: " + s);
			}
		} catch(Exception e) {
			TVLog.e(TAG, "Error setting up log: " + e.toString() + " for " + s);
		}
		return logToServer;
	}
}
