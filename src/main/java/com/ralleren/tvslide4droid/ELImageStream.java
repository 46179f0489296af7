/*
 * Shows an image that is downloaded again from a URL at a fixed interval. The constructor parses
 * the parameter into imageURL and sets refresh. startView starts the view empty on the UI thread,
 * then starts a Timer whose task downloads the image and sets it on the view. stopView and
 * removeView cancel that timer. startTimer and stopTimer are synchronized, so the timer field is
 * replaced under one lock.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ELImageStream extends ELBase
{
	private static final String TAG = "ELImageStream";

	// Mechanism.
	private Timer timer=null;
	/**
	 * Period in milliseconds between downloads, as used by Timer.schedule.
	 */
	private long refresh=1000;

	private String imageURL;

	// Private methods.
	private synchronized void stopTimer()
	{
		if (timer!=null)
		{
			// Cancel the timer.
			timer.cancel();
			// Cleared so a second stop does nothing, and so startTimer always builds a new Timer,
			// because a cancelled Timer accepts no more tasks.
			timer=null;
		}
	}

	private synchronized void startTimer()
	{
		// Stop any timer floating around.
		stopTimer();

		// Create a new timer.
		timer=new Timer("ELImageStream Timer");
		MyTimerTask task=new MyTimerTask();
		// The first run starts at once; with fixed-delay scheduling, a slow download pushes the
		// later runs back.
		timer.schedule(task,0,refresh);
	}

	private class MyTimerTask extends TimerTask
	{

		/**
		 * Set for the length of a run; a run that finds it already set logs a warning and skips.
		 */
		private boolean inTimerTask=false;

		@Override
		public void run()
		{
			if (!inTimerTask)
			{
				inTimerTask=true;

				// elementView is read on every run, so once removeView has cleared it, each run
				// does nothing.
				final TVImageView iView=(TVImageView)elementView;
				if (iView!=null)
				{
					TVLog.i(TAG,"Loading image");
					final Bitmap bmp=TVUtils.downloadBitmap(imageURL);
					if (bmp!=null)
					{
						TVLog.i(TAG,"Displaying image");
					    new BlockingOnUIRunnable(TVPrefs.mainActivity,
						new BlockingOnUIRunnableListener() {

							@Override
							public void onRunOnUIThread()
							{
								iView.setImageBitmap(bmp);
							}
							}).startOnUiAndWait();
							
						TVLog.i(TAG,"Done: Success");
					}
					else
					{
						TVLog.i(TAG,"Done: Failed to load image");
					}
				}

				inTimerTask=false;
			}
			else
			{
				TVLog.w(TAG,"Done: Skipping image");
			}
		}
	}

	ELImageStream(String parent_dir, String parameter,long duration,long refresh, String MD5)
	{
		super(parent_dir,parameter,true);

		// Parse the parameter into the image URL.
		imageURL=TVStringParser.staticParseString(parameter,0,0,0,null);
		this.duration=duration;
		// 1000 by default.
		this.refresh=(refresh==0) ? 1000:refresh;

		this.MD5=MD5;
	}

	@Override
	@SuppressWarnings("unused")
	public TVImageView getView()
	{
		return (TVImageView)elementView;
	}

	@Override
	public boolean prepareView(TVPlayList playList)
	{
		super.prepareView(playList);
		return true;
	}

	@Override
	public View createView(Context context)
	{
		elementView=new TVImageView(context,playList,this);

		((TVImageView)elementView).setAdjustViewBounds(false);
		((TVImageView)elementView).setScaleType(ImageView.ScaleType.FIT_XY);

		return elementView;
	}

	@Override
	public void stopView()
	{
		// Stop the refresh.
		stopTimer();
	}

	@Override
	public void removeView()
	{
		// Stop the refresh.
		stopTimer();

		elementView=null;
	}
	
	@Override
	public void startView()
	{
		super.startView();

		final TVImageView iView=(TVImageView)elementView;
		// With no view, no timer is started.
		if (iView!=null)
		{
			// Start on UI thread.
			new BlockingOnUIRunnable(TVPrefs.mainActivity,
					new BlockingOnUIRunnableListener() {
			
				@Override
				public void onRunOnUIThread()
				{
					// The view starts with no bitmap; the first image comes from the timer's
					// immediate first run.
					iView.startView(null);
				}
			}
			).startOnUiAndWait();

			// Start the refresh.
			startTimer();
		}
	}
}
