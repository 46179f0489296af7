/*
 * A Date on the offset clock: the no-argument constructor and setTime add TVPrefs.getTimeOffset(),
 * e.g. an offset of 60000 makes setTime(0) store 60000.
 */
package com.ralleren.tvslide4droid;

import java.util.Date;

public class MyDate extends Date {

	public MyDate() {
		super(System.currentTimeMillis() + TVPrefs.getTimeOffset());
	}

	public MyDate(long time) {
		super(time);
	}

	@Override
	public void setTime(long time) {
		super.setTime(time + TVPrefs.getTimeOffset());
	}
}
