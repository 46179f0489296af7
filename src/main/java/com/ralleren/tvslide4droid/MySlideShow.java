/*
 * Shows images one after another in an image view, each for a set number of seconds, then reports
 * completion through a callback. The constructor loads the bitmaps on a background thread and
 * raises a ready flag. Play waits for that flag and starts a timer chain in which each task shows
 * the next bitmap on the UI thread and schedules its successor. Detaching cancels the timer and
 * recycles the bitmaps.
 */
package com.ralleren.tvslide4droid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class MySlideShow extends ImageView {
    private static final String TAG = "MySlideShow";
    int duration = 0;
    int index = 0;
    /**
     * Volatile so the waiting thread in play sees the flag set by the loading thread.
     */
    volatile boolean ready = false;
    boolean detached = false;
    final ImageView view = this;
    Timer imageTimer = new Timer();
    private Bitmap[] bitmaps;
    Callback callback;

    public MySlideShow(Context context, final String[] images, int duration, Callback callback) {
        super(context);
        this.duration = duration;
        this.callback = callback;
        bitmaps = new Bitmap[images.length];
        /*
         Load the images outside of the main UI thread
         */
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < images.length; i++) {
                    bitmaps[i] = TVUtils.loadBitmap(images[i]);
                }
                ready = true;
            }
        }).start();
    }

    public void play() {
        new Thread(new Runnable() {
            public void run() {
                while (!ready) {
                    // Polls every millisecond until loading ends; with an empty image list the
                    // first task goes straight to the finished branch.
                    try { Thread.sleep(1); } catch (Exception e) {}
                }
                try {
                    imageTimer.schedule( new myImageTimerTask(), 0);
                } catch (IllegalStateException e) {
                    // The timer was cancelled when the view was detached.
                }
            }
        }).start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        // After cancel, Timer.schedule throws IllegalStateException, which the schedule calls in
        // play and in the task catch.
        imageTimer.cancel();
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) bitmaps[i].recycle();
        }
    }

    /*
       ================================================================
                             myImageTimerTask
       ================================================================
     */
    class myImageTimerTask extends TimerTask {
        public void run() {
            if (index < bitmaps.length) {
                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                    @SuppressLint("NewApi")
                    public void onRunOnUIThread() {
                        // The index advances inside this UI-thread call, so the log below prints
                        // index - 1, the image just shown.
                        Bitmap next = bitmaps[index++];
                        if (!detached) view.setImageBitmap(next);
                    }
                } ).startOnUiAndWait();
                TVLog.i(TAG, "Image " + (index - 1));
                try {
                    // Duration is in seconds, so a duration of 5 gives a 5000 ms delay before the
                    // next image.
                    imageTimer.schedule( new myImageTimerTask(), duration * 1000);
                } catch (IllegalStateException e) {
                    // The timer was cancelled when the view was detached.
                }
            } else {
                TVLog.i(TAG, "Finished");
                // Runs on the timer thread once every image has been shown.
                callback.onFinished();
                cancel();
             }
        }
    }

    /*
       ================================================================
                                Callback
       ================================================================
     */
    interface Callback {
        public void onFinished();
    }

}
