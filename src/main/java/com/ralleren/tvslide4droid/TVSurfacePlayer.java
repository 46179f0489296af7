/*
 * Plays one media URI on an Android SurfaceView through one of three back ends: Android
 * MediaPlayer, ExoPlayer with optional DRM, or the LibVLC wrapper. playerAPI and the URI decide
 * which one is used. playVideo holds playerSync while it builds the chosen player inside a
 * blocking UI-thread block, and for ExoPlayer it then waits for the READY state. startVideo,
 * stopVideo and a page timer drive the rest; media end, player errors and the page timer each call
 * stopVideo and then endVideo, which reports completion once per playback. A one-second progress
 * timer feeds position and duration to a listener and watches VLC for stalls. For audio files an
 * FFT visualizer view is added to the parent, and in 4K mode the view's size and position are
 * halved.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.media.TimedText;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A SurfaceView that owns at most one active player at a time; the players, timers and overlay
 * views it creates are torn down together by stopVideo.
 */
public class TVSurfacePlayer extends SurfaceView {
    private static final String TAG = "TVSurfacePlayer";

    // Public values
    public static final int USE_MEDIAPLAYER = 0;
    public static final int USE_EXOPLAYER = 1;
    /**
     * Skips the network-stream downgrade, so ExoPlayer is always used; playVideo also forces this
     * value into playerAPI whenever DRM parameters are given.
     */
    public static final int USE_ONLYEXOPLAYER = 2;
    /**
     * Selects the TVVLCPlayer branch, which also adds a transparent subtitle surface to a TVLayout
     * parent.
     */
    public static final int USE_LIBVLC = 4;

    // Private constant values
    private static final int RENDERER_COUNT = 2;
    /**
     * Period of the progress timer in milliseconds; the VLC stall check counts one tick per second
     * against TVPrefs.vlcProgressStuckDelay, so this value sets the unit of that delay.
     */
    private static final int PROGRESS_TIMER = 1000;
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    // Data members
    private final TVSurfacePlayer tvSurfacePlayer;
    /**
     * When true, MediaPlayer loops natively and ExoPlayer uses REPEAT_MODE_ALL, no page timer is
     * armed, and each ExoPlayer wrap-around to item 0 reports onFinished(1).
     */
    private boolean loop;
    /**
     * Together with loop, this field suppresses the page timer in startRunnable; the shown code
     * only reads it.
     */
    private boolean playlistMode;
    /**
     * Shared result object filled by the runnable that exoGetPosition posts to the UI thread and
     * read by the progress timer thread.
     */
    PlayerPosition exoPosition = new PlayerPosition();
    private ExoPlayer exoPlayer;
    private MediaPlayer mediaPlayer;
    private TVVLCPlayer vlcPlayer;
    /**
     * Applied only when a player is set up in playVideo (ExoPlayer init or VLC creation), and
     * ignored if TVPrefs.muteVideos is set; changing it later has no effect on a running player.
     */
    public float volume;
    /**
     * Fallback duration in milliseconds passed to playVideo; it arms the MediaPlayer page timer
     * and replaces ExoPlayer's duration when that is C.TIME_UNSET.
     */
    private long duration;
    private Context context;
    /**
     * One-shot timer that ends the page after the media duration; it is replaced by setPageTimer
     * and cancelled by stopVideo.
     */
    private Timer pageTimer;
    private TVProgressListener tvVideoListener;
    /**
     * Guards surfaceReady and prepared, so the surfaceCreated callback and the MediaPlayer or VLC
     * setup cannot both prepare a player.
     */
    private final Object surfaceSync;
    /**
     * Serializes playVideo, stopVideo and endVideo; playVideo keeps it for its whole run,
     * including the ExoPlayer buffering wait.
     */
    private final Object playerSync;
    /**
     * True once the holder's surface is valid; the MediaPlayer branch prepares immediately when it
     * is true, and otherwise waits for surfaceCreated.
     */
    private Boolean surfaceReady;
    /**
     * Set when a player has been prepared or, for ExoPlayer, reached READY, and reset by
     * stopVideo; the buffering wait in playVideo polls it, and the MediaPlayer and VLC branches
     * use it to avoid a second prepare.
     */
    private Boolean prepared;
    private Timer progressTimer;
    /**
     * Protects progressTimer, because it is started from player callbacks and stopped from
     * stopVideo on other threads.
     */
    private final Object progressTimerSync;
    private VisualizerView visualizerView;
    private Visualizer visualizer;
    private String aUri;
    private String shortName;
    private TVLayout parent;
    SubtitleView subtitleView;
    /**
     * Serializes executeOnLooper blocks and the creation and stopping of looperThread.
     */
    private final Object looperSync;
    private LooperThread looperThread;
    /**
     * Ensure that repeated setLayoutParams calls in 4K mode halve each dimension only once.
     */
    private boolean widthHalved;
    private boolean heightHalved;
    int looperInstance;
    /**
     * Reset by playVideo and set by endVideo under playerSync, so element.finished() and
     * onFinished(0) run at most once per playback.
     */
    boolean finished;

    // Public data members
    public int playerAPI;
    public ELBase element;

    // This is necessary for some runnables
    final TVSurfacePlayer surfacePlayer;

    // DRM params
    DrmSessionManager drmSessionManager;
    /**
     * Released and cleared by releaseMediaDrm; the shown code never assigns it.
     */
    FrameworkMediaDrm mediaDrm;

    // Subtitle surface used by VLC
    private SurfaceView subtitleSurface;

    // Constructors
    public TVSurfacePlayer(Context context, int playerAPI) {
        // Creates a player with no ELBase element, so READY always starts playback directly and no
        // element is notified on finish or detach.
        this(context, null, playerAPI);
    }

