/*
 * Logs elapsed wall-clock time in seconds under a tag built from the given name: logStep measures
 * from the previous step, logTotalTime from construction.
 */
package com.ralleren.tvslide4droid;

public class ExecChrono {
	String name = "";
    private long startTime;
    private long actualTime;
    public ExecChrono(String name) {
    	startTime = actualTime = System.currentTimeMillis();
    	TVLog.i("ExecChrono " + this.name, "Initialized");
    	this.name = name;
    }
    public void logStep(String message) {
    	long currentTime = System.currentTimeMillis();
    	// Time since the previous logStep or construction; e.g. 1500 ms prints 1.5s, and the step
    	// mark then moves to now.
    	long difference = currentTime-actualTime;
    	float differenceInSeconds = ((float)difference) / 1000.0f;
    	String s = "" + Float.toString(differenceInSeconds) + "s at " + message;
    	TVLog.i("ExecChrono " + this.name, s);
    	actualTime = System.currentTimeMillis();
    }
    /**
     * Unlike logStep, this does not move the step mark.
     */
    public void logTotalTime(String message) {
    	long currentTime = System.currentTimeMillis();
    	long difference = currentTime-startTime;
    	float differenceInSeconds = ((float)difference) / 1000.0f;
    	String s = "" + Float.toString(differenceInSeconds) + "s total at " + message;
    	TVLog.i("ExecChrono " + this.name, s);
    }
}
