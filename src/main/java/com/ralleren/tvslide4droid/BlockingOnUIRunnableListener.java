package com.ralleren.tvslide4droid;

/**
 * Work that BlockingOnUIRunnable runs on the UI thread.
 */
public interface BlockingOnUIRunnableListener
{
	void onRunOnUIThread();
}
