/*
 * Builds a white WebView of a given size that loads one URL at construction, with JavaScript, DOM
 * storage, file access, autoplay and third-party cookies enabled and caching switched off. It
 * sends a desktop user agent and lays the page out on a wide viewport at 100% scale. Console
 * output, page completion, URL loads, load errors and SSL errors are logged under the class tag,
 * while navigation decisions fall through to TVWebView.MyWebViewClient bound to
 * TVPrefs.mainActivity.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class DesCalView extends WebView {
    private static final String TAG = "DesCalView";

    // Constructor
    public DesCalView(Context ctx, int width, int height, String url) {
        super(ctx);
        setLayoutParams(new TVBaseLayout.LayoutParams(width,height));
        setBackgroundColor(Color.argb(255, 255, 255, 255));
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setClickable(true);

        WebSettings sets = this.getSettings();

        // Activate every possible content
        sets.setJavaScriptEnabled(true);
        sets.setJavaScriptCanOpenWindowsAutomatically(true);
        sets.setDomStorageEnabled(true);
        sets.setAllowFileAccess(true);
        sets.setAllowUniversalAccessFromFileURLs(true);

        sets.setBlockNetworkImage(false);
        sets.setLoadsImagesAutomatically(true);

        // LOAD_NO_CACHE makes each load fetch from the network rather than reuse cached copies, so
        // changed content shows on every reload.
        sets.setCacheMode(WebSettings.LOAD_NO_CACHE);

        sets.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

       // Autorisation de la lecture multimédia sans produire une interaction utilisateur
        sets.setMediaPlaybackRequiresUserGesture(false);
        sets.setUserAgentString(TVUtils.getDesktopUserAgent());
        sets.setDefaultTextEncodingName("utf-8");
        // A wide viewport with overview mode off and an initial scale of 100 lays the page out at
        // its declared viewport width and shows it unzoomed rather than shrunk to fit the view.
        sets.setUseWideViewPort(true);
        sets.setLoadWithOverviewMode(false);
        sets.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Scale to 100%
        setInitialScale(100);

        setWebChromeClient(
            new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    TVLog.i(TAG, "In Web Page: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    // Returning false leaves the message to WebView's default console handling
                    // after it has been logged.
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
                    // WebResourceError.getErrorCode exists only from API 23, so older devices log
                    // an empty code here.
                    TVLog.e(TAG, "ERROR: " + (Build.VERSION.SDK_INT >= 23 ? rerr.getErrorCode() + "" : "")+ " - " + rerr.getDescription() + " in " + req.getUrl().toString());
                }

                // Even without @Override this deprecated signature overrides the pre-API-23
                // callback, so errors are logged on older devices too.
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
                    // By default, assume any URL is OK
                    return super.shouldOverrideUrlLoading(view, url);
                }
                }
        );

        // Load the designated URL
        TVLog.i(TAG, "Displaying: " + url);
        loadUrl(url);
    }
}
