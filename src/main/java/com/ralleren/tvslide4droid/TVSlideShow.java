/*
 * An ImageView that shows a sequence of images, each for a fixed number of seconds, and reports
 * completion through a Callback. The constructor decodes all image paths on a background thread
 * and then sets ready. play() waits for ready, resets to the first index and starts a Timer whose
 * task shows one bitmap on the UI thread and schedules the next task. Detaching from the window
 * cancels the timer and recycles the bitmaps.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class TVSlideShow extends ImageView {
    private static final String TAG = "TVSlideShow";

    /**
     * One bitmap per image path, in the same order; entries stay null for null paths.
     */
    private Bitmap[] bitmaps;
    /**
     * index is the next image to show; first is where playback starts and where a loop counts as
     * complete.
     */
    int index = 0, first;
    /**
     * Written by the loader thread and polled by play(); volatile makes that write visible across
     * threads.
     */
    volatile boolean ready = false;
    boolean looping, looped = false;

    Timer imageTimer;

    int duration;
    Callback callback;

    final ImageView view = this;

    interface Callback {
        void onFinished();
    }

    public TVSlideShow(Context context, final String[] images, final int d, int f, final boolean loop, boolean crop, final Callback c) {
        super(context);
        duration = d;
        callback = c;
        first = f;
        looping = loop;
        bitmaps = new Bitmap[images.length];

        if (crop)
            setScaleType(ScaleType.CENTER_CROP);
        else
            setScaleType(ScaleType.CENTER_INSIDE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < images.length; ++i) {
                    if (images[i] != null)
                        bitmaps[i] = TVUtils.loadBitmap(images[i]);
                    else
                        bitmaps[i] = null;
                }
                ready = true;
            }
        }).start();
    }

    public void play() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ready) try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
                // Each call restarts from first and cancels any previous timer, so calling play()
                // twice does not run two chains.
                index = first;
                looped = false;
                if (imageTimer != null) {
                    imageTimer.cancel();
                }
                imageTimer = new Timer("TVSlideShow Timer");
                imageTimer.schedule(new myImageTimerTask(), 0);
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

        if (imageTimer != null) {
            imageTimer.cancel();
        }

        // Recycled bitmaps are also set to null, so a later play() finds only null entries.
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
    }

    class myImageTimerTask extends TimerTask {
        @Override
        public void run() {
            // Running past the end wraps to 0 and marks one loop. With 3 images and first = 1,
            // images 1, 2 and 0 show, then index 1 with looped set fires onFinished; without
            // looping the task stops there.
            if (index >= bitmaps.length) {
                index = 0;
                looped = true;
            }

            if (index == first && looped) {
                callback.onFinished();
                if (!looping) {
                    cancel();
                    return;
                }
            }

            if (index < bitmaps.length) {
                if (bitmaps[index] != null) {
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            // index advances on the UI thread inside this step, which is why the
                            // log below prints index - 1.
                            view.setImageBitmap(bitmaps[index++]);
                        }
                    }).startOnUiAndWait();
                } else {
                    // A null bitmap is skipped at once instead of waiting duration seconds.
                    TVLog.w(TAG, "Warning, bitmap " + index + " is null");
                    ++index;
                    // Skip the missing image right away
                    try {
                        imageTimer.schedule(new myImageTimerTask(), 0);
                    } catch (Exception e) {
                    }
                    return;
                }

                TVLog.i(TAG, "Image " + (index - 1));
                try {
                    // duration is in seconds. The catch absorbs the exception Timer.schedule
                    // throws once the timer has been cancelled, for example after detaching.
                    imageTimer.schedule(new myImageTimerTask(), duration * 1000);
                } catch (Exception e) {
                }

            } else {
                // Reached only when bitmaps is empty, since the wrap above otherwise keeps index
                // in range.
                TVLog.i(TAG, "Finished");
                cancel();
                callback.onFinished();
            }
        }
    }
}
