/*
 * Plays one YouTube video in an iframe player. It uses TVIFrameYouTubePlayer when
 * TVPrefs.youTubeBrowser is 0 and TVGeckoIFrameYouTubePlayer otherwise. Each player gets the
 * element's volume and a listener that ends the page on a new thread when the video finishes.
 * createView sets exactly one of wvPlayer and gvPlayer. It must run before startView and stopView,
 * which drive whichever player was created.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

public class ELIFrameYouTubePlayer extends ELBase
{
	private static final String TAG = "ELIFrameYouTubePlayer";
	private String videoId = null;

	private TVIFrameYouTubePlayer wvPlayer = null;
	private TVGeckoIFrameYouTubePlayer gvPlayer = null;
	TVScriptEngine scriptEngine = new TVScriptEngine(null);
	TVCache cache;

	public ELIFrameYouTubePlayer(String rootPath, String path, String id, long duration, int level, String file)
	{
		super(rootPath, path, true);

		videoId = id;
		this.duration = duration;

		if (file != null)
			fileName = TVUtils.fixAndroidFilename(file);

		TVLog.i(TAG, "ID " + videoId + " file " + file + " name " + fileName);

		// Same per-video cache layout as the other players; e.g. id abc uses rootPath +
		// "cache/YTabc/".
		cache = new TVCache(rootPath + "cache/YT" + videoId + "/", TVPrefs.cacheTTL, TVPrefs.cacheUpdateDelay * 1000L);
	}

	@Override
	public String getInfo()
	{
		return "YouTube: " + scriptEngine.getVar("YouTubeTitle") + " (" + videoId + ")";
	}

	@Override
	public View createView(Context context)
	{
		// The preference is read when the view is created, so a later change affects only views
		// built afterwards.
		if (TVPrefs.youTubeBrowser == 0)
		{
			wvPlayer = new TVIFrameYouTubePlayer(context, scriptEngine, cache);
			elementView = wvPlayer;
			wvPlayer.setVolume(volume);

			wvPlayer.setTVVideoListener(new TVProgressListener() {
				@Override
				public void onFinished(int position) {
					TVLog.i(TAG, "Video finished: " + position);
					// Ending the page on its own thread keeps the listener from blocking on the
					// playlist.
					new Thread(new Runnable() {
						@Override
						public void run() {
							playList.pageEndCallback();
						}
					}).start();
				}

				@Override
				public void onProgress(float progress, long position) {
					TVLog.i(TAG, "Progress: " + progress + "/" + position);
				}
			});
		}
		else {
			gvPlayer = new TVGeckoIFrameYouTubePlayer(context, scriptEngine, cache);
			elementView = gvPlayer;
			gvPlayer.setVolume(volume);

			gvPlayer.setTVVideoListener(new TVProgressListener() {
				@Override
				public void onFinished(int position) {
					TVLog.i(TAG, "Video finished: " + position);
					new Thread(new Runnable() {
						@Override
						public void run() {
							playList.pageEndCallback();
						}
					}).start();
				}

				@Override
				public void onProgress(float progress, long position) {
					TVLog.i(TAG, "Progress: " + progress + "/" + position);
				}
			});
		}

		return elementView;
	}

	@Override
	public void startView()
	{
		super.startView();
		// A null wvPlayer means createView chose the Gecko player. Unlike the Exo player, this
		// player gets the bare id rather than a URL.
		if (wvPlayer != null)
			wvPlayer.play(videoId);
		else
			gvPlayer.play(videoId);
	}

	@Override
	public void stopView()
	{
		super.stopView();
		if (wvPlayer != null)
			wvPlayer.stop();
		else
			gvPlayer.stop();
	}

	@Override
	public String getStatus()
	{
		return "ELIFrameYouTubePlayer " + videoId;
	}
}
