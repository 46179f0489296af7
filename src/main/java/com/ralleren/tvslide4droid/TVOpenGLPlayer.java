/*
 * Plays one video URI inside a transparent TextureView with ExoPlayer, running every player call
 * on a dedicated LooperThread. playVideo stores the URI and fallback duration and calls
 * startPlayback, which also runs when the surface texture becomes available; the call that finds
 * both URI and surface builds and prepares a paused player. The READY callback scales or rotates
 * the view, makes it visible and then either tells the element's playlist or calls startVideo,
 * which arms a page timer and plays. Playback end, player error, the page timer and surface
 * destruction call stopVideo, which releases player and looper, then endVideo, which reports
 * completion once per playVideo; detaching from the window only stops.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Timer;
import java.util.TimerTask;

public class TVOpenGLPlayer extends TextureView {

    // local variables
    public String TAG="TVOpenGLPlayer";

    /**
     * Guards the surface field, which is written from the surface texture callback and read by
     * startPlayback.
     */
    private final Object surfaceSync = new Object();
    /**
     * Serializes startPlayback and stopVideo, so a player is never built inside startPlayback
     * while stopVideo is releasing one on another thread.
     */
    private

    final Object playerSync = new Object();

    private Surface surface=null;
    private Context context;
    private com.google.android.exoplayer2.SimpleExoPlayer exoPlayer=null;

    /**
     * The Looper that runs on a different thread and all the exoPlayer calls will run on that thread
     */
    private LooperThread looperThread = null;

    /**
     * A lock used to synchronize the creation and access to the looperThread HandlerThread
     */
    private final Object looperSync = new Object();

    /**
     * URI of the current video, set by playVideo; startPlayback builds nothing while it is null.
     */
    private String aUri=null;
    /**
     * Fallback length in milliseconds for the page timer when ExoPlayer reports no duration.
     */
    private long duration=0;
    private boolean keepVideoRatio = false;
    /**
     * Set by endVideo and cleared by playVideo, so completion is reported once per video,
     * whichever of ENDED, error, timer or surface loss comes first.
     */
    boolean finished = false;
    private Timer pageTimer = null;
    /**
     * When true, startVideo arms no page timer.
     */
    private boolean loop=false;
    private ELBase element;
    private TVProgressListener tvVideoListener = null;

    /**
     * Alias of this, used from the anonymous listeners and runnables below.
     */
    TVOpenGLPlayer texturePlayer = this;

    /**
     * Removed from parent on detach, only when both this and parent are set.
     */
    SurfaceView subtitleSurface = null;

    TVLayout parent = null;

    /**
     * Non-opaque with a transparent background so whatever lies behind the view shows while the
     * video is hidden at alpha 0 before READY.
     */
    public TVOpenGLPlayer( Context cContext,ELBase pEl,int api ) {
        super(cContext);
        context=cContext;
        element = pEl;
        setOpaque(false);
        setBackgroundColor(Color.TRANSPARENT);

        setSurfaceTextureListener(new SurfaceTextureListener() {

            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                TVLog.i(TAG, "Surface texture size changed: (" + width + ", " + height + ")");
            }

            public void onSurfaceTextureUpdated(SurfaceTexture st) {

            }

            // Returning true lets the TextureView release the SurfaceTexture; the player is
            // stopped and the end reported first so nothing keeps rendering into it.
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture st) {
                stopVideo();
                endVideo();
                setSurface(null);
                return true;
            }

            // Covers the case where playVideo ran before the texture existed: that startPlayback
            // found no surface and returned, so this call builds the player.
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                startPlayback();
            }
        });

    }

    /**
     * Counts callers waiting in executeAndWait; read only by the log lines below.
     */
    private long looperInstance = 0;

    /**
     * Executes the given code the looper thread and waits for the execution to finish.
     *
     * If the current thread is the looper thread then it runs synchronously
     * @param description a description for the task being executed
     * @param listener a listener holding the code to be run
     */
    private void executeOnLooper(final String description, final Runnable listener){

        // A task from the looper thread itself runs directly, without waiting for looperSync.
        final LooperThread current = this.looperThread;
        // The caller holding looperSync waits inside executeAndWait until the task ends, so a task
        // on the looper thread that blocked on looperSync would never end.
        if (current != null && Thread.currentThread().getName().equals(current.getName())) {
            listener.run();
            return;
        }

        synchronized (looperSync) {
            // With no looper thread, never started or already stopped, the task is dropped without
            // running.
            if (this.looperThread == null) return;

            String tag = TAG + "/executeOnLooper";
            String what = "\"" + description + "\"";

            //Prevent deadlocks by checking to see if the current is the player thread
            if (!Thread.currentThread().getName().equals(looperThread.getName())){
                looperInstance++;
                TVLog.i(tag, what + " is starting on looper thread " + looperThread.getName()
                        + "(" + looperInstance + ")");
                // Blocks until the looper thread has run the listener; looperSync stays held
                // meanwhile, so callers from other threads go through one at a time.
                this.looperThread.executeAndWait(listener);
                looperInstance--;
            }else{
                TVLog.i(tag, what + " is already on looper thread" + " (" + looperInstance + ")");
                listener.run();
            }
            TVLog.i(tag, what + " is done" + " (" + looperInstance + ")");
        }
    }

    /**
     * With no element, READY starts the video directly and endVideo skips element.finished.
     */
    public TVOpenGLPlayer(Context cContext, int api) {

        this(cContext, null, api);
    }

    /**
     * Sets the listener to receive progress updates from this player
     * @param listener
     */
    public void setTVVideoListener(TVProgressListener listener){
        tvVideoListener = listener;
    }

    /**
     * Sets a timer for page timeout
     *
     * @param length length to next page
     */
    public void setPageTimer(long length) {
        // Zero, negative or Long.MAX_VALUE lengths arm nothing and leave any earlier timer
        // running; a valid length cancels the previous timer first, so only the latest fires, e.g.
        // 30000 ends the video after 30 seconds.
        if (length>0 && length != Long.MAX_VALUE) {
            TVLog.i(TAG,"Timer for "+aUri+": "+length);
            if (pageTimer != null) {
                pageTimer.cancel();
            }
            pageTimer=new Timer(TAG+" page timer");
            pageTimer.schedule(new myPageTimerTask(),length);
        }
    }

    /**
     * Runs on the Timer's own thread and ends the video even if ExoPlayer never reports ENDED; the
     * finished flag keeps the end report single.
     */
    class myPageTimerTask extends TimerTask {
        public void run() {
            TVLog.i(TAG,"Timer triggered for "+aUri);
            stopVideo();
            endVideo();
        }
    }

    public void setLoop( boolean l) {
        loop=l;
    }

    public void setKeepVideoRatio( boolean val )
    {
        keepVideoRatio = val;
    }

    /**
     * Returns true when a player exists after the call, including one already there, and false
     * when the URI is null or no surface is ready; since executeOnLooper waits, a new player is
     * built and prepared before this returns.
     */
    private boolean startPlayback()
    {
        TVLog.i(TAG,"startPlayback for "+aUri);
        synchronized (playerSync) {
            TVLog.i(TAG, "Checking if aUri is valid");
            // Applied on every call, even without a URI, so the fixed rotation preference follows
            // the current view size.
            rotateTexture();
            if (aUri == null)
            {
                TVLog.i(TAG, "aUri not valid");
            } else {
                TVLog.i(TAG, "Checking if not already playing");
                //the player is not created yet or it had stopped for some reason
                if (exoPlayer == null) {
                    final Surface s = getSurface();

                    TVLog.i(TAG, "Checking if the surface is valid");
                    // Either the TextureView's own SurfaceTexture or an explicitly set Surface
                    // counts as ready.
                    if (getSurfaceTexture() == null && s == null) {
                        TVLog.i(TAG, "Surface is not ready yet");
                    } else {
                        TVLog.i(TAG, "Starting ExoPlayer version 2.14.1 (JD)");

                        //stop the previous thread if it was running
                        synchronized (looperSync) {
                            // A leftover looper is stopped before a uniquely named one replaces
                            // it; the unique name matters because executeOnLooper recognises the
                            // looper thread by name.
                            if (looperThread != null) {
                                looperThread.stopLooper();
                            }
                            //create the new player
                            looperThread = LooperThread.createLooperThread("Texture Player " + TVUtils.getUniqueString());

                        }

                        this.executeOnLooper("Initializing", new Runnable() {
                            @Override
                            public void run() {

                                // Built inside the looper task, so the player is created on the
                                // same thread that runs every later call made through
                                // executeOnLooper.
                                exoPlayer = new SimpleExoPlayer.Builder(context).build();

                                exoPlayer.addListener(new Player.Listener() {
                                    // Time of the previous READY in milliseconds; starting at 0
                                    // lets the first READY pass the 100 ms check.
                                    long lastMediaReady = 0;
                                    /**
                                     * Called when the playback state changes.
                                     *
                                     * @param playbackState The current state of playback. One of {@link Player#STATE_IDLE},
                                     */
                                    @Override
                                    public void onPlaybackStateChanged(int playbackState) {
                                        switch (playbackState) {
                                            case Player.STATE_ENDED: // 4
                                                TVLog.i(TVOpenGLPlayer.this.TAG, aUri + " playbackState = ENDED");
                                                // Stopping releases the player and its looper, so it
                                                // runs on a fresh thread and this callback returns
                                                // at once instead of waiting on playerSync and
                                                // releasing the player from within its own listener.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        stopVideo();
                                                        endVideo();
                                                    }
                                                }).start();
                                                break;
                                            case Player.STATE_BUFFERING: // 2
                                                TVLog.i(TVOpenGLPlayer.this.TAG, aUri + " playbackState = BUFFERING");
                                                break;
                                            case Player.STATE_IDLE: // 1
                                                TVLog.i(TVOpenGLPlayer.this.TAG, aUri + " playbackState = IDLE");
                                                break;
                                            case Player.STATE_READY: // 3
                                                TVLog.i(TVOpenGLPlayer.this.TAG, aUri + " playbackState = READY");
                                                // Video size and rotation are known once READY
                                                // arrives, so the view transform is computed here.
                                                scaleViewToRatio();
                                                // Undoes the hiding posted during initialization;
                                                // both go through the UI queue, and the hide was
                                                // posted before prepare, so this show comes later.
                                                TVOpenGLPlayer.this.texturePlayer.post(new Runnable() {
                                                    public void run() {
                                                        TVOpenGLPlayer.this.setAlpha(1F);
                                                        TVOpenGLPlayer.this.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                                // ignore READY notifications that follow each other too closely
                                                long currentTime = System.currentTimeMillis();
                                                // READY at 1000 ms and again at 1050 ms starts once;
                                                // because lastMediaReady updates on every READY, a
                                                // run of READYs each under 100 ms apart starts only
                                                // on the first.
                                                if( currentTime - lastMediaReady > 100) {
                                                    // With a playlist the start is left to it; without
                                                    // one, playback begins at once.
                                                    if (element != null && ((ELBase) element).playList != null) {
                                                        ((ELBase) element).playList.mediaIsReady();
                                                    } else {
                                                        startVideo();
                                                    }
                                                }
                                                lastMediaReady = currentTime;
                                                break;
                                            default:
                                                TVLog.w(TVOpenGLPlayer.this.TAG, aUri + " playbackState = UNKNOWN");
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onRepeatModeChanged(int repeatMode) {

                                    }

                                    @Override
                                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                                    }

                                    /**
                                     * Called when the value returned from {@link Player#isLoading()} changes.
                                     *
                                     * @param isLoading Whether the source is currently being loaded.
                                     */
                                    @Override
                                    public void onIsLoadingChanged(boolean isLoading) {
                                        TVLog.i(TVOpenGLPlayer.this.TAG, "onIsLoadingChanged " + isLoading);
                                    }

                                    @Override
                                    public void onPlayerError(ExoPlaybackException error) {
                                        TVLog.i(TVOpenGLPlayer.this.TAG, aUri + " playbackState = ERROR");
                                        // Same stop-and-report path as ENDED, kept off the
                                        // callback thread for the same reason.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopVideo();
                                                endVideo();
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onPositionDiscontinuity(int reason) {

                                    }

                                    @Override
                                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                                    }

                                    @Override
                                    public void onTimelineChanged(Timeline timeline,  int reason) {

                                    }

                                    @Override
                                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                                    }
                                });


                                // The desktop user agent is sent with the HTTP requests of this
                                // data source.
                                DefaultDataSourceFactory dsf = new DefaultDataSourceFactory(
                                        context, TVUtils.getDesktopUserAgent());

                                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dsf)
                                        .createMediaSource(MediaItem.fromUri( aUri ));

                                Uri uri = Uri.parse(aUri);
                                TVLog.i(TAG, "Playback of " + uri.toString() + " host: " + uri.getHost() + " port: " + uri.getPort());

                                // Renders into this view's SurfaceTexture.
                                exoPlayer.setVideoTextureView(texturePlayer);

                                // hidden until the player reports READY
                                texturePlayer.post(new Runnable() {
                                    public void run() {
                                        texturePlayer.setAlpha(0F);
                                        texturePlayer.setVisibility(View.INVISIBLE);
                                    }
                                });
                                // Prepared paused: buffering starts now, while playback waits for
                                // startVideo to call play.
                                exoPlayer.setPlayWhenReady(false);
                                exoPlayer.setMediaSource(mediaSource);

                                exoPlayer.prepare();
                            }
                        });
                    }
                }  else {
                    TVLog.i( TAG, "Already playing" );
                }
            }

            return (exoPlayer != null);
        }
    }

    public void rotateTexture()
    {
        // A zero preference leaves the current transform untouched.
        if( TVPrefs.videoRotateTexture != 0f)
        {
            float viewWidth = getWidth();
            float viewHeight = getHeight();

            Matrix transform = new Matrix();

            // rotate
            transform.postRotate( TVPrefs.videoRotateTexture, viewWidth / 2, viewHeight / 2);

            RectF texturePort = new RectF(0f, 0f, viewWidth, viewHeight);

            // map the rotated image to the view port
            RectF rotatedRect = new RectF();
            transform.mapRect(rotatedRect, texturePort);

            //resize the texture to fill the view after rotation
            transform.postScale( viewWidth/rotatedRect.width(), viewHeight/rotatedRect.height(),
                    viewWidth / 2, viewHeight / 2);

            // Posted to the UI thread because this may run off it, from playVideo callers, and
            // setTransform changes the view.
            post(new Runnable() {
                public void run() {
                    setTransform(transform);
                }
            });

        }
    }

    /**
     * Called from the READY callback and needs exoPlayer to be non-null; it builds one matrix and
     * posts it to the UI thread, and keepVideoRatio has no effect when a rotation preference is
     * set.
     */
    public void scaleViewToRatio()
    {
        String tag = TAG + "/scaleViewToRatio";
        float scaleX = 1f;
        float scaleY = 1f;

        Format videoFormat = exoPlayer.getVideoFormat();

        if ((TVPrefs.fixVideoRotation) || (TVPrefs.videoRotateTexture != 0f)) {
            // a fixed texture rotation is handled by rotateTexture(); here only the video's own rotation is applied
            if (TVPrefs.fixVideoRotation && videoFormat != null && videoFormat.rotationDegrees != 0) {
                float viewWidth = getWidth();
                float viewHeight = getHeight();

                Matrix transform = new Matrix();

                // rotate
                transform.postRotate( videoFormat.rotationDegrees, viewWidth / 2, viewHeight / 2);

                RectF texturePort = new RectF(0f, 0f, viewWidth, viewHeight);

                // map the rotated image to the view port
                RectF rotatedRect = new RectF();
                transform.mapRect(rotatedRect, texturePort);

                //resize the texture to fill the view after rotation
                transform.postScale( viewWidth/rotatedRect.width(), viewHeight/rotatedRect.height(),
                        viewWidth / 2, viewHeight / 2);

                post(new Runnable() {
                    public void run() {
                        setTransform(transform);
                    }
                });
            }
        } else {

            if( videoFormat != null)
            {
                float viewRatio, videoRatio;
                float mTextureWidth, mTextureHeight;

                int mSurfaceWidth = getWidth();
                int mSurfaceHeight = getHeight();

                mTextureWidth = videoFormat.width;
                mTextureHeight = videoFormat.height;

                // A 90 or 270 degree video is displayed with width and height swapped, so the ratio uses
                // the swapped values.
                if( videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 )
                {
                    mTextureWidth = videoFormat.height;
                    mTextureHeight = videoFormat.width;
                }

                viewRatio = (float) mSurfaceWidth / (float) mSurfaceHeight;
                videoRatio = mTextureWidth / mTextureHeight;

                // Letterboxing example: a 1920x1080 view (1.778) with a 1280x960 video (1.333)
                // gives scaleX 0.75, a 1440 px wide picture; equal ratios leave both scales at 1.
                if( keepVideoRatio )
                {
                    // keep video ratio
                    if (viewRatio > videoRatio) {
                        TVLog.i(tag, "View Ratio > Video Ratio (keep)");
                        scaleX = ( videoRatio / viewRatio);
                    } else if (viewRatio < videoRatio) {
                        TVLog.i(tag, "View Ratio < Video Ratio (keep)");
                        scaleY = ( viewRatio / videoRatio);
                    }
                }
                else
                {
                    // old style scaling
                    if (viewRatio > 1 && videoRatio < 1) {
                        TVLog.i(tag, "View Ratio > Video Ratio");
                        scaleX = ( videoRatio / viewRatio);
                    } else if (viewRatio < 1 && videoRatio > 1) {
                        TVLog.i(tag, "View Ratio < Video Ratio");
                        scaleY = ( viewRatio / videoRatio);
                    }
                }

                Matrix matrix = new Matrix();
                final float pivotPointX = (float) mSurfaceWidth / 2;
                final float pivotPointY = (float) mSurfaceHeight / 2;

                TVLog.i(tag, "Ratios: " + viewRatio+"/"+videoRatio + " scaling: "+scaleX+", "+scaleY+" pivot: "+pivotPointX+","+pivotPointY);

                // Pivoting at the view centre keeps the shrunk picture centred.
                matrix.postScale( scaleX, scaleY, pivotPointX, pivotPointY);

                final Matrix finalMatrix = matrix;
                post(new Runnable() {
                    public void run() {
                        setTransform(finalMatrix);
                    }
                });
            }
        }
    }

    /**
     * Does nothing without a player; otherwise arms the page timer and starts playback on the
     * looper thread, waiting for both.
     */
    public void startVideo()
    {
        if( exoPlayer != null )
        {
            executeOnLooper("Starting", new Runnable() {
                @Override
                public void run() {
                    long newDuration = exoPlayer.getDuration();
                    Format videoFormat = exoPlayer.getVideoFormat();
                    // Only used in the log line below; it stays 0 without an element or video
                    // format.
                    long elDuration = element == null || videoFormat == null ? 0 : (long) ((element.mediaDuration * 1000) / videoFormat.frameRate);
                    if (videoFormat != null)
                        TVLog.i(TAG, "Video size " + videoFormat.width + "x" + videoFormat.height + " angle " + videoFormat.rotationDegrees);
                    TVLog.i(TAG, String.format("Duration from TVTools: %.02f - from TVSlide: %.02f", elDuration / 60000f, newDuration / 60000f));

                    // If ExoPlayer has no duration yet (C.TIME_UNSET) the playVideo duration is
                    // used, e.g. 20000 ends after 20 seconds, while 0 arms no timer.
                    if (!loop)
                        setPageTimer(newDuration == C.TIME_UNSET ? duration : newDuration);

                    exoPlayer.play();
                }
            });
        }
    }

    /**
     * The player is stopped, detached from the view and released on its looper before that looper
     * is stopped, because executeOnLooper drops tasks once looperThread is null.
     */
    private void stopPlayBack() {
        String tag = TAG + "/stopPlayBack";

        if( exoPlayer != null )
        {
            executeOnLooper("Stopping", new Runnable() {
                @Override
                public void run() {
                    TVLog.i(tag, "Stopping");
                    exoPlayer.stop();
                    TVLog.i(tag, "Clearing TextureView");
                    exoPlayer.setVideoTextureView(null);
                    TVLog.i(tag, "Releasing");
                    exoPlayer.release();
                    TVLog.i(tag, "Done");
                    // Nulling lets the next startPlayback build a fresh player.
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
     * Forwards progress to the listener only when one is set.
     */
    public void onProgress(float progress, long timeElapsed) {
        //notify the listener if it was set
        if (tvVideoListener != null){
            tvVideoListener.onProgress(progress, timeElapsed);
        }
    }

    /**
     * Returns startPlayback's result; false means no surface was ready, and
     * onSurfaceTextureAvailable starts the player later.
     */
    public boolean playVideo( String sUri, long sDuration )
    {
        duration = sDuration;
        aUri = sUri;
        setContentDescription(sUri);

        // help find which video goes wrong when debugging
        int pos = sUri.lastIndexOf('/');
        // E.g. a URI ending in /media/clip.mp4 gives the tag "TVOpenGLPlayer clip.mp4"; a URI
        // without a slash is used whole.
        TAG = "TVOpenGLPlayer "+( pos >= 0 ? sUri.substring(pos+1) : sUri );

        boolean result = startPlayback();

        // Cleared also when the surface is not ready, so the end of a start from
        // onSurfaceTextureAvailable is reported too.
        finished = false;

        return result;
    }

    /**
     * Reports no completion itself; callers follow with endVideo where an end is meant, and the
     * try keeps a failed timer cancel from skipping stopPlayBack.
     */
    public void stopVideo() {
        TVLog.i(TAG,"stopVideo starting");
        synchronized (playerSync) {
            //prevent exceptions from player not started
            try {
                if (pageTimer!=null) {
                    pageTimer.cancel();
                    pageTimer=null;
                }
            } catch (Exception e) {
                TVLog.w(TAG,"Error while stopping video: "+e.toString());
            }
            stopPlayBack();
        }
        TVLog.i(TAG,"stopVideo done");
    }

    /**
     * Synchronized on the view, so ends arriving together from the timer and callback threads
     * report once; element.finished runs on the caller's thread while onFinished(0) runs on a new
     * thread so the listener cannot block the caller.
     */
    synchronized public void endVideo() {
        TVLog.i(TAG,"endVideo ("+finished+") for "+aUri);
        if (!finished) {
            finished=true;
            if (element!=null)
                element.finished();
            if (tvVideoListener != null) {
                TVLog.i(TAG, "Calling onFinished");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        tvVideoListener.onFinished(0);
                    }
                }).start();
            } else {
                TVLog.i(TAG,"No listener defined");
            }
        }
    }

    //get or set the surface associated with this view
    public void setSurface(Surface s){
        // Reads and writes of the surface reference go through surfaceSync because the UI thread
        // and playback callers both reach them.
        synchronized (surfaceSync) {
            surface = s;
        }
    }

    public Surface getSurface(){
        synchronized (surfaceSync) {
            return surface;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops playback without calling endVideo, so a detached view reports no completion.
        TVLog.i(TAG,"Detached from window for "+aUri);
        stopVideo();
        if (subtitleSurface != null && parent != null) {
            // The removal waits until the UI thread has run it before the fields are cleared;
            // clearing them makes a later detach skip this block.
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
}
