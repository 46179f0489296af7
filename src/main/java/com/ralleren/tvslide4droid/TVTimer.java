/*
 * A java.util.Timer that also keeps its thread name as a readable id.
 */
package com.ralleren.tvslide4droid;

import java.util.Timer;

public class TVTimer extends Timer {
	String id;

	public TVTimer(String id) {
		super(id);
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
}
