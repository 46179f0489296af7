/*
 * Runs a dedicated thread with its own Looper and lets other threads post Runnables onto it,
 * optionally blocking until they finish. start returns only once run has created the Handler, so a
 * post right after createLooperThread reaches the queue. handlerSync serializes posting with
 * stopLooper, which waits for the queue to drain where the platform allows, quits the looper and
 * nulls the Handler; later posts are dropped without a message.
 */
package com.ralleren.tvslide4droid;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LooperThread extends Thread {
	private static final String TAG = "LooperThread";
	static final long looperTimerOut = 15000;

	public volatile Handler mHandler = null;
	private Looper mLooper = null;

	private final Object handlerSync = new Object();
	
	/**
	 * Written by the marker runnable on the looper thread and polled by the waiting caller, hence
	 * volatile.
	 */
	private volatile boolean ended;
	
    public void run() {
    	TVLog.i(TAG, "Run");
        Looper.prepare();
        mLooper = Looper.myLooper();

        mHandler = new Handler(mLooper) {
            public void handleMessage(Message msg) {
            	TVLog.i(TAG, "handleMessage");
            }
        };

        Looper.loop();
        TVLog.i(TAG, "run() has ended");
    }
    
	public void start() {
    	TVLog.i(TAG, "Start");
		super.start();
       	// Polls every millisecond until run has set mHandler, or stops early when
       	// TVUtils.threadSleep returns true.
       	while (mHandler == null && !TVUtils.threadSleep(1)) {}
    }
	
   	private void executeOnLooper(final Runnable execute, boolean wait) {
   		synchronized (handlerSync) {
   			if (mHandler != null) {
				ended = false;
				if (mHandler.post(execute)) {
					if (wait) {
						// The handler runs posts in order, so this marker sets ended only after
						// execute has run; the caller polls for up to looperTimerOut, 15000 ms,
						// before giving up with a warning.
						mHandler.post(new Runnable() {
	 	                    public void run() {
	 	                    	ended = true;
	 	                    }
	 	                });
						
		                long startTime = System.currentTimeMillis();
	                    while (ended == false) {
		           			if (TVUtils.threadSleep(1) || System.currentTimeMillis() - startTime > looperTimerOut) {
		           				TVLog.w(TAG, "executeOnLooper stuck, breaking");
		           				break;
		           			}
	                    }
					}
				} else {
					TVLog.w(TAG, "Failed " + execute.toString());
				}
			}
   		}
    }
   	
	public synchronized void executeAndWait(final Runnable execute) {
		executeOnLooper(execute, true);
    }
	public synchronized void execute(final Runnable execute) {
		executeOnLooper(execute, false);
    }
	
	public synchronized void stopLooper() {
   		synchronized (handlerSync) {
   			if (mHandler != null) {
   				TVLog.i(TAG, "Stopping looperthread " + getName());
				long startTime = System.currentTimeMillis();
				// On older versions the idle wait is skipped, and quitSafely alone lets messages
				// that are already due run first.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		// Avoid waiting if not M or higher since only from there getQueue().isIdle() is available
					while (mLooper.getQueue().isIdle() == false) {
						TVLog.w(TAG, "Waiting for queue to be idle");
	           			if (TVUtils.threadSleep(1) || System.currentTimeMillis() - startTime > looperTimerOut) {
	           				TVLog.w(TAG, "stopLooper stuck, breaking");
	           				break;
	           			}
					}
				}
				mLooper.quitSafely();
				mHandler = null;
				TVLog.i(TAG, "Looperthread stopped");
   			}
   		}
	}
	
	public static LooperThread createLooperThread(String name) {
		TVLog.i(TAG, "Creating looperthread " + name);
		LooperThread t = new LooperThread();
		t.setName(name + " (LT)");
		t.start();
		return t;
	}
	
}
