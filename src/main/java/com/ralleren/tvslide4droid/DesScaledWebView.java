/*
 * Builds a white WebView of a given size for a map page and loads its URL at construction, with
 * JavaScript, DOM storage, file access, autoplay and third-party cookies on. Pages render at the
 * view's own width at 100% scale, with text no smaller than 16. Caching follows the allowCache
 * flag, and SSL and load errors are logged. Links are followed only when their host is a
 * umap.openstreetmap domain; any other navigation is blocked.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

// WebView destined to render OpenStreetMap maps
public class DesScaledWebView extends WebView {
    private static final String TAG = "DesMapView";
// Constructor
    public DesScaledWebView(Context ctx, int width, int height, String url, boolean allowCache) {
        super(ctx);
        setLayoutParams(new TVBaseLayout.LayoutParams(width,height));
        setBackgroundColor(Color.argb(255, 255, 255, 255));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setClickable(true);

        WebSettings sets = this.getSettings();

        sets.setJavaScriptEnabled(true);
        sets.setJavaScriptCanOpenWindowsAutomatically(true);
        sets.setDomStorageEnabled(true);
        sets.setPluginState(WebSettings.PluginState.ON_DEMAND);
        sets.setAllowFileAccess(true);
        sets.setAllowUniversalAccessFromFileURLs(true);

        sets.setBlockNetworkImage(false);
        sets.setLoadsImagesAutomatically(true);

        // When allowCache is true, LOAD_DEFAULT lets resources come from cache; when false, each
        // resource is fetched from the network every time.
        sets.setCacheMode(allowCache?WebSettings.LOAD_DEFAULT:WebSettings.LOAD_NO_CACHE);

        sets.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // Autorisation de la lecture multimédia sans produire une interaction utilisateur
        sets.setMediaPlaybackRequiresUserGesture(false);
        sets.setUserAgentString(TVUtils.getDesktopUserAgent());
        sets.setDefaultTextEncodingName("utf-8");
        // With wide viewport off, the page's viewport meta tag is ignored and the layout width
        // equals the view width.
        sets.setUseWideViewPort(false);
        sets.setLoadWithOverviewMode(false);

        // Minimum font size
        sets.setMinimumFontSize(16);
        sets.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        setInitialScale(100);

        setWebChromeClient(
            new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    TVLog.i(TAG, "In Web Page: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    // Returning false keeps the default console handling after the message has
                    // been logged.
                    return false;
                }
            }
        );

        setWebViewClient (
            new TVWebView.MyWebViewClient(TVPrefs.mainActivity) {
                @Override
                public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                    TVLog.e(TAG, "SSL ERROR: " + error.getPrimaryError() + " - " + error.toString() + " in" + error.getUrl());
                    handler.cancel(); // Refuse pages with invalid certificates
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    TVLog.e(TAG, "ERROR: " + rerr.getErrorCode()+ " - " + rerr.getDescription() + " in " + req.getUrl().toString());
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    TVLog.e(TAG, "ERROR: " + errorCode + " - " + description + " - " + failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    TVLog.i(TAG, "Page finished for " + url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    TVLog.w(TAG, "URL loading: " + url);
                    // Host is null for URLs without one, such as data: or about: URLs, and those
                    // are refused along with every other host that does not match.
                    String host = android.net.Uri.parse(url).getHost();
                    if (host != null && host.toLowerCase().matches("umap\\.openstreetmap\\.[a-z]+")) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    TVLog.w(TAG, "URL refused: " + url);
                    // Returning true tells WebView not to load the URL, so a refused link leaves
                    // the current page in place.
                    return true;
                    }
                }
        );

        // Charge l'URL indiquee
        loadUrl(url);
    }
}
