/*
 * Scrolls one line of text horizontally as a marquee across a strip scrollWidth pixels wide, using
 * a linear Scroller installed on the TextView. startScroll puts the text past the right edge and
 * hands off to resumeScroll, which computes the distance and duration. pauseScroll records the
 * offset reached so that resumeScroll can continue from there. computeScroll detects the end of
 * each pass and, when looping, starts the next one, with mPaused gating all three paths.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class TVHScrollTextView extends TextView
{
	private static final String TAG = "TVHScrollTextView";
	private Scroller mSlr;
    private double mSpeed=10;
    private int mXPaused = 0;
    private boolean mPaused = true;
    private LoopListener loopListener;
    int scrollWidth = 0;
    private boolean loop = false;

	public TVHScrollTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

	public TVHScrollTextView(Context context, int w, LoopListener ll) {
		this(context, w, true, ll);
	}

	public TVHScrollTextView(Context context, int w, boolean loop, LoopListener ll)
	{
		this(context, null);
		TVLog.i(TAG, "Creating w=" + w + " l=" + loop + " LL=" + ((ll != null) ? "OK" : "BAD"));
		scrollWidth = w;
		loopListener = ll;
		this.loop = loop;

		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}
	
	public TVHScrollTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.textViewStyle);
		
		setSingleLine();
		setEllipsize(null);
		setVisibility(View.INVISIBLE);
	}

	public interface LoopListener {
		void onLoop();
	}

	public void startScroll()
	{
		// A negative offset of one strip width places the text entirely beyond the right edge
		// before the pass begins.
		mXPaused = scrollWidth * -1;
		
		// Forced to true because resumeScroll does nothing unless paused.
		mPaused = true;
		TVLog.i(TAG, "startScroll " + scrollWidth + "," + mXPaused);

		resumeScroll();
	}

	public void resumeScroll()
	{
		if (!mPaused)
			return;

		TVLog.i(TAG, "Resuming scrolling");

		setHorizontallyScrolling(true);
		mSlr = new Scroller(getContext(), new LinearInterpolator());
		setScroller(mSlr);
			
		// Compute the scrolling length
		int scrollingLen = 0;

		scrollingLen = calculateScrollingLen();
		
		// Equals text width minus the start offset, so every pass ends at the same point. For
		// example, a strip of 1000 and text of 500 scroll 1500 px starting from -1000, which with
		// mSpeed 10 takes 15000 ms; after a pause at x=200, only 300 px remain.
		int distance = scrollingLen - (scrollWidth + mXPaused);
		int duration = Double.valueOf(distance * mSpeed).intValue();

		TVLog.i(TAG, "Scrolling len " + scrollingLen + " distance " + distance + " for text " + getText());

		setVisibility(View.VISIBLE);

		mSlr.startScroll(mXPaused, 0, distance, 0, duration);
		
		mPaused = false;
	}
	
	private int calculateScrollingLen()
	{
		TextPaint tp = getPaint();
		// Lays the text out 10000 px wide and sums the rounded line widths, so text wider than
		// that still counts in full.
		StaticLayout sl = new StaticLayout(getText(), tp, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		float scrollingLen = 0;

		for (int i=0; i<sl.getLineCount(); i++)
			scrollingLen += sl.getLineWidth(i);
		return (int) (scrollingLen + 0.5f) + scrollWidth;
	}

	public void pauseScroll()
	{		
		TVLog.i(TAG, "pauseScroll");
		
		if(null == mSlr)
			return;

		if(mPaused)
			return;
		
		// Set before the abort so that computeScroll does not take the aborted, now finished
		// Scroller for the end of a pass.
		mPaused = true;
		
		// Stop scrolling
		mXPaused = mSlr.getCurrX();
		
		mSlr.abortAnimation();
	}
	
	@Override
	public void computeScroll()
	{
		// TextView's computeScroll advances the Scroller and scrolls the view; the check below
		// then sees whether the pass is done.
		super.computeScroll();

		if(null != mSlr)
		{
			// Scrolling has reached its end
			if(mSlr.isFinished() && (!mPaused))
			{
				TVLog.i(TAG, "Finished");
				mPaused = true;
				if (loopListener != null)
					loopListener.onLoop();
				if (loop)
					startScroll();
			}
		}
		
	}

	public double getSpeed()
	{
		return mSpeed;
	}
	
	public void setSpeed(double speed)
	{
		TVLog.i(TAG, "setSpeed " + speed);
		mSpeed = speed;
	}
	
	public boolean isPaused()
	{
		return mPaused;
	}

	@Override
	protected void onDetachedFromWindow() {
		TVLog.i(TAG, "Detached");
		pauseScroll();
		setText(null);
		super.onDetachedFromWindow();
	}
}
