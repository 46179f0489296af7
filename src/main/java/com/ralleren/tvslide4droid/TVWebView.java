/*
 * Shows one web page element of a playlist in a WebView. init configures settings from the element
 * and TVPrefs and installs two clients. The chrome client hosts fullscreen custom views. The view
 * client routes PDFs to a viewer playlist, filters hosts against an authorized list, tracks
 * redirects, keeps its own URL history and starts the first video. A page timer armed by startView
 * or layoutTouched calls list.pageEndCallback when it fires. For type 5, the timer re-arms itself
 * while the shown page is still the main page. receivedCommand moves through the history.
 * Detaching undoes the layout shift and stops the timer, and it destroys the view unless the
 * element type is 4.
 */
package com.ralleren.tvslide4droid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class TVWebView extends WebView {
	private static final String TAG = "TVWebView";

	private final View view = this;
	TVPlayList list;
	ELWebPage element;
	TVCache fileCache;
	private int type;
	/**
	 * Reflected static field of android.webkit.BrowserFrame; it stays null where that class or
	 * field can't be found.
	 */
	private static Field sConfigCallback;
	/**
	 * Static, so every instance shares the list set by the last constructor that took list and
	 * element. An empty list disables host filtering.
	 */
	private static String[] authorizedSites;
	/**
	 * "#URL" in this message is replaced by the refused URL before it is shown.
	 */
	private static String refusalMessage;

// ************************************************************************************************
// Cleanup

	// Clear the hidden BrowserFrame config callback
	@Override
	public void destroy() {
		super.destroy();
		try {
			// Runs after the WebView is destroyed. A failure to reset the static field is rethrown
			// unchecked.
			if (sConfigCallback != null) sConfigCallback.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static {
		// Any lookup failure is swallowed, leaving sConfigCallback null so destroy skips the
		// reset.
		try {
		 sConfigCallback =
			Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
		 sConfigCallback.setAccessible(true);
		} catch (Exception e) {}
		authorizedSites = new String[0];
		refusalMessage = "Vous n'avez pas l'acc\u00e9s au site #URL";
	}

// ************************************************************************************************
// Constructors


	public TVWebView(Context context) {
		this(context, null, null);
	}

	/**
	 * Unlike the constructor taking only list and element, this path leaves autoCloseDelay at 0,
	 * keeps the shared site list and message, and builds no file cache.
	 */
	public TVWebView(Context context, AttributeSet attrs, TVPlayList list, ELWebPage element) {
        this(context, attrs, 0, list, element);
	}

	public TVWebView(Context context, AttributeSet attrs, int defStyle, TVPlayList list, ELWebPage element) {
		super(context, attrs, defStyle);
		this.list = list;
		this.element = element;
		this.type = element.type;

		init();
	}

	public TVWebView(Context context, TVPlayList list, ELWebPage element) {
		super(context);
		this.list = list;
        this.element = element;
		this.autoCloseDelay = element.autoCloseDelay;
		authorizedSites = element.authorizedURLs;
		refusalMessage = element.refusalMessage;
		this.type = element.type;
		// The update delay is scaled by 1000; for example, a preference of 60 becomes 60000.
		this.fileCache = new TVCache(element.localRoot + "webfiles/", TVPrefs.cacheTTL, 1000L * TVPrefs.cacheUpdateDelay);

		init();
	}

	/**
	 * Restarts the auto-close countdown on user activity, so the page closes after autoCloseDelay
	 * without touches. Nothing happens when there is no delay or no timer.
	 */
	public void layoutTouched () {
		Timer t = pageTimer;
		if (this.autoCloseDelay > 0 && t != null) {
			this.pageTimer.cancel();
			if (this.pageTimer != null) this.setPageTimer(this.autoCloseDelay);
		}
	}

	/**
	 * transX and transY are reapplied as scroll offsets at every page start; the sizes and zoom
	 * are only stored.
	 */
	public void setPositionParameters(int sizeX, int sizeY, int transX, int transY, float curentZoom) {
		TVLog.i(TAG, "Position: (" + sizeX + "x" + sizeY + ") - (" + transX + ", " + transY + ") - (" + curentZoom + ")");
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.zoom = curentZoom;
		this.transX = transX;
		this.transY = transY;
	}

// ************************************************************************************************
// Init of the class

	TVScriptEngine scriptEngine = new TVScriptEngine(null);
	private Timer pageTimer = null;
	/**
	 * Ensures the video-play script is injected once per completed load.
	 */
	private boolean playCommandSent = false;
	private long autoCloseDelay = 0;
	/**
	 * Set to the first URL that finishes loading; HOME reloads it, and the type-5 timer compares
	 * it against actualpage.
	 */
	private String mainPage = "";
	/**
	 * The last non-javascript URL given to loadUrl.
	 */
	private String actualpage = "";
	private int sizeX, sizeY, transX, transY;
	private float zoom;
	/**
	 * Reset in onPageStarted and reported to the element in onPageFinished.
	 */
	private int errorCount = 0;

	public void init() {

		TVLog.i(TAG, "Init " + element.name);

		// The override only empties this class's URL list, not WebView's own back stack.
		clearHistory();

		setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		// A fully transparent background lets whatever is behind the view show through.
		setBackgroundColor(Color.argb(0, 0, 0, 0));

		WebSettings webSettings = getSettings();
		// Javascript
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Display management
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setLoadsImagesAutomatically(true);
		// Cache management
		if (type != 5 &&
			(TVPrefs.userAgent.isEmpty() || TVPrefs.cookieMode != 0)) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
		}
		// Media
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		// User Agent
		if (TVPrefs.userAgent.equals("mobile")) {
			TVLog.i(TAG, "Mobile user agent");
			webSettings.setUserAgentString(TVUtils.getMobileUserAgent());
		} else {
			TVLog.i(TAG, "Desktop user agent");
			webSettings.setUserAgentString(TVUtils.getDesktopUserAgent());
		}
		// Zoom controls
		webSettings.setBuiltInZoomControls(true);
		if (element.interactive) {
			webSettings.setDisplayZoomControls(true);
			this.setScrollbarFadingEnabled(false);
			this.setVerticalFadingEdgeEnabled(false);
		} else {
			webSettings.setDisplayZoomControls(false);
			this.setVerticalScrollBarEnabled(false);
			this.setHorizontalScrollBarEnabled(false);
		}
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		this.setInitialScale(100);

		if (!element.interactive) {
			this.setClickable(false);
			// Consuming every touch stops a non-interactive page from being scrolled or clicked.
			this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} else {
			this.setClickable(true);

			this.requestFocus(View.FOCUS_DOWN);
		    // Returning false leaves the touch to WebView; the listener only makes sure the view
		    // has focus for keyboard input.
		    this.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}

					return false;
				}
			});
		    this.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Interactive browsing : avoid non-visible lower part of the screen
						if (type != 5 && list != null) {
							Point realSize = TVUtils.getRealDisplaySize();
							// The base layout moves up by list.y when the list's bottom passes
							// two-thirds of the screen height. Example: with a 1080 px screen the
							// threshold is 720; y=600 and h=300 give 900, so it shifts by -600.
							if (list.y + list.h > realSize.y * 2 / 3) {
								TVPrefs.mainActivity.baseLayout.setTranslationY(-list.y);
							}
						}
					}
				}
			});

		    if (type != 5 && list != null) {
				// Interactive browsing : avoid non-visible lower part of the screen
				Point realSize = TVUtils.getRealDisplaySize();
				if (list.y + list.h > realSize.y * 2 / 3) {
					// The same shift at init is animated over 500 ms, and fillAfter keeps the end
					// position. onDetachedFromWindow plays the reverse.
					Animation anim = new Animation() {
						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							TVPrefs.mainActivity.baseLayout.setTranslationY(-list.y * interpolatedTime);
						}

						@Override
						public boolean willChangeBounds() {
							return true;
						}
					};
					anim.setDuration(500);
					anim.setFillAfter(true);
					TVPrefs.mainActivity.baseLayout.startAnimation(anim);
				}
			}
		}

		// Web Chrome Client
		this.setWebChromeClient(new WebChromeClient() {
			View lastCustomView = null;
            CustomViewCallback customViewCallback = null;
			TVLayout layout;

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				TVLog.i(TAG, "In Web Page: " + cm.message() + " -- From line " +
						cm.lineNumber() + " of " +
						cm.sourceId());
				return false;
			}

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
				TVLog.i(TAG, "onShowCustomView " + view.getClass().toString() + " for " + getUrl());
                super.onShowCustomView(view, callback);
                // The parent must be a TVLayout for this cast. onHideCustomView relies on layout
                // and customViewCallback being set here first.
                layout = (TVLayout)getParent();
                layout.addView(view);
                lastCustomView = view;
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
            	TVLog.i(TAG, "onHideCustomView");
                super.onHideCustomView();
                layout.removeView(lastCustomView);
                lastCustomView = null;
                customViewCallback.onCustomViewHidden();
            }
		});

		// WebView Client

		this.setWebViewClient(new TVWebView.MyWebViewClient(TVPrefs.mainActivity) {
			final static String TAG = "TVWebView/webViewClient";

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				TVLog.i(TAG, "History Update: " + url + (isReload ? " (RELOAD)" : ""));
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				TVLog.e(TAG, "SSL ERROR: " + error.getPrimaryError() + " - " + error.toString() + " in" + error.getUrl());
				// Cancelling refuses the load on any certificate error.
				handler.cancel();
			}

			@TargetApi(android.os.Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				TVLog.e(TAG, "ERROR: " + error.getErrorCode() + " - " + error.getDescription() + " in " + request.getUrl().toString());
				// Both the older and newer error callbacks feed the same count.
				errorCount++;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				TVLog.e(TAG, "ERROR: " + errorCode + " - " + description + " - " + failingUrl);
				errorCount++;
			}
			
			// Together these detect redirects. A URL override arriving while a load is unfinished
			// marks a redirect, and the next onPageFinished then only clears the flag.
			protected boolean loadingFinished = true;
			protected boolean redirect = false;
			
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String urlNewString) {
				if (!loadingFinished) {
					redirect = true;
				}
				TVLog.i(TAG, "UrlLoading: " + urlNewString + " redirect " + redirect);
				if (urlNewString.toLowerCase().endsWith(".pdf")) {
		    		// The PDF is resolved through the file cache off the calling thread. The path
		    		// relative to the local root goes into DOCUMENT, and the WebDocViewer modal
		    		// playlist opens. A null path opens nothing.
		    		new Thread(new Runnable() {
						public void run() {
							TVLog.i(TAG, "Clicked on PDF File");
							// Launch Web Document Viewer
							String newLocalPath = fileCache.getLocalFileName(urlNewString, false);
							if (newLocalPath != null) {
								newLocalPath = TVUtils.removeLocalRoot(newLocalPath, TVPrefs.localRoot);
								TVWebView.this.scriptEngine.setVar("DOCUMENT", newLocalPath, false);
								TVWebView.this.scriptEngine.modalPlayList("WebDocViewer");
							}
						}
					}).start();
					return true;
				}
				String host = "";
				if (authorizedSites.length > 0) {
					try {
						host = (new URL(urlNewString)).getHost().toLowerCase();
					} catch (Exception e) {
						host = urlNewString.toLowerCase();
					}
					int i = 0;
					while (i < authorizedSites.length) {
							String site = authorizedSites[i].toLowerCase();
							if (host.equals(site) || host.endsWith(site.startsWith(".") ? site : "." + site)) break;
						i++;
					}
					if (i == authorizedSites.length) {
						// Returning true with no load keeps the current page and shows the refusal
						// alert.
						TVUtils.alertDialog("", refusalMessage.replace("#URL", urlNewString),
										false);
						return true;
					}
				}
				loadingFinished = false;
				// Loading through this view's loadUrl updates actualpage; returning true stops
				// WebView from loading the URL a second time.
				view.loadUrl(urlNewString);
				return true;
		    }

		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				TVLog.i(TAG, "----- Web page started -----");
				errorCount = 0;

				if (element.interactive) TVUtils.displayProgressDialog();

				loadingFinished = false;
				playCommandSent = false;
				// Restores the scroll offsets given by setPositionParameters.
				setScrollX(transX);
				setScrollY(transY);
				super.onPageStarted(view, url, favicon);
		    }

		    @Override
		    public void onPageFinished(WebView view, String url) {
				if (!redirect) {
					loadingFinished = true;
				}

		        // Only a finish that ends a non-redirect load records the URL, updates BROWSERURL
		        // and injects the play script.
		        if (loadingFinished && !redirect) {
					TVWebView.this.setVisibility(View.VISIBLE);

		    		TVLog.i(TAG, "----- Web page finished -----");

		    		TVPrefs.variables.put("BROWSERURL", url);
					// Revisiting a URL already in the list does not append it again.
					if (!isInHistory(url)) {
						addToHistory(url);
						TVLog.i(TAG, "Adding to history (size " + getHistorySize() + "): " + url);
					}

					if (!playCommandSent) {
						playCommandSent = true;

						if (mainPage.isEmpty()) mainPage = url;

						// Plays the first <video> in the page; a page without one only raises a
						// script error.
						TVWebView.this.loadUrl("javascript:(function() { "
						 + "document.getElementsByTagName('video')[0].play(); " + "})()");
					}
				} else {
					redirect = false;
				}

		        super.onPageFinished(view, url);

				TVUtils.removeProgressDialog();

				// Called on every finish, redirect passes included.
				element.viewFinished(errorCount);
		    }
		});
	}

	@Override
	public boolean onCheckIsTextEditor () {
		// The soft keyboard can only attach to interactive elements.
		return this.element.interactive;
	}

	/**
	 * The element is shown: its page timer starts, with autoCloseDelay when it has one, else with the
	 * element's duration (as ELGeckoPage does for the Gecko engine).
	 */
	public void startView(String name) {
		TVLog.i(TAG, "startView " + name);
		setPageTimer(autoCloseDelay > 0 ? autoCloseDelay : element.duration);
	}

	public void setPageTimer(long delay) {
		// A non-positive delay leaves any running timer untouched; otherwise the previous timer is
		// cancelled and replaced.
		if (delay > 0) {
        	TVLog.i(TAG, "Timer for " + element.name + ": " + Long.toString(delay));
	     	if (pageTimer != null) pageTimer.cancel();
	     	pageTimer = new Timer(element.name + " page timer");
	     	pageTimer.schedule(new myPageTimerTask(), delay);
       	}			
	}

	public void stopPageTimer() {
		if (pageTimer != null) {
			pageTimer.cancel();
		}
	}

	class myPageTimerTask extends TimerTask {
		public void run() {
			TVLog.i(TAG + "/PageTimer", actualpage + " <-> " + mainPage);
			// On type 5 the page ends only once the user has left the main page; until then the
			// timer re-arms with autoCloseDelay.
			if (type == 5) {
				if (actualpage.equals(mainPage)) {
					TVWebView.this.setPageTimer(TVWebView.this.autoCloseDelay);
					return;
				}
			}

			TVLog.i(TAG, "WebView calling pageEnd");

			// These types have the soft keyboard hidden before the playlist moves on.
			if (type == 2 ||
				type == 4 ||
				type == 1 ||
				type == 5) {
				TVUtils.showSoftKeyboard(view, false);
			}
			if (list != null) list.pageEndCallback();
		}
	}

	// ************************************************************************************************
	// Web history

	final ArrayList<String> history = new ArrayList<>();

	public int getHistorySize() {
		synchronized(history) {
			return history.size();
		}
	}

	public void addToHistory(String url) {
		synchronized(history) {
			history.add(url);
		}
	}

	/**
	 * Drops the current page and pops the previous one, which is re-added when it finishes
	 * loading. Example: [A,B,C] returns B and leaves [A]. With fewer than two entries it returns
	 * null and changes nothing.
	 */
	public String backInHistory() {
		String ret = null;
		synchronized(history) {
			if (history.size() > 1) {
				history.remove(history.size() - 1);
				ret = history.get(history.size() - 1);
				history.remove(history.size() - 1);
			}
			return ret;
		}
	}

	public boolean isInHistory(String url) {
		synchronized(history) {
			int i;
			for (i = 0; i < history.size(); i++) {
				// Exact string match, linear scan.
				if (history.get(i).equals(url)) break;
			}
			return (i != history.size());
		}
	}

	@Override
	public void clearHistory() {
		synchronized(history) {
			history.clear();
		}
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);

		// javascript: URLs, such as the play injection, don't count as the current page.
		if (!url.startsWith("javascript:")) {
			actualpage = url;
		}
	}

	public void receivedCommand(String command) {
		TVLog.i(TAG, "receivedCommand " + command);
		switch (command) {
			case "BACK": {
				final String newUrl = this.backInHistory();

				if (newUrl != null) {
					// post runs the load on the view's UI thread, whichever thread delivered the
					// command.
					this.post(new Runnable() {
						@Override
						public void run() {
							TVWebView.this.loadUrl(newUrl);
						}
					});
				}
			} break;
			case "HOME": {
				// mainPage survives the clear; it is empty if no page has finished loading yet.
				this.clearHistory();
				this.post(new Runnable() {
					@Override
					public void run() {
						TVWebView.this.loadUrl(TVWebView.this.mainPage);
					}
				});
			} break;
			default:
				TVLog.w(TAG, "Unknown command " + command);
		}
	}

	// ************************************************************************************************
	// Protected class for intents

	protected static class MyWebViewClient extends WebViewClient {

        /**
         * The weak reference does not keep the activity from being collected; once it is gone,
         * URLs are simply swallowed.
         */
        protected WeakReference<Activity> activityRef;

        public MyWebViewClient(Activity activity) {
        	activityRef = new WeakReference<Activity>(activity);
        }

        /**
         * Hands every URL to an external ACTION_VIEW activity and ignores runtime failures such as
         * a missing handler. Returning true means the WebView never loads it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Activity activity = activityRef.get();

                if (null != activity) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (RuntimeException ignored) {
            }

            return true;
        }
    }

	@Override
	protected void onDetachedFromWindow () {
		if (this.element != null) {
			if (this.element.interactive) {
				TVPrefs.mainActivity.interactiveView = false;
				if (type != 5) {
					// Interactive browsing : avoid non-visible lower part of the screen
					Point realSize = TVUtils.getRealDisplaySize();
					if (list.y + list.h > realSize.y * 2 / 3) {
						Animation a = new Animation() {
							@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {
								// Animates the translation from -list.y back to 0, reversing the
								// shift made in init.
								TVPrefs.mainActivity.baseLayout.setTranslationY(-list.y * (1-interpolatedTime));
							}

							@Override
							public boolean willChangeBounds() {
								return true;
							}
						};
						a.setDuration(500);
						a.setFillAfter(true);
						TVPrefs.mainActivity.baseLayout.startAnimation(a);
					}
				}
			}
			// The element is detached only if this view is still its current one.
			if (element.elementView == this)
				element.removeView();
        }
		TVUtils.setUIVisibility(TVPrefs.mainActivity.getWindow().getDecorView(),
				TVPrefs.mainActivity.interactiveView);
		stopPageTimer();

		super.onDetachedFromWindow();

		// Type 4 views are kept alive on detach; every other type frees memory and is destroyed.
		if (element.type != 4) {
			freeMemory();
			destroy();
		}
	}
}
