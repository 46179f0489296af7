/*
 * Plays one multi-stream element as a full-size video surface and tells its playlist when playback
 * ends. startView opens the view and starts playback. The finish callback, stopStream, stopView
 * and detaching from the window all set closed and stop the video. stopStream also runs the
 * playlist's pageEndCallback on a new thread. ProgressTask restarts the MediaPlayer when its
 * position has not moved between two runs.
 */
package com.ralleren.tvslide4droid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import com.ralleren.tvslide4droid.util.VideoUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class TVMultiStreamView extends TVSurfacePlayer  {
	private static final String TAG = "TVMultiStreamView";
	private static final boolean DISABLE_SUBTITLES = false;

	/**
	 * Stays true until startView runs. stopStream uses it to stop the video at most once, although
	 * the playlist callback runs on every call.
	 */
	private boolean closed = true;
	Timer progressTimer = new Timer("TVMultiStreamView Timer");
	private Context context;
	private TVPlayList list;
	private ELMultiStream element;

	public TVMultiStreamView(Context _context, TVPlayList llist, ELMultiStream _el, int _duration) {
		super(_context, _el, VideoUtils.getVideoAPI());

		// Stop the Amlogic subtitle service, except on MXQ Plus models
		if (!Build.MODEL.startsWith("MXQ Plus")) TVUtils.stopApplication("com.amlogic.SubTitleService");
		context = _context;
		element = _el;
		list = llist;
		this.init();
	}

	public TVMultiStreamView(Context _context) {
		this(_context,null,null,0);
	}

	public void init() {
		this.setLayoutParams(new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.MATCH_PARENT, TVBaseLayout.LayoutParams.MATCH_PARENT));
		setTVVideoListener(new TVProgressListener() {
			@Override
			public void onProgress(float progress, long duration) {
				// Copying element into a local means a detach that sets element to null between
				// the check and the call cannot cause a null dereference.
				ELMultiStream el = element;
				if (el != null) {
					el.onProgress(progress,duration);
				}
			}

			@Override
			public void onFinished(int exitStatus) {
				// An exitStatus of 1 is ignored; any other status ends the page through
				// stopStream.
				if (exitStatus != 1) {
					stopStream();
				}
			}
		});
	}

	public void startView(String name, String videoLocalFile, DRMParams drmParams) {
		TVLog.i(TAG,"startView for " + videoLocalFile);
		closed=false;
		playVideo(videoLocalFile,null,0,drmParams);
	}

	public void stopView() {
        closed=true;
		stopVideo();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (element != null) {
			// The element is unlinked only if it still points to this view, so a newer view
			// already attached to it is kept.
			if (element.elementView == this) {
				element.removeView();
			}
			element = null;
		}
		closed=true;
		stopVideo();
		progressTimer.cancel();
		super.onDetachedFromWindow();
	}

	public void stopStream() {
		if (!closed) {
			closed = true;
			stopVideo();
			TVLog.i(TAG, "Video stopped, view ready to be removed.");
		}
		if (list != null) {
			TVLog.i(TAG,"VideoView calling pageEnd");
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					list.pageEndCallback();
				}
			};
			// The callback runs on its own thread, so the caller, which may be the player's finish
			// callback, does not wait for the playlist to advance.
			Thread execThread = new Thread(runnable);
			execThread.start();
		} else {
			TVLog.i(TAG,"Video had no PlayList, couldn't callback");
		}
	}

	public void setClosed(boolean _closed) {
		closed = _closed;
	}

	public boolean isClosed() {
		return closed;
	}

	class ProgressTask extends TimerTask {
		private static final String TAG = "TVMultiStreamView/ProgressTask";
		MediaPlayer mp;
		int lastPosition = 0;

		public ProgressTask(MediaPlayer ampl) {
			mp = ampl;
		}

		@Override
		public void run() {
			try {
				if (mp.isPlaying()) {
					int curPosition = mp.getCurrentPosition();
					TVLog.i(TAG, "Pos: " + curPosition);
					// Equal positions on two runs count as a stall. Because lastPosition starts at
					// 0, a player still at position 0 on the first run is restarted too. A
					// cancelled java.util.Timer cannot schedule again, so no further checks run on
					// progressTimer after a restart or an error.
					if (curPosition == lastPosition) {
						TVLog.i(TAG, "Playback stalled, restarting");
						lastPosition = 0;
						progressTimer.cancel();
						mp.stop();
						mp.prepareAsync();
					} else {
						lastPosition = curPosition;
					}
				}
			} catch(Exception e) {
				progressTimer.cancel();
			}
		}
	}
}
