/*
 * Plays one video URI full-screen on a SurfaceView, using ExoPlayer or Android's MediaPlayer
 * depending on the preferences and the URI. playVideo registers a surface callback, builds the
 * chosen player through a blocking UI-thread runnable, and then starts an optional timer that cuts
 * playback after the given duration. The surfaceReady and prepared flags decide whether the
 * surface callback or the player setup attaches the surface and starts playback, whichever comes
 * second. End of media, player errors and the timer all call stopVideo and then endVideo.
 * Detaching the view only calls stopVideo.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A transparent SurfaceView that fills its parent and owns at most one ExoPlayer or MediaPlayer
 * between stopVideo calls.
 */
public class TVExoPlayer extends SurfaceView {
    private static final String TAG = "TVExoPlayer";
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final int RENDERER_COUNT = 2;

    private Context context = null;
    private SimpleExoPlayer exoPlayer = null;
    private MediaPlayer mediaPlayer = null;
    private Timer pageTimer = null;
    private TVExoListener tvExoListener = null;
    private ELBase element;
    /**
     * True only when the surface was created before any player existed, so the player setup must
     * attach it. Set false again when the surface is destroyed.
     */
    private Boolean surfaceReady = false;
    /**
     * True once the surface has been handed to the current player and playback requested.
     * stopVideo resets it so the next player can attach.
     */
    private Boolean prepared = false;
    private String aUri = "";
    /**
     * Guards endVideo so the element and listener are notified once per playVideo call, even if
     * the timer and a player callback both end the video.
     */
    boolean finished = false;

    public TVExoPlayer(Context pContext, ELBase pelVideo) {
        super(pContext);

        context = pContext;
        // Takes up all the space
        TVBaseLayout.LayoutParams lParams = new TVBaseLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        // Aligning all four parent edges, together with FILL_PARENT, makes the view cover the
        // whole RelativeLayout-style parent.
        lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        setLayoutParams(lParams);

        getHolder().setFormat(PixelFormat.RGBA_8888);
        // Fully transparent background, alpha 0.
        setBackgroundColor(Color.argb(0, 0, 0, 0));
	    element = pelVideo;
    }

    public TVExoPlayer(Context pContext) {
        this(pContext, null);
    }

    public void setTVExoListener(TVExoListener listener) {
        tvExoListener = listener;
    }

