/*
 * Plays a YouTube video in a GeckoView by loading a hosted player page for the video id. The
 * page's script reports back through "tvtools:" navigation requests, which the navigation delegate
 * refuses and turns into playback-started or playback-ended handling. play() builds the page URL
 * from the parent's size and a mute flag and opens a fresh session on the UI thread. It then
 * starts a five-second watchdog, fetches stream metadata from the P2P master or by direct
 * extraction to fill script variables, and waits up to ten seconds for playback to start.
 * startPlayBack is shared by the caller thread, the signal threads and the watchdog timer: 0
 * before a load, -1 after page start, and a timestamp once playing.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import at.huber.youtubeExtractor.VideoMeta;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebResponse;

public class TVGeckoIFrameYouTubePlayer  extends GeckoView {
    /**
     * Not final: play() rewrites it with the video id, and the delegates and timer read it when
     * they log, so later log lines carry the current id.
     */
    private String TAG = "GeckoYouTubePlayer";

    private static final String PLAYER_URL = "https://download.vendor.example/TVSlide-versions/do_not_delete/yt/gecko/ytPlayer.html";
    /**
     * Both container lists go to extractBestYouTubeQuality, for local extraction in play() and for
     * serving P2P requests in getValue().
     */
    static final String[] videoContainers = {"mp4", "webm"};
    static final String[] audioContainers = {"m4a", "mp4", "webm"};

    Context context;
    private GeckoRuntime runtime = null;
    private GeckoSession session = null;
    /**
     * Only compared with zero, to choose the page's mute flag; the level itself is not passed to
     * the page.
     */
    private float volume = 1;
    private TVProgressListener listener;
    /**
     * Seconds, as given to sToHHMMSS. It stays 0 until metadata arrives, and the watchdog then
     * skips progress reports and the percentage.
     */
    private long videoLength;
    /**
     * Volatile because it is written on a signal thread and read by play()'s wait loop and by the
     * watchdog's timer thread.
     */
    private volatile long startPlayBack;
    /**
     * The watchdog logs the time since this value; it is set to 0 by play() and to the current
     * time on the first playing signal.
     */
    private volatile long lastLoadResource;
    private Timer watchdogTimer;
    private WebSocketP2P.CacheCallback cacheCallback;

    private static final String PROG_OWNER = "YTPLAYER";
    private static final long TIMEOUT = 10000L; // 10 second timeout
    private static final String SOCKET_CLIENT_ID = "YT_STREAMS";

    /**
     * These three fields are the handshake between getStreamFromP2P's polling loop and the socket
     * callback onResult.
     */
    private volatile boolean resultOk = false;
    private volatile TVUtils.YouTubeStream youTubeStream = null;
    private volatile String requestedUrl = null;
    private TVScriptEngine scriptEngine;

    /**
     * Resets the playback state on each page load, so the view stays hidden and the progress
     * dialog stays up until the page reports playing.
     */
    private final GeckoSession.ProgressDelegate progressDelegate = new GeckoSession.ProgressDelegate() {
        boolean pageFinished = false;

        public void onPageStart(GeckoSession session, String url) {
            TVLog.i(TAG, "Page started: " + url);
            // The dialog is registered under PROG_OWNER, so the playing signal, end() and
            // onDetachedFromWindow remove this same dialog.
            TVUtils.displayProgressDialog(null, PROG_OWNER);
            pageFinished = false;
            // -1 keeps play()'s wait loop waiting (it loops while the value is <= 0) and still
            // lets the next playing signal count as the first.
            startPlayBack = -1;
            setVisibility(View.INVISIBLE);
            GeckoSession.ProgressDelegate.super.onPageStart(session, url);
        }

        public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState state) {
            TVLog.i(TAG, "onSessionStateChange");

            GeckoSession.ProgressDelegate.super.onSessionStateChange(session, state);
        }

        public void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
            TVLog.i(TAG, "onSecurityChange");

            GeckoSession.ProgressDelegate.super.onSecurityChange(session, securityInfo);
        }

        public void onPageStop(GeckoSession session, boolean success) {
            TVLog.i(TAG, "onPageStop " + success);
            GeckoSession.ProgressDelegate.super.onPageStop(session, success);
        }

        public void onProgressChange(GeckoSession session, int progress) {
            TVLog.i(TAG, "onProgressChange " + progress);
            GeckoSession.ProgressDelegate.super.onProgressChange(session, progress);
        }

    };

    private final GeckoSession.NavigationDelegate navigationDelegate = new GeckoSession.NavigationDelegate() {

        public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, GeckoSession.NavigationDelegate.LoadRequest request) {
            String uri = request.uri;
            String urlLower = uri.toLowerCase(Locale.ROOT);
            TVLog.i(TAG, "LoadRequest for " + uri);
            // The player page signals events by navigating to "tvtools:<command>". Only the prefix
            // is lowercased, so the command match stays case-sensitive, e.g. "tvtools:videoEnded".
            if (urlLower.startsWith("tvtools:")) {
                // The work runs on a new thread, not the delegate's. View changes are posted back
                // to the UI thread with post().
                new Thread(new Runnable() {
                    public void run() {
                        String command = uri.substring("tvtools:".length());
                        if (command.equals("videoEnded")) {
                            TVLog.i(TAG, "Video has ended");
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(View.INVISIBLE);
                                }
                            });
                            end();
                        } else if (command.equals("videoPlaying")) {
                          TVLog.i(TAG, "Video is playing");
                          // Only the first playing signal after a load sets the start time; later
                          // ones (for example after a pause) are ignored, so elapsed time counts
                          // from the first start.
                          if (startPlayBack <= 0) {
                              TVLog.i(TAG, "Playback has started");
                              startPlayBack = System.currentTimeMillis();
                              lastLoadResource = System.currentTimeMillis();
                              post(new Runnable() {
                                  @Override
                                  public void run() {
                                      TVUtils.removeProgressDialog(PROG_OWNER);
                                      setVisibility(View.VISIBLE);
                                  }
                              });
                          }
                         }
                    }
                }).start();

                // Refusing the load keeps the player page in place; the pseudo-URL is only a
                // message.
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            } else
                return GeckoSession.NavigationDelegate.super.onLoadRequest(session, request);
        }

        public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, GeckoSession.NavigationDelegate.LoadRequest request) {
            TVLog.i(TAG, "onSubFrameLoadRequest " + request.uri);
            return GeckoSession.NavigationDelegate.super.onSubframeLoadRequest(session, request);
        }
    };

    /**
     * Android-level permission requests are always rejected, content permissions are always
     * granted, and media requests fall through to the default handling.
     */
    private final GeckoSession.PermissionDelegate permissionDelegate = new GeckoSession.PermissionDelegate() {
        public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            TVLog.i(TAG, "Android Permission Request: " + Arrays.toString(permissions));
            callback.reject();
        }

        public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            TVLog.i(TAG, "Content Permission Request: " + perm.uri);
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW);
        }

        public void onMediaPermissionRequest(GeckoSession session, String uri, GeckoSession.PermissionDelegate.MediaSource[] video, GeckoSession.PermissionDelegate.MediaSource[] audio, GeckoSession.PermissionDelegate.MediaCallback callback) {
            TVLog.i(TAG, "Media Permission Request: " + uri);
            GeckoSession.PermissionDelegate.super.onMediaPermissionRequest(session, uri, video, audio, callback);
        }
    };

    /**
     * Only logs, then defers to the default behavior.
     */
    private final GeckoSession.ContentDelegate contentDelegate = new GeckoSession.ContentDelegate() {

        public void onExternalResponse(GeckoSession session, WebResponse request) {
            TVLog.i(TAG, "onExternalResponse");
            GeckoSession.ContentDelegate.super.onExternalResponse(session, request);
        }

        public void onWebAppManifest(GeckoSession session, JSONObject manifest) {
            TVLog.i(TAG, "onWebAppManifest");
            GeckoSession.ContentDelegate.super.onWebAppManifest(session, manifest);
        }
    };

    /**
     * Registers the P2P cache callback under SOCKET_CLIENT_ID. The view is made non-interactive so
     * the page never receives input.
     */
    public TVGeckoIFrameYouTubePlayer(Context context, TVScriptEngine scriptEngine, TVCache ytCache) {
        super(context);
        this.context = context;
        this.scriptEngine = scriptEngine;

        cacheCallback = new WebSocketP2P.CacheCallback() {
            private static final String TAG = "YouTubePlayer/CacheCallBack";
            @Override
            public WebSocketP2P.CacheData getValue(String id) {
                WebSocketP2P.CacheData cache = new WebSocketP2P.CacheData(id);
                TVUtils.YouTubeStream stream = TVUtils.extractBestYouTubeQuality(TVPrefs.mainActivity, id, videoContainers, audioContainers, 0);

                if (stream != null) {
                    cache.expiration = stream.getExpiration();
                    cache.data = stream.getXML();
                }
                return cache;
            }

            @Override
            public long onResult(String id, String value) {
                long expiration = 0;
                TVUtils.YouTubeStream stream = null;
                if (!value.isEmpty()) {
                    try {
                        // create youTubeStream from XML string
                        stream = new TVUtils.YouTubeStream(id, value);
                        expiration = stream.getExpiration();
                    } catch (Exception e) {
                        stream = null;
                        TVLog.e(TAG, "Error creating YouTubeStream from XML: " + e.toString());
                    }
                }
                // Only the answer to the request in progress is taken; a late one is only cached.
                if (id.equals(requestedUrl)) {
                    youTubeStream = stream;
                    // Set even when the stream is null, so the waiting loop ends at once and
                    // play() falls back to local extraction.
                    resultOk = true;
                }
                return expiration;
            }
        };

        WebSocketP2P.registerClient(SOCKET_CLIENT_ID, cacheCallback);

        setContentDescription("YouTube Video");

        TVLog.i(TAG, "Init IFramePlayer");

        // Disable interaction and keep the soft keyboard hidden
        setClickable(false);
        setEnabled(false);
        TVUtils.showSoftKeyboard(this, false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Every touch is consumed and routed to performClick, whose click listener is empty, so
        // touches never reach the page.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

    public void setVolume(float value) {
        this.volume = value;
    }

    /**
     * Makes a new session wired to this view's four delegates; the caller must open it on a
     * runtime before loading.
     */
    public GeckoSession createSession() {
        GeckoSessionSettings settings = new GeckoSessionSettings.Builder().build();
        settings.setAllowJavascript(true);
        // A null override leaves the user agent to the mobile user-agent mode set below.
        settings.setUserAgentOverride(null);
        settings.setDisplayMode(GeckoSessionSettings.DISPLAY_MODE_FULLSCREEN);
        settings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
        settings.setViewportMode(GeckoSessionSettings.VIEWPORT_MODE_MOBILE);

        GeckoSession session = new GeckoSession(settings);

        session.setProgressDelegate(progressDelegate);
        session.setNavigationDelegate(navigationDelegate);
        session.setPermissionDelegate(permissionDelegate);
        session.setContentDelegate(contentDelegate);
        return session;
    }

    public void setTVVideoListener(TVProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Logs the metadata and publishes it as script-engine variables. If meta is missing,
     * videoLength keeps its previous value.
     */
    private void setYTMetaVariables(TVUtils.YouTubeStream youTubeStream) {
        VideoMeta meta =  youTubeStream.meta;
        if (null != meta) {
            videoLength = meta.getVideoLength();
            TVLog.i(TAG, "    ID: " + meta.getVideoId());
            TVLog.i(TAG, " Title: " + meta.getTitle());
            TVLog.i(TAG, "Author: " + meta.getAuthor());
            TVLog.i(TAG, "Length: " + TVUtils.sToHHMMSS(meta.getVideoLength()));
            TVLog.i(TAG, "ChanID: " + meta.getChannelId());
            TVLog.i(TAG, " Views: " + meta.getViewCount());
            TVLog.i(TAG, "  Live: " + (meta.isLiveStream() ? "YES" : "NO"));
            // ADD TV Variables

            if (scriptEngine != null) {
                scriptEngine.setVar("YouTubeTitle", meta.getTitle());
                scriptEngine.setVar("YouTubeAuthor", meta.getAuthor());
                scriptEngine.setVar("YouTubeDescription", meta.getShortDescription());
                scriptEngine.setVar("YouTubeLength", TVUtils.sToHHMMSS(meta.getVideoLength()));
                scriptEngine.setVar("YouTubeViews", Long.toString(meta.getViewCount()));
                // For example, resolution 1080, bitrate 4500 and fps 30 give
                // "1080p/4500kbps/30fps".
                scriptEngine.setVar("YouTubeMaxQuality", youTubeStream.resolution + "p/" + youTubeStream.bitrate + "kbps/" + youTubeStream.fps + "fps");
            }
        } else {
            TVLog.e(TAG, "Failed to get video meta data");
        }
    }

    /**
     * Clears the handshake before sending, so a result for an earlier video cannot be taken.
     * requestedUrl is set first, so even a fast reply matches. Returns null at once when the
     * request cannot be sent; otherwise it polls every 10 ms until a result or TIMEOUT.
     */
    private TVUtils.YouTubeStream getStreamFromP2P(String url) {
        this.resultOk = false;

        this.youTubeStream = null;
        this.requestedUrl = url;

        // Check if we have P2P master
        if (WebSocketP2P.sendCacheRequest(SOCKET_CLIENT_ID, url)) {
            // Wait for master result
            long startTime = System.currentTimeMillis();

            while (!this.resultOk) {
                // wait a bit and try again, give up on interruption or timeout
                if (TVUtils.threadSleep(10) || System.currentTimeMillis() - startTime >= TIMEOUT) {
                    TVLog.w(TAG, "Cache request timeout");
                    break;
                }
            }
            TVLog.i(TAG, "getStreamFromP2P: " + this.youTubeStream);
        }
        return this.youTubeStream;
    }

    /**
     * Blocks the calling thread: it waits on the UI thread for the session setup, up to TIMEOUT
     * for the P2P answer, for any local extraction, and then up to TIMEOUT for playback to start.
     * Every failure is only logged.
     */
    public void play(String videoId) {
        TAG = "YouTubePlayer " + videoId;
        try {
            // A parent that is not a FrameLayout, or no parent at all, throws here and ends in the
            // catch below.
            final FrameLayout view = ((FrameLayout) getParent());
            // Starts muted. Sound is enabled only when videos are not muted in preferences and
            // volume is nonzero; for example, muteVideos false and volume 0.5 give "&mute=0".
            int mute = 1;

            if (!TVPrefs.muteVideos) {
                TVLog.i(TAG, "Volume: " + volume);
                if (volume != 0) {
                    mute = 0;
                }
            }

            // For video id "abc" in a 1920x1080 parent, the query becomes
            // "?id=abc&w=1920&h=1080&mute=0".
            final String url = TVStringParser.staticParseString(PLAYER_URL + "?id=" + videoId + "&w=" + view.getWidth() + "&h=" + view.getHeight() + "&mute=" + ((mute == 1) ? "1" : "0"), null);
            TVLog.i(TAG, "Calling page " + url);
            // Reset before loading. onPageStart then sets startPlayBack to -1, and the first
            // playing signal sets it to a timestamp.
            lastLoadResource = 0;
            startPlayBack = 0;

            BlockingOnUIRunnable playVideo = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    runtime = TVGeckoUtils.getGeckoRuntime(context);
                    // The old session is detached from the view before it is closed. A new one is
                    // opened on the shared runtime and attached before the URL is loaded.
                    releaseSession();

                    if (session != null) {
                        session.close();
                    }
                    session = createSession();
                    session.open(runtime);
                    setSession(session);

                    session.loadUri(url);
                }
            });
            playVideo.startOnUiAndWait();

            // Cancels any earlier watchdog so only one timer runs for this player. It first fires
            // after 5 s, then every 5 s.
            stopWatchDog();
            watchdogTimer = new Timer("YouTube Watchdog");
            watchdogTimer.schedule(new WatchdogTask(), 5000, 5000);

            TVUtils.YouTubeStream youTubeStream = null;

            final String youTubeHost = "https://youtu.be/";

            String fullUrl =  youTubeHost + videoId;

            // Ask the P2P master first
            youTubeStream = getStreamFromP2P(fullUrl);

            // The stream found here only feeds metadata and script variables; the page plays the
            // video by its id on its own.
            if (youTubeStream == null) {
                // Try to get the best quality or fall back
                youTubeStream = TVUtils.extractBestYouTubeQuality(context, fullUrl, videoContainers, audioContainers, 0);
            } else {
                TVLog.i(TAG, "Stream obtained from P2P master");
            }

            if (youTubeStream != null) {
                setYTMetaVariables(youTubeStream);
            }

            // A timeout here only ends the wait; it does not stop the page or report a failure.
            long startTime = System.currentTimeMillis();
            while (startPlayBack <= 0) {
                if (System.currentTimeMillis() - startTime >= TIMEOUT) {
                    break;
                }

                // wait a bit and try again, give up on interruption
                if (TVUtils.threadSleep(10)) {
                    break;
                }
            }

        } catch (Exception e) {
            TVLog.e(TAG, "Error playing YT in iFrame: " + e.toString());
        }
    }

    /**
     * Runs on the Timer thread. It reports progress and logs elapsed time in whole seconds since
     * the first playing signal, paused time included. For example, 9 s into a 180 s video logs
     * "(05.00%)".
     */
    private class WatchdogTask extends TimerTask {

        public void run() {
            String extra;
            long currentTime = System.currentTimeMillis();
            long currentPlayback = (currentTime - startPlayBack) / 1000;

            if ((listener != null) && (videoLength > 0) && (startPlayBack > 0))
                listener.onProgress(currentPlayback, videoLength);

            // Describe the playback position if it has started
            if (startPlayBack > 0)
                extra = "at " + TVUtils.sToDDHHMMSS(currentPlayback) + (videoLength == 0 ? "" : " (" + String.format("%05.2f", (currentPlayback * 100.0f / videoLength)) + "%)" );
            else
                extra = "not started yet";

            // "%05d" pads to five digits, e.g. 4821 ms is logged as "04821".
            TVLog.i(TAG, "YouTube Watchdog timer ok, " + String.format("%05d", (currentTime - lastLoadResource)) + "ms since last update, playback " + extra);
        }
    }

    /**
     * The field is not cleared; calling cancel again on a cancelled Timer has no effect.
     */
    private void stopWatchDog() {
        if (null != watchdogTimer) watchdogTimer.cancel();
    }

    /**
     * Called from the ended-signal thread. It removes the dialog, stops the timer and reports
     * onFinished(0) to the listener if one is set.
     */
    public void end()
    {
        TVUtils.removeProgressDialog(PROG_OWNER);
        stopWatchDog();
        if (null != listener) listener.onFinished(0);
    }

    /**
     * Only hides the view and stops the watchdog; the session and page stay as they are.
     */
    public void stop() {
        stopWatchDog();
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);

            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        TVUtils.removeProgressDialog(PROG_OWNER);
        stopWatchDog();
    }
}
