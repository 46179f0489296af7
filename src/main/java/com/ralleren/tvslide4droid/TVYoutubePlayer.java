package com.ralleren.tvslide4droid;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web view playing a YouTube video of a design.
 */
public class TVYoutubePlayer extends WebView
{
	private static final String TAG = "TVYoutubePlayer";

	public TVYoutubePlayer(Context context)
	{
		super(context);
	}

	/**
	 * Stops the video: the page is dropped.
	 */
	public void stop()
	{
		TVLog.i(TAG, "Stopping");
		stopLoading();
		loadUrl("about:blank");
	}
}
