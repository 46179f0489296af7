/*
 * Plays a YouTube video or playlist URL inside a layout. It resolves each entry to stream URLs and
 * feeds them to an ExoPlayer that lives on its own looper thread. play() parses the URL into a
 * mode and ID, builds the player on a fresh looper, then starts a background thread that loads the
 * entry list and calls playNextStream. For the current entry, playNextStream tries a P2P cache
 * request first, falls back to direct extraction, and passes the result to playStreams. Player
 * callbacks drive the sequence: an error or the ENDED state moves on to the next entry, and READY
 * shows the view and starts playback, while stop() clears the playing flag, releases the player
 * and stops the looper.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import at.huber.youtubeExtractor.VideoMeta;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;

public class TVExoYouTubePlayer extends TVLayout  {
    private static final String TAG="TVExoYouTubePlayer";
    /**
     * Resolution cap passed to extractBestYouTubeQuality, both when answering peers in
     * cacheCallback and when resolving entries in playNextStream.
     */
    private static final int MAX_RES=1080;
    /**
     * Container lists handed to extractBestYouTubeQuality along with MAX_RES; the same arrays are
     * used for local extraction and for answering peer requests.
     */
    static final String[] videoContainers = {"mp4"};
    static final String[] audioContainers = {};
    /**
     * Client ID used both to register cacheCallback and to send cache requests, so both calls must
     * use the same value.
     */
    private static final String SOCKET_CLIENT_ID="YT_STREAMS";
    /**
     * Maximum wait in milliseconds for a P2P answer in getStreamFromP2P, that is 10 seconds.
     */
    private static final long TIMEOUT=10000;

    /**
     * Guards the playing flag so that stop() and playNextStream see a consistent value.
     */
    private final Object playSync = new Object();
    private boolean playing = false;
    private int mode = MODE_NONE;
    private boolean loop = false,random=false;
    private TVProgressListener listener = null;
    private TVScriptEngine scriptEngine;
    private View videoView;
    private ExoPlayer exoPlayer = null;
    /**
     * Guards replacing looperThread in play() and running tasks in executeOnLooper, so a task
     * cannot be sent to a looper that is being swapped out.
     */
    private final Object looperSync = new Object();
    private LooperThread looperThread = null;

    String videoID=null;
    /**
     * Index of the next entry to resolve. playNextStream reads the entry and then increments, so
     * while an entry plays this is one past it.
     */
    private int streamIndex=0;
    private String shortName;
    private com.ralleren.tvslide4droid.TVCache fileCache;
    private Context context;

    public static final int MODE_NONE=0, MODE_VIDEO=1, MODE_PLAYLIST=2;

    /**
     * One playlist entry: its URL, its position in the list as loaded (kept so the log shows the
     * shuffled order), and the stream URLs resolved by playNextStream.
     */
    private static class StreamData {
        String ytUrl=null;
        int index=0;
        String[] streams=null;

        public StreamData(String u, int i) {
            ytUrl=u;index=i;
        }
    }
    private final ArrayList<StreamData> streamData=new ArrayList<>();
    /**
     * resultOk, requestedUrl and youTubeStream form a handshake: getStreamFromP2P resets them and
     * waits, and cacheCallback.onResult fills them in from the socket side.
     */
    private boolean resultOk=false;
    private volatile String requestedUrl=null;
    private TVUtils.YouTubeStream youTubeStream=null;
    private boolean ready=false;
    private int preBuffer=30000;

    /**
     * Serves both sides of the P2P cache. getValue answers a peer's request by extracting locally,
     * and onResult receives the answer to this player's own request.
     */
    private WebSocketP2P.CacheCallback cacheCallback = new WebSocketP2P.CacheCallback() {
        private static final String TAG = "TVExoYouTubePlayer/CacheCallBack";
        @Override public WebSocketP2P.CacheData getValue(String url) {
            WebSocketP2P.CacheData cacheData=new WebSocketP2P.CacheData(url);
            // When extraction fails, the returned CacheData carries only the URL, with no
            // expiration or data set.
            TVUtils.YouTubeStream ytStream=TVUtils.extractBestYouTubeQuality(TVPrefs.mainActivity,
                url, videoContainers,audioContainers,MAX_RES
            );
            if(ytStream!=null) {
                cacheData.expiration=ytStream.getExpiration();
                cacheData.data=ytStream.getXML();
            }
            return cacheData;
        }

        // Parses the cached XML back into a stream and returns its expiration. An empty or
        // unparsable string gives a null stream and 0.
        @Override public long onResult(String for_url, String cache_string) {
            long expires=0;
            TVUtils.YouTubeStream stream=null;
            if(!cache_string.isEmpty()) {
                try {
                    stream = new TVUtils.YouTubeStream(for_url, cache_string);
                    expires=stream.getExpiration();
                } catch (Exception e) {
                    stream = null;
                    TVLog.e(TAG, "Error creating YouTubeStream from XML: " + e.toString());
                }
            }
            // Only an answer for the URL currently awaited is stored. A result for any other URL
            // is still parsed for its expiration but does not wake the waiting caller.
            if(requestedUrl!=null && requestedUrl.equals(for_url)) {
                youTubeStream=stream;
                resultOk=true;
            }
            return expires;
        }
    };

    /**
     * Resets the handshake, sends the request, then polls every 10 ms until onResult sets
     * resultOk, threadSleep returns true, or TIMEOUT passes. Returns null if sending fails, on
     * timeout, or when the peer had no stream.
     */
    private TVUtils.YouTubeStream getStreamFromP2P(String url) {
        youTubeStream=null;
        resultOk=false;
        requestedUrl=url;
        if (WebSocketP2P.sendCacheRequest(SOCKET_CLIENT_ID,url)) {
            long started=System.currentTimeMillis();
            while(!resultOk) {
                if (TVUtils.threadSleep(10) || System.currentTimeMillis()-started>=TIMEOUT) {
                    TVLog.w(TAG,"Cache request timeout");
                    break;
                }
            }
            TVLog.i(TAG,"getStreamFromP2P: "+youTubeStream);
        }
        return youTubeStream;
    }

    /**
     * The progress dialog is shown or hidden only when the player covers the whole real display,
     * so an embedded player does not raise a full-screen dialog.
     */
    private boolean isFullScreen() {
        Point dim=TVUtils.getRealDisplaySize();
        return (getWidth()==dim.x && getHeight()==dim.y);
    }

    public TVExoYouTubePlayer(Context context, TVScriptEngine scriptEngine, TVCache fileCache) {
        super(context);
        this.context=context;
        this.scriptEngine=scriptEngine;
        this.fileCache=fileCache;

        // Registered at construction, so peers can query this player before play() is ever called.
        WebSocketP2P.registerClient(SOCKET_CLIENT_ID, cacheCallback);

        // A videoRenderMode of 1 selects a TextureView and any other value a SurfaceView;
        // playStreams attaches the player to whichever type was created here.
        if (TVPrefs.videoRenderMode == 1) videoView=new TextureView(this.context);
        else videoView = new SurfaceView(this.context);
        TVBaseLayout.LayoutParams layoutParams = new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.MATCH_PARENT, TVBaseLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(layoutParams);
        videoView.setContentDescription("YouTube Video");

        addView(videoView);
    }

    /**
     * Counts tasks currently waiting in executeOnLooper; it is used only in log messages.
     */
    int looperInstance = 0;

    public void play(String yt) {
        // Any previous looper is stopped and replaced under looperSync, so every later
        // executeOnLooper call targets the new thread.
        synchronized (looperSync) {
            if (looperThread != null)
                looperThread.stopLooper();

            looperThread = LooperThread.createLooperThread("ExoYouTubePlayer " + TVUtils.getUniqueString());
        }

        ready = false;
        // The player is built on the looper thread and later calls go through the same looper.
        // executeOnLooper waits, so exoPlayer exists before anything below can reach playStreams.
        executeOnLooper("Initializing", new Runnable() {
            public void run() {

                CustomLoadControl customLoadControl = new CustomLoadControl.Builder().build();
                exoPlayer = new ExoPlayer.Builder(context).setLoadControl(customLoadControl).build();

                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onIsLoadingChanged(boolean isLoading) { }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) { }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        TVLog.i(TAG, "Error: " + error.toString());
                        // An error skips to the next entry rather than ending the whole run.
                        playNextStream(false);
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        switch (playbackState) {
                            case Player.STATE_IDLE:
                                TVLog.i(TAG, shortName + " playbackState = IDLE");
                                if (isFullScreen()) TVUtils.removeProgressDialog();
                                break;

                            case Player.STATE_BUFFERING:
                                TVLog.i(TAG, shortName + " playbackState = BUFFERING");
                                if (isFullScreen()) TVUtils.displayProgressDialog();
                                break;

                            case Player.STATE_READY:
                                TVLog.i(TAG, shortName + " playbackState = READY, HW = " + videoView.isHardwareAccelerated());
                                if (isFullScreen()) TVUtils.removeProgressDialog();
                                // The view is hidden in playStreams until this point, so the first
                                // visible frame is one the player is ready to show.
                                post(new Runnable() {
                                    public void run() {
                                        setAlpha(1f);
                                        setVisibility(VISIBLE);
                                    }
                                });
                                // Listener callbacks arrive on the looper thread, so this task
                                // runs inline in executeOnLooper.
                                executeOnLooper("Playing", new Runnable() {
                                    public void run() {
                                        exoPlayer.setPlayWhenReady(true);
                                    }
                                });
                                break;

                            case Player.STATE_ENDED:
                                TVLog.i(TAG, shortName + " playbackState = ENDED");
                                if (isFullScreen()) TVUtils.removeProgressDialog();
                                // Advancing with restart false keeps streamIndex, so playback
                                // continues with the following entry.
                                playNextStream(false);
                                break;

                            default:
                                TVLog.w(TAG, shortName + " playbackState = UNKNOWN");
                                break;
                        }
                    }
                });
            }
        });

        mode=MODE_NONE;
        videoID=null;
        streamData.clear();
        String lowerYT=yt.toLowerCase();
        // Example: ".../watch?v=abc&t=5" finds "v=", so idStart points past it and idEnd stops at
        // '&', giving videoID "abc" in MODE_VIDEO. ".../playlist?list=PL1" has no "v=", so the ID
        // after "list=" is used and the mode becomes MODE_PLAYLIST.
        if(lowerYT.contains("youtube")) {
            int idStart=yt.indexOf("v=");
            if(idStart<0) {
                idStart=yt.indexOf("list=");
                if(idStart>0) { idStart+=5;mode=MODE_PLAYLIST; }
            }
            else {
                idStart+=2;mode=MODE_VIDEO;
            }
            if(idStart>0) {
                int idEnd=yt.indexOf("&",idStart);
                if(idEnd<0) idEnd=yt.length();
                // An empty ID, such as "v=&x", leaves videoID null.
                if(idEnd>idStart) videoID=yt.substring(idStart,idEnd);
            }
        }
        else if(lowerYT.contains("youtu.be")) {
            // For a short link such as ".../youtu.be/abc", everything after the last '/' becomes
            // the ID.
            int idStart=yt.lastIndexOf('/');
            if(idStart>0) {
                videoID=yt.substring(idStart+1);mode=MODE_VIDEO;
            }
        }
        // The full URL is kept both as a log label and as the input loadPlaylist reloads from when
        // looping.
        shortName=yt;

        // playing must be true before the thread starts, or playNextStream does nothing. Playlist
        // fetching and stream resolution run off the caller's thread.
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlaylist(shortName);
                playNextStream(true);
            }
        }).start();
    }

    private void swapElements(int a, int b) {
        if(a!=b) {
            StreamData streamData1=streamData.get(a);
            streamData.set(a,streamData.get(b));
            streamData.set(b,streamData1);
        }
    }

    /**
     * Shuffles in place. Position 0 is swapped with a random position in the whole list, then each
     * later position i, except the last, is swapped with one from i onward. Lists of two or fewer
     * entries keep their order. The log shows the original indexes in the new order, for example
     * "Final order: 2 - 0 - 1".
     */
    private void randomizePlaylist() {
        TVLog.i(TAG,"Randomizing playlist");
        if(streamData.size()>2) {
            // Swap index 0 with random element selected from 0 to size()-1
            int swap=TVUtils.randInt(0,streamData.size()-1);
            swapElements(0,swap);
            for(int i=1;i<streamData.size()-1;i++) {
                swap=TVUtils.randInt(i,streamData.size()-1);
                swapElements(i,swap);
            }
        }
        String order="Final order: ";
        for(int i=0;i<streamData.size();i++) {
            if(i>0) order+=" - ";
            order+=streamData.get(i).index;
        }
        TVLog.i(TAG,order);
    }

    /**
     * A single video becomes one entry holding the full URL. Otherwise the playlist ID is expanded
     * through the file cache. An empty result leaves streamData unchanged, and play() has already
     * cleared it.
     */
    private void loadPlaylist(String yt) {
        if(mode==MODE_VIDEO) {
            TVLog.i(TAG, "Playing single video with 2.19.1");
            streamData.clear();
            streamData.add(new StreamData(yt,0));
        }
        else if(videoID!=null) {
            TVLog.i(TAG, "Playing playlist with 2.19.1");
            ArrayList<String> playlist = TVUtils.extractYouTubePlaylist(videoID, fileCache);
            if (playlist.size() > 0) {
                streamData.clear();
                for (int i = 0; i < playlist.size(); i++)
                    streamData.add(new StreamData(playlist.get(i), i));
                // Shuffling happens on every load, so a looping playlist gets a new order on each
                // pass.
                if(random) randomizePlaylist();
            }
        }
    }

    /**
     * Logs the video's metadata and exports title, author, length as HH:MM:SS and view count to
     * the script engine. Without metadata the script variables keep whatever values they had
     * before.
     */
    private void setYTMetaVariables(TVUtils.YouTubeStream ytStream) {
        VideoMeta videoMeta=ytStream.meta;
        if(videoMeta!=null) {
            TVLog.i(TAG, "    ID: " + videoMeta.getVideoId());
            TVLog.i(TAG, " Title: " + videoMeta.getTitle());
            TVLog.i(TAG, "Author: " + videoMeta.getAuthor());
            TVLog.i(TAG, "Length: " + TVUtils.sToHHMMSS(videoMeta.getVideoLength()));
            TVLog.i(TAG, "ChanID: " + videoMeta.getChannelId());
            TVLog.i(TAG, " Views: " + videoMeta.getViewCount());
            TVLog.i(TAG, "  Live: " + (videoMeta.isLiveStream() ? "YES" : "NO"));
            if(scriptEngine!=null) {
                scriptEngine.setVar("YouTubeTitle", videoMeta.getTitle());
                scriptEngine.setVar("YouTubeAuthor", videoMeta.getAuthor());
                scriptEngine.setVar("YouTubeLength", TVUtils.sToHHMMSS(videoMeta.getVideoLength()));
                scriptEngine.setVar("YouTubeViews", Long.toString(videoMeta.getViewCount()));
            }
        }
        else TVLog.e(TAG, "Failed to get video meta data");
    }

    /**
     * Resolution runs on a new thread because it makes network requests and may be called from the
     * player's looper callbacks. restart true starts again from the first entry.
     */
    private void playNextStream(boolean restart) {
        synchronized (playSync) {
            if(playing) {
                if(restart) streamIndex=0;
                new Thread(new Runnable() {
                    @Override public void run() {
                        // At the end of the list the index resets and the listener gets
                        // onFinished(1). Without loop the run ends; with loop the list is
                        // reloaded, and reshuffled if random is set, and the first entry plays.
                        if(streamIndex>=streamData.size()) {
                            streamIndex=0;
                            TVLog.i(TAG,shortName+" finished, "+(loop?"looping":"ending"));
                            if(listener!=null) listener.onFinished(1);
                            if(!loop) return;
                            else loadPlaylist(shortName);
                        }

                        // Re-checked because the reload may have produced an empty list.
                        if (streamIndex < streamData.size()) {
                            Point dim = TVUtils.getRealDisplaySize();
                            if(Build.MODEL.equals("rk3399-all")) dim.y=2160;
                            TVLog.i(TAG, "Getting streams for entry " + (streamIndex+1) + " / " + streamData.size());
                            StreamData d = streamData.get(streamIndex++);
                            // A P2P answer from another device is tried first; local extraction is
                            // used only when it yields nothing.
                            TVUtils.YouTubeStream ytStream = getStreamFromP2P(d.ytUrl);
                            if(ytStream==null)
                                ytStream=TVUtils.extractBestYouTubeQuality(context,d.ytUrl,
                                    videoContainers,audioContainers,MAX_RES
                                );
                            else
                                TVLog.i(TAG,"Stream obtained from P2P master");
                            // If both sources fail, d.streams keeps its earlier value (null for a
                            // freshly loaded entry), and playStreams then skips the entry.
                            if(ytStream!=null) {
                                d.streams = ytStream.streams;
                                setYTMetaVariables(ytStream);
                            }
                            playStreams(d.streams);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * streams[0] holds the video URL, or the combined audio and video URL. streams[1] holds a
     * separate audio URL or is empty. A null array or empty first URL skips to the next entry.
     */
    private void playStreams(String[] streams) {
        TVLog.i(TAG,"Play streams for entry "+streamIndex+" / "+streamData.size());
        if (streams==null || streams[0].isEmpty()) {
            TVLog.i(TAG,"Playlist entry has no accessible streams");
            playNextStream(false);
        } else {
            executeOnLooper("Preparing", new Runnable() {
                public void run() {
                    Uri videoURI = Uri.parse(streams[0]);
                    MediaSource mediaSource=null;

                    TVLog.i(TAG,"Configuring media");
                    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                    // The desktop user agent is set on the factory shared by the video and audio
                    // sources, so both requests send it.
                    dataSourceFactory.setUserAgent(TVUtils.getDesktopUserAgent());
                    ProgressiveMediaSource.Factory progressiveMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory);
                    MediaItem med = MediaItem.fromUri(videoURI);
                    mediaSource = progressiveMediaSource.createMediaSource(med);

                    if (!streams[1].isEmpty()) {
                        TVLog.i(TAG,"Separate audio and video streams");
                        Uri audioURI = Uri.parse(streams[1]);
                        ProgressiveMediaSource.Factory progressiveMediaSource1 = new ProgressiveMediaSource.Factory(dataSourceFactory);
                        MediaItem progMedia1 = MediaItem.fromUri(audioURI);
                        MediaSource audioSource = progressiveMediaSource1.createMediaSource(progMedia1);
                        // The merging source plays the separate video-only and audio-only
                        // progressive streams together as one item.
                        mediaSource = new MergingMediaSource(mediaSource, audioSource);
                    }
                    else TVLog.i(TAG,"Single audio+video stream");

                    if(videoView instanceof SurfaceView) {
                        exoPlayer.setVideoSurfaceHolder(((SurfaceView) videoView).getHolder());
                    }
                    else if(videoView instanceof TextureView) {
                        exoPlayer.setVideoTextureView((TextureView) videoView);
                    }

                    // Hidden until the READY callback shows it again.
                    post(new Runnable() {
                        public void run() {
                            setAlpha(0f);
                            setVisibility(View.INVISIBLE);
                        }
                    });

                    TVLog.i(TAG,"Playing media when ready");
                    // The player buffers without starting. The READY listener switches
                    // playWhenReady to true after making the view visible.
                    exoPlayer.setPlayWhenReady(false);
                    TVLog.i(TAG,"Preparing");
                    exoPlayer.setMediaSource(mediaSource);
                    exoPlayer.prepare();
                }
            });
        }
    }

    /**
     * playing is cleared under playSync, so any later playNextStream call does nothing. The player
     * is released only when playback was active, so a second stop() has no effect, and a later
     * play() builds a new player and looper.
     */
    public void stop() {
        TVLog.i(TAG,"Stopping playback");
        boolean wasPlaying;
        synchronized (playSync) {
            wasPlaying = playing;
            playing = false;
        }
        if (wasPlaying) {
                executeOnLooper("Stopping", new Runnable() {
                    public void run() {
                        TVLog.i(TAG, "Stopping");
                        exoPlayer.stop();
                        exoPlayer.setVideoTextureView(null);
                        TVLog.i(TAG, "Releasing");
                        exoPlayer.release();
                    }
                });

                TVLog.i(TAG, "Stopping Looper");
                // executeOnLooper waits for the release task to finish, so the looper is stopped
                // only after the player is released.
                looperThread.stopLooper();
        }
    }

    /**
     * Read when the end of the list is reached.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Takes effect at the next loadPlaylist, that is the next play() or the next loop pass.
     */
    public void setRandom(boolean random) {
        this.random=random;
    }

    /**
     * The listener receives onFinished(1) each time the list runs out.
     */
    public void setTVVideoListener(TVProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the task on the looper thread and waits for it to finish. When the caller is already on
     * that thread, it runs inline without taking looperSync so the thread never waits on itself.
     * Before the first play() there is no looper, and the task is dropped. Otherwise looperSync is
     * held throughout, so play() cannot swap the looper mid-task. looperInstance only counts nested
     * waits for the log.
     */
    private void executeOnLooper(String explainer, Runnable runnable) {
        LooperThread current = looperThread;
        if (current != null && Thread.currentThread().getName().equals(current.getName())) {
            TVLog.i(TAG + "/executeOnLooper", "\"" + explainer + "\" is already on looper thread");
            runnable.run();
            return;
        }
        synchronized (looperSync) {
            if (looperThread != null) {
                StringBuilder statusStr = new StringBuilder();
                statusStr.append("\"").append(explainer).append("\"");
                if (!Thread.currentThread().getName().equals(looperThread.getName())) {
                    ++looperInstance;
                    statusStr.append(" is starting on looper thread ").append(looperThread.getName()).append("(").append(looperInstance).append(")");
                    TVLog.i(TAG + "/executeOnLooper", statusStr.toString());
                    looperThread.executeAndWait(runnable);
                    --looperInstance;
                } else {
                    statusStr.append(" is already on looper thread (").append(looperInstance).append(")");
                    TVLog.i(TAG + "/executeOnLooper", statusStr.toString());
                    runnable.run();
                }

                statusStr = new StringBuilder();
                statusStr.append("\"").append(explainer).append("\"");
                statusStr.append(" is done").append(" (").append(looperInstance).append(")");
                TVLog.i(TAG + "/executeOnLooper", statusStr.toString());
            }
        }
    }
}
