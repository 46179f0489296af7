/*
 * Shows a web page in a TVGeckoView for a set duration. createView builds the view once, passing
 * it the script, the XML and the URL. startView waits for the page, scrolls it over the duration
 * and arms a one-shot timer, whose task calls the playlist's pageEndCallback when it fires.
 * loopView redraws the page and re-arms the timer. stopView cancels the timer and closes the view.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ELGeckoPage extends ELBase
{
	private final static String TAG = "ELGeckoPage";
	private Timer pageTimer = null;
	private String script = null;
	private final String url;
	private final String xmlFileName;
	private final String xmlContent;

	public ELGeckoPage(String path, String name, long duration, String url, String xmlFileName, String xmlContent)
	{
		super(path, name, true);

		this.url = url;
		this.duration = duration;
		this.xmlFileName = xmlFileName;
		this.xmlContent = xmlContent;
		TVLog.i(TAG, url + " duration " + this.duration);
	}

	public ELGeckoPage(String path, String name, long duration, String url)
	{
		this(path, name, duration, url, null, null);
	}

	public void setScript(String javascript)
	{
		TVLog.i(TAG, "Script: " + javascript);
		script = javascript;
	}

	/**
	 * Replaces any pending timer. A duration of 0 or less leaves no timer running, so no page end
	 * is signalled from here.
	 */
	public void setPageTimer(final long duration)
	{
		stopPageTimer();
		if (duration > 0) {
			TVLog.i(TAG, "Timer for " + name + ": " + Long.toString(duration));
			pageTimer = new Timer(name + " page timer");
			pageTimer.schedule(new myPageTimerTask(), duration);
		}
	}

	/**
	 * Only cancels the timer; the field keeps the cancelled Timer until setPageTimer overwrites
	 * it.
	 */
	public synchronized void stopPageTimer()
	{
		if (pageTimer != null) {
			pageTimer.cancel();
		}
	}

	@Override
	public View createView(Context context)
	{
		// The view is built only once; later calls return the existing view.
		if (elementView == null) {
			elementView = new TVGeckoView(context, playList.w, playList.h);
			((TVGeckoView) elementView).setScript(this, script);
			// Timed pages hide the progress display.
			if (duration > 0)
			 ((TVGeckoView) elementView).setShowProgress(false);
			((TVGeckoView) elementView).setXML(xmlFileName, xmlContent);
			((TVGeckoView) elementView).loadUrl(url);
		}

		return elementView;
	}

	@Override
	public void startView()
	{
		super.startView();
		if (elementView != null) {
			((TVGeckoView) elementView).waitForPage();
		 ((TVGeckoView) elementView).scrollPage(duration);
		}
		setPageTimer(duration);
	}

	@Override
	public boolean isFirstPageReady()
	{
		// The page counts as ready once the view exists and has finished loading; before
		// createView this returns false.
		if (elementView != null)
			return !((TVGeckoView) elementView).loading;
		return false;
	}

	@Override
	public boolean loopView()
	{
		TVLog.i(TAG, "loopView");
		if (elementView != null) {
			// The redraw is posted to the view's thread. Returning true tells the caller the loop
			// was handled here; without a view, the base class decides.
			elementView.post(new Runnable() {
				@Override
				public void run() {
					elementView.invalidate();
				}
			});
			setPageTimer(duration);
			return true;
		}
		return super.loopView();
	}

	@Override
	public void stopView()
	{
		stopPageTimer();
 	 ((TVGeckoView) elementView).close();
 	}

	/**
	 * Runs on the Timer's own thread and skips the callback when no playlist is set.
	 */
	class myPageTimerTask extends TimerTask
	{
		public void run()
		{
			if (playList != null)
				playList.pageEndCallback();
		}
	}
}
