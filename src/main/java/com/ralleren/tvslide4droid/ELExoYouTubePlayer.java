/*
 * Plays one YouTube video through a TVExoYouTubePlayer view. The constructor sets up a per-video
 * cache. createView builds the player and wires its finish event to the playlist. startView and
 * stopView then start and stop playback on the player created there, so createView must run before
 * either of them.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

public class ELExoYouTubePlayer extends ELBase
{
	private static final String TAG = "ELExoYouTubePlayer";
	private String videoId = null;

	private TVExoYouTubePlayer player = null;
	TVScriptEngine scriptEngine = new TVScriptEngine(null);
	TVCache cache;

	public ELExoYouTubePlayer(String rootPath, String path, String id, long duration, int level, String file)
	{
		super(rootPath, path, true);

		videoId = id;
		this.duration = duration;

		if (file != null)
			fileName = TVUtils.fixAndroidFilename(file);

		TVLog.i(TAG, "ID " + videoId + " file " + file + " name " + fileName);

		// Each video gets its own cache folder; e.g. id abc uses rootPath + "cache/YTabc/".
		// cacheUpdateDelay is multiplied by 1000 to get milliseconds.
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
		player = new TVExoYouTubePlayer(context, scriptEngine, cache);
		elementView = player;

		player.setTVVideoListener(new TVProgressListener() {
			@Override
			public void onFinished(int position) {
				TVLog.i(TAG, "Video finished: " + position);
				// pageEndCallback runs on a new thread, so the listener returns without waiting
				// for the playlist to advance.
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

		return elementView;
	}

	@Override
	public void startView()
	{
		super.startView();
		// The player is given a full watch URL built from the id.
		player.play("https://www.youtube.com/watch?v=" + videoId);
	}

	@Override
	public void stopView()
	{
		super.stopView();
		player.stop();
	}

	@Override
	public String getStatus()
	{
		return "TVYouTubeExoPlayer " + videoId;
	}
}
