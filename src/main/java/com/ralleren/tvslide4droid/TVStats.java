package com.ralleren.tvslide4droid;

import java.util.ArrayList;

public class TVStats {
	
	private final static String TAG = "TVStats";
	private final Object syncStats = new Object();
	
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
		if(element.sendStats) {
			synchronized(syncStats) {
				ElementStats toAdd = new ElementStats(element);
				stats.add(toAdd);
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
			for (int i = oldStats.size()-1; i >= 0; i--) {
				stats.add(0,oldStats.get(i));
			}
		}
	}
	
	public ArrayList<ElementStats> getStats() {
		synchronized(syncStats) {
			ArrayList<ElementStats> oldStats = stats;
			stats = new ArrayList<ElementStats>();
			return oldStats;
		}
	}
	
}
