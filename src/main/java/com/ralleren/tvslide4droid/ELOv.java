/*
 * Base overlay element that only adds a parameter string, a screen position and an overlay
 * duration to ELBase.
 */
package com.ralleren.tvslide4droid;

public class ELOv extends ELBase{

	String params;
	public int position;
	public int ovDuration;

    public ELOv(String path, String name) {
        super(path, name, false);
    }

}