    /**
     * Synchronized because it can be reached from the timer thread and from player callbacks at
     * once. The listener always receives false, even when playback ended through an error.
     */
    synchronized private void endVideo() {
        if (!finished) {
            if (element != null) {
                element.finished();
            }
            if (tvExoListener != null) {
                tvExoListener.onFinished(false);
            }
            finished = true;
        }

    }
    @SuppressWarnings("deprecation")
    public boolean playVideo(String sUri, long duration) {
	    // Kept only so callbacks and the timer task can log which URI they belong to.
	    aUri = sUri;
        final Uri uri = Uri.parse(sUri);
        SurfaceHolder holder = getHolder();
        // The surface may already exist or be created later. Whichever of this callback or the
        // player setup runs second performs the attach.
        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                TVLog.i(TAG, "surfaceCreated start");
                synchronized (surfaceReady) {
                    // A player already exists but has no surface yet, so attach it here. Otherwise
                    // only record that the surface is ready.
                    if (mediaPlayer != null) {
                        if (!prepared) {
                            mediaPlayer.setSurface(holder.getSurface());
                            mediaPlayer.prepareAsync();
                            prepared = true;
                        }
                    } else if (exoPlayer != null) {
                        if (!prepared) {
                            exoPlayer.setVideoSurfaceHolder(holder);
                            exoPlayer.setPlayWhenReady(true);
                            prepared = true;
                        }
                    } else {
                        surfaceReady = true;
                    }
                }
                TVLog.i(TAG, "surfaceCreated end");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                TVLog.i(TAG, "surfaceDestroyed start");
                synchronized (surfaceReady) {
                    // prepared is left as is. A player created after this point will not attach
                    // until surfaceCreated fires again.
                    surfaceReady = false;
                }
                TVLog.i(TAG, "surfaceDestroyed end");
            }
        });
        // Reset before a player exists, so this playback can report its end even if an earlier one
        // already did.
        finished = false;

        if(TVPrefs.USE_EXOPLAYER && (TVPrefs.ONLY_EXOPLAYER || !sUri.contains("://") || sUri.contains("file://"))) {

            final SurfaceHolder finalHolder = holder;

            // Use ExoPlayer for local files, or for every URI if TVPrefs.ONLY_EXOPLAYER
            BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity,
                new BlockingOnUIRunnableListener() {

                    @Override
                    public void onRunOnUIThread() {
                        TVLog.i(TAG, "ExoPlayer: " + String.valueOf(uri));

                        // The no-argument Handler binds to the looper of the thread running this
                        // listener. The track selector posts its events there.
                        Handler mainHandler = new Handler();
                        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                        TrackSelection.Factory videoTrackSelectionFactory =
                                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
                        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                                new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);

                        LoadControl loadControl = new DefaultLoadControl();

                        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);

                        exoPlayer.addListener(new ExoPlayer.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, Object manifest) {}

                            @Override
                            public void onLoadingChanged(boolean isLoading) {}

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady,
                                                             int playbackState) {
                                switch (playbackState) {
                                    case ExoPlayer.STATE_BUFFERING:
                                        TVLog.i(TAG, aUri + " playbackState = BUFFERING");
                                        break;
                                    case ExoPlayer.STATE_READY:
                                        TVLog.i(TAG, aUri + " playbackState = READY");
                                        break;
                                    // Playback reached the end: the player is released first, then
                                    // the slide is told the video finished.
                                    case ExoPlayer.STATE_ENDED:
                                        TVLog.i(TAG, aUri + " playbackState = ENDED");
                                        stopVideo();
                                        endVideo();
                                        break;
                                    case ExoPlayer.STATE_IDLE:
                                        TVLog.i(TAG, aUri + " playbackState = IDLE");
                                        break;
                                    default:
                                        TVLog.w(TAG, aUri + " playbackState = UNKNOWN");
                                        break;
                                }
                            }
                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                TVLog.i(TAG, aUri + " playbackState = ERROR");
                                stopVideo();
                                endVideo();
                            }
                            @Override
                            public void onPositionDiscontinuity() {}
                        });

                        // Remote URIs are fetched with a desktop user agent. The two null
                        // arguments register no handler or listener for load events.
                        MediaSource mediaSource = new ExtractorMediaSource(uri,
                            new DefaultDataSourceFactory(context,
                                    TVUtils.getDesktopUserAgent()),
                                new DefaultExtractorsFactory(), null, null);

                        TVLog.i(TAG, "Playback of " + uri.toString()
                                + " host: " + uri.getHost()
                                + " port: " + uri.getPort());

                        // Preparing starts loading before a surface exists. Frames only play once
                        // the holder is set and playWhenReady is true.
                        exoPlayer.prepare(mediaSource);
                        TVLog.i(TAG, "synchronized surfaceReady start");
                        synchronized (surfaceReady) {
                            // Only attach if surfaceCreated already ran with no player present.
                            // Otherwise that callback attaches the surface when it fires.
                            if (surfaceReady && !prepared) {
                                TVLog.i(TAG, "surface is ready");
                                exoPlayer.setVideoSurfaceHolder(finalHolder);
                                exoPlayer.setPlayWhenReady(true);
                                prepared = true;
                            }
                        }
                        TVLog.i(TAG, "synchronized surfaceReady end");
                    }});
            actionRunnable.startOnUiAndWait();
        } else {
            // Use Android MediaPlayer
            BlockingOnUIRunnable actionRunnable = new BlockingOnUIRunnable(TVPrefs.mainActivity,
                new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    TVLog.i(TAG, "Mediaplayer: " + String.valueOf(uri));
                    mediaPlayer = new MediaPlayer();
		            // prepareAsync returns at once; playback starts here when preparation
		            // completes.
		            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			            @Override
			            public void onPrepared(MediaPlayer mp) {
				            mp.start();
			            }
		            });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopVideo();
	                        endVideo();
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            stopVideo();
	                        endVideo();
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            return true;
                        }
                    });

                    // setDataSource can throw for unreadable or unsupported URIs. The catch below
                    // treats that like a playback error.
                    try {
                        mediaPlayer.setDataSource(context, uri);
	                    TVLog.i(TAG, "synchronized surfaceReady start");
		                synchronized (surfaceReady) {
			                if (surfaceReady && !prepared) {
                                // holder is the effectively final local from playVideo, the same
                                // holder the surface callback was registered on.
                                mediaPlayer.setSurface(holder.getSurface());
				                mediaPlayer.prepareAsync();
				                prepared = true;
			                }
		                }
	                    TVLog.i(TAG, "synchronized surfaceReady end");
                    } catch (Exception e) {
                        TVLog.i(TAG, "Error opening data source: " + e.toString());
                        // Ended as on a playback error, so the slide goes on.
                        stopVideo();
                        endVideo();
                    }

            }});
            actionRunnable.startOnUiAndWait();
        }
        // The timer is set after either player path, including when opening the data source
        // failed.
        setPageTimer(duration);
        return true;
    }

    /**
     * Synchronized with endVideo and callable repeatedly. Each step checks for null, so a second
     * call only clears the timer field and prepared.
     */
    synchronized public boolean stopVideo() {
        TVLog.i(TAG, "stopVideo " + aUri);
        if (pageTimer != null) {
            // Cancelled first so the timer cannot fire after the player is gone and end a later
            // playback.
            pageTimer.cancel();
            pageTimer = null;
        }
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer.setVideoSurfaceHolder(null);
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
	        mediaPlayer.release();
            mediaPlayer = null;
        }
        // Lets the next player created by playVideo attach the surface again.
        prepared = false;
        return true;
    }


    public void setPageTimer(long duration) {
        // duration is a delay in milliseconds. Zero, negative or Long.MAX_VALUE means no timer,
        // and the video plays until its media ends. Example: 15000 stops and ends the video after
        // 15 seconds.
        if (duration > 0 && duration != Long.MAX_VALUE) {
            TVLog.i(TAG, "Timer for " + aUri + ": " + duration);
            // java.util.Timer runs the task on its own background thread, not the UI thread.
            pageTimer = new Timer("TVExoPlayer page timer");
            pageTimer.schedule(new myPageTimerTask(), duration);
        }
    }

    class myPageTimerTask extends TimerTask {

        public myPageTimerTask() {}

        /**
         * Runs on the timer thread. It ends the slide exactly like reaching the end of the media.
         */
        public void run() {
            TVLog.i(TAG, "Timer triggered for " + aUri);
            stopVideo();
	        endVideo();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        TVLog.i(TAG, "Detached from window.");
        // Releases the player when the view leaves the window without calling endVideo, so no
        // finished notification is sent.
        stopVideo();
        super.onDetachedFromWindow();
    }

    /**
     * Notified through endVideo when a video stops by end, error or timer. err is always false
     * from this class.
     */
    public interface TVExoListener {
        void onFinished(boolean err);
    }
}
