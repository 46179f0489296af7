/*
 * Plays one media URI at a time with ExoPlayer, rendering into this GL video surface and reporting
 * progress and completion to an optional listener and element. playVideo records the URI and
 * fallback duration, then startPlayback builds, configures and prepares the player on the main
 * activity's UI thread while holding playerSync. Playback stays paused and the view stays
 * invisible until the player reports READY; READY rescales the view, shows it, and then notifies
 * the element's playlist or calls startVideo. startVideo arms a one-shot page timer and presses
 * play. The timer, the ENDED state and player errors all go through stopVideo (release) and
 * endVideo (notify once).
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TVGLPlayer extends TVGLVideoProcessingSurfaceView {
    public String TAG = "TVGLPlayer";

    /**
     * Lock shared by startPlayback and stopVideo, so a stop waits for any start still running,
     * including its wait of up to 5 s for READY.
     */
    private final Object playerSync = new Object();

    private DRMParams drmParams = null;
    /**
     * Alias of this, used inside the anonymous Runnable and listener classes where a bare this
     * would refer to the inner object.
     */
    private final TVGLPlayer tvGLPlayer = this;
    private ExoPlayer exoPlayer = null;

    private final Context context;
    private final ELBase element;

    private long looperInstance = 0;
    /**
     * Guards replacement and shutdown of looperThread, which both startPlayback and stopPlayBack
     * touch.
     */
    private final Object looperSync = new Object();
    private LooperThread looperThread = null;

    private String mediaUri = null;
    /**
     * Fallback length in milliseconds for the page timer, used only when the player reports
     * C.TIME_UNSET as its duration.
     */
    private long duration = 0;
    /**
     * A float field starts at 0.0, so playback is silent unless setVolume is called before
     * startPlayback builds the player.
     */
    private float volume;

    private boolean keepVideoRatio = false;

    /**
     * Guard for endVideo so notification happens once per playVideo; it is reset only after a
     * successful startPlayback.
     */
    boolean finished = false;

    private Timer pageTimer = null;
    private boolean loop = false;
    private TVProgressListener tvVideoListener = null;

    SurfaceView subtitleSurface = null;
    TVLayout parent = null;

    /**
     * Runs method on the main activity's UI thread and blocks the caller until it returns. Player
     * creation, play, stop and release all go through here, so they happen on that one thread in
     * the order they are called.
     */
    private void executeOnLooper(String label, Runnable method) {
        String logTAG = TAG + "/executeOnLooper";
        // Wraps the label in quotes so it stands out in the start and finish log lines.
        label = "\"" + label + "\"";
        TVLog.i(logTAG, label + " is starting on UI thread");
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                method.run();
            }
        }).startOnUiAndWait();
        TVLog.i(logTAG, label + " has finished on UI thread");
    }

    public TVGLPlayer(Context context)
    {
        // No element and no DRM params, so READY calls startVideo directly and no DRM session
        // manager is ever built.
        this(context, null, null);
    }

    public TVGLPlayer(Context context, ELBase element, DRMParams drmParams)
    {

        // Passes the superclass a flag telling whether DRM params were supplied, together with a
        // fresh TVGLVideoProcessor that scaleViewToRatio later fetches back through the renderer
        // to set border sizes.
        super(context, (drmParams != null), new TVGLVideoProcessor(context));
        this.context = context;
        this.element = element;
        this.drmParams = drmParams;
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTVVideoListener(TVProgressListener listener)
    {
        this.tvVideoListener = listener;
    }

    /**
     * Arms a one-shot timer that ends the video after Timer_Tick milliseconds. A previous timer is
     * cancelled first, so only the latest call counts; for example, calling with 30000 and then
     * with 20000 ends playback 20 s after the second call.
     */
    public void setPageTimer(long Timer_Tick) {
        // Long.MAX_VALUE is treated as an undefined length, so no timer is armed and the end must
        // come from the player's ENDED state.
        if (Timer_Tick <= 0 || Timer_Tick == Long.MAX_VALUE) {
            // Timer is zero or negative (0) or really high (undefined)
            return;
        }

        TVLog.i(TAG, "Timer for " + mediaUri + ": " + Timer_Tick);
        if (pageTimer != null) {
            pageTimer.cancel();
        }
        // A new Timer is needed because a cancelled Timer cannot schedule again; its thread is
        // named after the current TAG.
        pageTimer = new Timer(TAG + " page timer");
        myPageTimerTask pageTimerTask = new myPageTimerTask();
        pageTimer.schedule(pageTimerTask, Timer_Tick);
    }


    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setKeepVideoRatio(boolean keepVideoRatio) {
        this.keepVideoRatio = keepVideoRatio;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // Always returns an empty immutable list.
        return Collections.emptyList();
    }

    /**
     * Builds and prepares a player for mediaUri unless one already exists. It returns true when a
     * player exists afterwards, including the already-playing case, and false when mediaUri is
     * null. Without a sync group it blocks until READY or 5 s, whichever comes first.
     */
    private boolean startPlayback() {
        TVLog.i(TAG, "startPlayback for " + mediaUri);
        synchronized (playerSync) {
            TVLog.i(TAG, "Checking if aUri is valid");

            // Applies the configured texture rotation before the player is created, using the
            // view's current size.
            rotateTexture();

            if (mediaUri != null) {
                TVLog.i(TAG, "Checking if not already playing");
                if (exoPlayer == null) {
                    TVLog.i(TAG, "Starting ExoPlayer version 2.19.1 (AT) on a GL surface");
                    // Reset here so the wait loop below blocks until the new player's READY
                    // callback, or the timeout, sets it again.
                    prepared = false;

                    // Any earlier looper thread is stopped before a new uniquely named one
                    // replaces it, so at most one is kept per view.
                    synchronized (looperSync) {
                        if (looperThread != null) {
                            looperThread.stopLooper();
                        }
                        looperThread = LooperThread.createLooperThread("Texture Player " + TVUtils.getUniqueString());
                    }
                    executeOnLooper("Initializing", new Runnable() {
                        @Override
                        public void run() {
                            exoPlayer = new ExoPlayer.Builder(context.getApplicationContext()).build();

                            exoPlayer.addListener(new Player.Listener() {

                                // Time of the previous READY event in milliseconds, kept per
                                // listener so repeated READY reports can be debounced.
                                long lastMediaReady = 0;

                                @Override
                                public void onIsLoadingChanged(boolean isLoading) {
                                }

                                @Override
                                public void onRepeatModeChanged(int repeatMode) {
                                    TVLog.i(TAG, "onRepeatModeChanged: " + repeatMode);
                                }

                                @Override
                                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                                    TVLog.i(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
                                }

                                @Override
                                public void onPlayerError(PlaybackException error) {
                                    TVLog.i(TAG, mediaUri + " playbackState = ERROR: " + error.toString());
                                    // stopVideo and endVideo are handed to a new thread, so this
                                    // callback does not itself wait on playerSync or on the
                                    // blocking UI-thread release inside stopPlayBack.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopVideo();
                                            endVideo();
                                        }
                                    }).start();
                                }

                                @Override
                                public void onTimelineChanged(Timeline timeline, int reason) {
                                }

                                @Override
                                public void onPlaybackStateChanged(int state) {

                                    switch (state) {

                                        case Player.STATE_ENDED:
                                            TVLog.i(TAG, mediaUri + " playbackState = ENDED");
                                            // Same hand-off as the error case. The page timer may
                                            // also end the video, and endVideo's finished flag
                                            // keeps the element and listener from being told
                                            // twice.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stopVideo();
                                                    endVideo();
                                                }
                                            }).start();
                                            break;

                                        case Player.STATE_IDLE:
                                            TVLog.i(TAG, mediaUri + " playbackState = IDLE");
                                            break;

                                        case Player.STATE_BUFFERING:
                                            TVLog.i(TAG, mediaUri + " playbackState = BUFFERING");
                                            break;

                                        case Player.STATE_READY:
                                            TVLog.i(TAG, mediaUri + " playbackState = READY");
                                            // Lets the wait loop in startPlayback exit.
                                            prepared = true;

                                            // The view stays hidden until now, so the first frame
                                            // appears already scaled to the video's shape.
                                            scaleViewToRatio();
                                            setAlpha(1);
                                            setVisibility(View.VISIBLE);

                                            long _mediaReady = System.currentTimeMillis();
                                            // Only a READY at least 100 ms after the previous one
                                            // starts playback. For example, READY at 1000 ms and
                                            // again at 1050 ms gives one start, and lastMediaReady
                                            // moves to 1050, so a burst every 50 ms stays
                                            // suppressed.
                                            if (_mediaReady - lastMediaReady > 100) {
                                                // Avoid spam of State Ready events

                                                if (element != null && element.playList != null) {
                                                    element.playList.mediaIsReady();
                                                } else {
                                                    startVideo();
                                                }
                                            }

                                            lastMediaReady = _mediaReady;

                                            break;
                                        default:
                                            TVLog.w(TAG, mediaUri + " playbackState = UNKNOWN");
                                            break;
                                    }
                                }

                                @Override
                                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                                    TVLog.i(TAG, "onPlaybackParametersChanged: " + playbackParameters);
                                }

                            });

                            // DRM
                            DefaultDrmSessionManager drmSessionManager = null;
                            // DRM setup runs only when params were supplied. Any failure is logged
                            // and leaves drmSessionManager null, so the source falls back to
                            // DRM_UNSUPPORTED and playback is still attempted.
                            if (drmParams != null) {
                                // Downloads the media URI as text and reads a protection header
                                // from it; the values parsed from it are only logged.
                                String _drmInfo = TVUtils.downloadTextFile(mediaUri);
                                if (_drmInfo != null) {
                                    String _header = TVUtils.getProtectionHeader(_drmInfo);
                                    TVLog.i(TAG, "Header encoded: " + _header);

                                    // The header is base64 decoded into UTF-16LE text. Anything
                                    // before the first '<' is cut away, so the XML reader starts
                                    // at a tag. When '<' is already first, or absent, the text is
                                    // left unchanged.
                                    String _dec = new String(Base64.decode(_header, Base64.DEFAULT), StandardCharsets.UTF_16LE);
                                    int wrt = _dec.indexOf("<");
                                    if (wrt > 0) {
                                        _dec = _dec.substring(wrt);
                                    }
                                    TVLog.i(TAG, "Header decoded: " + _dec);
                                    TVXMLReader wrmHeader = null;
                                    // A header that cannot be parsed is ignored and only skips the
                                    // log line below.
                                    try {
                                        wrmHeader = new TVXMLReader(_dec);
                                    } catch (Exception ignored) {
                                    }
                                    if (wrmHeader != null) {

                                        String KID = wrmHeader.getString("DATA", 0, "KID", null);

                                        TVLog.i(TAG, "KID: " + KID);
                                    }
                                }
                                try {
                                    DefaultDrmSessionManager result = null;
                                    // Asks for a license URL using a fixed host, the configured
                                    // license server, the media URI and the scheme name. A null
                                    // answer means no session manager is built.
                                    String drmAuthCode = TVUtils.drmRequest(
                                            "license-host.example",
                                            drmParams.licenseServer,
                                            mediaUri,
                                            TVUtils.getDrmName(drmParams.drmSchemeID)
                                    );
                                    if (drmAuthCode != null) {
                                        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
                                        // The returned string is the default license URL the
                                        // callback posts key requests to, over plain HTTP data
                                        // sources.
                                        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmAuthCode, httpDataSourceFactory);
                                        // The session manager is tied to the scheme UUID from
                                        // drmParams and uses the platform MediaDrm through
                                        // FrameworkMediaDrm.
                                        result = new DefaultDrmSessionManager.Builder()
                                                .setUuidAndExoMediaDrmProvider(
                                                        drmParams.drmSchemeID,
                                                        FrameworkMediaDrm.DEFAULT_PROVIDER
                                                )
                                                .build(drmCallback);
                                    }

                                    if (result != null) {
                                        drmSessionManager = result;
                                        TVLog.i(TAG, "Successfully createed DRM Session Manager");
                                    } else {
                                        TVLog.e(TAG, "Error creating DRM Session Manager, result is null");
                                    }

                                } catch (Exception ex) {
                                    TVLog.e(TAG, "DRM ERROR: " + ex.toString());
                                }
                            }

                            Uri uri = Uri.parse(mediaUri);

                            DefaultDataSourceFactory dataSourceFactory;

                            // Reads the media with a desktop browser user agent string.
                            dataSourceFactory = new DefaultDataSourceFactory(
                                    context,
                                    TVUtils.getDesktopUserAgent()
                            );

                            // Copied into a final local because drmSessionManager is reassigned
                            // above, and the lambda below may only capture effectively final
                            // variables.
                            final DefaultDrmSessionManager sessionManager = drmSessionManager;
                            final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                                    .Factory(dataSourceFactory)
                                    .setDrmSessionManagerProvider(item -> (sessionManager != null) ? sessionManager : DrmSessionManager.DRM_UNSUPPORTED)
                                    .createMediaSource(MediaItem.fromUri(mediaUri));

                            TVLog.i(TAG, "Playback of "
                                    + uri.toString()
                                    + " host: "
                                    + uri.getHost()
                                    + " port: "
                                    + uri.getPort()
                            );

                            // Hidden until READY, so nothing shows while the video buffers.
                            tvGLPlayer.setAlpha(0);
                            tvGLPlayer.setVisibility(View.INVISIBLE);
                            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            // The player prepares and buffers but does not advance. Only
                            // startVideo's play call starts playback, which lets a playlist hold
                            // several players ready and start them together.
                            exoPlayer.setPlayWhenReady(false);

                            exoPlayer.setMediaSource(mediaSource);

                            // The global mute setting overrides the per-video volume.
                            if (TVPrefs.muteVideos) {
                                exoPlayer.setVolume(0.0f);
                            } else {
                                exoPlayer.setVolume(volume);
                            }

                            // The player is attached to this GL surface before prepare, so decoded
                            // frames have somewhere to go from the first one on.
                            tvGLPlayer.setPlayer(exoPlayer);
                            exoPlayer.prepare();

                        }
                    });

                    final long started = System.currentTimeMillis();
                    // The wait is skipped when a sync group exists, so the caller returns before
                    // the video is READY.
                    if (TVPrefs.mainActivity.baseListManager.getSyncGroup() == null) {
                        // Polls every millisecond and stops early if stopPlayBack clears the
                        // player. After 5000 ms it forces prepared to true just to leave the loop;
                        // the view stays hidden until a real READY arrives.
                        while (!prepared && exoPlayer != null) { // wait for video to be loaded
                            TVUtils.threadSleep(1);
                            if (System.currentTimeMillis() - started > 5000) {
                                TVLog.w(TAG, "Exceeded buffering time, stopping wait");
                                prepared = true;
                            }
                        }
                    }
                } else {
                    TVLog.i(TAG, "Already playing");
                }
            } else {
                TVLog.i(TAG, "aUri not valid");
            }

        } // End of syncronized

        return (exoPlayer != null);
    }

    //////////
    // ROTATE
    //////////
    public void rotateTexture() {
        if (TVPrefs.videoRotateTexture != 0) {
            float viewWidth = this.getWidth();
            float viewHeight = this.getHeight();

            final Matrix matrix = new Matrix();
            float px = viewWidth / 2f;
            float py = viewHeight / 2f;

            matrix.postRotate(TVPrefs.videoRotateTexture, px, py);

            RectF source = new RectF(0, 0, viewWidth, viewHeight);
            RectF target = new RectF();
            matrix.mapRect(target, source);
            matrix.postScale(viewWidth / target.width(), viewHeight / target.height(), px, py);

            // The matrix is built on the calling thread, and setTransform is queued onto the
            // view's thread.
            post(new Runnable() {
                @Override
                public void run() {
                    setTransform(matrix);
                }
            });
        }
    }

    ///////////
    // SCALING AND ROTATE GL TEXTURE VERSION
    ///////////
    public void scaleViewToRatio() {
        String logTAG = TAG + "/scaleViewToRatio";

        float xratio;
        float yratio;

        Format videoFormat = exoPlayer.getVideoFormat();
        if (videoFormat != null) {

            if (!TVPrefs.fixVideoRotation && TVPrefs.videoRotateTexture == 0) {
                // Normal ratios
                float viewRatio;
                float viewWidth = this.getWidth();
                float viewHeight = this.getHeight();

                viewRatio = viewWidth / viewHeight;
                float videoWidth;
                // With rotationDegrees 90 or 270, width and height are swapped to get the shape as
                // displayed.
                if (videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270) {
                    videoWidth = videoFormat.height;
                } else {
                    videoWidth = videoFormat.width;
                }
                int videoHeight;
                if (videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270) {
                    videoHeight = videoFormat.width;
                } else {
                    videoHeight = videoFormat.height;
                }
                float videoRatio = videoWidth / (float) videoHeight;

                if (keepVideoRatio) {
                    // Try to keep video ratio, possible black bars on top or bottom
                    if (viewRatio > videoRatio) {
                        // Bars on left and right
                        TVLog.i(logTAG, "View Ratio > Video Ratio (keep)");
                        yratio = 1;
                        xratio = videoRatio / viewRatio;
                    } else if (viewRatio < videoRatio) {
                        // Bars on top and bottom
                        TVLog.i(logTAG, "View Ratio < Video Ratio (keep)");
                        xratio = 1;
                        yratio = viewRatio / videoRatio;
                    } else {
                        // Fits by accident
                        xratio = 1;
                        yratio = 1;
                    }
                } else if ((viewRatio > 1 && videoRatio < 1)) {
                    // Bars on left and right, adjust a little bit
                    TVLog.i(logTAG, "View Ratio > Video Ratio");
                    yratio = 1;
                    xratio = videoRatio / viewRatio;
                } else if ((viewRatio < 1 && videoRatio > 1)) {
                    // Bars on top and bottom, adjust a little bit
                    TVLog.i(logTAG, "View Ratio < Video Ratio");
                    xratio = 1;
                    yratio = viewRatio / videoRatio;
                } else {
                    // Fits by accident
                    xratio = 1;
                    yratio = 1;
                }

                final Matrix matrix = new Matrix();
                float px = viewWidth / 2f;
                float py = viewHeight / 2f;

                TVLog.i(logTAG, "Ratios: " + viewRatio + "/" + videoRatio + " scaling: " + xratio + ", " + yratio + " pivot: " + px + "," + py);

                TVGLVideoProcessor _vpp = (TVGLVideoProcessor) this.renderer.getVideoProcessor();
                // The border passed for each axis is the part of the view left uncovered. In the
                // example above that is 0 vertically and about 0.68 horizontally.
                _vpp.setBorders(1f - yratio, 1f - xratio);

                // Scales around the view center, so the bars end up split evenly between both
                // sides.
                matrix.postScale(xratio, yratio, px, py);

                post(new Runnable() {
                    @Override
                    public void run() {
                        setTransform(matrix);
                    }
                });

            } else {
                // ROTATE
                if (TVPrefs.fixVideoRotation && videoFormat.rotationDegrees != 0) {
                    float viewWidth = this.getWidth();
                    float viewHeight = this.getHeight();

                    final Matrix matrix = new Matrix();
                    float px = viewWidth / 2f;
                    float py = viewHeight / 2f;

                    matrix.postRotate(videoFormat.rotationDegrees, px, py);

                    RectF source = new RectF(0, 0, viewWidth, viewHeight);
                    RectF target = new RectF();
                    matrix.mapRect(target, source);
                    matrix.postScale(viewWidth / target.width(), viewHeight / target.height(), px, py);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            setTransform(matrix);
                        }
                    });
                }
            }
        }
    }

    /**
     * Written by the READY callback and by the timeout in startPlayback, and read by the wait loop
     * there, which runs on a different thread.
     */
    boolean prepared = false;

    /**
     * Starts a prepared player on the UI thread and, unless looping, arms the page timer that ends
     * the video. Without a player it does nothing.
     */
    public void startVideo() {
        if (exoPlayer != null) {
            executeOnLooper("Starting", new Runnable() {
                @Override
                public void run() {

                    long videoDuration = exoPlayer.getDuration();
                    Format videoFormat = exoPlayer.getVideoFormat();
                    // Computed only for the log line. For example, a mediaDuration of 750 at 25
                    // fps gives 30000 ms, logged as 0.50 minutes. It is 0 without an element or a
                    // known format.
                    long videoTVtDuration = (element == null || videoFormat == null) ? 0 : (long) (element.mediaDuration * 1000f / videoFormat.frameRate);

                    if (videoFormat != null) {
                        TVLog.i(TAG, "Video size " + videoFormat.width + "x" + videoFormat.height + " angle " + videoFormat.rotationDegrees);
                    }
                    TVLog.i(TAG, String.format(Locale.ENGLISH,"Duration from TVTools: %.02f - from TVSlide: %.02f", videoTVtDuration / 60000f, videoDuration / 60000f));

                    if (!loop) {
                        // The player's own duration is preferred. When it is C.TIME_UNSET, the
                        // length passed to playVideo is used, and a value of 0 there arms no timer
                        // at all.
                        setPageTimer((videoDuration == C.TIME_UNSET) ? duration : videoDuration);
                    }

                    exoPlayer.play();
                }
            });
        }
    }

    /**
     * Runs on the Timer's own thread when the page time runs out, releasing the player first and
     * then notifying.
     */
    class myPageTimerTask extends TimerTask {
        public void run() {
            TVLog.i(TAG, "Timer triggered for " + mediaUri);
            stopVideo();
            endVideo();
        }
    }

    /**
     * Stops, detaches and releases the player on the UI thread, then clears the reference so
     * startPlayback will build a new one. The looper thread is shut down only when a player
     * existed.
     */
    private void stopPlayBack() {
        final String logTAG = TAG + "/stopPlayBack";

        if (exoPlayer != null) {
            executeOnLooper("Stopping", new Runnable() {
                @Override
                public void run() {
                    TVLog.i(logTAG, "Stopping");
                    exoPlayer.stop();
                    TVLog.i(logTAG, "Clearing TextureView");
                    // The view is unlinked from the player before release, so the surface no
                    // longer points at a player being torn down.
                    tvGLPlayer.setPlayer(null);
                    TVLog.i(logTAG, "Releasing");
                    exoPlayer.release();
                    TVLog.i(logTAG, "Done");
                    exoPlayer = null;
                }

            });
            synchronized (looperSync) {
                if (looperThread != null) {
                    looperThread.stopLooper();
                    looperThread = null;
                }
            }
        }
    }

	/**
	 * Forwards progress to the listener, if one is set, on the caller's thread.
	 */
	public void onProgress(float percent, long position) {
		if (tvVideoListener != null) {
			tvVideoListener.onProgress(percent, position);
		}
	}
	

    /**
     * Stores the URI and fallback duration used by startPlayback and the page timer, and renames
     * TAG after the last path segment. For example, a URI ending in "/clips/intro.mp4" gives the
     * tag "TVGLPlayer intro.mp4". It returns startPlayback's result.
     */
    public boolean playVideo(String aVideo, long aDuration) {
        duration = aDuration;
        mediaUri = aVideo;
        int last = aVideo.lastIndexOf('/');
        this.setContentDescription(aVideo);
        TAG = "TVGLPlayer " + ((last>=0) ? aVideo.substring(last+1) : aVideo);

        if (startPlayback()) {
            // Re-arms endVideo only for a start that produced a player.
            finished = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can be called from the timer thread, from the listener's hand-off threads or from detach.
     * Holding playerSync makes it wait for a startPlayback in progress before cancelling the timer
     * and releasing the player.
     */
    public void stopVideo() {
        TVLog.i(TAG, "stopVideo starting");

        synchronized (playerSync) {

            // An error while cancelling the timer is logged and does not stop the release below.
            try {
                if (pageTimer != null) {
                    pageTimer.cancel();
                    pageTimer = null;
                }
            } catch (Exception e) {
                TVLog.w(TAG, "Error while stopping video: " + e.toString());
            }
            stopPlayBack();
        }
        TVLog.i(TAG, "stopVideo done");
    }

    /**
     * Synchronized on the instance and guarded by finished, so when the timer, ENDED and an error
     * all fire, the element and listener are notified once.
     */
    public synchronized void endVideo() {
        TVLog.i(TAG, "endVideo (" + finished + ") for " + mediaUri);
        if (! finished) {
            finished = true;
            if (element != null) {
                element.finished();
            }
            if (tvVideoListener != null) {
                TVLog.i(TAG, "Calling onFinished");
                // onFinished runs on a new thread with the value 0, so a listener that starts the
                // next video does not hold this instance's lock.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tvVideoListener.onFinished(0);
                    }
                }).start();
            } else {
                TVLog.i(TAG, "No listener defined");
            }
        }
    }

    /**
     * Leaving the window stops playback and takes the subtitle surface out of its parent before
     * the superclass detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        TVLog.i(TAG, "Detached from window for " + mediaUri);
        stopVideo();

        // Remove subtitle surface
        if (subtitleSurface != null && parent != null) {
            // The removal runs on the UI thread, and this waits for it to finish before clearing
            // the references.
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    parent.removeView(subtitleSurface);
                }
            }).startOnUiAndWait();
            subtitleSurface = null;
            parent = null;
        }
        super.onDetachedFromWindow();
    }

    SubtitleView subtitleView = null;

}
