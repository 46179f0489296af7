/*
 * Shows a Power BI report in a TVGeckoView and ends the page after a fixed duration. The
 * constructor stores the report URL, key and XML data, and createView builds the web view once and
 * starts loading it. startView waits for the page, scrolls it over the duration and starts the
 * page timer, whose task calls the playlist's pageEndCallback. setScript has to be called before
 * createView for the script to reach the view.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ELPowerBI extends ELBase
{
    private static final String TAG = "ELPowerBI";

    private final String url;
    private final String key;

    private String script = null;
    private String content = "";

    private Timer pageTimer = null;

    private final String xmlFileName;
    private final String xmlContent;

    public ELPowerBI(String safeName, String name, long duration,
                     String clientUrl, String key, String xmlFile, String xmlModified)
    {
        super(safeName, name, true);

        this.url = clientUrl;
        this.key = key;
        this.duration = duration;
        this.xmlFileName = xmlFile;
        this.xmlContent = xmlModified;
        TVLog.i(TAG, url + " duration " + this.duration);
    }

    public void setScript(String script2)
    {
        TVLog.i(TAG, "Script: " + script2);
        script = script2;
    }

    // Set timer for page - page is completed after duration
    public void setPageTimer(long duration)
    {
        // Cancels any earlier timer so a restart does not end the page twice; a duration of 0 or
        // less leaves the page without an end timer.
        stopPageTimer();

        if (duration > 0)
        {
            TVLog.i(TAG, "Timer for " + name + ": " + Long.toString(duration));
            // Create new timer
            pageTimer = new Timer(name + " page timer");
            // Timer delays are in milliseconds.
            pageTimer.schedule(new myPageTimerTask(), duration /*mSecs*/);
        }
    }

    // Stop current page timer
    public synchronized void stopPageTimer()
    {
        if (pageTimer != null)
        {
            pageTimer.cancel();
        }
    }

    @Override
    public View createView(Context context)
    {
        // The view is built only once, so a later createView reuses the already loaded report.
        if (elementView == null)
        {
            TVGeckoView bi = new TVGeckoView(context, playList.w, playList.h);
            elementView = bi;
            // A timed page hides the loading progress.
            if (duration > 0)
                bi.setShowProgress(false);

            bi.setXML(xmlFileName, xmlContent);
            bi.loadPowerBISecure(url, key);
            bi.setScript(this, script);
        }
        return elementView;
    }

    @Override
    public void startView()
    {
        super.startView();

        if (elementView != null)
        {
            TVGeckoView bi = (TVGeckoView) elementView;
            bi.waitForPage();   //wait for page to load
            bi.scrollPage(duration);
        }
        setPageTimer(duration);
    }

    @Override
    public boolean loopView()
    {
        if (elementView != null)
        {
            // Redraws the existing page on each loop instead of reloading it, and reports success
            // without calling the base loopView.
            elementView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    elementView.invalidate();
                }
            });
            return true;
        }
        return super.loopView();
    }


    @Override
    public void stopView()
    {
        this.stopPageTimer();
        ((TVGeckoView) elementView).close();
    }

    //-- Called when the page timer triggers
    class myPageTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (playList != null)
            {
                playList.pageEndCallback();
            }
        }
    }
}
