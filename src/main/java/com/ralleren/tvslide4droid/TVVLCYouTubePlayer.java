/*
 * Plays a YouTube video in a full-size SurfaceView through LibVLC. The constructor builds one
 * LibVLC instance, one MediaPlayer with the event listener, and the surface. play() resolves
 * stream URLs on a background thread and attaches the surface, and media is only set and started
 * once LibVLC reports the surfaces created. Playback events go to the progress listener: errors
 * report -1, and the end reports 0 unless looping restarts the player. stop() releases the player
 * and LibVLC and drops the surface, so an instance plays at most one session; play() and stop()
 * share the object's lock so attaching and tearing down never interleave.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * YouTube Player using LibVLC.
 */

public class TVVLCYouTubePlayer extends TVLayout {

    private final static String TAG = "TVVLCYouTubePlayer";
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Created with the object so it can be registered on the player in the constructor; its
     * first-position flag persists across events.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener();
    private TVProgressListener listener = null;
    /**
     * Read on every EndReached event, so changing it during playback takes effect at the next end.
     */
    private boolean loop = false;
    private Context context;
    private SurfaceView surfaceView;

    /**
     * Passed to TVUtils.extractBestYouTubeQuality to limit the container formats it picks from for
     * video and for audio respectively.
     */
    static final String[] videoContainers = { "mp4" };
    static final String[] audioContainers = { "m4a", "mp4" };

