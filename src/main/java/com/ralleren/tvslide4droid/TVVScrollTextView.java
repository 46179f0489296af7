/*
 * Scrolls a TextView's content vertically from just below the view to fully above it at a steady
 * pace, using a Scroller with a linear interpolator that the view drives through computeScroll. A
 * scroll can be paused, which keeps the current offset, and resumed from there. When a pass ends
 * the loop listener is told, and in loop mode the pass restarts from the bottom.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Vertical Scroll Text View.
 * @see TVHScrollTextView
 */

public class TVVScrollTextView extends TextView {

    private Scroller mSlr;
    private double mSpeed = 10;
    private int mYPaused = 0;
    private boolean mPaused = true;
    int width, height;
    private TVHScrollTextView.LoopListener loopListener;
    private boolean loop;

    public interface LoopListener {
        void onLoop();
    }

    public TVVScrollTextView(Context context, int width, int height, boolean loop,
                             TVHScrollTextView.LoopListener loopListener) {

        super(context);

        this.width = width;
        this.height = height;
        this.loopListener = loopListener;
        this.loop = loop;

        // Hidden until the first resumeScroll, so the text is never shown unscrolled in place.
        this.setVisibility(View.INVISIBLE);
    }

    public TVVScrollTextView(Context context, int width, int height,
                             TVHScrollTextView.LoopListener loopListener) {

        this(context, width, height, true, loopListener);
    }

    public void startScroll() {

        // A negative offset of one view height puts the first line just below the bottom edge.
        mYPaused = height * -1;
        mPaused = true;

        resumeScroll();
    }

    public void resumeScroll() {

        if (!mPaused)
            return;

        this.mSlr = new Scroller(this.getContext(), new LinearInterpolator());
        this.setScroller(this.mSlr);

        int scrollingLen = calculateScrollingLen();
        int vheight = height + mYPaused;
        // The distance equals text height minus the start offset: with height 200, text 800 and
        // start -200, scrollingLen is 1000, vheight 0 and distance 1000, ending at Y 800 with the
        // text just above the top.
        int distance = scrollingLen - vheight;

        // Each pixel takes mSpeed × 2.5 ms, so a larger speed value scrolls slower: distance 1000
        // at speed 10 takes 25000 ms.
        int time = Double.valueOf(distance * mSpeed * 2.5).intValue();

        this.setVisibility(View.VISIBLE);
        this.mSlr.startScroll(0, mYPaused, 0, distance, time);
        mPaused = false;

    }

    private int calculateScrollingLen() {

        TextPaint tp = getPaint();

        // Wraps the text at the view width to measure its full height; adding one view height lets
        // the text travel completely off the top.
        StaticLayout layout = new StaticLayout(getText(), tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        int line = layout.getHeight();

        return line + height;
    }

    public void pauseScroll() {

        if (null == mSlr)
            return;

        if (!mPaused) {
            mPaused = true;
            // Saved so resumeScroll continues from this offset and covers only the remaining
            // distance.
            mYPaused = (this.mSlr.getCurrY());
            this.mSlr.abortAnimation();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mSlr != null) {
            // Handles each finished pass once: the non-loop branch sets mPaused, and the loop
            // branch starts a new scroller.
            if (mSlr.isFinished() && (!mPaused)) {

                if (!loop) {
                    mPaused = true;
                    mYPaused = this.mSlr.getCurrY();
                }

                if (loopListener != null) {
                    loopListener.onLoop();
                }

                if (loop) {
                    this.startScroll();
                }
            }
        }
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double mSpeed) {
        this.mSpeed = mSpeed;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onDetachedFromWindow() {

        this.pauseScroll();
        setText(null);

        super.onDetachedFromWindow();
    }
}
