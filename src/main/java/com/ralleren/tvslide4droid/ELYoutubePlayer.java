/*
 * Plays one YouTube video, given by its id, as a playlist element inside a YouTubePlayerFragment
 * hosted in the element's own TVLayout. createView has to run before startView, because startView
 * adds the fragment to the container found by elementView's id and then initializes the player.
 * Once initialized, the player runs chromeless and resumes itself whenever it pauses or stops. An
 * error, the end of the video or playlist, or a failed initialization goes through stopVideo to
 * tell the playlist the page is over. stopView clears the player and fragment fields, then
 * releases and removes them on the UI thread.
 */
package com.ralleren.tvslide4droid;

import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class ELYoutubePlayer extends ELBase {
	private final static String TAG = "ELYoutubePlayer";
	
	private YouTubePlayerFragment youTubePlayerFragment = null;
	/**
	 * Set only at the end of a successful initialization and cleared by stopView; getStatus adds
	 * playback times only while it is non-null.
	 */
	private YouTubePlayer player = null;
	private String videoId = null;
	
	public ELYoutubePlayer(String videoUrl, String name, String videoId, long delay, int drift, String fileName) {
		super(videoUrl, name, true);
		
		// The delay argument is stored as the duration field inherited from ELBase.
		this.duration = delay;
		this.videoId = videoId;
		
		// Builds a watch URL from videoId and hands it to TVUtils.extractYouTube together with the
		// main activity.
		TVUtils.extractYouTube(TVPrefs.mainActivity, "http://www.youtube.com/watch?v=" + videoId);

		// With a null fileName the inherited value is kept; otherwise it is passed through
		// TVUtils.fixAndroidFilename.
		if (fileName != null) {
			this.fileName = TVUtils.fixAndroidFilename(fileName);
		}
		
		TVLog.i(TAG, this.videoId + " - " + this.fileName);
	}

	@Override
	public View createView(Context context) {
		elementView = new TVLayout(context, null);
		elementView.setContentDescription("YT: " + videoId + " - " + fileName);
		// startView adds the player fragment to the container with this id, so it relies on this
		// view having been created with it.
		elementView.setId(666);
		return elementView;
	}
	
	@Override
	public void startView() {
		super.startView();
		
		TVLog.i(TAG, "startView " + name);
        
        //create the fragment and inject it to activity  
		youTubePlayerFragment = YouTubePlayerFragment.newInstance();  
		if (youTubePlayerFragment != null) {
			TVLog.i(TAG, "Fragment player created, adding to view");
			FragmentTransaction transaction = TVPrefs.mainActivity.getFragmentManager().beginTransaction(); 
			// The fragment is added by container id and the transaction is committed, not executed
			// at once; initialize is then called on the same fragment.
			transaction.add(elementView.getId(), youTubePlayerFragment);
	        transaction.commit();
	        
			TVLog.i(TAG, "Initializing");
			youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restoredState) {
					TVLog.i(TAG, "Initialization finished, playing");
					// Chromeless style shows the video without player controls.
					youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
					
					youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
						private String TAG = "ELYoutubePlayer/PlaybackEventListener";
						
						@Override
						public void onStopped() {
							TVLog.i(TAG, "onStopped");
							// A stop or pause restarts playback at once, so the video keeps
							// running until it ends or fails.
							youTubePlayer.play();
						}
						
						@Override
						public void onSeekTo(int newPositionMillis) {
							TVLog.i(TAG, "onSeekTo");
						}
						
						@Override
						public void onPlaying() {
							TVLog.i(TAG, "onPlaying");
						}
						
						@Override
						public void onPaused() {
							TVLog.i(TAG, "onPaused");
							youTubePlayer.play();
						}
						
						@Override
						public void onBuffering(boolean isBuffering) {
							TVLog.i(TAG, "onBuffering " + (isBuffering ? "starting" : "finished"));
						}
					});
					
					youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
						private String TAG = "ELYoutubePlayer/PlayerStateChangeListener";
						
						@Override
						public void onLoading() {
							TVLog.i(TAG, "onLoading");
						}
						
						@Override
						public void onLoaded(String videoId) {
							TVLog.i(TAG, "onLoaded " + videoId);
						}
						
						@Override
						public void onError(YouTubePlayer.ErrorReason errorReason) {
							TVLog.i(TAG, "onError");
							// An error ends the page the same way the video ending does.
							stopVideo();
						}
						
						@Override
						public void onVideoStarted() {
							int duration = youTubePlayer.getDurationMillis();
							// Only logged; this local duration shadows the element's field and
							// does not change it.
							TVLog.i(TAG, "onVideoStarted duration " + TVUtils.msToHHMMSSMS(duration));
						}
						
						@Override
						public void onVideoEnded() {
							TVLog.i(TAG, "onVideoEnded");
							stopVideo();
						}
						
						@Override
						public void onAdStarted() {
							TVLog.i(TAG, "onAdStarted");
						}
					});
					
					youTubePlayer.setPlaylistEventListener(new YouTubePlayer.PlaylistEventListener() {
						final String TAG = "ELYoutubePlayer/PlayListEventListener";
						
						@Override
						public void onPrevious() {
							TVLog.i(TAG, "onPrevious");
						}
						
						@Override
						public void onPlaylistEnded() {
							TVLog.i(TAG, "onVideoEnded");
							stopVideo();
						}
						
						@Override
						public void onNext() {
							TVLog.i(TAG, "onNext");
						}
					});
			
					youTubePlayer.loadVideo(videoId);
					
					// The player reaches the field only after its listeners are set and the video
					// is loading.
					player = youTubePlayer;
				}
				
				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
					TVLog.i(TAG, "Initialization failed");
					stopVideo();
				}
			});
		}
	}

	/**
	 * pageEndCallback runs on a new thread, so the player callback that triggered it returns
	 * without waiting for the playlist; with no playlist nothing happens.
	 */
	private synchronized void stopVideo() {
		if (playList != null) {  
			new Thread(new Runnable() {
		        public void run() {
		        	playList.pageEndCallback();
		        }
		    } ).start();
		}
	}

	@Override
	public void stopView() {
		super.stopView();
		
		TVLog.i(TAG, "stopView " + name);
		
		// Fields are cleared first, so getStatus and a repeated stopView see null, while release
		// and fragment removal run later on the UI thread with the captured references.
		final YouTubePlayer releasedPlayer = player;
		player = null;
		if (releasedPlayer != null) {
    		TVPrefs.mainActivity.runOnUiThread(new Runnable() {
        		public void run() {
        			releasedPlayer.release();
                };
            });
		}
		final YouTubePlayerFragment removedFragment = youTubePlayerFragment;
		youTubePlayerFragment = null;
		if (removedFragment != null) {
			TVPrefs.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					FragmentTransaction transaction = TVPrefs.mainActivity.getFragmentManager().beginTransaction();
					transaction.remove(removedFragment);
					transaction.commit();
				};
			});
		}
	}
	
	@Override
	public String getStatus() {
		// The status is one line ending in a newline; current and total times appear only while a
		// player is set.
		String s = "TVVLCYouTubePlayer " + videoId;
		if (player != null) {
			s += " " + TVUtils.msToHHMMSSMS(player.getCurrentTimeMillis()) + "/" + TVUtils.msToHHMMSSMS(player.getDurationMillis());
		}
		s += "\n";
		return s;
	}
}
