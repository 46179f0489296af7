package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TVElement {
	
	private long uniqueID = -1;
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
	
	TVPlayList playList = null;
	
	public static final String TAG = "TVElement";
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
	 * Start is inclusive and end exclusive.
	 */
	private boolean isBetweenTwoDates(Date now,Date start,Date end)
	{
	    if(now.getTime() >= start.getTime() && now.before(end))
	        return true;
	    return false;
	}
	
	public boolean shouldPlayNow() {
		Date now;
		// Hidden elements never qualify, and onlyOnce elements stop qualifying once hasPlayed is
		// set.
		if(isDisplayed  && (!onlyOnce || !hasPlayed)) {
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
			if (goodTime) {
				// Is it in one of the ranges ?
				if (dates.size() == 0)
				{
					// A true result also marks the element as played, so an onlyOnce element
					// answers true at most once.
					hasPlayed = true;
					return true;
				}
				for (int i = 0 ; i < dates.size() ; i++) {
					DateInterval interval = dates.get(i);
					if(isBetweenTwoDates(now, interval.startDate, interval.endDate)) {
						hasPlayed = true;
						return true;
					}
				}
			} 
		}
		return false;
	}

	public void setCheckContent(boolean b) {
		checkContent = b;
	}
	public boolean shouldCheckContent() {
		return checkContent;
	}
	
	public void init(TVPlayList list) {
		TVLog.i(TAG, "Element init for "+name);
		this.playList = list;
	}
	
	
	public int downloadFiles(String serverRoot,boolean checkContent) {
		return 0;
	}
	
	public TVElement(String localRoot_,String name_,boolean isController_) {
		this.localRoot = localRoot_;
		name = TVStringParser.staticParseString(name_,0,0);
		fileName = TVUtils.fixAndroidFilename(name,true);
		TVLog.i(TAG,"Name: "+name+" - FileName: "+fileName);
		uniqueID = System.nanoTime();
		lastPlayed = null;
		duration = Long.MAX_VALUE;
		isController = isController_;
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
	
	public boolean isFileProtected(String filename) {
		// This is true only when both names are non-null and match exactly.
		return (filename != null && fileName != null && filename.equals(fileName));
	}
	
	@Override
	public boolean equals(Object element) {
		// Equality uses the nanoTime ID taken at construction, so two elements with the same name
		// are still unequal.
		return (element instanceof TVElement && element != null && this.uniqueID == ((TVElement)element).uniqueID);
	}
	
	public View getView() {
		return elementView;
	}
	public Date getLastPlayed() {
		return lastPlayed;
	}
	
	public boolean prepareView(final TVPlayList playList_) {
		playList = playList_;
		return true;
	}
	
	@SuppressWarnings("static-access")
	public View createView(Context ctx) {
		elementView = null;
		return elementView;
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

}