    // Constructor.
    public TVVLCYouTubePlayer(Context context) {

        super(context);

        this.context = context;

        ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--android-display-chroma=RV32");
        options.add("--audio-time-stretch");
        options.add("--network-caching=65536");
        options.add("--live-caching=65536");
        options.add("--udp-buffer=65536");
        options.add("--clock-jitter=0");
        options.add("--clock-synchro=0");
        // The audio offset is read from TVPrefs.vlcAudioDesync once, when the player is built;
        // changing the preference later does not affect this instance.
        options.add("--audio-desync=" + TVPrefs.vlcAudioDesync);
        options.add("--verbose=0");

        // The player, its media and the video output all depend on this single LibVLC instance,
        // which stop() releases after the player.
        mLibVLC = new LibVLC(context, options);
        TVLog.i(TAG, "LibVLC version " + LibVLC.version()
                + " - " + LibVLC.compiler()
                + " - " + LibVLC.changeset());

        mMediaPlayer = new MediaPlayer(mLibVLC);
        // Registered before any media is set so Opening and the early events already reach
        // MyPlayerListener.
        mMediaPlayer.setEventListener(mPlayerListener);

        surfaceView = new SurfaceView(context);
        TVBaseLayout.LayoutParams svl = new TVBaseLayout.LayoutParams(
                TVBaseLayout.LayoutParams.MATCH_PARENT,
                TVBaseLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(svl);
        surfaceView.setContentDescription("YouTube Surface");
        // The surface fills the layout; its current width and height are read later to size the
        // VLC window.
        addView(surfaceView);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setTVVideoListener(TVProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; stream lookup and surface attachment run on a new thread, and playback
     * itself only starts later from the surface callback.
     */
    public void play(final String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String[] streams;

                // Only the display width (x) is passed on to guide the stream quality choice.
                Point displaySize = TVUtils.getRealDisplaySize();

                // Get YouTube streams
                TVUtils.YouTubeStream stream = TVUtils.extractBestYouTubeQuality(context, url,
                        videoContainers, audioContainers, displaySize.x);
                // A failed lookup becomes a stream with two empty URLs, so the surface callback
                // takes its "No valid stream" branch instead of failing on null.
                if (stream == null) {
                    stream = new TVUtils.YouTubeStream("", new String[] {"", ""}, null);
                }
                streams = stream.streams;

                // Same monitor as the synchronized stop(); a null surfaceView here means stop()
                // already ran, so nothing is attached to released objects.
                synchronized (TVVLCYouTubePlayer.this) {
                if (surfaceView == null) {
                    return;
                }
                final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                // The view must be set before attachViews, which is the call that can trigger the
                // surface callbacks below.
                vlcVout.setVideoView(surfaceView);

                // Register callback for surface creation
                vlcVout.addCallback(new IVLCVout.Callback() {

                    @Override
                    public void onSurfacesCreated(IVLCVout vout) {

                        TVLog.i(TAG, "Surfaces created");

                        // streams[0] is the video URL and must be non-empty; streams[1] is an
                        // optional separate audio URL.
                        if (!streams[0].isEmpty()) {
                            Uri uri = null;
                            try {
                                // A parse failure leaves uri null and ends in the "Invalid URI"
                                // warning without starting playback.
                                uri = Uri.parse(streams[0]);
                            } catch (Exception e) {
                            }
                            if (uri != null) {

                                // Set LibVLC's Media
                                // Call Scale with 0.0f to correctly scale to surface dimensions
                                mMediaPlayer.setScale(0.0f);
                                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                                // The window is sized to the surface's current layout size, not to
                                // the display size used for choosing the stream.
                                vlcVout.setWindowSize(surfaceView.getWidth(), surfaceView.getHeight());
                                Media media = new Media(mLibVLC, uri);
                                if (!streams[1].isEmpty()) {
                                    // The separate audio stream is attached as an audio slave of
                                    // the video media so both are played by the one player.
                                    media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Audio, 0, streams[1]));
                                }

                                media.setHWDecoderEnabled(true, false);

                                mMediaPlayer.setMedia(media);
                                // The local Media handle is released right after it is handed to
                                // the player.
                                media.release();

                                // Play media
                                mMediaPlayer.play();
                            } else {
                                TVLog.w(TAG, "Invalid URI");
                            }

                        } else {
                            TVLog.w(TAG, "No valid stream found for " + url);
                        }
                    }

                    @Override
                    public void onSurfacesDestroyed(IVLCVout vout) {

                        TVLog.i(TAG, "Surfaces destroyed");

                        // Losing the surface ends the whole session through stop(), not just a
                        // pause.
                        stop();
                    }
                });
                // Attach view to Vout (may call callback above)
                vlcVout.attachViews(new IVLCVout.OnNewVideoLayoutListener() {

                    @Override
                    public void onNewVideoLayout(IVLCVout vout, int width, int height,
                                                 int visibleWidth, int visibleHeight,
                                                 int sarNum, int sarDen) {

                        TVLog.i(TAG, "onNewVideoLayout(" + vout + ", " + width + ", " + height +
                                ", " + visibleWidth + ", " + visibleHeight + ", " + sarNum + ", " + sarDen + ")");
                        TVLog.i(TAG, "Surface size: " + surfaceView.getWidth() +
                                "x" + surfaceView.getHeight());
                    }
                });
                }
            }
        }).start();
    }

    /**
     * Order matters: the player is stopped before the views are detached, and the player is
     * released before its LibVLC. Afterwards this object cannot play again, because LibVLC is
     * released and surfaceView is null.
     */
    public synchronized void stop() {

        IVLCVout vlcVout = mMediaPlayer.getVLCVout();

        // Disconnect MediaPlayer from IVLCVout
        mMediaPlayer.stop();
        vlcVout.detachViews();

        // Release MediaPlayer
        mMediaPlayer.release();
        mLibVLC.release();

        // Remove surfaceView from layout
        removeAllViews();

        // play() checks this null under the same lock before attaching anything.
        surfaceView = null;
    }

    // Player listener
    private class MyPlayerListener implements MediaPlayer.EventListener {

        /**
         * Reset on every Opening, so the tracks are logged once per opened media, at its first
         * PositionChanged event.
         */
        private boolean firstPosChange = false;

        @Override
        public void onEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    break;
                case MediaPlayer.Event.EncounteredError:
                    TVLog.i(TAG, "Event: EncounteredError");
                    // The listener is used without a null check here and at EndReached, so
                    // setTVVideoListener must be called before play().
                    listener.onFinished(-1);
                    break;
                case MediaPlayer.Event.EndReached:
                    TVLog.i(TAG, "Event: EndReached");
                    // Looping replays the same media with stop() then play() and never reports
                    // finished; otherwise 0 signals a normal end.
                    if (loop) {
                        mMediaPlayer.stop();
                        mMediaPlayer.play();
                    } else {
                        listener.onFinished(0);
                    }
                    break;
                case MediaPlayer.Event.ESAdded:
                    TVLog.i(TAG, "Event: ESAdded");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    TVLog.i(TAG, "Event: ESDeleted");
                    break;
                case MediaPlayer.Event.Opening:
                    TVLog.i(TAG, "Event: Opening");
                    firstPosChange = false;
                    break;
                case MediaPlayer.Event.Paused:
                    TVLog.i(TAG, "Event: Paused");
                    break;
                case MediaPlayer.Event.Playing:
                    TVLog.i(TAG, "Event: Playing");
                    break;
                case MediaPlayer.Event.PositionChanged:

                    if (!firstPosChange) {
                        TVLog.i(TAG, "Event: First PositionChanged");
                        firstPosChange = true;

                        // The media fetched here is released after the tracks are logged, matching
                        // this get.
                        IMedia media = mMediaPlayer.getMedia();

                        if (media != null) {

                            IMedia.Track[] tracks = media.getTracks();
                            TVLog.w(TAG, "Tracks in media: " + tracks.length);

                            for (int i = 0; i < tracks.length; i++) {
                                IMedia.Track track = tracks[i];
                                TVLog.i(TAG, i + ": " + track.id + " - " + track.type +
                                        " - " + track.codec + " - " + track.language + " - " + track.description);
                            }
                            media.release();
                        } else {
                            TVLog.w(TAG, "Can't get MediaPlayer's Media");
                        }
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    TVLog.i(TAG, "Event: Stopped");
                    break;
                case MediaPlayer.Event.Vout:
                    TVLog.i(TAG, "Event: Vout");
                    break;
            }
        }
    }
}
