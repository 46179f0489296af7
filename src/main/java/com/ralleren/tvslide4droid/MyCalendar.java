/*
 * Supplies the current time shifted by TVPrefs.getTimeOffset(); getInstance returns a plain
 * Calendar, and the constructor applies no offset.
 */
package com.ralleren.tvslide4droid;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyCalendar extends GregorianCalendar {

	public MyCalendar() {
		super();
	}
	
	public static Calendar getInstance() {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(System.currentTimeMillis() + TVPrefs.getTimeOffset());
	    return cal; 
	}
}
