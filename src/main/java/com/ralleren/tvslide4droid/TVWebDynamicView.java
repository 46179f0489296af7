/*
 * Hosts an interactive web page whose scripts drive the slideshow through a bridge object: they
 * can finish the page, cancel back to the main list, or keep the page while content continues, and
 * they can toggle the soft keyboard. Every bridge call returns an empty string. A content timer,
 * when one is set, is cancelled once the view leaves the window.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import java.util.Timer;
import java.util.TimerTask;

public class TVWebDynamicView extends TVWebView {

    private final static String TAG = "TVWebDynamic";
    static final String empty = "";
    /**
     * Lets the inner bridge class reach this view for the keyboard calls.
     */
    private final View view = this;
    private Timer contentTimer = null;

    public TVWebDynamicView(Context context) {
        this(context, null, null);
    }

    public TVWebDynamicView(Context context, TVPlayList list, ELWebPage webPage) {
        super(context, list, webPage);

        TVLog.i(TAG, "Creating dynamic web page");

        this.addJavascriptInterface(new MyBridge(context), "bridge");
    }

    @Override
    protected void onDetachedFromWindow() {

        if (contentTimer != null) {
            // Stops the content ticks so they no longer call the list manager after the page is
            // gone.
            contentTimer.cancel();
        }

        super.onDetachedFromWindow();
    }

    public void prepareView(TVPlayList list) {
        // Sets the list that finishIt notifies; with a null list, finishIt signals no page end.
        this.list = list;
    }

    @Override
    public void init() {
        super.init();

        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // Unlike the booking view, the wide viewport is enabled, so pages can use their own
        // viewport width.
        settings.setUseWideViewPort(true);
    }

    /**
     * Class for keeping loop at any length of content.
     */
    class myContentTask extends TimerTask {

        @Override
        public void run() {

            // Each tick calls loopCallback only while the list manager waits for an end; otherwise
            // the tick does nothing.
            if (TVPrefs.mainActivity.baseListManager.isWaitingForEnd()) {

                TVPrefs.mainActivity.baseListManager.loopCallback();
            }
        }
    }

    class MyBridge {

        public MyBridge(Context context) {
        }

        @JavascriptInterface
        public String doIt() {
            // The no-argument form behaves as "false" and so returns to the main list.
            doIt("false");
            return empty;
        }

        @JavascriptInterface
        public String doIt(String waitContent) {

            TVLog.i(TAG, "Web formular validated.");

            TVUtils.showSoftKeyboard(view, false);

            // A case-insensitive "true" keeps the page and only clears interactiveView; any other
            // value, including null, returns to the main list.
            if (waitContent != null && waitContent.equalsIgnoreCase("true")) {

                TVPrefs.mainActivity.interactiveView = false;

                TVLog.i(TAG, "Exiting doIt, waitcontent");

            } else {

                TVPrefs.mainActivity.baseListManager.backToMainList();

                TVLog.i(TAG, "Exiting doIt, backtomain");
            }

            return empty;
        }

        @JavascriptInterface
        public String cancelIt() {

            TVLog.i(TAG, "Web formular cancelled.");

            TVUtils.showSoftKeyboard(view, false);

            TVPrefs.mainActivity.baseListManager.backToMainList();

            return empty;
        }

        @JavascriptInterface
        public String finishIt() {

            // The page timer is stopped before the page end is signalled.
            stopPageTimer();

            TVUtils.showSoftKeyboard(view, false);

            if (list != null) {

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        list.pageEndCallback();
                    }
                };

                // The page-end work runs on a named thread of its own, so the bridge call returns
                // right away.
                Thread doneThread = new Thread(runnable);
                doneThread.setName("Webview pageEndCallback");
                doneThread.start();
            }

            return empty;
        }

        @JavascriptInterface
        public String showKeyboard(String show) {

            // Only "true" and "false", in any case, change the keyboard and other values are
            // ignored; show must not be null.
            if (show.equalsIgnoreCase("true")) {
                TVUtils.showSoftKeyboard(view, true);
            } else if (show.equalsIgnoreCase("false")) {
                TVUtils.showSoftKeyboard(view, false);
            }

            return empty;
        }
    }
}
