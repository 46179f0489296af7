package com.ralleren.tvslide4droid;

import android.app.Activity;
import android.os.Looper;

/**
 * Runs the listener's onRunOnUIThread on the UI thread of the activity and waits until it has
 * run. Called on the UI thread, it runs the work directly.
 */
public class BlockingOnUIRunnable
{
	private static final String TAG = "BlockingOnUIRunnable";

	private final Activity activity;
	private final BlockingOnUIRunnableListener listener;
	private final Object lock = new Object();
	private boolean done = false;

	/**
	 * UI work given as a run() method.
	 */
	public interface Runnable extends BlockingOnUIRunnableListener
	{
		void run();

		@Override
		default void onRunOnUIThread()
		{
			run();
		}
	}

	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Returns false once the work has run, true when the waiting thread was interrupted before
	 * (the work may then still run later). The interrupt flag of the thread is kept set.
	 */
	public boolean startOnUiAndWait()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			listener.onRunOnUIThread();
			return false;
		}

		synchronized (lock)
		{
			done = false;
		}
		activity.runOnUiThread(new java.lang.Runnable() {
			@Override
			public void run() {
				try {
					listener.onRunOnUIThread();
				} finally {
					// The waiting thread is released even when the work throws
					synchronized (lock) {
						done = true;
						lock.notifyAll();
					}
				}
			}
		});

		synchronized (lock)
		{
			while (!done)
			{
				try {
					lock.wait();
				} catch (InterruptedException e) {
					TVLog.w(TAG, "Interrupted while waiting for the UI thread");
					Thread.currentThread().interrupt();
					return true;
				}
			}
		}
		return false;
	}
}
