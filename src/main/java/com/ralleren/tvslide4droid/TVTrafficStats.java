/*
 * Keeps running totals of device-wide network bytes and elapsed time in trafficstats.xml under the
 * prefs path, and turns them into an average rate with daily and monthly estimates.
 * updateTrafficStats runs at most once per TVPrefs.trafficStats minutes: it reads the TrafficStats
 * counters and time saved last time, adds the growth since then to the totals, and rewrites the
 * file with the current counters as the new baseline. getTrafficStats reports from the file, and
 * clearStats deletes it and resets lastUpdate. All three hold one static lock, so their file reads
 * and writes do not interleave.
 */
package com.ralleren.tvslide4droid;

import android.net.TrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TVTrafficStats {
	
	private final static String TAG = "TVTrafficStats";
	
	/**
	 * Milliseconds from System.nanoTime at the last update attempt, with 0 meaning none yet.
	 */
	private static long lastUpdate = 0L;
	private final static Object syncStats = new Object();
	
	private final static long daySecs = 86400L;
	/**
	 * A 30-day month is 2,592,000 seconds.
	 */
	private final static long monthSecs = 30*daySecs;
	
	private final static String XMLROOT = "TRAFFICSTATS";
	private final static String UPDATETIME = "updateTime";
	private final static String STATSRX = "statsRX";
	private final static String STATSTX = "statsTX";
	private final static String TOTALRX = "totalRX";
	private final static String TOTALTX = "totalTX";
	private final static String TIME = "time";
	
	public static void updateTrafficStats() {
		synchronized(syncStats) {
			// A value of zero or less turns collection off.
			if (TVPrefs.trafficStats > 0) {
				long time = System.nanoTime() / 1000000L;
				// The interval is in minutes, e.g. trafficStats 5 needs more than 300,000 ms since
				// the last update.
				if ((time - lastUpdate) > 1000*60*TVPrefs.trafficStats) {
					long statsRX = TrafficStats.getTotalRxBytes();
					long statsTX = TrafficStats.getTotalTxBytes();
					
					TVXMLReader xmlReader = TVXMLReader.Builder(TVSlideActivity.prefsFilePath+"trafficstats.xml",true);
					long updateTime;
					long totalRX;
					long totalTX;
					long statTime;
					if (xmlReader != null) {
						xmlReader.selectRoot();
						// Defaulting to Long.MAX_VALUE makes the check below fail when the tag is
						// missing, so no delta is added.
						updateTime = xmlReader.getLong(UPDATETIME,Long.MAX_VALUE);
						totalRX = xmlReader.getLong(TOTALRX,0);
						totalTX = xmlReader.getLong(TOTALTX,0);
						statTime = xmlReader.getLong(TIME,0);
						// Saved times come from System.nanoTime, which is comparable only within
						// one process; a saved time ahead of now skips this interval, and the
						// write below sets a new baseline.
						if (updateTime<time) {
							long statsRX2 = xmlReader.getLong(STATSRX,-1);
							long statsTX2 = xmlReader.getLong(STATSTX,-1);
							// Counts growth only when both counters rose: saved RX 1,000,000 and
							// current 1,500,000 add 500,000. Counters that dropped (they count
							// since boot) or a -1 value from an unsupported device leave the
							// totals unchanged.
							if (statsRX2 >= 0 && statsTX2 >= 0 && statsRX2<statsRX && statsTX2<statsTX) {
								totalRX += statsRX - statsRX2;
								totalTX += statsTX - statsTX2;
								statTime += time - updateTime;
							}
						}
					} else {
						TVLog.w(TAG,"Error reading XML file");
						// A missing or unreadable file restarts every total from zero, with the
						// current counters as baseline.
						totalRX = statTime = totalTX = 0;
					}
					
					// The whole file is rewritten each time; errors are only logged.
					try {
						DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						Document doc = docBuilder.newDocument();
						Element rootElement = doc.createElement(XMLROOT);
						doc.appendChild(rootElement);
						Element updateTimeElement = doc.createElement(UPDATETIME);
						updateTimeElement.appendChild(doc.createTextNode(Long.toString(time)));
						rootElement.appendChild(updateTimeElement);
						Element statsRXElement = doc.createElement(STATSRX);
						statsRXElement.appendChild(doc.createTextNode(Long.toString(statsRX)));
						rootElement.appendChild(statsRXElement);
						Element statsTXElement = doc.createElement(STATSTX);
						statsTXElement.appendChild(doc.createTextNode(Long.toString(statsTX)));
						rootElement.appendChild(statsTXElement);
						Element timeElement = doc.createElement(TIME);
						timeElement.appendChild(doc.createTextNode(Long.toString(statTime)));
						rootElement.appendChild(timeElement);
						Element totalRXElement = doc.createElement(TOTALRX);
						totalRXElement.appendChild(doc.createTextNode(Long.toString(totalRX)));
						rootElement.appendChild(totalRXElement);
						Element totalTXElement = doc.createElement(TOTALTX);
						totalTXElement.appendChild(doc.createTextNode(Long.toString(totalTX)));
						rootElement.appendChild(totalTXElement);
						Transformer transformer = TransformerFactory.newInstance().newTransformer();
						transformer.setOutputProperty(OutputKeys.INDENT,"yes");
						transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,"yes");
						transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
						transformer.setOutputProperty(OutputKeys.METHOD,"xml");
						try (FileOutputStream fos = new FileOutputStream(TVSlideActivity.prefsFilePath+"trafficstats.xml");
							 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
							transformer.transform(new DOMSource(doc), new StreamResult(writer));
						}
					} catch (Exception e) {
						TVLog.w(TAG,"Error: "+e.toString());
					}
					// Advanced even when the write failed, so a retry waits a full interval.
					lastUpdate = time;
				}
			}
		}
	}
	
	public static String getTrafficStats() {
		synchronized(syncStats) {
			TVXMLReader xmlReader = TVXMLReader.Builder(TVSlideActivity.prefsFilePath+"trafficstats.xml",true);
			if (xmlReader != null) {
				xmlReader.selectRoot();
				long totalRX = xmlReader.getLong(TOTALRX,0);
				long totalTX = xmlReader.getLong(TOTALTX,0);
				// TIME is stored in ms; dividing by 1000 lets the check work in seconds, and the
				// next line converts back, so rxps is bytes per ms, i.e. KB/s with 1000-byte KB.
				float totalTime = xmlReader.getLong(TIME,0)/1000f;
				if (totalTime > 0) {
					totalTime *= 1000;
					float rxps = totalRX / totalTime;
					float txps = totalTX / totalTime;
					// E.g. 5,400,000 ms gives "1h30mn"; daily GB is KB/s × 86,400 / 1,000,000, so
					// 1 KB/s prints 0.09 GB.
					String ret = "NETWORK TRAFFIC STATS (over "+(long)(totalTime/(1000*60*60))+"h"+(long)((totalTime/(1000*60))%60)+"mn)\n\n"+
						"RX: "+String.format(Locale.ENGLISH, "%.2f",rxps)+" KB/s\n"+
						"TX: "+String.format(Locale.ENGLISH, "%.2f",txps)+" KB/s\n\n"+
						"ESTIMATED DAILY USAGE:\n\n"+
						"RX: "+String.format(Locale.ENGLISH, "%.2f",rxps*daySecs/1000000)+" GB\n"+
						"TX: "+String.format(Locale.ENGLISH, "%.2f",txps*daySecs/1000000)+" GB\n\n"+
						"ESTIMATED MONTHLY USAGE:\n\n"+
						"RX: "+String.format(Locale.ENGLISH, "%.2f",rxps*monthSecs/1000000)+" GB\n"+
						"TX: "+String.format(Locale.ENGLISH, "%.2f",txps*monthSecs/1000000)+" GB\n\n";
					return ret;
				}
			} 
			// Returns null when the file cannot be read or no time has accumulated.
			return null;
		}
	}
	
	public static void clearStats() {
		synchronized(syncStats) {
			(new File(TVSlideActivity.prefsFilePath+"trafficstats.xml")).delete();
			lastUpdate = 0L;
		}
	}
}
