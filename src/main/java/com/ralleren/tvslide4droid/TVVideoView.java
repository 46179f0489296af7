/*
 * A VideoView that plays one playlist video item at the playlist's size, or the real display size
 * when there is no playlist, and tells the playlist when the item is over. startView stops any
 * current playback, marks the view open, then sets the source on the UI thread and waits for that
 * to finish. When the player is prepared, it logs the tracks, remembers the first subtitle track,
 * starts playback and may start a page timer. Completion, error and the timer all end in stopView,
 * which cancels the timer, stops playback through stopVideo and runs the playlist's
 * pageEndCallback on a new thread. The closed flag records whether there is playback left to stop.
 */
package com.ralleren.tvslide4droid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class TVVideoView extends VideoView {
	private final String TAG = "TVVideoView";
	private ELVideo element;
	/**
	 * True means there is nothing to stop; stopVideo calls stopPlayback only while this is false.
	 */
	private Boolean closed = true;
	private final Object closedLock = new Object();
	/**
	 * Created by setPageTimer and cancelled in stopView; a new Timer is made for each timed item.
	 */
	private Timer pageTimer = null;
	private TVPlayList list;
	
	/**
	 * Index into the track info array of the first timed-text track, or -1 when there is none; it
	 * is set together with mPlayer in onPrepared and read by displaySubtitles.
	 */
	int subselected = -1;
	MediaPlayer mPlayer = null;
	
	// Class construction / initialisation

	public TVVideoView(Context context, TVPlayList ie, ELVideo el) {
    	super(context);
    	element = el;
    	list = ie;
    	init();
    }   
	
	public TVVideoView(Context context) {
        this(context, null, null);
    }	
	
	public TVVideoView(Context context, AttributeSet attrs, TVPlayList ie, ELVideo el) {
    	this(context, attrs, 0, ie, el);
    }
	
	public TVVideoView(Context context, AttributeSet attrs, 
    		int defStyle, TVPlayList ie, ELVideo el) {
    	super(context, attrs, defStyle);
    	element = el;
    	list = ie;
    	init();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the view always claims a fixed size: the playlist's w
		// and h when there is a playlist, otherwise the real display size.
		Point p = TVUtils.getRealDisplaySize();
		int w = p.x;
		int h = p.y;
		if (list != null) {
			w = list.w;
			h = list.h;
		}
	    setMeasuredDimension(w, h);
	}
	
	@SuppressLint("NewApi")
	public void displaySubtitles() {
		// Does nothing until onPrepared has found a subtitle track, because onPrepared resets both
		// fields for each new source.
		if (subselected >= 0 && mPlayer != null) {
			TVLog.i(TAG, "Selecting subtitle track (or die trying)");
			try {
				// Throwable is caught, so a failure here, including an API the device lacks, is
				// only logged.
				mPlayer.selectTrack(subselected);
			} catch (Throwable t) {
				TVLog.e(TAG, t.toString());
			}			
		}
	}
	
	public void init(){
        TVBaseLayout.LayoutParams Params = 
        		new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.WRAP_CONTENT, TVBaseLayout.LayoutParams.WRAP_CONTENT);
        
        // Aligning to all four parent edges and centring stretches the view over the whole parent.
        Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        Params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(Params);
        
        setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				TVLog.i(TAG, "Video Finished.");
				// closed is set before stopView, so stopVideo does not call stopPlayback on a
				// player that has already finished.
				closed = true;
				stopView();
            }
        	// If the video is fully played, the callback is called so we can run the next item
            // Note - the callback will happen some time after this listener is fired off
		});
        
        setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				TVLog.e(TAG, "Error playing video.");
				TVLog.i(TAG, "Video Finished.");
				closed = true;
				stopView();
	            // Returning true marks the error as handled, so MediaPlayer does not also call the
	            // completion listener, and stopView runs only once.
	            return true;
			}
        	// If there is an error, call the callback so we can run the next item
            // Note - the callback will happen some time after this listener is fired off
		});
        
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {  
            @SuppressLint("NewApi")
			public void onPrepared(MediaPlayer mplayer) {  
    	        TVLog.i(TAG, "Video ready, starting playback.");
    	        subselected = -1;
    	        mPlayer = null;
    	        if (Build.VERSION.SDK_INT >= 16) {
    				// Starts as an empty array, so the loop is skipped if getTrackInfo throws.
    				MediaPlayer.TrackInfo[] tinfo = new MediaPlayer.TrackInfo[0];
    				try {
    					tinfo = mplayer.getTrackInfo();
    				} catch (Throwable t) {}
    				for (int i = 0; i < tinfo.length; i ++) {
    					String s = "Track " + i + ": ";
    					switch (tinfo[i].getTrackType()) {
    					case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
    						s += "Audio";
    						MediaFormat f = null;
							// getFormat needs API 19; on older devices the track is logged as
							// having no format info.
							if (Build.VERSION.SDK_INT >= 19) {
								f = tinfo[i].getFormat();
							}
    						if (f != null) {
    						} else {
    							s += " - cannot retrieve format info.";
    						}
    						break;
    					case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
    						s += "Subtitles";
    						// Only the first subtitle track is kept. For example, with tracks
    						// 0=video, 1=subtitles and 2=subtitles, subselected becomes 1.
    						if (subselected < 0) {
    							subselected = i;
    							mPlayer = mplayer;
    						}
    						f = null;
							if (Build.VERSION.SDK_INT >= 19) {
								f = tinfo[i].getFormat();
							}
    						if (f != null) {
    							if (f.containsKey(MediaFormat.KEY_LANGUAGE))
    								s += " Language=" + f.getString(MediaFormat.KEY_LANGUAGE);
    							if (f.containsKey(MediaFormat.KEY_IS_DEFAULT))
    								s += " Default=" + f.getInteger(MediaFormat.KEY_IS_DEFAULT);
    							if (f.containsKey(MediaFormat.KEY_IS_AUTOSELECT))
    								s += " Autoselect=" + f.getInteger(MediaFormat.KEY_IS_AUTOSELECT);
    							if (f.containsKey(MediaFormat.KEY_IS_FORCED_SUBTITLE))
    								s += " Forced=" + f.getInteger(MediaFormat.KEY_IS_FORCED_SUBTITLE);
    						} else {
    							s += " - cannot retrieve format info.";
    						}
    						break;
    					case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN:
    						s += "Unknown";
    						f = null;
							if (Build.VERSION.SDK_INT >= 19) {
								f = tinfo[i].getFormat();
							}
    						if (f != null) {
    						} else {
    							s += " - cannot retrieve format info.";
    						}
    						break;
    					case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
    						s += "Video";
    						f = null;
							if (Build.VERSION.SDK_INT >= 19) {
								f = tinfo[i].getFormat();
							}
    						if (f != null) {
    							s += " mi:" + f.toString();
    							if (f.containsKey("width"))				s += " w=" + f.getInteger("width");
    							if (f.containsKey("height"))			s += " h=" + f.getInteger("height");
								if (f.containsKey("max-width"))			s += " mw=" + f.getInteger("max-width");
								if (f.containsKey("max-height"))		s += " mh=" + f.getInteger("max-height");
    						} else {
    							s += " - cannot retrieve format info.";
    						}    						
    						break;
    					}
    					TVLog.i(TAG, s);
    				}
    	        }
            	// Marks the player as running, so a later stopVideo will call stopPlayback.
            	closed = false;
            	if (Build.VERSION.SDK_INT >= 16) {
	            	try {
		        		// Just incase we're running on a device that *is* SDK16, but the class
		        		// android.media.MediaPlayer doesn't have the 'setVideoScalingMode' method.
		        		// Cop-out and just catch exceptions...
	    				mplayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
	    			} catch (Throwable t) {
	    			}
	        	}
            	mplayer.start();  
            	// Long.MAX_VALUE means the item has no time limit and ends only on completion or
            	// error.
            	if (element.duration != Long.MAX_VALUE) setPageTimer(element.duration);
            	if (list != null) {
            		// Makes the surface buffer match the playlist size, and requestLayout measures
            		// the view again through onMeasure.
            		getHolder().setFixedSize(list.w, list.h);
	            	requestLayout();
	            	invalidate();
            	}
            }  
		}); 
        
	}
	
	public void setPageTimer(long time) {
		// A zero or negative time, or a missing element, starts no timer.
		if (time >  0 && element != null) {
			TVLog.i(TAG, "Timer for " + element.name + ": " + Long.toString(time));
			pageTimer = new Timer(element.name + " page timer");
			pageTimer.schedule(new myPageTimerTask(), time);
		}
	}
	
	public void startView(final String base, final String file) {
		// Stops the previous source before closed is set to false; otherwise stopVideo would skip
		// stopPlayback.
		stopVideo();
		synchronized(closedLock) {
			closed = false;
		}
		// The video source is set on the main activity's UI thread, and the caller blocks until
		// that has run.
		BlockingOnUIRunnable b = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener(){
			public void onRunOnUIThread() {
		        if (element instanceof ELVideoStream) {
			        // This element is configured to receive a streamed URI.
		        	try {
			        	// java.net.URI is used only to check the syntax. If parsing fails, the
			        	// code logs it and plays base + file as a local path.
			        	URI u = (new URI(file));
			        	setVideoURI(Uri.parse(file));
			        	TVLog.i(TAG, "Playing " + file + " (URI " + u.toString() + ") as stream.");
		        	} catch (Exception e) {
		    			// uri syntax error
		        		TVLog.i(TAG, "Error " + e.toString() + " on URL: " + file + ", trying as file.");
		        		setVideoPath(base + file);
		    		} catch (Throwable e) {
		    			// couldn't run on this android version - ignore
		    		}
		        } else {
			        setVideoPath(base + file);
		        }
			}
		});
		b.startOnUiAndWait();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		TVLog.i(TAG, "Detached from window.");
		if (element != null) {
			// The element's view is removed only if it still refers to this view. The element
			// reference is then dropped.
			if (element.elementView == this) {
				element.removeView();
			}
			element = null;
		}
		stopVideo();
	    super.onDetachedFromWindow(); 
	}
	
	public void stopVideo() {
		TVLog.i(TAG, "stopStream called");
		// The lock is held across the blocking UI call, so a concurrent startView cannot set
		// closed to false until the stop has finished.
		synchronized (closedLock) {
			if (closed == false) {
				final TVVideoView view = this;
				BlockingOnUIRunnable b = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener(){
					public void onRunOnUIThread() {
						view.stopPlayback();
					}
				});
				b.startOnUiAndWait();
			}
			// Set whether or not playback was running, so repeated calls do nothing more.
			closed = true;
			TVLog.i(TAG, "Video stopped.");
		}
	}
	
	public void stopView() {
		// The timer is cancelled first, so it cannot fire stopView again after completion or an
		// error.
		if (pageTimer != null) pageTimer.cancel();
		stopVideo();
		if (list != null) {		
			TVLog.i(TAG, "VideoView calling pageEnd");
			Runnable r = new Runnable() { public void run() { list.pageEndCallback();} };
			// The callback runs on its own thread, so the calling listener or timer thread is not
			// held up while the playlist moves to the next item.
			new Thread(r).start();
		} else {
			TVLog.i(TAG, "Video had no PlayList, couldn't callback");
		}
	}	
	
	/**
	 * Runs on the Timer's own thread when the item's duration is up and ends the page the same way
	 * completion does.
	 */
	class myPageTimerTask extends TimerTask {
		public void run() {
			stopView();
		}		
	}
}
