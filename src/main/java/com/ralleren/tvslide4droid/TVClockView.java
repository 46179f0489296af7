/*
 * Shows a clock as text drawn with a black outline under a white fill. startClock starts a timer
 * thread that calls displayClock once a second. displayClock formats the current time with the
 * pattern in the owning ELOvClock's params, falls back to HH:mm, and posts the text to the UI
 * thread only when it differs from the last value. onDraw paints that text twice, centred in the
 * view, and detaching unlinks the element and cancels the timer.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// Text view drawing the clock with an outline

public class TVClockView extends TextView
{
    private Timer displayTimer = null;
    private ELOvClock element = null;

    /**
     * Outline width as a fraction of text size: a 40 px font gets a 3 px stroke.
     */
    private static final float OUTLINE_PROPORTION = 0.075f;
    private final Paint mStrokePaint;
    private final Paint mFillPaint;
    private final Rect mTextBounds = new Rect();
    private int mOutlineColor = Color.BLACK;
    /**
     * lastClock holds the last posted text so unchanged ticks cause no setText; inClock skips a
     * call while one is already in progress.
     */
    private String lastClock = "";
    private boolean inClock = false;

    public TVClockView( Context context )
    {
        super( context );
        mStrokePaint = new Paint();
        mFillPaint = new Paint();
        setupPaint( null );
    }

    public TVClockView( Context context, AttributeSet attrs, int defStyleAttr, ELBase eb )
    {
        super( context, attrs, defStyleAttr );
        mStrokePaint = new Paint();
        mFillPaint = new Paint();
        setupPaint( eb );
    }

    public TVClockView( Context context, ELBase eb )
    {
        super( context );
        mStrokePaint = new Paint();
        mFillPaint = new Paint();
        setupPaint( eb );
    }

    public TVClockView( Context context, AttributeSet attrs, ELBase eb )
    {
        this( context, attrs, 0, eb );
    }

    private final void setupPaint( ELBase eb )
    {
        // eb may be null, which leaves element null and makes displayClock use the default format;
        // a non-null eb that is not an ELOvClock makes this cast throw ClassCastException.
        element = (ELOvClock)eb;
        mStrokePaint.setAntiAlias( true );
        mStrokePaint.setStyle( Paint.Style.STROKE );
        mStrokePaint.setTextAlign( Paint.Align.CENTER );
        mFillPaint.setColor( Color.WHITE );
        mFillPaint.setAntiAlias( true );
        mFillPaint.setTextAlign( Paint.Align.CENTER );
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        // Font size, flags, typeface and scale are copied from the TextView on every draw, so both
        // paints follow later style changes.
        float textSize = super.getTextSize();
        String text = super.getText().toString();

        mStrokePaint.setColor( mOutlineColor );
        mStrokePaint.setStrokeWidth( textSize * OUTLINE_PROPORTION );
        mStrokePaint.setTextSize( textSize );
        mStrokePaint.setFlags( super.getPaintFlags() );
        mStrokePaint.setTypeface( super.getTypeface() );
        mStrokePaint.setTextScaleX( super.getTextScaleX() );

        mFillPaint.setTextSize( textSize );
        mFillPaint.setFlags( super.getPaintFlags() );
        mFillPaint.setTypeface( super.getTypeface() );
        mFillPaint.setTextScaleX( super.getTextScaleX() );

        super.getPaint().getTextBounds( text, 0, text.length(), mTextBounds );
        // Stroke is drawn first and fill on top, both centred horizontally on the TextView
        // baseline, so only the outer half of the stroke shows as the outline.
        canvas.drawText( text, super.getWidth() * 0.5f, getBaseline(), mStrokePaint );
        canvas.drawText( text, super.getWidth() * 0.5f, getBaseline(), mFillPaint );
    }

    public void displayClock()
    {
        if( !inClock )
        {
            inClock = true;

            MyDate myDate = new MyDate();
            String clock = "";
            if( element != null )
                if( element.params.length() > 0 )
                    try
                    {
                        // A pattern that SimpleDateFormat rejects throws here and is caught,
                        // leaving clock empty so the fallback below applies.
                        SimpleDateFormat clockFormat = new SimpleDateFormat( element.params, Locale.getDefault() );
                        clock = clockFormat.format( myDate );
                    }
                    catch( Exception clockException )
                    {
                        // Empty result in case of exception
                    }
            // Fallback 24-hour time such as 14:07, used when there is no element, no pattern, or
            // the pattern failed or gave nothing.
            if( clock.length() == 0 )
            {
                SimpleDateFormat clockFormat = new SimpleDateFormat( "HH:mm", Locale.ENGLISH );
                clock = clockFormat.format( myDate );
            }
            final String ts = clock;
            if( !ts.equals( lastClock ) )
            {
                lastClock = ts;
                // The timer thread is not the UI thread, so the text change is posted to the main
                // activity's UI thread.
                TVPrefs.mainActivity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TVClockView.this.setText( ts );
                    }
                }
                );
            }
        }
        inClock = false;
    }

    public void startClock()
    {
        // Clearing lastClock forces the first tick, which runs immediately with zero delay, to
        // post its text even if it matches the old value.
        lastClock = "";
        displayTimer = new Timer( "Clock overlay display timer" );
        displayTimer.schedule( new myDisplayTimerTask(), 0, 1000 );
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The element is unlinked only if it still points to this view, so a newer view of the
        // same element is not removed.
        if( element != null )
            if( element.elementView == this )
                element.removeView();
        element = null;
        // The catch also covers a view detached before startClock ran, when displayTimer is still
        // null.
        try
        {
            displayTimer.cancel();
        }
        catch( Throwable e )
        {
            // Nothing to do
        }

        super.onDetachedFromWindow();
    }

    class myDisplayTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            displayClock();
        }
    }
}