    /**
     * Sets every field explicitly, then applies a full-size TVBaseLayout.LayoutParams; in 4K mode
     * this passes through the halving override, which replaces MATCH_PARENT with half the real
     * screen size.
     */
    public TVSurfacePlayer(Context context, ELBase element, int playerAPI) {
        super(context);
        loop = false;
        playlistMode = false;
        tvSurfacePlayer = this;
        exoPlayer = null;
        mediaPlayer = null;
        vlcPlayer = null;
        volume = 1.0f;
        pageTimer = null;
        tvVideoListener = null;
        surfaceSync = new Object();
        playerSync = new Object();
        surfaceReady = Boolean.valueOf(false);
        prepared = Boolean.valueOf(false);
        drmSessionManager = null;
        progressTimer = null;
        visualizerView = null;
        visualizer = null;
        aUri = "";
        shortName = "";
        surfacePlayer = this;
        parent = null;
        subtitleSurface = null;
        looperSync = new Object();
        looperThread = null;
        this.playerAPI = 0;
        widthHalved = false;
        heightHalved = false;
        finished = false;
        progressTimerSync = new Object();
        subtitleView = null;
        looperInstance = 0;

        this.context = context;
        this.playerAPI = playerAPI;
        // Goes through the overridden setLayoutParams, so widthHalved and heightHalved must
        // already be false at this point.
        setLayoutParams(new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(0);

        this.element = element;
    }

    /**
     * Runs every PROGRESS_TIMER ms on the progress Timer thread and reads whichever player is
     * active, checking ExoPlayer first, then MediaPlayer, then VLC. For VLC it only performs the
     * stall check and never reports progress.
     */
    class myProgressTimer extends TimerTask {
        /**
         * Last VLC time seen and how many consecutive ticks it stayed unchanged; both live in the
         * task, so a new timer starts counting from zero.
         */
        private float lastPosition = 0;
        private int numErrors = 0;

        public void run() {
            // -1 means "no usable duration"; onProgress is only called when a positive duration
            // was found.
            long __duration = -1;
            long __position = 0;
            // exoGetPosition returns the shared object right away, before its posted runnable may
            // have run. On the first tick duration is still 0, so no progress is reported; after
            // that, the values come from the last runnable that completed.
            if (exoPlayer != null) {
                PlayerPosition p = exoGetPosition();
                __duration = p.duration;
                __position = p.position;
            } else if(mediaPlayer != null) {
                // A live or unknown-length stream gives a non-positive duration here, which is
                // turned into -1 so no progress is reported.
                __duration = mediaPlayer.getDuration();
                if(__duration > 0) {
                    __position = mediaPlayer.getCurrentPosition();
                } else
                    __duration = -1;
            } else if(vlcPlayer != null) {
                // Check if VLC player is stuck
                if(TVPrefs.vlcProgressStuckDelay > 0 && vlcPlayer.hasStarted()) {
                    // Stall check example: with vlcProgressStuckDelay = 5 and getTime returning
                    // 12000 on five ticks in a row, numErrors reaches 5 and playback is stopped. A
                    // negative time (not yet playing) is ignored and does not change the count.
                    float time = vlcPlayer.getTime();
                    TVLog.i(TAG, "VLC get time: " + time);
                    if (time >= 0)
                    {
                        // Any change in time resets the count, so only consecutive identical
                        // readings count as a stall.
                        if (time == lastPosition) {
                            numErrors++;
                            TVLog.w(TAG, "Video hasn't progressed for " + numErrors + " seconds");
                        } else {
                            numErrors = 0;
                            lastPosition = time;
                        }
                        // Calls only vlcPlayer.stopPlayBack, not stopVideo or endVideo as the
                        // other end paths do.
                        if (numErrors >= TVPrefs.vlcProgressStuckDelay) {
                            TVLog.w(TAG, "Video seems to be stuck, stopping and ending");
                            vlcPlayer.stopPlayBack();
                        }
                    }
                }
            }
            // Reports a fraction in [0,1]; for example, position 30000 ms of duration 120000 ms
            // gives onProgress(0.25, 120000). A position past the duration is dropped instead of
            // producing a value above 1.
            if(__duration > 0)
                if(__position <= __duration)
                    onProgress((float)__position / (float)__duration, __duration);
        }
    }

    /**
     * Mutable holder for one ExoPlayer duration/position pair; valid is cleared before a read is
     * posted and set when the posted runnable has run.
     */
    private static class PlayerPosition {
        boolean valid;
        long duration;
        long position;
        PlayerPosition () {
            valid = false;
        };
    }

    /**
     * Reads ExoPlayer state by posting to the view's UI thread. It is synchronized on this view so
     * that two callers don't clear valid at the same time. The return is immediate, so callers see
     * the fields as of the last completed post.
     */
    private synchronized PlayerPosition exoGetPosition() {
        exoPosition.valid = false;
        TVSurfacePlayer.this.post(new Runnable() {
            public void run() {
                if (exoPlayer != null) {
                    exoPosition.duration = exoPlayer.getDuration();
                    // C.TIME_UNSET and non-positive durations are stored as -1, and the position
                    // is then not read, so myProgressTimer skips the report.
                    if (exoPosition.duration != C.TIME_UNSET && exoPosition.duration > 0) {
                        exoPosition.position = exoPlayer.getCurrentPosition();
                    } else
                        exoPosition.duration = -1;
                }
                exoPosition.valid = true;
            }
        });
            return exoPosition;
    }

    /**
     * Forwards to the listener if one is set; it is called from the progress timer thread, not the
     * UI thread.
     */
    public void onProgress (float p, long duration) {
        if(tvVideoListener != null)
            tvVideoListener.onProgress(p, duration);
    }


    /**
     * In 4K mode, sizes are halved once, and MATCH_PARENT, WRAP_CONTENT or sizes above 3840 are
     * replaced by half the real display. Example: a width of 1920 becomes 960 on the first call,
     * and a later call with 960 keeps 960 because widthHalved is set. A width of -1 on a 3840-wide
     * display becomes 1920.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        TVLog.i(TAG, " Layout in: " + params.width + "x" + params.height);
        if(TVPrefs.render4K) {
            Point realScreen = TVUtils.getRealDisplaySize();
            if(params.width > 0 && params.width <= 3840) {
                // If the width is OK, only halve it if this has not been done yet
                if(!widthHalved) {
                    params.width /= 2;
                    widthHalved = true;
                }
            } else {
                // If width is not ok, set it to half the display width
                params.width = realScreen.x / 2;
                // The flag is set here too, so a later explicit width that fits is not halved
                // again.
                widthHalved = true;
            }
            // Same for height
            if(params.height > 0 && params.height <= 3840) {
                if(!heightHalved) {
                    params.height /= 2;
                    heightHalved = true;
                }
            } else {
                params.height = realScreen.y / 2;
                heightHalved = true;
            }
        }
        TVLog.i(TAG, "Layout out: " + params.width + "x" + params.height);
        super.setLayoutParams(params);
    }

    // In 4K mode, positions are halved like the layout size
    @Override
    public void setX(float x) {
        // Keeps positions consistent with the halved sizes: x = 1000 becomes 500 when
        // TVPrefs.render4K is set.
        super.setX(TVPrefs.render4K ? (x / 2) : x);
    }

    @Override
    public void setY(float y) {
        super.setY(TVPrefs.render4K ? (y / 2) : y);
    }

    /**
     * Only logs the requested colour and does not call super, so background colour requests,
     * including the constructor's setBackgroundColor(0), leave the view's background unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        TVLog.i(TAG, "Changing background color to " + String.format("%08x", color));
    }

    /**
     * Read and written under surfaceSync so the flag stays consistent with the MediaPlayer
     * surfaceCreated callback.
     */
    public boolean getSurfaceReady() {
        synchronized(surfaceSync) { return surfaceReady.booleanValue(); }
    }
    public void setSurfaceReady(boolean value) {
        synchronized(surfaceSync) { surfaceReady = value;}
    }
    /**
     * Stored only; takes effect at the next playVideo, see volume.
     */
    public void setVolume(float f) {
        volume = f;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setTVVideoListener(TVProgressListener l) {
        tvVideoListener = l;
    }

    /**
     * Reports completion once per playback: the finished flag, under playerSync, blocks repeat
     * calls from the several end paths. The listener runs on a new thread, so whatever it does
     * cannot block while playerSync is held.
     */
    public void endVideo() {
        TVLog.i(TAG, "endVideo");
        // Waits for any running playVideo or stopVideo, because both hold playerSync.
        synchronized(playerSync) {
            if(!finished) {
                finished = true;
                if (element != null)
                    element.finished();
                if (tvVideoListener != null) {
                    TVLog.i(TAG, "Calling onFinished, video has ended");
                    // Code 0 marks a real end of playback; 1 is used for a loop restart in the
                    // ExoPlayer discontinuity handler.
                    new Thread(new Runnable() {
                        public void run() {
                            tvVideoListener.onFinished(0);
                        }
                    }).start();
                } else
                    TVLog.i(TAG, "No listener defined");
            }
        }
    }

    /**
     * Safe to call when no timer exists; after cancel the Timer thread ends and the field is
     * cleared so startProgressTimer creates a new one.
     */
    private void stopProgressTimer() {
        synchronized(progressTimerSync) {
            TVLog.i(TAG, "Stopping progress timer");
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }
    /**
     * Restarts instead of stacking: an existing Timer is cancelled before a new one is made. The
     * first tick runs at once (delay 0) and then every second.
     */
    private void startProgressTimer() {
        synchronized(progressTimerSync) {
            TVLog.i(TAG, "Starting progress timer");
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            progressTimer = new Timer("TVSurfacePlayer Timer");
            progressTimer.schedule(new myProgressTimer(), 0, PROGRESS_TIMER);
        }
    }

    /**
     * Releases the framework DRM object if present and clears the field, so a second call does
     * nothing.
     */
    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * Runs r on the UI thread of TVPrefs.mainActivity and blocks the caller until it finishes;
     * looperSync makes such blocks run one at a time. The message is only used for logging.
     */
    private void executeOnLooper(String message, Runnable r)
    {
        String msg = null;
        if(message != null)
            msg = "\"" + message + "\"";
        // Held across the whole UI-thread wait, so a second caller waits until the first block has
        // fully run.
        synchronized(looperSync)
        {
            TVLog.i(TAG + "/executeOnLooper", msg + " is starting on UI thread");
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    r.run();
                }
            }).startOnUiAndWait();
            TVLog.i(TAG + "/executeOnLooper", msg + " has finished on UI thread");
        }
    }

    /**
     * Plays without DRM and waits for ExoPlayer buffering; see the five-argument overload.
     */
    public boolean playVideo(String filePath, String title, long duration) {
        return playVideo(filePath, title, duration, (DRMParams)null);
    }

