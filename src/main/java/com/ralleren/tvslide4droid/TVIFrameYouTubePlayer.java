/*
 * Plays a YouTube video inside a WebView by loading a remote player page sized to the parent
 * FrameLayout, and tracks its progress. play blocks its caller: it loads the page on the UI thread
 * and starts a watchdog. It then gets the stream, from the P2P cache over a WebSocket client or by
 * direct extraction, to publish its metadata as script variables, and waits up to 10 s for
 * playback to start. The WebViewClient watches loaded resources to advance startPlayBack and
 * refresh lastLoadResource. The watchdog reports progress, and both it and the page's bridge
 * finish through end, which notifies the listener.
 */
package com.ralleren.tvslide4droid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import at.huber.youtubeExtractor.VideoMeta;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TVIFrameYouTubePlayer extends WebView {
	/**
	 * Not final: play rewrites it to include the video id.
	 */
	private String TAG = "IFrameYouTubePlayer";
    Context context;
    private TVProgressListener listener;
	private long videoLength;
	/**
	 * Written by WebView callbacks and read by the watchdog and play's wait loop, hence volatile.
	 * startPlayBack is -1 after a page starts, 0 once buffering begins, then the time in ms when
	 * playback began.
	 */
	private volatile long startPlayBack, lastLoadResource;
	private Timer watchdogTimer;
	private TVScriptEngine scriptEngine;
	private float volume = 1.0f;
	private WebSocketP2P.CacheCallback cacheCallback;
	/**
	 * Handshake between onResult and getStreamFromP2P: requestedUrl names the awaited uri,
	 * youTubeStream carries the answer and resultOk stops the waiting loop.
	 */
	private volatile boolean resultOk;
	private volatile TVUtils.YouTubeStream youTubeStream = null;
	private volatile String requestedUrl = null;
	private static final String SOCKET_CLIENT_ID = "YT_STREAMS";
	private static final String PLAYER_URL = "https://download.example/TVSlide-versions/do_not_delete/yt/ytPlayer.html";
	private static final String PROG_OWNER = "YTPLAYER";
	/**
	 * Longest wait in ms for a P2P cache answer.
	 */
	private static final long TIMEOUT = 10000;
	/**
	 * Container lists handed to extractBestYouTubeQuality for video and for audio.
	 */
	static final String[] videoContainers = {"mp4", "webm"};
	static final String[] audioContainers = {"m4a", "mp4", "webm"};
    
    @SuppressLint("SetJavaScriptEnabled")
	public TVIFrameYouTubePlayer(Context context, TVScriptEngine se, TVCache iCache) {
        super(context);

        this.context = context;
        scriptEngine = se;
        
        // Register WebSocket P2P client for YouTube Stream Cache System
        cacheCallback = new WebSocketP2P.CacheCallback() {
        	private static final String TAG = "YouTubePlayer/CacheCallBack";

			@Override
            public WebSocketP2P.CacheData getValue(String uri) {
            	// Extract YouTube Stream
    				WebSocketP2P.CacheData cacheData = new WebSocketP2P.CacheData(uri);
    				// Builds the cache entry for uri by extracting the stream on this device; when
    				// extraction fails, the entry is returned with no expiration or data set.
    				TVUtils.YouTubeStream stream = TVUtils.extractBestYouTubeQuality(TVPrefs.mainActivity, uri, videoContainers, audioContainers, 0);
    				if (stream != null) {
    					cacheData.expiration  = stream.getExpiration();
    					cacheData.data = stream.getXML();
    				}
                    return cacheData;
            }

            // Returns the new expiration date, or 0 when none could be read
            @Override
            public long onResult(String uri, String data) {
            	long expiration = 0;
            	TVUtils.YouTubeStream stream = null;
            	// Empty or unparsable data yields a null stream and an expiration of 0.
            	if (!data.isEmpty()) {
            		try {
						stream = new TVUtils.YouTubeStream(uri, data);
						expiration = stream.getExpiration(); // new expiration date
					} catch (Exception e) {
						stream = null;
						TVLog.e(TAG, "Error creating YouTubeStream from XML: " + e.toString());
					}
            	}
                // Set last, for the request in progress only: getStreamFromP2P stops waiting as
                // soon as this is true and reads youTubeStream. A late answer is only cached.
                if (uri.equals(requestedUrl)) {
                    youTubeStream = stream;
                    resultOk = true;
                }
            	return expiration;
            }
        };
        // Registered under SOCKET_CLIENT_ID, the same id getStreamFromP2P sends its requests with.
        WebSocketP2P.registerClient(SOCKET_CLIENT_ID, cacheCallback);
        
        setContentDescription("YouTube Video");
        
        TVLog.i(TAG, "Init IFramePlayer");

        clearHistory();
		setClickable(false);
        setEnabled(false);
        
        // On cache le clavier
		TVUtils.showSoftKeyboard(this, false);

        // Accélération matérielle
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// On ne voit pas le fond noir
		setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		// Réglages de la WebView
	    final WebSettings webSettings = getSettings();
	    // The player page needs JavaScript and DOM storage to run.
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
	    webSettings.setAllowFileAccess(true);
	    webSettings.setAllowUniversalAccessFromFileURLs(true);
	    webSettings.setBlockNetworkImage(false);
	    webSettings.setLoadsImagesAutomatically(true);
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // On utilise le cache !
	    // Lets the page start playback without a user gesture.
	    webSettings.setMediaPlaybackRequiresUserGesture(false);
	    webSettings.setUserAgentString(TVUtils.getDesktopUserAgent());
		
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(false);
	    setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
		
	    webSettings.setSupportZoom(false);
	    webSettings.setDefaultTextEncodingName("utf-8");
	    webSettings.setUseWideViewPort(false);
	    webSettings.setLoadWithOverviewMode(false);
	    setInitialScale(100);
	    
	    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	    
        setWebChromeClient(new WebChromeClient() {
 	        @Override
 	        public boolean onConsoleMessage(ConsoleMessage cmsg) {
 	        	TVLog.i(TAG, "In Web Page: " + cmsg.message() + " -- From line "
 	                             + cmsg.lineNumber() + " of "
 	                             + cmsg.sourceId() );
 	             // Returning false keeps WebView's default console handling after logging.
 	             return false;
 	        }
 	    });

 	    setWebViewClient(new WebViewClient() {
 	    	// pageFinished limits playback detection in onLoadResource to resources requested
 	    	// after the page itself has loaded.
 	    	boolean pageFinished = false;
 	    	long lastTime = -1;
 	    	
 	    	@Override
 	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
 	            TVLog.i(TAG, "Page started: " + url);
 	            pageFinished = false;
 	            // A new page is marked as not yet buffering, and the view stays hidden until
 	            // playback is detected.
 	            startPlayBack = -1;
 	            setVisibility(View.INVISIBLE);
 	              super.onPageStarted(view, url, favicon);
 	        }

			@Override
			public void onLoadResource(WebView view, String url) {
     	           // The first video-stream request after the page loads moves startPlayBack from
     	           // -1 to 0.
     	           if(pageFinished && (startPlayBack == -1) && url.contains("googlevideo")) {
      					TVLog.i(TAG, "Buffering has started: " + url);
      					startPlayBack = 0;
     	           }
                   // The first stats request after buffering marks the real start: the popup is
                   // removed, the view shown, and the start time stored for position reports.
                   if(pageFinished && (startPlayBack == 0) && url.contains("api/stats")) {
         					TVLog.i(TAG, "First stats sent, playback has started: " + url);
         					// Suppression de la popup
         					TVUtils.removeProgressDialog(PROG_OWNER);
         					setVisibility(View.VISIBLE);
         					startPlayBack = System.currentTimeMillis();
     	           }
     	           // Any resource counts as activity for the watchdog.
     	           lastLoadResource = System.currentTimeMillis();
					super.onLoadResource(view, url);
			}

			@Override
 	        public void onPageFinished(WebView view, String url) {
 	            // Page loaded
 	            TVLog.i(TAG, "Page finished: " + url);
 	            pageFinished = true;
 	           
 	            super.onPageFinished(view, url);
 	        }
 	    });

        // Exposed to the page's JavaScript as "bridge"; the page calls videoEnded on it.
        this.addJavascriptInterface(new MyBridge(context), "bridge");

        // Gestion de l'appui sur l'écran
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
       			// Every touch is consumed by returning true and turned into a click whose listener
       			// does nothing, so the page never receives touches.
       			view.performClick();
                
                return true;
            }
        });
        
        // Gestion OnClick
        setOnClickListener(new View.OnClickListener()
       	{
        	@Override
			public void onClick(View view)
        	{
        	}
        });
    }

    public void setVolume(float volume) {
   		this.volume = volume;
  	}
    
    public void setTVVideoListener(TVProgressListener listener){
        this.listener = listener;
    }

    
    /**
	 * Get YouTube Video Meta TAGs and store them in script variables
	 *
	 * @param ytStream  the extracted YouTube stream
	 */
	private void setYTMetaVariables(TVUtils.YouTubeStream ytStream) {
		VideoMeta metaData = ytStream.meta;
		// With no meta, neither videoLength nor the script variables are set; videoLength is in
		// seconds, the unit the watchdog measures position in.
		if (metaData != null) {
			// Setup global data
			this.videoLength = metaData.getVideoLength();
			// Dump YT Video data
			TVLog.i(TAG, "    ID: " + metaData.getVideoId());
			TVLog.i(TAG, " Title: " + metaData.getTitle());
			TVLog.i(TAG, "Author: " + metaData.getAuthor());
			TVLog.i(TAG, "Length: " + TVUtils.sToHHMMSS(metaData.getVideoLength()));
			TVLog.i(TAG, "ChanID: " + metaData.getChannelId());
			TVLog.i(TAG, " Views: " + metaData.getViewCount());
			TVLog.i(TAG, "  Live: " + (metaData.isLiveStream() ? "YES" : "NO"));
			// store meta data in global variables
			if (scriptEngine != null)
			{
				scriptEngine.setVar("YouTubeTitle", metaData.getTitle());
				scriptEngine.setVar("YouTubeAuthor", metaData.getAuthor());
				scriptEngine.setVar("YouTubeDescription", metaData.getShortDescription());
				scriptEngine.setVar("YouTubeLength", TVUtils.sToHHMMSS(metaData.getVideoLength()));
				scriptEngine.setVar("YouTubeViews", Long.toString(metaData.getViewCount()));
				// For example, resolution 1080, bitrate 2500 and fps 30 give
				// "1080p/2500kbps/30fps".
				scriptEngine.setVar("YouTubeMaxQuality", "" + ytStream.resolution + "p/" + ytStream.bitrate + "kbps/" + ytStream.fps + "fps");
			}
		} else {
			TVLog.e(TAG, "Failed to get video meta data");
		}
	}
    
	/**
	 * getStreamFromP2P
	 * Get YouTube Video stream from the P2P master cache
	 * @param Uri  the YouTube video URI
	 * @return     the stream, or null if none was received
	 */
	private TVUtils.YouTubeStream getStreamFromP2P(String Uri) {
		// Cleared, and requestedUrl set, before sending, so only the answer to this request ends
		// the wait.
		resultOk = false;
		youTubeStream = null;
		requestedUrl = Uri;
		if (WebSocketP2P.sendCacheRequest(SOCKET_CLIENT_ID, Uri)) {
			long startTime = System.currentTimeMillis();
			// Wait for the answer, TIMEOUT max.
			while (!resultOk) {
				// Polls every 10 ms and stops at TIMEOUT or when threadSleep returns true;
				// youTubeStream then stays null unless an answer came.
				if (TVUtils.threadSleep(10) || (System.currentTimeMillis() - startTime >= TIMEOUT)) {
					TVLog.w(TAG, "Cache request timeout");
					break;
				}
			}
			TVLog.i(TAG, "getStreamFromP2P: " + youTubeStream);
		}
		// Null when the request could not be sent, timed out or carried no parsable stream.
		return youTubeStream;
	}
	
    public void play(String ytId) {
    	TAG = "YouTubePlayer " + ytId;
        try {
        	// The parent must be a FrameLayout; otherwise the cast throws, the catch logs it and
        	// nothing is loaded.
        	FrameLayout fl = (FrameLayout) getParent();
        	
        	boolean muted = TVPrefs.muteVideos;
        	
          // Muted either by the global preference or when volume is 0; for example, volume 0 gives
          // mute=1 in the page URL.
          if (!muted) {
           	TVLog.i(TAG, "Volume: " + volume);
               muted = (this.volume == 0) ;
           }

        	String url = TVStringParser.staticParseString(
        			PLAYER_URL + "?" +
        			"id=" + ytId +
        			"&w=" + fl.getWidth() +
        			"&h=" + fl.getHeight() + 
        			"&mute=" + (muted ? "1" : "0"), null);
            TVLog.i(TAG, "Calling page " + url);
            // Reset to 0, so the watchdog's first tick, 5 s in, ends playback unless the page has
            // loaded a resource by then.
            lastLoadResource = 0;
            startPlayBack = 0;
            // Chargement de la page (et lancement du streaming)
            final String MyUrl = url;
            // loadUrl must run on the UI thread, while play itself keeps blocking its caller.
            post(new Runnable() {
 				public void run()
 				{
 		            loadUrl(MyUrl);
 				}
 	        });
            
            // Activate watchdog timer to detect the END of playback...
            stopWatchDog();
            // The previous watchdog is cancelled just above, so only one runs per player.
            watchdogTimer = new Timer("YouTube Watchdog");
            watchdogTimer.schedule(new watchdogTask(), 5000, 5000);
            
            String uri = "https://youtu.be/" + ytId;

            // Check first if Master has stream in cache
            TVUtils.YouTubeStream s = getStreamFromP2P(uri);
            // Falls back to direct extraction when the P2P master has no cached stream or does not
            // answer in time.
            if (s == null) {
            	// Stream is NOT cached on P2P Master
            	// Extract from YouTube supplier right now
				s = TVUtils.extractBestYouTubeQuality(context, uri, videoContainers, audioContainers, 0);
            }
            else {
            	TVLog.i(TAG, "Stream obtained from P2P master");
            }
			// The stream only supplies metadata; the page streams the video itself.
			if (s != null)
				setYTMetaVariables(s);
			
            // Wait for playback to start
            long startTime = System.currentTimeMillis();
        	// Waits at most 10 s for onLoadResource to store a start time; play returns either
        	// way.
        	while (startPlayBack <= 0) {
        		if ((System.currentTimeMillis() - startTime >= 10000) || TVUtils.threadSleep(10)) {
        			break;
        		}
        	}
        }
        catch (Exception e) {
            TVLog.e(TAG, "Error playing YT in iFrame: " + e.toString());

		}
    }
    
   private void stopWatchDog() {
	   // Stop watch dog
        if (watchdogTimer != null) watchdogTimer.cancel();
   }
   
    /**
     * Shared finish path for the watchdog and the page bridge: removes the popup, stops the
     * watchdog and reports onFinished(0).
     */
    public void end() {
		// Suppression de la popup, si affichée
		TVUtils.removeProgressDialog(PROG_OWNER);
		
        stopWatchDog();
        
        if (listener != null) listener.onFinished(0);
    }
    
    /**
     * Unlike end, does not notify the listener; hiding the view and loading an empty URL are
     * posted to the UI thread.
     */
    public void stop() {
        stopWatchDog();
        post(new Runnable() {
  			public void run()
  			{
  	            setVisibility(View.INVISIBLE);
  				loadUrl("");
  			}
  		});
    }
    
	@Override
	protected void onDetachedFromWindow()
	{
		// Detaching stops the watchdog without notifying the listener.
		super.onDetachedFromWindow();
		
		// Suppression de la popup, si affichée
		TVUtils.removeProgressDialog(PROG_OWNER);
		
		stopWatchDog();
	}
	
    
    /** Watchdog: ends playback when nothing has loaded for 30s, otherwise reports the progress */
    private class watchdogTask extends TimerTask {
    	public watchdogTask() { }

    	@Override
        public void run() {
           long now = System.currentTimeMillis();
           // Runs every 5 s on the timer thread; 30 s without any resource load is taken as the
           // end of playback.
           if (now - lastLoadResource > 30000) {
               TVLog.w(TAG, "YouTube Watchdog timer exceeded, ending playback");
              end(); // End it!
           }
           else {
              // Whole seconds since the playback start, 0 before it. For example, 30 s into a 120
              // s video reports 30 of 120, logged as 25.00%.
              long currentPosition = (startPlayBack > 0) ? ((now - startPlayBack) / 1000): 0;
              if ((listener != null) && (videoLength > 0)) {
                listener.onProgress(currentPosition, videoLength);
              }
          	  TVLog.i(TAG, "YouTube Watchdog timer ok, " + String.format("%05d", now - lastLoadResource) + "ms since last update"
          	  				+ ", playback " + ((startPlayBack > 0) ?
          						  ("at " + TVUtils.sToDDHHMMSS(currentPosition) + ((videoLength == 0) ? "" : (" (" + String.format("%05.2f", (currentPosition * 100)/(float)videoLength) + "%)"))): "not started yet"));
          }
        }
    }
    
   
    /**
     * Sends each navigation to an external ACTION_VIEW activity and returns true, so the WebView
     * never loads it itself. The weak reference does not keep the activity alive, and a
     * RuntimeException such as having no matching activity is ignored.
     */
    protected static class MyWebViewClient extends WebViewClient {
        protected WeakReference<Activity> activityRef;

        public MyWebViewClient(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (RuntimeException e) { // ignored
            }
            return true;
        }


    }
    
    /**
 	   Bridge for the web page to send messages to Android
    */
    private class MyBridge {
    	Context context;
    	
    	public MyBridge(Context context)
       {
    		this.context = context;
       }

       /**
        * Called from page JavaScript off the UI thread, so hiding the view is posted while end
        * runs directly.
        */
       @JavascriptInterface
       public String videoEnded() {
           TVLog.i(TAG, "Video has ended");
    		   post(new Runnable() {
       			public void run()
       			{
   				setVisibility(View.INVISIBLE);
       			}
    	   });
           end();
           return "";
       }       
    }
}
