/*
 * Plays one video URI into a TextureView through one of three back ends chosen by the api value:
 * ExoPlayer for 1, LibVLC for 4, and Android MediaPlayer for any other value. playVideo stores the
 * URI and duration and calls startPlayback, which builds the player under playerSync. Readiness
 * then goes to the element's playList through mediaIsReady, or straight to startVideo, which
 * starts playback, arms a page timer and, for ExoPlayer, starts a position poller that feeds the
 * progress listener. The page timer, completion, errors, a buffering timeout and loss of the
 * surface each run stopVideo then endVideo, and endVideo reports the finish at most once per
 * playVideo. ExoPlayer calls go through executeOnLooper, and in interactive mode touches pause,
 * resume and scrub the video while a temporary progress bar is shown.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TVTexturePlayer extends TextureView
{
    /**
     * playVideo replaces this with a tag that names the file, so log lines written after that call
     * carry the file name; the nested classes build their own tags from it.
     */
    public String TAG = "TVTexturePlayer";
    /**
     * Guards only the surface field, between the texture listener's setSurface calls and
     * getSurface readers.
     */
    private final Object surfaceSync = new Object();
    /**
     * startPlayback's buffering timeout and its MediaPlayer error path call stopVideo while still
     * holding this lock; Java monitors are reentrant, so the same thread enters again instead of
     * deadlocking.
     */
    private final Object playerSync = new Object();
    private Surface surface = null;
    private DRMParams drmParams = null;
    private ExoPlayer exoPlayer = null;
    private MediaPlayer mediaPlayer = null;
    private TVVLCPlayer vlcPlayer = null;
    /**
     * Count of executeOnLooper calls in progress, raised on entry and lowered after the wrapped
     * runnable returns; it is logged together with lastLooperReason, the name passed to the
     * previous call, so overlapping calls show up in the log.
     */
    private long looperInstance = 0;
    private String lastLooperReason = "";
    /**
     * Guards the replacement of looperThread in startPlayback and its teardown in stopPlayBack.
     */
    private final Object looperSync = new Object();
    private LooperThread looperThread = null;
    private ELDesign design = null;
    private boolean interactive = false;
    /**
     * Upper bound in milliseconds on startPlayback's wait for ExoPlayer to reach READY; after 5000
     * ms without READY the video is stopped and ended.
     */
    private long maxBufferTime = 5_000;
    private String aUri = null;
    /**
     * Duration passed to playVideo, in milliseconds. It becomes the page timer length when the
     * player reports no usable duration, and it is the only length used for LibVLC.
     */
    private long duration = 0;
    private boolean keepVideoRatio = false;
    /**
     * True once a finish has been reported for the current URI; endVideo checks it before
     * notifying the element and the listener.
     */
    boolean finished = false;
    public float volume = 1;
    private Timer pageTimer = null;
    private boolean loop = false;
    private TVProgressListener tvVideoListener = null;
    SurfaceView subtitleSurface = null;
    TVLayout parent = null;
    /**
     * Set true when ExoPlayer reaches READY, or by startPlayback's buffering timeout so that the
     * waiting loops stop; playVideo and startPlayback both poll it.
     */
    boolean prepared = false;
    /**
     * Alias of this for the anonymous classes, where this would mean the listener or runnable
     * itself.
     */
    TVTexturePlayer texturePlayer = this;
    SubtitleView subtitleView = null;
    /**
     * Runs through executeOnLooper from startVideo. After play() it logs the video size and
     * compares a frame-based duration with the player's own duration, then arms the page timer
     * unless looping, because a looping video has no end for the timer to mark.
     */
    private final Runnable startRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            exoPlayer.play();
            long d = exoPlayer.getDuration();
            Format vf = exoPlayer.getVideoFormat();
            if (vf != null)
            {
                // element.mediaDuration is scaled by 1000 and divided by the frame rate, e.g. 750
                // at 25 fps gives 30000 ms; this value is only logged.
                long d2 = (element == null) ? 0 : (long)(element.mediaDuration*1000f/vf.frameRate);
                TVLog.i(TAG, "Video size "+vf.width+"x"+vf.height+" angle "+vf.rotationDegrees+((loop)?"looping":""));
                TVLog.i(TAG, String.format("Duration from TVTools: %s - from TVSlide: %s", TVUtils.msToHHMMSSMS(d2), TVUtils.msToHHMMSSMS(d)));
                // C.TIME_UNSET means the player knows no duration, so the playVideo duration is
                // used instead; a file the player reports as 42000 ms arms a 42000 ms timer
                // whatever playVideo was given. The timer is armed only when a video format is
                // available.
                if (!loop) setPageTimer((d==C.TIME_UNSET)?duration:d);
            }
        }
    };
    private ELBase element;
    private int playerAPI;
    /**
     * A Thread can run only once, so startVideo interrupts the old poller and starts a fresh
     * instance on each start; stopPlayBack interrupts it before the player is released.
     */
    private PosGrabber posGrabber = new PosGrabber();
    /**
     * True while stopPlayBack's release of ExoPlayer is running, so a nested stop does not release
     * the same player a second time; only the release runnable clears it.
     */
    private boolean stopExo = false;
    /**
     * Set while stopVideo runs; other calls made during that time return at once instead of
     * waiting on playerSync.
     */
    private boolean alreadyStopping = false;
    /**
     * lx and ly hold the latest touch position and ox and oy the position at ACTION_DOWN; the drag
     * distance is measured from ox and oy.
     */
    private float lx, ly, ox, oy;
    /**
     * Movement in pixels between the two most recent touch events, written on each ACTION_MOVE.
     */
    private int spdx, spdy;
    private boolean isPaused = false;
    /**
     * Becomes true once a drag passes the threshold, so that the following ACTION_UP skips the
     * pause toggle.
     */
    private boolean hasScrolled = false;
    /**
     * FrameLayout holding the progress bar while a drag is shown; the layout and the bar are
     * cleared together on ACTION_UP.
     */
    private FrameLayout parentLayout = null;
    private ProgressBar progressBar = null;

    private Context context;

    /**
     * Polls ExoPlayer's position and duration every 10 ms and forwards them to onProgress. It
     * stops when exoPlayer becomes null or when TVUtils.threadSleep returns true, which playVideo
     * treats as an interruption. The player is read through executeOnLooper with logging off,
     * since this happens about a hundred times per second.
     */
    private class PosGrabber extends Thread
    {
        long pos = 0, lastPos = 0, dur = 0;
        @Override
        public void run()
        {
            pos = lastPos = 0;
            do
            {
                // Captured once per pass so that the runnable reads the instance that was checked
                // for null, even if the field is cleared meanwhile.
                final ExoPlayer ePlayer = exoPlayer;
                // Once stopPlayBack has cleared exoPlayer, the poller ends on its next pass.
                if (ePlayer == null) return;

                executeOnLooper("POS", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pos = ePlayer.getCurrentPosition();
                        dur = ePlayer.getDuration();
                    }
                }, false);
                onProgress(pos, dur);
                lastPos = pos;
            }
            while (!TVUtils.threadSleep(10));
        }
    }

    /**
     * Keeps the element, which may be null, and the player API. For api 0 the texture listener
     * supplies the Surface and starts playback; the other APIs are started directly by playVideo.
     */
    public TVTexturePlayer(Context ctx, ELBase e, int api)
    {
        super(ctx);

        context = ctx;
        element = e;
        playerAPI = api;

        // Not opaque, so transparent pixels in the texture let the views behind it show through.
        setOpaque(false);

        setBackgroundColor(Color.TRANSPARENT);
        setSurfaceTextureListener(new SurfaceTextureListener()
        {
            // Only for api 0: wraps the SurfaceTexture in a Surface and calls startPlayback again.
            // The MediaPlayer branch builds nothing while surface is null, so a playVideo made
            // before the texture exists actually starts here.
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // Android MediaPlayer needs the surface before starting
                if (playerAPI == 0)
                {
                    TVLog.i(TAG, "Surface texture created: ("+width+", "+height+")");
                    Surface s = new Surface(surface);
                    setSurface(s);
                    startPlayback();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
                TVLog.i(TAG, "Surface texture size changed: ("+width+", "+height+")");
            }

            // Losing the texture ends the video for good: the player is stopped, the finish is
            // reported and the Surface is dropped. Returning true lets the view release the
            // SurfaceTexture.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                TVLog.i(TAG, "Surface texture destroyed");
                stopVideo();
                endVideo();
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    /**
     * Does nothing, so the constructor's transparent color and any later color leave the view
     * without a background drawable, which TextureView does not support displaying.
     */
    @Override
    public void setBackgroundColor(int color)
    {
    }

    private void executeOnLooper(String methodName, Runnable toExecute)
    {
        executeOnLooper(methodName, toExecute, true);
    }

    /**
     * Wraps toExecute in a BlockingOnUIRunnable for TVPrefs.mainActivity and calls
     * startOnUiAndWait; the "has finished" line is written after that call returns. The verbose
     * flag controls only the two info lines, while the instance count is logged on every call.
     */
    private void executeOnLooper(String methodName, Runnable toExecute, boolean verbose)
    {
        // This local TAG shadows the field so that these lines carry the /executeOnLooper suffix.
        final String TAG = this.TAG+"/executeOnLooper";

        // Quotes the name for the logs; a null name stays null and is logged as "null".
        String methodNameVerbose = (methodName != null) ? "\""+methodName+"\"" : null;

        looperInstance++;
        TVLog.w(TAG, "Looper instances: "+looperInstance+" last reason "+lastLooperReason);
        lastLooperReason = methodNameVerbose;

        final Runnable runnable = toExecute;

        if (verbose) TVLog.i(TAG, methodNameVerbose+" is starting on UI thread");

        BlockingOnUIRunnable bor = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener()
        {
            @Override
            public void onRunOnUIThread()
            {
                runnable.run();
            }
        });
        bor.startOnUiAndWait();

        if (verbose) TVLog.i(TAG, methodNameVerbose+" has finished on UI thread");
        looperInstance--;
    }

    /**
     * Same as the main constructor with no element, so ready and finish events bypass
     * element.playList and element.finished().
     */
    public TVTexturePlayer(Context context, int api)
    {
        this(context, null, api);
    }

    public void setDesign(ELDesign d)
    {
        design = d;
    }

    /**
     * Only enabling sets clickable; passing false clears interactive but leaves the clickable
     * state unchanged. onTouchEvent acts only while interactive is true and an ExoPlayer exists,
     * and interactive also selects exact seeking when the ExoPlayer is built.
     */
    public void setInteractive(boolean b)
    {
        interactive = b;
        if (b) setClickable(true);
    }

    /**
     * Stops playback but does not call endVideo, so detaching alone reports no finish. The
     * subtitle surface and parent are cleared only when both were set.
     */
    @Override
    protected void onDetachedFromWindow()
    {
    	TVLog.i(TAG, "Detached from window for "+aUri);
        stopVideo();

        // Remove the subtitle surface from its parent layout
        if ((subtitleSurface != null) && (parent != null))
        {
            BlockingOnUIRunnable bor = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener()
            {
                @Override
                public void onRunOnUIThread()
                {
                    parent.removeView(subtitleSurface);
                }
            });
            bor.startOnUiAndWait();

            subtitleSurface = null;
            parent = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Stores the volume for the next player that is built; a player already running keeps its
     * volume. TVPrefs.muteVideos overrides it with 0 at build time.
     */
    public void setVolume(float f)
    {
        TVLog.i(TAG, "Set volume: "+f);
        volume = f;
    }

    public void setTVVideoListener(TVProgressListener listener)
    {
        tvVideoListener = listener;
    }

    /**
     * Fires once, after the page duration, and ends the video the same way a natural completion
     * does.
     */
    class myPageTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            TVLog.i(TAG, "Timer triggered for "+aUri);
            stopVideo();
            endVideo();
        }
    }

    /**
     * A value of 0 or less, or Long.MAX_VALUE, arms nothing and leaves any earlier timer in place.
     * A valid value cancels the old Timer and schedules a new one-shot task, e.g. 30000 ends the
     * video 30 s later; stopVideo cancels it.
     */
    public void setPageTimer(long d)
    {
        TVLog.i(TAG, "Set page timer: "+d);

        if ((d > 0) && (d != Long.MAX_VALUE))
        {
            TVLog.i(TAG, "Timer for "+aUri+": "+d);

            if (pageTimer != null) pageTimer.cancel();
            pageTimer = new Timer(TAG+" page timer");
            pageTimer.schedule(new myPageTimerTask(), d);
        }
    }

    public void setLoop(boolean l)
    {
        loop = l;
    }

    public void setKeepVideoRatio(boolean b)
    {
    	keepVideoRatio = b;
    }

    public void setDrmParams(DRMParams params)
    {
        drmParams = params;
    }

    /**
     * Returns an empty list for every uri.
     */
    private List<StreamKey> getOfflineStreamKeys(Uri uri)
    {
        return Collections.emptyList();
    }

    /**
     * Builds the player for aUri under playerSync and returns whether any of the three players
     * exists afterwards. It builds nothing when aUri is null or a player already exists, so a
     * second call keeps the running player. On the ExoPlayer path this call may block for up to
     * maxBufferTime while waiting for READY.
     */
    private boolean startPlayback()
    {
        TVLog.i(TAG, "startPlayback for "+aUri+" in "+getWidth()+"x"+getHeight());
        TVLog.i(TAG, TVUtils.backToRootView(this));

        synchronized (playerSync)
        {
            TVLog.i(TAG, "Checking if aUri is valid");
            if (aUri != null)
            {
                TVLog.i(TAG, "Checking if not already playing");
                // A live player means this is a repeat call, such as the surface callback after
                // playVideo, and a second player must not be built.
                if ((mediaPlayer != null) || (vlcPlayer != null) || (exoPlayer != null))
                {
                    // Already playing
                    TVLog.i(TAG, "Already playing");
                }
                else
                {
                    switch (playerAPI)
                    {
                        case 1: // ExoPlayer
                        {
                            TVLog.i(TAG, "Starting ExoPlayer version 2.19.1 (AT)");

                            // Stops any previous LooperThread and creates a new one before the
                            // player is built; stopPlayBack stops and clears it.
                            synchronized (looperSync)
                            {
                                if (looperThread != null) looperThread.stopLooper();
                                looperThread = LooperThread.createLooperThread("Texture Player "+TVUtils.getUniqueString());
                            }

                            // Reset before building, so that the wait below and the one in
                            // playVideo only see readiness of this new player.
                            prepared = false;

                            executeOnLooper("Initializing", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    int minBuffer = -1;
                                    int maxBuffer = -1;
                                    int bufferForPlayback = -1;
                                    int bufferForPlaybackAfterRebuffer = -1;

                                    // TVPrefs.exoPlayerCache holds four comma-separated
                                    // millisecond values: minimum buffer, maximum buffer, buffer
                                    // for playback and buffer after rebuffer. E.g.
                                    // "15000,50000,2500,5000" gives a custom LoadControl, while
                                    // "15000,50000" or any entry yielding 0 or less falls back to
                                    // the library defaults.
                                    String[] cacheValues = TVPrefs.exoPlayerCache.split(",");

                                    if (cacheValues.length == 4)
                                    {
                                        minBuffer = TVUtils.getIntFromString(cacheValues[0], -1);
                                        maxBuffer = TVUtils.getIntFromString(cacheValues[1], -1);
                                        bufferForPlayback = TVUtils.getIntFromString(cacheValues[2], -1);
                                        bufferForPlaybackAfterRebuffer = TVUtils.getIntFromString(cacheValues[3], -1);
                                    }

                                    DefaultLoadControl loadControl = null;

                                    if ((minBuffer > 0) && (maxBuffer > 0) && (bufferForPlayback > 0) && (bufferForPlaybackAfterRebuffer > 0))
                                    {
                                        loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(minBuffer, maxBuffer, bufferForPlayback, bufferForPlaybackAfterRebuffer).build();
                                    }
                                    else
                                        loadControl = new DefaultLoadControl.Builder().build();

                                    exoPlayer = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();

                                    // Exact seeks make a scrub land on the touched position rather
                                    // than on a nearby sync frame, at the cost of slower seeks.
                                    if (interactive) exoPlayer.setSeekParameters(SeekParameters.EXACT);

                                    exoPlayer.addListener(new Player.Listener()
                                    {
                                        private final String TAG = texturePlayer.TAG+"/Listener";

                                        // Time of the previous READY event, used to ignore a READY
                                        // that arrives within 100 ms of the one before.
                                        long lastMediaReady = 0;

                                        @Override
                                        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason)
                                        {
                                            TVLog.i(TAG, "onPositionDiscontinuity "+oldPosition.mediaItemIndex+"=>"+newPosition.mediaItemIndex+" reason "+reason);

                                            // Reason 0 is ExoPlayer's automatic transition. With
                                            // REPEAT_MODE_ALL this fires each time playback wraps
                                            // back to item 0, so the listener gets onFinished(1)
                                            // once per loop while the player keeps going and
                                            // endVideo is not called.
                                            if (loop && (newPosition.mediaItemIndex == 0) && (reason == 0))
                                            {
                                                new Thread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (tvVideoListener != null) tvVideoListener.onFinished(1);
                                                    }
                                                }).start();
                                            }
                                        }

                                        @Override
                                        public void onPlaybackStateChanged(int playbackState)
                                        {
                                            switch (playbackState)
                                            {
                                                case Player.STATE_IDLE:
                                                    TVLog.i(TAG, aUri+" playbackState = IDLE");
                                                    break;

                                                case Player.STATE_BUFFERING:
                                                    TVLog.i(TAG, aUri+" playbackState = BUFFERING");
                                                    break;

                                                case Player.STATE_READY:
                                                    TVLog.i(TAG, aUri+" playbackState = READY");
                                                    // Releases the waits in startPlayback and playVideo,
                                                    // then fits the texture to the video format, which
                                                    // is known now.
                                                    prepared = true;
                                                    scaleViewToRatio();
                                                    // Alpha and visibility changes are posted so that
                                                    // they run on the view's UI thread.
                                                    texturePlayer.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            setAlpha(1);
                                                            setVisibility(View.VISIBLE);
                                                        }
                                                    });

                                                    long currentTime = System.currentTimeMillis();
                                                    // A READY within 100 ms of the previous one, e.g.
                                                    // after a very short rebuffer, is ignored; a later
                                                    // READY calls mediaIsReady or startVideo again.
                                                    // lastMediaReady is updated in both cases, so a
                                                    // chain of READY events each under 100 ms apart
                                                    // triggers nothing after the first.
                                                    if (currentTime-lastMediaReady > 100)
                                                    {
                                                        // With a playlist the start is left to
                                                        // element.playList; otherwise startVideo runs here.
                                                        if ((element != null) && (element.playList != null))
                                                            element.playList.mediaIsReady();
                                                        else
                                                            startVideo();
                                                    }

                                                    lastMediaReady = currentTime;
                                                    break;

                                                case Player.STATE_ENDED:
                                                    TVLog.i(TAG, aUri+" playbackState = ENDED");
                                                    // Done on a new thread so that this callback returns
                                                    // without waiting on playerSync or on the
                                                    // executeOnLooper call inside stopVideo.
                                                    new Thread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            stopVideo();
                                                            endVideo();
                                                        }
                                                    }).start();
                                                    break;

                                                default:
                                                    TVLog.w(TAG, aUri+" playbackState = UNKNOWN");
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onIsLoadingChanged(boolean isLoading)
                                        {
                                        }

                                        @Override
                                        public void onRepeatModeChanged(int repeatMode)
                                        {
                                            TVLog.i(TAG, "onRepeatModeChanged: "+repeatMode);
                                        }

                                        @Override
                                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
                                        {
                                            TVLog.i(TAG, "onShuffleModeEnabledChanged: "+shuffleModeEnabled);
                                        }

                                        @Override
                                        public void onPlayerError(PlaybackException error)
                                        {
                                            TVLog.i(TAG, aUri+" playbackState = ERROR: "+error.toString());
                                            // Same hand-off as for ENDED: an error ends the video
                                            // rather than retrying it.
                                            new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    stopVideo();
                                                    endVideo();
                                                }
                                            }).start();
                                        }

                                            @Override
                                            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
                                            {
                                                TVLog.i(TAG, "onPlaybackParametersChanged: "+playbackParameters);
                                            }

                                            @Override
                                            public void onTimelineChanged(Timeline timeline, int reason)
                                            {
                                            }
                                    });

                                    // With DRM parameters the manifest at aUri is downloaded and
                                    // its protection header decoded: Base64 with default flags,
                                    // read as UTF-16LE, trimmed to start at the first '<', and
                                    // parsed as XML only so that the KID can be logged. A parse
                                    // failure leaves xmlReader null and skips that log line.
                                    if (drmParams != null)
                                    {
                                        DefaultDrmSessionManager manager = null;

                                        String masterData = TVUtils.downloadTextFile(aUri);
                                        if (masterData != null)
                                        {
                                            String headerEncoded = TVUtils.getProtectionHeader(masterData);
                                            TVLog.i(TAG, "Header encoded: "+headerEncoded);
                                            String header = new String(Base64.decode(headerEncoded, 0), StandardCharsets.UTF_16LE);
                                            int pos = header.indexOf("<");
                                            // pos > 0 drops leading characters before the XML; pos
                                            // 0 or -1 keeps the string as it is.
                                            if (pos > 0) header = header.substring(pos);
                                            TVLog.i(TAG, "Header decoded: "+header);

                                            TVXMLReader xmlReader = null;
                                            try
                                            {
                                                xmlReader = new TVXMLReader(header);
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                            if (xmlReader != null)
                                            {
                                                String kid = xmlReader.getString("DATA", 0, "KID", null);
                                                TVLog.i(TAG, "KID: "+kid);
                                            }
                                        }

                                        // A session id from TVUtils.drmRequest becomes the default
                                        // license URL of an HttpMediaDrmCallback, and a
                                        // DefaultDrmSessionManager is built for the scheme UUID.
                                        // Any exception is only logged, and the setup below
                                        // continues.
                                        try
                                        {
                                            String drmSessionID = TVUtils.drmRequest(TVUtils.getServerAuthority(), drmParams.licenseServer, aUri, TVUtils.getDrmName(drmParams.drmSchemeID));
                                            if (drmSessionID != null)
                                            {
                                                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                                                HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(drmSessionID, dataSourceFactory);
                                                manager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmParams.drmSchemeID, FrameworkMediaDrm.DEFAULT_PROVIDER).build(httpDrmCallback);
                                            }

                                            if (manager != null)
                                                TVLog.i(TAG, "Successfully createed DRM Session Manager");
                                            else
                                                TVLog.e(TAG, "Error creating DRM Session Manager, result is null");
                                        }
                                        catch (Exception e)
                                        {
                                            TVLog.e(TAG, "DRM ERROR: " + e.toString());
                                        }
                                    }

                                    ProgressiveMediaSource source;
                                    Uri uri = Uri.parse(aUri);
                                    if (aUri.startsWith("udp://"))
                                    {
                                        TVLog.i(TAG, "Stream is UDP : "+aUri);
                                        DataSource.Factory dataSourceFactory = new DataSource.Factory()
                                        {
                                            @Override
                                            public DataSource createDataSource()
                                            {
                                                return new UdpDataSource(3000, 100000);
                                            }

                                        };

                                        ExtractorsFactory extractorsFactory = () -> {
                                            TimestampAdjuster mPtsTimestampAdjuster = new TimestampAdjuster(0);
                                            TsExtractor extractor = new TsExtractor(0, mPtsTimestampAdjuster, new DefaultTsPayloadReaderFactory());
                                            return new TsExtractor[]{extractor};
                                        };

                                        MediaItem mediaItem = MediaItem.fromUri(aUri);

                                        source = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem);
                                    }
                                    else
                                    {
                                        // Other schemes go through DefaultDataSource, which
                                        // handles file, asset, content and http(s) URIs, together
                                        // with the default extractors.
                                        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
                                        MediaItem mediaItem = MediaItem.fromUri(aUri);
                                        source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                                    }

                                    // Prefers French subtitles when the media offers more than one
                                    // text track.
                                    DefaultTrackSelector trackSelector = (DefaultTrackSelector) exoPlayer.getTrackSelector();
                                    if (trackSelector != null)
                                    {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage("fr"));
                                    }

                                    TVLog.i(TAG, "Playback of "+uri.toString()+" host: "+uri.getHost()+" port: "+uri.getPort());
                                    // ExoPlayer renders into this view's SurfaceTexture itself;
                                    // the surface listener acts only for api 0, so it plays no
                                    // part here.
                                    exoPlayer.setVideoTextureView(texturePlayer);
                                    // REPEAT_MODE_ALL loops the single item; each wrap reaches
                                    // onPositionDiscontinuity, and STATE_ENDED is not reached
                                    // while it repeats.
                                    if (loop) exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);

                                    // Playback waits for the READY handling above, which starts it
                                    // through startVideo or the playlist; prepare then begins
                                    // buffering.
                                    exoPlayer.setPlayWhenReady(false);
                                    exoPlayer.setMediaSource(source);
                                    if (TVPrefs.muteVideos) {
                                        exoPlayer.setVolume(0);
                                    } else {
                                        TVLog.i(TAG, "Volume: "+volume);
                                        exoPlayer.setVolume(volume);
                                    }
                                    exoPlayer.prepare();
                                }
                            });

                            TVLog.i(TAG, "Waiting for buffer");
                            long bufferStart = System.currentTimeMillis();

                            // Without a sync group this thread polls every millisecond until READY
                            // or until maxBufferTime passes; with a sync group it goes on at once
                            // and playVideo's own 1000 ms wait applies. With no READY after 5000
                            // ms, the video is stopped and ended and prepared is set so that both
                            // waits end.
                            if (TVPrefs.mainActivity.baseListManager.getSyncGroup() == null)
                            {
                                while (!prepared && (exoPlayer != null))
                                {
                                    TVUtils.threadSleep(1);
                                    if ((System.currentTimeMillis() - bufferStart) > maxBufferTime)
                                    {
                                        TVLog.w(TAG, "Exceeded buffering time, stopping wait");
                                        stopVideo();
                                        endVideo();
                                        prepared = true;
                                    }
                                }
                            }
                            TVLog.i(TAG, "Buffering ended");
                        }
                        break;

                        default: // Android MediaPlayer
                        {
                            // MediaPlayer needs the Surface from the texture listener; while it is
                            // null nothing is built and startPlayback returns false.
                            if (surface != null)
                            {
                                TVLog.i(TAG, "Starting MediaPlayer");

                                try
                                {
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(context, Uri.parse(aUri));
                                    mediaPlayer.setSurface(surface);
                                    mediaPlayer.setLooping(false);
                                    // Preparation is asynchronous, so readiness, completion and
                                    // errors arrive through the listeners set below.
                                    mediaPlayer.prepareAsync();

                                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                                    {
                                        @Override
                                        public void onPrepared(MediaPlayer mp)
                                        {
                                            // Readiness is handed to the playlist when there is
                                            // one; otherwise the video starts now.
                                            if ((element != null) && (element.playList != null))
                                                element.playList.mediaIsReady();
                                            else
                                            {
                                                TVLog.w(TAG, "onPrepared for " + aUri + ", starting");
                                                startVideo();
                                            }
                                        }
                                    });

                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                    {
                                        @Override
                                        public void onCompletion(MediaPlayer mp)
                                        {
                                            TVLog.w(TAG, "onCompletion for " + aUri + ", stopping");
                                            stopVideo();
                                            endVideo();
                                        }
                                    });

                                    // The codes are turned into text only for the log, e.g.
                                    // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_TIMED_OUT logs "UNKNOWN
                                    // TIMED OUT", and unlisted codes appear as numbers.
                                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                    {
                                        @Override
                                        public boolean onError(MediaPlayer mp, int what, int extra)
                                        {
                                            String whatStr;
                                            switch (what)
                                            {
                                                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                                    whatStr = "SERVER DIED";
                                                    break;

                                                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                                    whatStr = "UNKNOWN";
                                                    break;

                                                default:
                                                    whatStr = "" + what;
                                            }

                                            String extraStr;
                                            switch (extra)
                                            {
                                                case MediaPlayer.MEDIA_ERROR_IO:
                                                    extraStr = whatStr + " IO";
                                                    break;

                                                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                                    extraStr = whatStr + " TIMED OUT";
                                                    break;

                                                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                                    extraStr = whatStr + " MALFORMED";
                                                    break;

                                                case MediaPlayer.MEDIA_ERROR_SYSTEM:
                                                    extraStr = whatStr + " SYSTEM";
                                                    break;

                                                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                                    extraStr = whatStr + " UNSUPPORTED";
                                                    break;

                                                default:
                                                    extraStr = whatStr + " " + extra;
                                            }

                                            TVLog.w(TAG, "onError for " + aUri + ": " + extraStr + ", stopping");
                                            stopVideo();
                                            endVideo();
                                            // Returning true marks the error as handled, so
                                            // MediaPlayer does not also call the
                                            // OnCompletionListener.
                                            return true;
                                        }
                                    });
                                } catch (Exception e)
                                {
                                    // A failure while creating the player or setting its data
                                    // source ends the video at once, and the player is torn down
                                    // again.
                                    TVLog.e(TAG, "Error: " + e.toString());
                                    stopVideo();
                                    endVideo();
                                }
                            }
                        }
                        break;

                        case 4: // LibVLC
                            TVLog.i(TAG, "Starting LibVLC");
                            vlcPlayer = new TVVLCPlayer(context);
                            vlcPlayer.setVideoSurface(texturePlayer);
                            vlcPlayer.setSubtitleSurface(subtitleSurface);
                            if (TVPrefs.muteVideos) {
                                vlcPlayer.setVolume(0);
                            } else {
                                TVLog.i(TAG, "Volume: "+volume);
                                vlcPlayer.setVolume(volume);
                            }
                            if (!aUri.contains("://")) aUri = "file://"+aUri;
                            vlcPlayer.playVideo(Uri.parse(aUri));
                            setPageTimer(duration);

                            if ((element != null) && (element.playList != null))
                            {
                                TVLog.i(TAG, "Sending VLC mediaIsReady");
                                element.playList.mediaIsReady();
                            }
                            else
                            {
                                TVLog.i(TAG, "Starting VLC Video");
                                startVideo();
                            }
                            break;
                    }
                }
            }
            else {
                TVLog.i(TAG, "aUri not valid");
            }
        }
        // True when a player was built now or was already running; false for a null aUri, for a
        // MediaPlayer still waiting for its surface, or for a MediaPlayer build that failed and
        // was torn down.
        return (mediaPlayer != null) || (vlcPlayer != null) || (exoPlayer != null);
    }

    /**
     * Rotates the texture by TVPrefs.videoRotateTexture degrees around the view's center, then
     * scales each axis so that the rotated bounds fit the view again. E.g. 90 degrees in a
     * 1920x1080 view gives rotated bounds of 1080x1920, so x scales by 1920/1080, about 1.78, and
     * y by 1080/1920 = 0.5625. With 0 degrees it does nothing.
     */
    public void rotateTexture()
    {
        if (TVPrefs.videoRotateTexture != 0)
        {
            float cx = getWidth();
            float cy = getHeight();

            Matrix txMatrix = new Matrix();
            float px = cx/2;
            float py = cy/2;

            TVLog.i(TAG, "Rotate texture "+TVPrefs.videoRotateTexture+" pivot "+px+", "+py);

            txMatrix.postRotate(TVPrefs.videoRotateTexture, px, py);

            RectF borders = new RectF(0, 0, cx, cy);
            RectF rotatedBorders = new RectF();
            txMatrix.mapRect(rotatedBorders, borders);

            float xRatio = cx/rotatedBorders.width();
            float yRatio = cy/rotatedBorders.height();

            txMatrix.postScale(xRatio, yRatio, px, py);

            // Posted so that setTransform runs on the UI thread whichever thread calls this
            // method.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setTransform(txMatrix);
                }
            });
        }
    }

    /**
     * Adjusts the texture transform once the video format is known. Without rotation settings it
     * scales for aspect ratio; with fixVideoRotation and a rotated stream it applies the stream's
     * rotation; otherwise it falls back to rotateTexture.
     */
    public void scaleViewToRatio()
    {
        String TAG = this.TAG+"/scaleViewToRatio";

        Format vf = exoPlayer.getVideoFormat();
        if (vf == null) return;

        // This branch runs only when neither rotation setting applies, and it handles aspect ratio
        // alone.
        if (!TVPrefs.fixVideoRotation && (TVPrefs.videoRotateTexture == 0))
        {
            float cx = getWidth();
            float cy = getHeight();

            // A stream rotated by 90 or 270 degrees is measured with width and height swapped,
            // e.g. 1920x1080 at 90 becomes 1080x1920.
            float vx = ((vf.rotationDegrees == 90) || (vf.rotationDegrees == 270)) ? vf.height : vf.width;
            float vy = ((vf.rotationDegrees == 90) || (vf.rotationDegrees == 270)) ? vf.width : vf.height;

            TVLog.i(TAG, "Displaying video size " + vx + "x" + vy + " in " + cx + "x" + cy + " (" + vf.rotationDegrees + ")");

            float viewRatio = cx/cy;
            float videoRatio = vx/vy;

            float xRatio = 1;
            float yRatio = 1;

            // Without keepVideoRatio both scales stay 1 and the video is stretched to fill the
            // view. With it, one axis shrinks around the center so the video keeps its shape: a
            // 1440x1080 video (1.33) in a 1920x1080 view (1.78) gets xRatio 0.75 and shows 1440 px
            // wide, with bars on the left and right. Equal ratios keep 1 and 1.
            if (keepVideoRatio)
            {
                if (viewRatio > videoRatio)
                {
                    TVLog.i(TAG, "View Ratio > Video Ratio (keep)");
                    xRatio = videoRatio / viewRatio;
                }
                else if (viewRatio < videoRatio)
                {
                    TVLog.i(TAG, "View Ratio < Video Ratio (keep)");
                    yRatio = viewRatio / videoRatio;
                }
            }

            Matrix txMatrix = new Matrix();
            float px = cx/2;
            float py = cy/2;

            TVLog.i(TAG, "Ratios: "+viewRatio+"/"+videoRatio+" scaling: "+xRatio+", "+yRatio+" pivot: "+px+","+py);

            txMatrix.postScale(xRatio, yRatio, px, py);

            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setTransform(txMatrix);
                }
            });
        }
        else if (TVPrefs.fixVideoRotation && (vf.rotationDegrees != 0))
        {
            // Applies the stream's own rotation with the same fit-to-view scaling that
            // rotateTexture uses.
            TVLog.i(TAG, "FixVideoRotation: "+vf.rotationDegrees);
            float cx = getWidth();
            float cy = getHeight();

            Matrix txMatrix = new Matrix();
            float px = cx/2;
            float py = cy/2;

            txMatrix.postRotate(vf.rotationDegrees, px, py);

            RectF borders = new RectF(0, 0, cx, cy);
            RectF rotatedBorders = new RectF();
            txMatrix.mapRect(rotatedBorders, borders);

            float xRatio = cx/rotatedBorders.width();
            float yRatio = cy/rotatedBorders.height();

            txMatrix.postScale(xRatio, yRatio, px, py);

            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setTransform(txMatrix);
                }
            });
        }
        else
        {
            // Reached when fixVideoRotation is on with an unrotated stream, or when only
            // videoRotateTexture is set.
            rotateTexture();
        }
    }

    /**
     * Starts whichever player exists, checked in the order MediaPlayer, ExoPlayer, LibVLC.
     */
    public void startVideo()
    {
        TVLog.i(TAG, "startVideo");

        if (mediaPlayer != null)
        {
            TVLog.i(TAG, "Starting MediaPlayer");
            // The optional synchronizationDelay sleep delays the start on the calling thread. The
            // duration is read before starting; a value of 0 or less, such as -1 when it is
            // unavailable, falls back to the playVideo duration.
            if (TVPrefs.synchronizationDelay > 0) TVUtils.threadSleep(TVPrefs.synchronizationDelay);
            long playerDuration = mediaPlayer.getDuration();
            mediaPlayer.start();
            setPageTimer((playerDuration > 0) ? playerDuration : duration);
        }
        else if (exoPlayer != null)
        {
            // For ExoPlayer the page timer is armed inside startRunnable, after play has been
            // called.
            if (TVPrefs.sendSyncPlayStart && (element != null) && (element.playList != null)) element.playList.signalPlaybackStart(TVUtils.getFileName(aUri));
            executeOnLooper("Starting", startRunnable);

            // The poller is replaced by a new thread on every start.
            if (posGrabber != null) posGrabber.interrupt();
            posGrabber = new PosGrabber();
            posGrabber.start();
        }
        else if (vlcPlayer != null)
        {
            TVLog.i(TAG, "Starting VLC Playback");
            vlcPlayer.startPlayBack();
        }
        else
            TVLog.w(TAG, "No player available !");
    }

    public void onProgress(float pos, long dur)
    {
        if (tvVideoListener != null) tvVideoListener.onProgress(pos, dur);
    }

    /**
     * Releases each player that exists, in the order LibVLC, MediaPlayer, ExoPlayer. In the code
     * shown it is called only from stopVideo, so it runs while playerSync is held.
     */
    private void stopPlayBack()
    {
        String TAG = this.TAG+"/stopPlayBack";

        if (vlcPlayer != null)
        {
            vlcPlayer.stop();
            vlcPlayer = null;
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The poller is interrupted first so that it stops reading the player being released.
        if ((exoPlayer != null) && !stopExo)
        {
            if (posGrabber != null) posGrabber.interrupt();
            stopExo = true;
            executeOnLooper("Stopping", new Runnable()
            {
                @Override
                public void run()
                {
                    TVLog.i(TAG, "Stopping");
                    // Stop, detach from the view and release, in that order, then null the field
                    // so that startPlayback can build a new player.
                    exoPlayer.stop();
                    TVLog.i(TAG, "Clearing TextureView");
                    exoPlayer.setVideoTextureView(null);
                    TVLog.i(TAG, "Releasing");
                    exoPlayer.release();
                    TVLog.i(TAG, "Done");
                    exoPlayer = null;
                    stopExo = false;
                }
            });

            // The looper thread created in startPlayback is stopped after the player has been
            // released.
            synchronized (looperSync)
            {
                if (looperThread != null)
                {
                    looperThread.stopLooper();
                    looperThread = null;
                }
            }
        }
    }

    /**
     * Starts playback of uri and returns true once a player exists, after waiting up to about 1000
     * ms for READY; it also returns true when that wait times out. A false return means no player
     * was built.
     */
    public boolean playVideo(String uri, long duration)
    {
        TVLog.i(TAG, "playVideo "+uri+" ("+duration+")");
        this.duration = duration;
        aUri = uri;
        setContentDescription(uri);

        int p = uri.lastIndexOf('/');
        TAG = "TVTexturePlayer "+((p >= 0) ? uri.substring(p+1) : uri);

        // Playback start and stopVideo both lock playerSync, so a stop cannot run in the middle of
        // a start.
        // Reset before startPlayback, which itself ends the video when the buffer is never ready
        // or the player fails: that end must be the only one.
        finished = false;
        if (startPlayback())
        {
            long currentSystemTime = System.currentTimeMillis();

            // prepared is set only on the ExoPlayer path, so the other players usually wait the
            // full 1000 ms here.
            while (!prepared)
            {
                if ((System.currentTimeMillis()-currentSystemTime) >= 1000)
                {
                    TVLog.i(TAG, "Timeout, starting");
                    return true;
                }

                if (TVUtils.threadSleep(10))
                {
                    TVLog.i(TAG, "Thread interrupted, starting");
                    return true;
                }
            }

            TVLog.i(TAG, "Video prepared, starting");
            return true;
        }

        return false;
    }

    /**
     * Cancels the page timer and releases the players; with no player and no timer it does nothing
     * beyond logging.
     */
    public void stopVideo()
    {
        if (!alreadyStopping)
        {
            alreadyStopping = true;
            TVLog.i(TAG, "stopVideo starting");
            synchronized (playerSync)
            {
                try
                {
                    // Cancelling prevents a pending run; when this call comes from the timer's own
                    // task, that task finishes and the Timer thread then ends.
                    if (pageTimer != null)
                    {
                        pageTimer.cancel();
                        pageTimer = null;
                    }
                }
                catch (Exception e)
                {
                    TVLog.w(TAG, "Error while stopping video: " + e.toString());
                }

                stopPlayBack();
            }
            alreadyStopping = false;
            TVLog.i(TAG, "stopVideo done");
        }
    }

    /**
     * Only the first call after playVideo notifies the element and the listener. finished is reset
     * each time playVideo starts. onFinished(0) runs on a new thread so that the caller is never
     * blocked by the listener.
     */
    public synchronized void endVideo()
    {
        TVLog.i(TAG, "endVideo ("+finished+") for "+aUri);
        if (!finished)
        {
            finished = true;
            // element.finished() runs on the calling thread before the listener thread is started.
            if (element != null) element.finished();
            if (tvVideoListener != null)
            {
                TVLog.i(TAG, "Calling onFinished");
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tvVideoListener.onFinished(0);
                    }
                }).start();
            }
            else TVLog.i(TAG, "No listener defined");
        }
    }

    /**
     * The texture listener calls this with a new Surface when the texture is created and with null
     * when it is destroyed.
     */
    public void setSurface(Surface s)
    {
        synchronized (surfaceSync)
        {
            surface = s;
        }
    }

    public Surface getSurface()
    {
        synchronized (surfaceSync)
        {
            return surface;
        }
    }

    /**
     * Semi-transparent bar shown while scrubbing: a dark background with a lighter rounded
     * rectangle whose width shows pos as a fraction of dur.
     */
    private static class ProgressBar extends View
    {
        private Paint paint = new Paint();
        long pos = 0;
        /**
         * Starts at 1 so that a draw before the first update does not divide by zero; in the code
         * shown, update is only called with a positive dur.
         */
        long dur = 1;
        private final RectF drawRect = new RectF();

        public ProgressBar(Context ctx)
        {
            super(ctx);
        }

        public void update(long position, long duration)
        {
            pos = position;
            dur = duration;

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Fill canvas with dedicated color and opacity
            canvas.drawColor(Color.argb(128, 0, 0, 0));

            // Draw position rounded rect
            long width = getWidth()*pos/dur;
            // The width uses long arithmetic, e.g. a 1000 px bar at pos 30000 of dur 120000 fills
            // 250 px.
            drawRect.set(0, 0, (int)width, getHeight());
            paint.setColor(Color.argb(128, 192, 192, 192));
            canvas.drawRoundRect(drawRect, 10, 10, paint);
        }
    }

    /**
     * In interactive mode with an ExoPlayer, a tap toggles pause and a drag scrubs, with the
     * horizontal touch position mapped to a playback position; every other case goes to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (interactive && (exoPlayer != null))
        {
            int a = event.getAction();
            if (a == MotionEvent.ACTION_DOWN)
            {
                lx = ox = event.getX();
                ly = oy = event.getY();
                hasScrolled = false;
                return true;
            }
            else if (a == MotionEvent.ACTION_UP)
            {
                // A tap without a drag pauses a playing video, and resumes a stopped one only if
                // an earlier tap paused it.
                if (!hasScrolled)
                    executeOnLooper("PAUSE", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (exoPlayer.isPlaying())
                            {
                                isPaused = true;
                                exoPlayer.pause();
                            }
                            else if (isPaused) exoPlayer.play();
                        }
                    });

                // The scrub bar is removed when the finger lifts.
                if (progressBar != null)
                {
                    TVLog.i(TAG, "Should remove progress bar...");
                    parentLayout.removeView(progressBar);
                    progressBar = null;
                    parentLayout = null;
                }

                hasScrolled = false;

                return true;
            }
            else if (a == MotionEvent.ACTION_MOVE)
            {
                int dx = (int) (event.getX() - lx);
                spdx = dx;
                int dy = (int) (event.getY() - ly);
                spdy = dy;
                lx = event.getX();
                ly = event.getY();
                dx = (int)(ox - lx);
                dy = (int)(oy - ly);
                // More than 250 squared pixels, about 15.8 px from the start point, counts as a
                // drag; smaller movement is still treated as a tap.
                if (((dx*dx)+(dy*dy)) > 250)
                {
                    hasScrolled = true;

                    if (progressBar == null)
                    {
                        // The bar is added only when the parent is a FrameLayout. It is as wide as
                        // this view and 1/50 of the real display height, e.g. 21 px on a 1080 px
                        // display, and placed at y = getHeight() minus that height.
                        ViewParent vp = getParent();
                        if (vp instanceof FrameLayout)
                        {
                            parentLayout = (FrameLayout)vp;
                            progressBar = new ProgressBar(context);
                            Point realRes = TVUtils.getRealDisplaySize();
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), realRes.y/50);
                            progressBar.setLayoutParams(params);
                            progressBar.setX(0);
                            progressBar.setY(getHeight()-(realRes.y/50f));
                            progressBar.setBackgroundColor(Color.TRANSPARENT);
                            parentLayout.addView(progressBar);
                        }
                    }

                    long dur = exoPlayer.getDuration();
                    // Seeking needs a known positive duration. The target is absolute, dur * lx /
                    // width, e.g. lx 480 in a 1920 px view of a 120000 ms video seeks to 30000 ms;
                    // every move event past the threshold issues its own seek.
                    if ((dur > 0) && (dur != C.TIME_UNSET))
                    {
                        final long sp = getWidth();
                        final long newPos = (long)(dur*lx / sp);

                        executeOnLooper("SEEK", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                exoPlayer.seekTo(newPos);
                            }
                        });
                        // The bar shows the seek target rather than a position reported by the
                        // player.
                        if (progressBar != null) progressBar.update(newPos, dur);
                    }
                }

                return true;
            }
            else TVLog.i(TAG, "Other");
        }

        return super.onTouchEvent(event);
    }
}