    /**
     * Waits for buffering by default (waitForSync = true).
     */
    public boolean playVideo(String filePath, String title, long duration, DRMParams drmParams) {
        return playVideo(filePath, title, duration, drmParams, true);
    }

    /**
     * Builds and starts the player for the first ';'-separated URI and returns true in every path.
     * The work happens while playerSync is held: the back end is picked from playerAPI and the URI
     * scheme, then set up inside a blocking UI-thread block. For ExoPlayer with waitForSync, the
     * method returns only after READY, a 5-second timeout, or when a sync group is active.
     */
    public boolean playVideo(String filePath, String title, long duration, DRMParams drmParams, boolean waitForSync)
    {
        synchronized(playerSync) {
            // The field itself is changed, so every later call on this view also uses ExoPlayer
            // even without DRM.
            if(drmParams != null) {
                TVLog.i(TAG, "Forcing ExoPlayer because of DRMParams");
                this.playerAPI = USE_ONLYEXOPLAYER;
            } else
                TVLog.i(TAG, "No DRM params, using normal player");
            // Kept for the page timer fallback when the player reports no duration.
            this.duration = duration;

            SurfaceHolder holder = getHolder();
            Rect surfaceSize = null;
            if(holder != null)
                surfaceSize = holder.getSurfaceFrame();
            TVLog.i(TAG + "/playVideo", "playVideo " + filePath + " in surface size " +
                    (surfaceSize != null ? surfaceSize.right - surfaceSize.left + "x" + (surfaceSize.bottom - surfaceSize.top) :
                            (String.valueOf(getWidth()) + ", " + String.valueOf(getHeight()))));

            // Retrieve all video URIs
            String[] uris = filePath.split(";");
            // Only the first of the ';'-separated URIs is played by every back end; the others are
            // parsed into uri but not used.
            aUri = uris[0];

            // Take part in file name for logging (vlc)
            int pos = aUri.lastIndexOf("/");
            // Example: "/sdcard/movies/a.mp4" gives shortName "a.mp4"; a string without '/' is
            // used whole.
            if(pos >= 0)
                shortName = aUri.substring(pos+1);
            else
                shortName = aUri;

            // Parsed on this thread so the anonymous UI-thread blocks below can read the
            // effectively final array.
            final Uri[] uri = new Uri[uris.length];
            for(int i=0; i<uri.length; i++)
                uri[i] = Uri.parse(uris[i]);

            // This records whether the surface already exists. The MediaPlayer branch prepares
            // right away when it does, and otherwise once the surface is created.
            surfaceReady = holder.getSurface().isValid();
            // Cleared so the next end of playback can again call endVideo's notifications.
            finished = false;

            // A local copy, so the network downgrade below changes only this call and leaves the
            // field as requested.
            int playerAPI = this.playerAPI;
            switch(playerAPI) {
                case USE_EXOPLAYER:
                    // If ExoPlayer is requested as default, network streams are played with
                    // MediaPlayer unless only ExoPlayer is allowed
                    if (!TVPrefs.ONLY_EXOPLAYER &&
                            aUri.contains("://") && !aUri.contains("file://"))
                        playerAPI = USE_MEDIAPLAYER;
            }

            // MediaPlayer is the default, so any unlisted value, including USE_MEDIAPLAYER itself,
            // takes the MediaPlayer branch.
            switch (playerAPI)
            {
                // The VLC setup runs on the UI thread because it adds a view to the parent and
                // binds surfaces; the calling thread waits for it.
                case USE_LIBVLC:
                    TVLog.i(TAG + "/playVideo", "Playing " + aUri + " with LibVLC");
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            // The subtitle surface is created once per view and only when the
                            // parent is a TVLayout; otherwise the VLC player gets a null subtitle
                            // surface.
                            if (subtitleSurface == null) {
                                ViewParent v = tvSurfacePlayer.getParent();
                                if (v instanceof TVLayout) {
                                    subtitleSurface = new SurfaceView(TVPrefs.mainActivity);
                                    TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    subtitleSurface.setLayoutParams(params);
                                    subtitleSurface.setZOrderMediaOverlay(true);
                                    subtitleSurface.setBackgroundColor(Color.TRANSPARENT);
                                    subtitleSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
                                    subtitleSurface.setContentDescription("Subtitles of " + String.valueOf(uri[0]));

                                    parent = (TVLayout) v;
                                    // Index 1 keeps the subtitle surface just above the first
                                    // child, and setZOrderMediaOverlay places it over this video
                                    // surface.
                                    parent.addView(subtitleSurface, 1);
                                }
                            }
                            surfacePlayer.setContentDescription("Video of " + String.valueOf(uri[0]));
                            startProgressTimer();
                            // A first call creates and configures the VLC player; later calls on a
                            // live player only swap the media through changeMedia, keeping its
                            // volume and surfaces.
                            if (vlcPlayer == null) {
                                vlcPlayer = new TVVLCPlayer(context);
                                vlcPlayer.setVideoSurface(surfacePlayer);
                                vlcPlayer.setSubtitleSurface(subtitleSurface);
                                if (TVPrefs.muteVideos)
                                    vlcPlayer.setVolume(0);
                                else {
                                    TVLog.i(TAG + "/playVideo", "Volume: " + volume);
                                    vlcPlayer.setVolume(volume);
                                }
                                // prepared is reset by stopVideo, so after a stop the next new
                                // player starts playback here; with prepared still true, the
                                // player is created but no media is started.
                                synchronized (surfaceSync) {
                                    if (!prepared) {
                                        TVLog.i(TAG + "/playVideo", "surface is ready");
                                        String newFilePath = uris[0];
                                        if (!newFilePath.contains("://")) newFilePath = "file://" + newFilePath;
                                        vlcPlayer.playVideo(Uri.parse(newFilePath));
                                        prepared = true;
                                    }
                                }
                            } else {
                                String newFilePath = uris[0];
                                if (!newFilePath.contains("://")) newFilePath = "file://" + newFilePath;
                                vlcPlayer.changeMedia(Uri.parse(newFilePath));
                            }
                        }
                    }).startOnUiAndWait();
                    break;
                // A new MediaPlayer is created on each call; playback starts only when the
                // asynchronous prepare finishes and onPrepared runs.
                case USE_MEDIAPLAYER:
                default:
                    TVLog.i(TAG + "/playVideo", "Playing " + aUri + " with MediaPlayer");
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            TVLog.i(TAG + "/playVideo", "Mediaplayer: " + String.valueOf(uri[0]));
                            mediaPlayer = new MediaPlayer();
                            // Mediaplayer: "Prepare" video
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(final MediaPlayer player) {
                                    TVLog.i(TAG + "/playVideo", "MediaPlayer prepared");
                                    // Track information is read once prepared and is only logged;
                                    // no track is selected here.
                                    MediaPlayer.TrackInfo[] trackInfo = player.getTrackInfo();

                                    // Looping is set before start, and with looping on, no page
                                    // timer is armed below.
                                    if (loop)
                                        player.setLooping(true);

                                    // Copied into local final constants so they can be used as
                                    // case labels in the switch below.
                                    final int trackTypeUnknown = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
                                    final int trackTypeVideo = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
                                    final int trackTypeAudio = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                                    final int trackTypeTimedText = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
                                    final int trackTypeSubtitles = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;

                                    // Log Audio, Video and Subtitle track data
                                    for (int i = 0; i < trackInfo.length; i++) {
                                        // Builds one log line per track, for example "Track 2
                                        // (fre): Subtitles/Timed Text Language=fre Mime=text/vtt".
                                        String description = "";
                                        description += "Track " + i + " (" + trackInfo[i].getLanguage() + "): ";
                                        switch (trackInfo[i].getTrackType()) {
                                            case trackTypeUnknown:
                                                description += "Unknown";
                                                if (trackInfo[i].getFormat() == null)
                                                    description += " - cannot retrieve format info.";
                                                break;
                                            case trackTypeVideo:
                                                description += "Video";
                                                MediaFormat vFormat = trackInfo[i].getFormat();
                                                if (vFormat != null) {
                                                    description += " mi:" + vFormat.toString();
                                                    if (vFormat.containsKey(MediaFormat.KEY_WIDTH))
                                                        description += " w=" + vFormat.getInteger(MediaFormat.KEY_WIDTH);
                                                    if (vFormat.containsKey(MediaFormat.KEY_HEIGHT))
                                                        description += " h=" + vFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                                    if (vFormat.containsKey(MediaFormat.KEY_MAX_WIDTH))
                                                        description += " mw=" + vFormat.getInteger(MediaFormat.KEY_MAX_WIDTH);
                                                    if (vFormat.containsKey(MediaFormat.KEY_MAX_HEIGHT))
                                                        description += " mh=" + vFormat.getInteger(MediaFormat.KEY_MAX_HEIGHT);
                                                } else
                                                    description += " - cannot retrieve format info.";
                                                break;
                                            case trackTypeAudio:
                                                description += "Audio: " + trackInfo[i].getLanguage();
                                                if (trackInfo[i].getFormat() == null)
                                                    description += " - cannot retrieve format info.";
                                                break;
                                            // Has no break, so subtitle tracks fall through and
                                            // are described as "Subtitles/Timed Text" with the
                                            // same format details as timed text.
                                            case trackTypeSubtitles:
                                                description += "Subtitles/";
                                            case trackTypeTimedText:
                                                description += "Timed Text";
                                                MediaFormat mediaFormat = trackInfo[i].getFormat();
                                                if (mediaFormat != null) {
                                                    if (mediaFormat.containsKey(MediaFormat.KEY_LANGUAGE))
                                                        description += " Language=" + mediaFormat.getString(MediaFormat.KEY_LANGUAGE);
                                                    if (mediaFormat.containsKey(MediaFormat.KEY_MIME))
                                                        description += " Mime=" + mediaFormat.getString(MediaFormat.KEY_MIME);
                                                    if (mediaFormat.containsKey(MediaFormat.KEY_IS_DEFAULT))
                                                        description += " Default=" + mediaFormat.getInteger(MediaFormat.KEY_IS_DEFAULT);
                                                    if (mediaFormat.containsKey(MediaFormat.KEY_IS_AUTOSELECT))
                                                        description += " Autoselect=" + mediaFormat.getInteger(MediaFormat.KEY_IS_AUTOSELECT);
                                                    if (mediaFormat.containsKey(MediaFormat.KEY_IS_FORCED_SUBTITLE))
                                                        description += " Forced=" + mediaFormat.getInteger(MediaFormat.KEY_IS_FORCED_SUBTITLE);
                                                } else
                                                    description += " - cannot retrieve format info.";
                                                break;
                                            default:
                                                description += "Android has no idea of what this is";
                                                break;
                                        }
                                        TVLog.i(TAG + "/playVideo", description);
                                    }

                                    // Progress reporting and the page timer start here, after
                                    // prepare, when the duration is known to the player; the page
                                    // timer uses the duration passed to playVideo, not the
                                    // player's.
                                    startProgressTimer();
                                    if (!loop) setPageTimer(TVSurfacePlayer.this.duration);

                                    TVLog.i(TAG + "/playVideo", "MediaPlayer starting");
                                    player.start();
                                }
                            });
                            // Mediaplayer: Video has ended
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                // Runs on the thread that MediaPlayer uses for callbacks;
                                // stopVideo releases the player and resets prepared before
                                // endVideo notifies.
                                public void onCompletion(MediaPlayer player) {
                                    stopVideo();
                                    endVideo();
                                }
                            });
                            // Mediaplayer: Error
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                // Returning false makes MediaPlayer call the OnCompletionListener
                                // after an error, so errors also go through stopVideo and
                                // endVideo.
                                @Override
                                public boolean onError(MediaPlayer player, int what, int extra) {
                                    return false;
                                }
                            });
                            // Mediaplayer: Timed text available (subtitles, metadata...)
                            mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                                @Override
                                public void onTimedText(MediaPlayer player, TimedText text) {
                                    TVLog.i(TAG + "/playVideo", "onTimedText called");
                                }
                            });
                            // The timed-metadata listener exists only from API 23 (M), so it is
                            // registered conditionally.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                // Mediaplayer: Timed Metadata available
                                mediaPlayer.setOnTimedMetaDataAvailableListener(new MediaPlayer.OnTimedMetaDataAvailableListener() {
                                    @Override
                                    public void onTimedMetaDataAvailable(MediaPlayer player, TimedMetaData metadata) {
                                        TVLog.i(TAG + "/playVideo", "onTimedMetaDataAvailable called");
                                    }
                                });

                            try {
                                // Throws for an unreadable source; the catch below then ends the
                                // playback instead of leaving a half-built player.
                                mediaPlayer.setDataSource(uris[0]);
                                // Audio files get a visualizer only when the parent is a
                                // FrameLayout; otherwise playback continues without one.
                                if (TVUtils.isAudioFile(uri[0].toString())) {
                                    TVLog.i(TAG + "/playVideo", "File is audio, creating visualizer");
                                    ViewParent v = getParent();
                                    if (v instanceof FrameLayout) {
                                        FrameLayout parent = (FrameLayout) v;
                                        visualizerView = new VisualizerView(context);
                                        TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        visualizerView.setLayoutParams(params);
                                        parent.addView(visualizerView);

                                        // Session 0 attaches the visualizer to the global output
                                        // mix, not to this MediaPlayer's session.
                                        visualizer = new Visualizer(0);
                                        // Uses the largest capture size the device supports (the
                                        // upper bound of getCaptureSizeRange).
                                        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                                        // Only FFT capture is enabled (waveform false, fft true),
                                        // so only onFftDataCapture fires and the view draws mode
                                        // 1, the spectrum.
                                        visualizer.setDataCaptureListener(
                                                new Visualizer.OnDataCaptureListener() {
                                                    public void onWaveFormDataCapture(Visualizer v,
                                                                                      byte[] bytes, int samplingRate) {
                                                        try {
                                                            visualizerView.updateVisualizer(bytes, 0);
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    public void onFftDataCapture(Visualizer v,
                                                                                 byte[] bytes, int samplingRate) {
                                                        try {
                                                            visualizerView.updateVisualizer(bytes, 1);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, Visualizer.getMaxCaptureRate(), false, true);
                                        // Capture starts right away, and stopVideo disables and
                                        // releases it.
                                        visualizer.setEnabled(true);
                                    }
                                }

                                TVLog.i(TAG + "/playVideo", "synchronized surfaceReady start");
                                // The surfaceReady/prepared check and the surfaceCreated callback
                                // both run under surfaceSync, so the player is prepared exactly
                                // once, by whichever sees the surface first.
                                synchronized (surfaceSync) {
                                    // If the surface is not valid yet, the player is prepared once
                                    // it is created. If prepared was not reset by stopVideo, the
                                    // player is created but not prepared here.
                                    if (surfaceReady && !prepared) {
                                        // The surface must be attached before prepareAsync so the
                                        // decoder can render to it; onPrepared then starts
                                        // playback.
                                        mediaPlayer.setSurface(holder.getSurface());
                                        mediaPlayer.prepareAsync();
                                        prepared = true;
                                    } else if (!surfaceReady) {
                                        // Captures this player so that a surface created after a
                                        // later playVideo or stopVideo does not prepare a player
                                        // that has been replaced or released.
                                        final MediaPlayer waitingPlayer = mediaPlayer;
                                        holder.addCallback(new SurfaceHolder.Callback() {
                                            @Override
                                            public void surfaceCreated(SurfaceHolder h) {
                                                // One-shot callback: removed at once, so later
                                                // surface re-creations do not prepare again.
                                                h.removeCallback(this);
                                                synchronized (surfaceSync) {
                                                    surfaceReady = true;
                                                    // Prepares only if the captured player is still the
                                                    // current one and nothing has been prepared since.
                                                    if (waitingPlayer == mediaPlayer && !prepared) {
                                                        waitingPlayer.setSurface(h.getSurface());
                                                        waitingPlayer.prepareAsync();
                                                        prepared = true;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) { }

                                            @Override
                                            public void surfaceDestroyed(SurfaceHolder h) { }
                                        });
                                    }
                                }
                                TVLog.i(TAG + "/playVideo", "synchronized surfaceReady end");
                            } catch (Exception e) {
                                // Called inside the UI-thread block while playVideo's caller holds
                                // playerSync and waits for this block. Running stopVideo and
                                // endVideo on a new thread lets them wait for playerSync until
                                // playVideo has returned.
                                TVLog.i(TAG + "/playVideo", "Error opening data source: " + e.toString());
                                new Thread(new Runnable() {
                                    public void run() {
                                        stopVideo();
                                        endVideo();
                                    }
                                }).start();
                            }

                        }
                    }).startOnUiAndWait();
                    break;
                // ExoPlayer is built and driven inside executeOnLooper blocks on the UI thread. A
                // named LooperThread is also created here and stopped in stopVideo.
                case USE_EXOPLAYER:
                case USE_ONLYEXOPLAYER:
                    TVLog.i(TAG + "/playVideo", "Starting ExoPlayer version 2.19.1 (AT)");

                    // The helper thread is created only once per playback; stopVideo stops it and
                    // clears the field, so the next playVideo creates a new one.
                    synchronized (looperSync)
                    {
                        if(looperThread == null)
                            looperThread = LooperThread.createLooperThread("Surface Player " +
                                    TVUtils.getUniqueString());
                    }

                    // Play the video
                    prepared = false;
                    // Builds or reuses the ExoPlayer, optionally sets up DRM, picks the media
                    // source, configures output and prepares. The caller blocks until this
                    // finishes, and playback itself starts later from the READY handler.
                    executeOnLooper("Initializing", new Runnable() {
                        public void run() {
                            // A new player gets its listener once; a reused one (playVideo called
                            // again without stopVideo) is only stopped so a new source can be set.
                            if (exoPlayer == null) {
                                TVLog.i(TAG + "/playVideo", "Creating ExoPlayer");
                                // Create ExoPlayer instance

                                // Load buffer control
                                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                                        .build();


                                // Built on the UI thread, so ExoPlayer uses that thread's looper
                                // for its listener callbacks and for all later calls made in
                                // executeOnLooper.
                                exoPlayer = new ExoPlayer.Builder(context).setLoadControl(loadControl).build();
                                exoPlayer.addListener(new Player.Listener() {
                                    // Time of the previous READY event, used to ignore READY
                                    // events less than 100 ms apart.
                                    long lastMediaReady = 0;

                                    @Override
                                    public void onIsLoadingChanged (boolean isLoading) { }

                                    @Override
                                    public void onPlaybackStateChanged(int state) {
                                        // Each player state is logged; ENDED, READY and errors
                                        // also drive the playback flow.
                                        switch (state) {
                                            case Player.STATE_BUFFERING:
                                                TVLog.i(TAG + "/playVideo", aUri + " playbackState = BUFFERING");
                                                break;
                                            case Player.STATE_ENDED:
                                                // Ending runs on a new thread so that stopVideo,
                                                // which takes playerSync and waits on UI-thread
                                                // work, does not run inside the ExoPlayer callback.
                                                TVLog.i(TAG + "/playVideo", aUri + " playbackState = ENDED");
                                                // Stop the player and signal the end of the video
                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        stopVideo();
                                                        endVideo();
                                                    }
                                                }).start();
                                                break;
                                            case Player.STATE_IDLE:
                                                TVLog.i(TAG + "/playVideo", aUri + " playbackState = IDLE");
                                                break;
                                            case Player.STATE_READY:
                                                // This signals the media playlist controller that a video is ready to
                                                // start, so that when it launches motion can start
                                                TVLog.i(TAG + "/playVideo", aUri + " playbackState = READY");
                                                // Releases the buffering wait in playVideo, which
                                                // polls prepared.
                                                prepared = true;
                                                startProgressTimer();
                                                scaleViewToRatio();
                                                TVLog.i(TAG + "/playVideo", "Starting video in surface size " + surfacePlayer.getWidth() + "x" + surfacePlayer.getHeight());
                                                // Example: READY at t = 1000 ms starts or signals;
                                                // another READY at t = 1050 ms is skipped.
                                                // lastMediaReady is updated either way, so a READY
                                                // at 1140 ms is skipped too.
                                                long now = System.currentTimeMillis();
                                                if (now - lastMediaReady > 100) {
                                                    // Without an element, without a playlist, or for a
                                                    // TVMultiStreamView, playback starts directly;
                                                    // otherwise the playlist decides when to call
                                                    // startVideo.
                                                    if (element == null || element.playList == null || tvSurfacePlayer instanceof TVMultiStreamView) {
                                                        TVLog.i(TAG + "/playVideo", "Starting video");
                                                        startVideo();
                                                    } else {
                                                        TVLog.i(TAG + "/playVideo", "Signaling media ready");
                                                        element.playList.mediaIsReady();
                                                    }
                                                } else {
                                                    TVLog.w(TAG + "/playVideo", "Last media ready too close, skipping");
                                                }
                                                lastMediaReady = now;
                                                break;
                                            default:
                                                TVLog.w(TAG + "/playVideo", aUri + " playbackState = UNKNOWN");
                                                break;
                                        }
                                    }

                                    // Only automatic transitions back to item 0 count as a loop
                                    // restart; seeks or other reasons are just logged.
                                    @Override
                                    public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                                        Player.PositionInfo newPosition, int reason) {
                                        TVLog.i(TAG + "/playVideo", "onPositionDiscontinuity " + oldPosition.mediaItemIndex + "=>" + newPosition.mediaItemIndex + " reason " + reason);

                                        // When looping, notify the listener each time playback starts over
                                        if (loop && newPosition.mediaItemIndex == 0
                                                && reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                                            // Code 1 tells the listener that a loop pass has
                                            // finished, while playback keeps going; finished is
                                            // not set, so endVideo can still run later.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    TVProgressListener listener = tvVideoListener;
                                                    if (listener != null)
                                                        listener.onFinished(1);
                                                }
                                            }).start();
                                        }
                                    }

                                    @Override
                                    public void onTimelineChanged(Timeline timeline, int reason) {
                                        String text = "onTimelineChanged: ";
                                        text += (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) ? "Playlist Changed" : "Source Update";
                                        // Logs the current video format if one is known yet; it
                                        // may be null before the first video track is selected.
                                        Format vFormat = exoPlayer.getVideoFormat();
                                        if (vFormat != null)
                                            text += " - Video size " + vFormat.width + "x" + vFormat.height + " angle " + vFormat.rotationDegrees;
                                        TVLog.i(TAG + "/playVideo", text);
                                    }

                                    @Override
                                    public void onPlayerError(PlaybackException e) {
                                        // Any playback error ends the page the same way as a
                                        // normal end, on a separate thread.
                                        TVLog.i(TAG + "/playVideo", aUri + " playbackState = ERROR: " + e.toString());
                                        // Stop playlist and mark video as ended
                                        // If there is no playlist, stop and close this view
                                        new Thread(new Runnable() {
                                            public void run() {
                                                stopVideo();
                                                endVideo();
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
                                        TVLog.i(TAG + "/playVideo", "onRepeatModeChanged: " + repeatMode);
                                    }

                                    @Override
                                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                                        TVLog.i(TAG + "/playVideo", "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
                                    }

                                    @Override
                                    public void onPlaybackParametersChanged(PlaybackParameters params) {
                                        TVLog.i(TAG + "/playVideo", "onPlaybackParametersChanged: " + params);
                                    }
                                });
                            } else {
                                TVLog.i(TAG + "/playVideo", "Using existing ExoPlayer");
                                // Stopping clears the old media so setMediaSource below starts
                                // from a clean player.
                                exoPlayer.stop();
                            }

                            // Note: If DRM, need an extra DRM session manager. Otherwise:
                            drmSessionManager = null;

                            // DRM setup runs on a worker thread, and the UI-thread block waits
                            // until it finishes. drmSessionManager is therefore set, or still null
                            // after any failure, before the media source is chosen.
                            if(drmParams != null) {
                                Thread thread = new Thread (new Runnable() {
                                    public void run() {
                                        TVLog.i(TAG + "/DRMInfo", "Starting DRM requests: downloading text file " + aUri);
                                        // The manifest is downloaded only to log the key ID from
                                        // its protection header; that step does not affect whether
                                        // DRM is set up.
                                        String text = TVUtils.downloadTextFile(aUri);
                                        if (text != null) {
                                            TVLog.i(TAG + "/DRMInfo", "Parsing header");
                                            String xmlInBase64 = TVUtils.getProtectionHeader(text);
                                            TVLog.i(TAG + "/DRMInfo", "Header encoded: " + xmlInBase64);
                                            // xmlString would be an UTF-16 little-endian coded XML (2 bytes per character)
                                            String xmlString = new String(Base64.decode(xmlInBase64, Base64.DEFAULT), StandardCharsets.UTF_16LE);
                                            // The decoded header is UTF-16LE text; anything before
                                            // the first '<' is cut off so the XML reader gets text
                                            // starting at the root element.
                                            int pos = xmlString.indexOf("<");
                                            if (pos > 0)
                                                xmlString = xmlString.substring(pos);
                                            TVLog.i(TAG + "/DRMInfo", "Header decoded: " + xmlString);
                                            TVXMLReader reader = null;
                                            // A parse failure just leaves reader null, and the key
                                            // ID is then not logged.
                                            try {
                                                reader = new TVXMLReader(xmlString);
                                            } catch (Exception e) {
                                            }
                                            if (reader != null) {
                                                TVLog.i(TAG + "/DRMInfo", "KID: " + reader.getString("DATA", 0, "KID", null));
                                            }
                                        }
                                        try {
                                            String serverAuthority = TVUtils.getServerAuthority();
                                            TVLog.i(TAG + "/DRMInfo", "Requesting DRM Info for " + serverAuthority);
                                            // The result is used as the default license server URL
                                            // for HttpMediaDrmCallback; null means no DRM session
                                            // manager and playback without DRM.
                                            String result = TVUtils.drmRequest(serverAuthority, drmParams.licenseServer, aUri, TVUtils.getDrmName(drmParams.drmSchemeID));
                                            if (result != null) {
                                                TVLog.i(TAG + "/DRMInfo", "Creating DRM Session Manager");
                                                DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
                                                HttpMediaDrmCallback callback = new HttpMediaDrmCallback(result, factory);
                                                // The session manager is bound to the scheme UUID
                                                // from drmParams and uses the platform MediaDrm
                                                // through FrameworkMediaDrm.DEFAULT_PROVIDER.
                                                drmSessionManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmParams.drmSchemeID,
                                                        FrameworkMediaDrm.DEFAULT_PROVIDER).build(callback);
                                            }
                                            if (drmSessionManager != null)
                                                TVLog.i(TAG + "/DRMInfo", "Successfully created DRM Session Manager");
                                            else
                                                TVLog.e(TAG + "/DRMInfo", "Error creating DRM Session Manager, result is null");
                                        } catch (Exception e) {
                                            TVLog.e(TAG + "/DRMInfo", "DRM ERROR: " + e.toString());
                                        }

                                        TVLog.i(TAG + "/DRMInfo", "DRM requests finished");
                                    }
                                });
                                TVLog.i(TAG+"/playVideo", "DRM request thread starting");
                                thread.start();
                                // Polls every 10 ms on the UI thread until the DRM thread ends;
                                // see drmSessionManager above.
                                while(thread.isAlive()) {
                                    TVUtils.threadSleep(10);
                                }
                                TVLog.i(TAG+"/playVideo", "DRM request thread finished");
                            }

                            // aUri is the first of the ';'-separated URIs set by playVideo.
                            Uri uri = Uri.parse(aUri);
                            // DefaultDataSource handles file, asset, content and http(s) URIs, so
                            // the same factory serves local and network media.
                            DefaultDataSource.Factory sourceFactory = new DefaultDataSource.Factory(context);
                            BaseMediaSource mediaSource = null;
                            // Without a DRM session manager, the source type is inferred from the
                            // URI as below (DASH, HLS, SmoothStreaming or progressive), with no DRM.
                            if(drmSessionManager == null)
                                mediaSource = (BaseMediaSource) new DefaultMediaSourceFactory(sourceFactory).createMediaSource(MediaItem.fromUri(aUri));
                            else {
                                // Hands the same session manager to every media item of the
                                // source.
                                DrmSessionManagerProvider drmSessionManagerProvider = new DrmSessionManagerProvider() {
                                    @Override
                                    public DrmSessionManager get(MediaItem mediaItem) {
                                        return drmSessionManager;
                                    }
                                };
                                // Util.inferContentType picks the format from the URI path, for
                                // example .mpd for DASH, .m3u8 for HLS and .ism for
                                // SmoothStreaming.
                                int type = Util.inferContentType(uri);
                                switch (type) {
                                    case C.CONTENT_TYPE_DASH:
                                        TVLog.i(TAG + "/playVideo", "Creating DASH Media Source");
                                        mediaSource = new DashMediaSource.Factory(sourceFactory).setDrmSessionManagerProvider(drmSessionManagerProvider).createMediaSource(MediaItem.fromUri(aUri));
                                        break;

                                    case C.CONTENT_TYPE_SS:
                                        TVLog.i(TAG + "/playVideo", "Creating SmoothStreaming Media Source");
                                        mediaSource = new SsMediaSource.Factory(sourceFactory).setDrmSessionManagerProvider(drmSessionManagerProvider).createMediaSource(MediaItem.fromUri(aUri));
                                        break;

                                    case C.CONTENT_TYPE_HLS:
                                        TVLog.i(TAG + "/playVideo", "Creating HLS Media Source");
                                        mediaSource = new HlsMediaSource.Factory(sourceFactory).setDrmSessionManagerProvider(drmSessionManagerProvider).createMediaSource(MediaItem.fromUri(aUri));
                                        break;

                                    // Progressive sources in the DRM branch are built without the
                                    // DRM provider.
                                    case C.CONTENT_TYPE_OTHER:
                                    default:
                                        mediaSource = new ProgressiveMediaSource.Factory(sourceFactory).createMediaSource(MediaItem.fromUri(aUri));
                                        break;
                                }
                            }
                            // The cast relies on the player's default track selector being a
                            // DefaultTrackSelector; if there is no selector, the language
                            // preference is skipped.
                            DefaultTrackSelector trackSelector = (DefaultTrackSelector) exoPlayer.getTrackSelector();
                            if(trackSelector != null) {
                                // French subtitles are preferred whenever the media offers them.
                                trackSelector.setParameters(trackSelector.buildUponParameters()
                                        .setPreferredTextLanguage("fr"));
                            }

                            // Prepare the player with the video.

                            TVLog.i(TAG + "/playVideo", "Playback of " + uri.toString() + " host: " + uri.getHost() + " port: " + uri.getPort());

                            // Binds the player to this view's surface holder; stopVideo detaches
                            // it with setVideoSurface(null) before release.
                            exoPlayer.setVideoSurfaceView(surfacePlayer);
                            // Change the repeat mode
                            if (loop) exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                            // Setting the video zoom
                            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

                            if (TVPrefs.muteVideos)
                                exoPlayer.setVolume(0);
                            else {
                                TVLog.i(TAG + "/playVideo", "Volume: " + volume);
                                exoPlayer.setVolume(volume);
                            }
                            // Prepares without playing, so the READY handler or the playlist
                            // decides when startVideo calls play.
                            exoPlayer.setPlayWhenReady(false);
                            if (TVUtils.isAudioFile(uri.toString())) {
                                TVLog.i(TAG + "/playVideo", "File is audio, creating visualizer");
                                // Unlike the MediaPlayer branch, a visualizer is added only if
                                // none exists, so repeated playVideo calls do not stack views.
                                if (visualizer == null) {
                                    ViewParent v = getParent();
                                    if (v instanceof FrameLayout) {
                                        FrameLayout parent = (FrameLayout) v;
                                        visualizerView = new VisualizerView(context);
                                        TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        visualizerView.setLayoutParams(params);
                                        parent.addView(visualizerView);

                                        visualizer = new Visualizer(0);
                                        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                                        visualizer.setDataCaptureListener(
                                                new Visualizer.OnDataCaptureListener() {
                                                    public void onWaveFormDataCapture(Visualizer v,
                                                                                      byte[] bytes, int samplingRate) {
                                                        try {
                                                            visualizerView.updateVisualizer(bytes, 0);
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    public void onFftDataCapture(Visualizer v,
                                                                                 byte[] bytes, int samplingRate) {
                                                        try {
                                                            visualizerView.updateVisualizer(bytes, 1);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, Visualizer.getMaxCaptureRate(), false, true);
                                        visualizer.setEnabled(true);
                                    }
                                }
                            }

                            // Prepare for playback
                            exoPlayer.setMediaSource(mediaSource);
                            // prepare is asynchronous; the READY callback then sets prepared,
                            // starts the progress timer and starts or signals playback.
                            exoPlayer.prepare();
                        }
                    });

                    // With waitForSync false, prepared is set at once so playVideo returns without
                    // waiting; READY sets it again later.
                    if(waitForSync)
                    {
                        // Wait for buffer
                        TVLog.i(TAG + "/playVideo", "Waiting for buffer");
                        // The wait runs outside the UI thread block, so READY can be delivered on
                        // the UI thread while this thread polls.
                        long starttime = System.currentTimeMillis();
                        // Do not wait for source if in sync mode
                        if(TVPrefs.mainActivity.baseListManager.getSyncGroup() == null) {
                            // Polls every millisecond until READY, until exoPlayer is cleared by
                            // stopVideo, or for at most 5000 ms. Example: if READY never arrives,
                            // the loop ends after about 5 s with prepared forced to true.
                            while (!prepared && exoPlayer != null) {
                                TVUtils.threadSleep(1);
                                if (System.currentTimeMillis() - starttime > 5000) {
                                    TVLog.w(TAG + "/playVideo", "Exceeded buffering time, stopping wait");
                                    prepared = true;
                                }
                            }
                        }
                    }
                    else
                        prepared = true;

                    TVLog.i(TAG+"/playVideo", "Buffer ready");
            }
            // Returns true in every case; failures show up later as end-of-playback calls, not as
            // a false return.
            return true;
        }
    }
    /**
     * Change the subtitle and/or audio tracks to use
     */
    public String getAudioLanguages() {
        // Only the VLC back end provides track lists; with any other back end, or none, the result
        // is an empty string.
        return vlcPlayer != null ? vlcPlayer.getAudioLanguages() : "";
    }
    /**
     * Does nothing unless the VLC back end is active.
     */
    public void setAudioLanguage(String language) {
        if(vlcPlayer != null)
            vlcPlayer.setAudioLanguage(language);
    }
    public String getSubtitleLanguages() {
        return vlcPlayer != null ? vlcPlayer.getSubtitleLanguages() : "";
    }
    public void setSubtitleLanguage(String language) {
        if(vlcPlayer != null)
            vlcPlayer.setSubtitleLanguage(language);
    }

    // Starts the video. Must be ready.
    private final Runnable startRunnable = new Runnable() {
        // Calls play on a prepared ExoPlayer, or starts the VLC player; MediaPlayer is started in
        // its own onPrepared instead. Unless loop or playlistMode is set, the page timer is then
        // armed with the player's duration, or with the playVideo duration when the player reports
        // C.TIME_UNSET.
        public void run() {
            if(exoPlayer != null) {
                exoPlayer.play();
                long duration = exoPlayer.getDuration();
                Format videoData = exoPlayer.getVideoFormat();
                if (videoData != null) {
                    // Converts the element's frame count to milliseconds for a log comparison; for
                    // example, 2500 frames at 25 fps gives 100000 ms, logged as 1.67 minutes.
                    long durationFromTVList = 0;
                    if (element != null) {
                        // Duration is stored in videolist as nber of frames
                        durationFromTVList = (long) (element.mediaDuration * 1000 / videoData.frameRate);
                    }
                    TVLog.i(TAG, "Video size " + videoData.width + "x" + videoData.height + " angle " + videoData.rotationDegrees);
                    TVLog.i(TAG, String.format("Duration from TVTools: %.02f - from TVSlide: %.02f", durationFromTVList / (60.0f * 1000), duration / (60.0f * 1000)));
                }

                // Set the page timer only when neither looping nor in playlist mode
                if (!loop && !playlistMode)
                    setPageTimer(duration == C.TIME_UNSET ? TVSurfacePlayer.this.duration : duration);
            } else if (vlcPlayer != null)
                vlcPlayer.startPlayBack();
        }
    };

    /**
     * Runs startRunnable on the UI thread and returns only after it has run.
     */
    public void startVideo() {
        executeOnLooper("Starting", startRunnable);
    }

    /**
     * Tears down everything in a fixed order while holding playerSync: timers, visualizer,
     * ExoPlayer (on the UI thread), the helper thread, MediaPlayer and VLC. Clearing prepared last
     * lets the next playVideo prepare again. Always returns true.
     */
    public boolean stopVideo() {
        // A call made while a stop is already running returns at once; end paths call stopVideo
        // again before endVideo, and this check prevents a nested teardown.
        if(!alreadyStopping) {
            alreadyStopping = true;
            TVLog.i(TAG, "stopVideo: " + aUri);
            synchronized (playerSync) {
                // Page and progress timers are cancelled first, so neither can fire into a player
                // that is being released.
                if (pageTimer != null) {
                    pageTimer.cancel();
                    pageTimer = null;
                }
                stopProgressTimer();
                // The visualizer is disabled before release so no more capture callbacks reach the
                // view.
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                }
                if (visualizerView != null) {
                    ViewParent v = getParent();
                    if (v instanceof FrameLayout) {
                        final FrameLayout parent = (FrameLayout) getParent();
                        // Views must be removed on the UI thread; visualizerView is cleared only
                        // after the blocking removal has run.
                        executeOnLooper("Removing vizualizer", new Runnable() {
                            public void run() {
                        parent.removeView(visualizerView);
                            }
                        });
                        visualizerView = null;
                    }
                }

                // ExoPlayer is stopped, detached from the surface and released on the UI thread it
                // was built on; clearing exoPlayer also ends the buffering wait in playVideo.
                executeOnLooper("Stopping", new Runnable() {
                    public void run() {
                        if (exoPlayer != null) {
                            TVLog.i(TAG, "ExoPlayer stop");
                            // The player is reset to its default position before stopping, so a
                            // reused player would not resume mid-stream.
                            exoPlayer.seekToDefaultPosition();
                            exoPlayer.stop();
                            TVLog.i(TAG, "ExoPlayer remove surface");
                            exoPlayer.setVideoSurface(null);
                            TVLog.i(TAG, "ExoPlayer release");
                            exoPlayer.release();
                            TVLog.i(TAG, "Exoplayer released");
                            TVLog.i(TAG, "ExoPlayer done");
                            exoPlayer = null;
                        } else
                            TVLog.i(TAG, "Not ExoPlayer");
                    }
                });
                // The helper thread created by the ExoPlayer branch is stopped here, so the next
                // ExoPlayer playback creates a new one.
                synchronized (looperSync)
                {
                    if(looperThread != null) {
                        looperThread.stopLooper();
                        looperThread = null;
                    }
                }

                // MediaPlayer
                if (mediaPlayer != null) {
                    // stop and then release free the MediaPlayer's decoder and surface; clearing
                    // the field keeps the progress timer and later calls from using it.
                    TVLog.i(TAG, "Stopping MediaPlayer");
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    TVLog.i(TAG, "MediaPlayer done");
                } else
                    TVLog.i(TAG, "Not MediaPlayer");

                // VLC
                if (vlcPlayer != null) {
                    // Only stop is called and the field is cleared, so the next VLC playback
                    // creates a new TVVLCPlayer with fresh volume and surfaces.
                    TVLog.i(TAG, "Stopping VLC");

                    vlcPlayer.stop();
                    vlcPlayer = null;
                    TVLog.i(TAG, "VLC done");
                } else
                    TVLog.i(TAG, "Not VLC");

                // Lets the next playVideo prepare a player again, see prepared.
                prepared = false;
                TVLog.i(TAG, "Video");
            }
            alreadyStopping = false;
        }
        // Returns true even when the call was skipped because a stop was already running.
        return true;
    }

    // Timer for page change
    public void setPageTimer(long duration) {
        // Zero, negative values (including C.TIME_UNSET) and Long.MAX_VALUE arm nothing. Example:
        // 90000 arms a one-shot timer that calls stopVideo and then endVideo after 90 s; a second
        // call replaces the first timer.
        if(duration > 0 && duration != Long.MAX_VALUE) {
            TVLog.i(TAG, "Timer for " + shortName + ": " + duration);
            if(pageTimer != null)
                pageTimer.cancel();
            // A fresh Timer per call, because a cancelled Timer cannot schedule tasks again.
            pageTimer = new Timer("TVSurfacePlayer page timer");
            pageTimer.schedule(new myPageTimerTask(), duration);
        }
    }

    /**
     * Re-entrance flag for stopVideo; it is checked and set outside playerSync.
     */
    private boolean alreadyStopping = false;
    /**
     * Ends the page when the media duration has elapsed, using the same stopVideo-then-endVideo
     * order as the player end paths.
     */
    class myPageTimerTask extends TimerTask {
        public void run() {
            TVLog.i(TAG, "Timer triggered for " + aUri);
            stopVideo();
            endVideo();
        }
    }

    // Video ratio
    public void scaleViewToRatio() {
    }

    // Surface View callbacks
    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        TVLog.i(TAG, "Attached to window.");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching ends playback first, then removes any overlay views from the parent on the UI
        // thread and tells the element its view is gone.
        TVLog.i(TAG, "Detached from window.");
        // Stopping before super.onDetachedFromWindow releases the players while the surface still
        // exists.
        stopVideo();
        // Each overlay is removed only while parent is set, and parent is cleared after each
        // removal.
        if(subtitleView != null && parent != null) {
            TVLog.i(TAG, "Removing SubtitleView");
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    parent.removeView(subtitleView);
                }
            }).startOnUiAndWait();
            subtitleView = null;
            parent = null;
        }

        // The subtitle surface was added by the VLC branch to a TVLayout parent; its removal needs
        // parent to still be set.
        if(subtitleSurface != null && parent != null) {
            TVLog.i(TAG, "Removing SubtitleSurface");
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    parent.removeView(subtitleSurface);
                }
            }).startOnUiAndWait();
            subtitleSurface = null;
            parent = null;
        }
        // Lets the element react to the view leaving the window after playback has stopped.
        if(element != null) {
            element.removeView();
        }
        TVLog.i(TAG, "onDetachedFromWindow done");
        super.onDetachedFromWindow();
    }

    /**
     * Draws visualizer capture data in one of three modes: 0 waveform, 1 FFT spectrum lines, 2 FFT
     * block bars. Each updateVisualizer call replaces the data and requests a redraw.
     */
    static class VisualizerView extends View {
        /**
         * Copy of the last capture; null until the first update, and each draw method then draws
         * nothing.
         */
        private byte[] mBytes;
        /**
         * Line endpoints for Canvas.drawLines, four floats (x0, y0, x1, y1) per segment. The array
         * only grows, so it is reused across frames.
         */
        private float[] mPoints;
        private final Rect mRect = new Rect();
        private final Paint mForePaint = new Paint();
        private int mMode = 0;
        private Rect rect = new Rect();

        /**
         * Vertical scale factor applied to each spectrum magnitude.
         */
        private static final int mDivisions = 2;
        /**
         * Number of bars drawn in block-spectrum mode.
         */
        private static final int mBlocks = 100;
        public VisualizerView(Context context) {
            super(context);
            init();
        }
        public VisualizerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }
        public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }
        /**
         * Sets a semi-transparent blue fill paint and a faint blue background behind the drawing.
         */
        private void init() {
            mBytes = null;
            mForePaint.setStrokeWidth(1f);
            mForePaint.setAntiAlias(true);
            mForePaint.setColor(Color.argb(192, 0, 128, 255));
            mForePaint.setStyle(Paint.Style.FILL);
            setBackgroundColor(Color.argb(64, 0, 0, 255));
        }

        /**
         * Keeps its own copy, so the caller's array can change without altering what is drawn.
         * invalidate schedules onDraw, which chooses the drawing by mode.
         */
        public void updateVisualizer(byte[] bytes, int mode) {
            mBytes = bytes.clone();
            mMode = mode;
            invalidate();
        }

        /**
         * Connects consecutive samples with line segments across the full width, centred
         * vertically.
         */
        private void drawWaveform(Canvas canvas) {
            int i;
            if (mBytes == null) {
                return;
            }
            // Allocates only when the buffer is too small, so a smaller capture reuses the larger
            // array.
            if (mPoints == null || mPoints.length < mBytes.length * 4) {
                mPoints = new float[mBytes.length * 4];
            }

            mRect.set(0, 0, getWidth(), getHeight());

            // One segment per pair of neighbouring samples, so n samples give n - 1 segments
            // spread over the width. Example: with 1024 samples and a width of 1023, segment i
            // runs from x = i to x = i + 1.
            for (i = 0; i < mBytes.length - 1; i++) {
                mPoints[i * 4] = mRect.width() * i / (mBytes.length - 1);
                // The sample is treated as unsigned, with 128 as the midline: adding 128 and
                // casting back to byte maps the byte -128 (unsigned 128) to 0, so y = height/2,
                // and the byte 0 (unsigned 0) to -128, so y = 0, the top edge.
                mPoints[i * 4 + 1] = mRect.height() / 2
                        + ((byte) (mBytes[i] + 128)) * (mRect.height() / 2) / 128;
                mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (mBytes.length - 1);
                mPoints[i * 4 + 3] = mRect.height() / 2
                        + ((byte) (mBytes[i + 1] + 128)) * (mRect.height() / 2) / 128;
            }

            canvas.drawLines(mPoints, mForePaint);
        }

        /**
         * Draws one vertical line per real/imaginary FFT pair, spaced 8 pixels apart and symmetric
         * around the vertical centre.
         */
        private void drawSpectrum(Canvas canvas) {
            int i;

            if (mBytes == null) {
                return;
            }
            rect.set(0, 0, getWidth(), getHeight());

            if (mPoints == null || mPoints.length < mBytes.length * 4) {
                mPoints = new float[mBytes.length * 4];
            }
            // Bytes come in real/imaginary pairs, so n bytes give n/2 lines.
            for (i = 0; i < mBytes.length / 2; i++) {
                mPoints[i * 4] = mPoints[i * 4 + 2] = i * 8;
                int real = mBytes[i * 2];
                int imaginary = mBytes[i * 2 + 1];
                // Magnitude is 25 × log10 of the squared amplitude. Example: real 3, imaginary 4
                // gives log10(25) ≈ 1.40, which becomes 34; the line then spans from height/2 + 69
                // down to height/2 - 69.
                int magnitude = (int)(Math.log10(real * real + imaginary * imaginary) * 25);
                mPoints[i * 4 + 1] = rect.height() / 2f + magnitude * mDivisions + 1;
                mPoints[i * 4 + 3] = (rect.height() / 2f - magnitude * mDivisions - 1);
            }

            canvas.drawLines(mPoints, mForePaint);
        }

        /**
         * Scales a colour component by a factor and caps it at 255, for example 200 × 1.5 = 300
         * becomes 255.
         */
        private int multColorComp(int component, double percent) {
            return (int)Math.min(255, component * percent);
        }

        /**
         * Draws mBlocks bars of equal width; each bar's half-height is 1 + 125 × log10 of one
         * sampled FFT bin's squared magnitude.
         */
        private void drawBlockSpectrum(Canvas canvas) {

            if (mBytes == null) {
                return;
            }
            canvas.drawRect(rect, mForePaint);

            int width = getWidth();
            int height = getHeight();
            // Spreads the 100 samples over the capture. Example: 1024 bytes give increment 5, so
            // bar i reads bytes 5i and 5i + 1; with fewer than 200 bytes, increment is 0 and every
            // bar reads the first pair.
            int increment = mBytes.length / (mBlocks * 2);

            for (int i = 0; i < mBlocks; i++)
            {
                int character = increment * i;
                int real = mBytes[character];
                int imaginary = mBytes[character + 1];
                double power = Math.log10((real * real + imaginary * imaginary));
                // Bar width is the integer width/mBlocks, so a 1050-pixel view gets 10-pixel bars
                // and the last 50 pixels stay empty.
                rect.set(i * (width/mBlocks), (int)(height/2 - (1 + 125 * power)),
                        (i + 1) *(width/mBlocks), (int)(height/2 + (1 + 125 * power)));
                canvas.drawRect(rect, mForePaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Any mode other than 0, 1 or 2 draws only the background.
            switch(mMode)
            {
                case 0:
                    drawWaveform(canvas);
                    break;
                case 1:
                    drawSpectrum(canvas);
                    break;
                case 2:
                    drawBlockSpectrum(canvas);
                    break;
            }
        }
    }
}
