/*
 * Draws the view's text twice, centred horizontally on the baseline: first a stroke in the outline
 * colour, then a white fill on top, so the text appears outlined. On each draw it copies text
 * size, paint flags, typeface and scale from the TextView's own paint, and it does not call
 * super.onDraw. On detach it asks its linked text element to remove its view, but only if that
 * element still points at this view.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Timer;

/**
 * A {@link TextView} that draws a stroke around the text
 */
public class TVTextView extends TextView {
	
    /**
     * Stroke width is this fraction of the text size, e.g. 40 px text gives a 3 px stroke.
     */
    private static final float OUTLINE_PROPORTION = .075f;
    
    private Timer displayTimer = null;
    /**
     * Set from setupPaint, so the element passed to a constructor must be an ELOvText or null.
     */
    private ELOvText element = null;
    
    private final Paint mStrokePaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Rect mTextBounds = new Rect();
    
    private int mOutlineColor = Color.BLACK;
    
    public TVTextView(Context context) {
    	super(context);
        setupPaint(null);
    }
    
    public TVTextView(Context context, ELBase element) {
    	super(context);
        setupPaint(element);
    }
    
    public TVTextView(Context context, AttributeSet attrs, ELBase element) {
        this(context, attrs, 0, element);
    }
    
    public TVTextView(Context context, AttributeSet attrs, int defStyle, ELBase element) {
    	super(context, attrs, defStyle);
    	setupPaint(element);
    }
    
    private final void setupPaint(ELBase element) {
    	this.element = (ELOvText) element;
    	mStrokePaint.setAntiAlias(true);
    	mStrokePaint.setStyle(Style.STROKE);
    	mStrokePaint.setTextAlign(Align.CENTER);
        // The fill is fixed opaque white regardless of the TextView's text colour.
        mFillPaint.setColor(0xffffffff);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setTextAlign(Align.CENTER);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	float textSize = super.getTextSize();
    	String textToDraw = super.getText().toString();
    	
    	mStrokePaint.setColor(mOutlineColor);
    	mStrokePaint.setStrokeWidth(OUTLINE_PROPORTION * textSize);
    	mStrokePaint.setTextSize(textSize);
    	// setFlags replaces every flag, so the anti-alias set in setupPaint holds only if the
    	// TextView's paint flags include it.
    	mStrokePaint.setFlags(super.getPaintFlags());
    	mStrokePaint.setTypeface(super.getTypeface());
    	mStrokePaint.setTextScaleX(super.getTextScaleX());
        mFillPaint.setTextSize(textSize);
        mFillPaint.setFlags(super.getPaintFlags());
        mFillPaint.setTypeface(super.getTypeface());
        mFillPaint.setTextScaleX(super.getTextScaleX());
        super.getPaint().getTextBounds(textToDraw, 0, textToDraw.length(), mTextBounds);
        
        // Align.CENTER makes x the middle of the text, so width/2 centres it; the stroke is drawn
        // first so the fill covers its inner half.
        canvas.drawText(textToDraw, super.getWidth() * 0.5f,  getBaseline() , mStrokePaint);
        canvas.drawText(textToDraw, super.getWidth() * 0.5f,  getBaseline() , mFillPaint);
    	
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	// The identity check keeps this view from removing a newer view that the element has since
    	// taken.
    	if (element!=null && element.elementView == this)
    		element.removeView();
    	element = null;
    	try {
    		// Any error from cancel, including a timer that was never set, is ignored so the
    		// superclass detach still runs.
    		displayTimer.cancel();
    	} catch (Throwable e) {}
    	super.onDetachedFromWindow();
    }
}
