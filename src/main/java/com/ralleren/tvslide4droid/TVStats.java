/*
 * Collects play records (element ID, creation time and an optional pointStat) in one list capped
 * at 1000 entries, with every access guarded by syncStats. playNow and playDesignPage append
 * records. getStats swaps the list out so the caller owns the old records. sendStats serializes
 * those records, and on failure addStats puts them back at the front in their original order.
 */
package com.ralleren.tvslide4droid;

import com.ralleren.tvtdeviceapi.data.network.dto.Response;
import com.ralleren.tvtdeviceapi.data.network.service.NotificationService;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;

import java.util.ArrayList;

public class TVStats {
	
	private final static String TAG = "TVStats";
	private final Object syncStats = new Object();
	
	/**
	 * Every read, write and swap of this list in the class holds syncStats, and getStats replaces
	 * it with a new list.
	 */
	ArrayList<ElementStats> stats = new ArrayList<ElementStats>();
	
	public class ElementStats {
		String ID;
		MyDate time;
		String pointStat = null;
		public ElementStats(ELBase element, String pointStat) {
			ID = element.ID;
			time = new MyDate();
			this.pointStat = pointStat;
			TVLog.i(TAG, "Adding " + element.name + " ID " + ID + " time " + time.toString() + (pointStat != null ? " pointStat " + pointStat : ""));
		}
		public ElementStats(ELBase element) {
			this(element, null);
		}
	}
	
	public void playNow(ELBase element) {
		// Only elements flagged sendStats are recorded here, while playDesignPage records every
		// call.
		if(element.sendStats) {
			synchronized(syncStats) {
				ElementStats toAdd = new ElementStats(element);
				stats.add(toAdd);
				// The oldest records go first: adding the 1001st record removes index 0 and leaves
				// 1000.
				while(stats.size() > 1000)
					stats.remove(0);
			}
		}
	}
	
	public void playDesignPage(ELBase element, String pointStat) {
		synchronized(syncStats) {
			ElementStats toAdd = new ElementStats(element, pointStat);
			stats.add(toAdd);
			while(stats.size() > 1000)
				stats.remove(0);
		}
	}
	
	public void addStats(ArrayList<ElementStats> oldStats) {
		synchronized(syncStats) {
			// Inserting at index 0 from the last item back keeps oldStats ahead of newer records
			// in their own order, e.g. old [a,b] and current [c] give [a,b,c]; no 1000 cap is
			// applied here.
			for (int i = oldStats.size()-1; i >= 0; i--) {
				stats.add(0,oldStats.get(i));
			}
		}
	}
	
	public ArrayList<ElementStats> getStats() {
		synchronized(syncStats) {
			// Swapping instead of clearing means adders no longer touch the returned list, so the
			// caller can iterate it without the lock.
			ArrayList<ElementStats> oldStats = stats;
			stats = new ArrayList<ElementStats>();
			return oldStats;
		}
	}

	/**
	 * Hands the records to the device API's statistics call ("ID,time[,pointStat]" records joined
	 * by ";") and puts them back when it fails. The legacy SOAP service has no statistics call:
	 * without the device API the records stay.
	 */
	public void sendStats() {
		Integer deviceId = TVPrefs.useNewApi ? Preferences.getInt(PreferenceKeys.DEVICE_ID) : null;
		if(deviceId == null) return;
		ArrayList<ElementStats> sent = getStats();
		if(sent.isEmpty()) return;
		StringBuilder data = new StringBuilder();
		// Builds e.g. "id1,time1,pt;id2,time2", with the pointStat part added only when it is not
		// null.
		for(ElementStats s : sent)
			data.append(data.length() > 0 ? ";" : "").append(s.ID).append(",").append(TVUtils.formatDateTime(s.time)).append(s.pointStat != null ? "," + s.pointStat : "");
		try {
			Response response = NotificationService.statistics(deviceId, data.toString()).direct();
			if(!response.getError().isEmpty()) throw new Exception(response.getError());
			TVLog.i(TAG, "Sent " + sent.size() + " records");
		} catch(Exception e) {
			TVLog.w(TAG, sent.size() + " records not sent: " + e.toString());
			addStats(sent);
		}
	}
	
}
