/*
 * Draws an analog clock face scaled to fit the view. The constructor takes the dial and each of
 * the three hands from a Parameters image file, or from a built-in resource when no file is given.
 * It also starts a Timer that posts an invalidate onto the view once a second. onMeasure sizes the
 * view to the dial's proportions. onDraw reads the current time shifted by the setTimeOffsets
 * values, then draws the dial and rotates each hand about the centre. The timer is cancelled when
 * the view leaves its window.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This widget display an analogic clock with three hands for hours,
 * minutes and seconds.
 */
public class TVAnalogClock extends View {
    
    Context mContext;
    
    /**
     * Intrinsic size of the dial drawable, which onMeasure treats as the unscaled size of the
     * whole clock.
     */
    private int mDialWidth;
    private int mDialHeight;
    
    private Drawable mDial;
    
    private Drawable mHourHand;
    private Drawable mMinuteHand;
    private Drawable mSecondHand;
    
    /**
     * All three offsets are added to the current time in onDraw before the hand angles are
     * computed; negative values move the clock back.
     */
    private int mHourOffset = 0; // offset time in hour
    private int mMinOffset = 0; // offset time in minute
    private int mSecOffset = 0; // offset time in second
    /**
     * Outer-instance reference so the timer task can post work onto this view.
     */
    private TVAnalogClock self = this;
    
    /**
     * Runs its task on its own background thread, not the UI thread; created in the constructor
     * and cancelled in onDetachedFromWindow.
     */
    private Timer displayTimer = null;
    
    /**
     * Image files for the clock parts; a null or empty one uses the built-in drawable
     */
    public static class Parameters {

        /**
         * Package-private, so code in the same package sets these directly before passing the
         * object to a constructor.
         */
        String dial = null;
        String hourHand = null;
        String minuteHand = null;
        String secondHand = null;

    };

    /**
     * Every constructor chains to the four-argument one, which reads params' fields, so params
     * must not be null.
     */
    public TVAnalogClock(Context context, TVAnalogClock.Parameters params) {
        
        this(context, null, params);
        
    }

    public TVAnalogClock(Context context, AttributeSet attrs, TVAnalogClock.Parameters params) {
        
        this(context, attrs, 0, params);
        
    }

    public TVAnalogClock(Context context, AttributeSet attrs, int defStyle, TVAnalogClock.Parameters params) {
        
        super(context, attrs, defStyle);
        
        Resources r = context.getResources();
        
        mContext = context;

        // Use the given images, or the default drawables
        Drawable drawable = loadClockImage(params.dial);
        // Each part falls back to its built-in drawable whenever loadClockImage returns null.
        if (drawable != null)
          mDial = drawable;
        else
          mDial = r.getDrawable(R.drawable.clock_dial);

        drawable = loadClockImage(params.hourHand);
        if (drawable != null)
          mHourHand = drawable;
        else
          mHourHand = r.getDrawable(R.drawable.clock_hour);

        drawable = loadClockImage(params.minuteHand);
        if (drawable != null)
          mMinuteHand = drawable;
        else
          mMinuteHand = r.getDrawable(R.drawable.clock_minute);

        drawable = loadClockImage(params.secondHand);
        if (drawable != null)
            mSecondHand = drawable;
        else
            mSecondHand = r.getDrawable(R.drawable.clockgoog_minute);
        
        // Only the dial's size is cached, because every hand is drawn centred on the dial and the
        // dial alone sets the clock's size.
        mDialWidth = mDial.getIntrinsicWidth();
        mDialHeight = mDial.getIntrinsicHeight();
        
        
        // Create the timer
        displayTimer = new Timer("Clock overlay display timer");
        // First redraw after 1000 ms, then every 1000 ms.
        displayTimer.schedule(new myDisplayTimerTask(), 1000, 1000);
    }
    
    /**
     * Returns null for a null or empty name, or when TVUtils.loadBitmap returns null; the
     * constructor reads null as "use the built-in drawable".
     */
    private Drawable loadClockImage(String filename) {
      if (filename == null || filename.isEmpty())
        return null;

      Bitmap b = TVUtils.loadBitmap(filename);

      return (b != null ? new BitmapDrawable(b) : null);
    }

    /**
     * Takes effect at the next onDraw, at most about a second later given the timer.
     */
    public void setTimeOffsets(int hourOffset, int minOffset, int secOffset) {
        mHourOffset = hourOffset;
        mMinOffset = minOffset;
        mSecOffset = secOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);
        
        float hScale = 1.0f;
        float vScale = 1.0f;
        
        // An UNSPECIFIED axis keeps scale 1. Example: a 200x200 dial with AT_MOST 100x300 gives
        // hScale 0.5 and vScale 1.5; min 0.5 asks for 100x100, which resolveSize then limits to
        // the spec.
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            hScale = (float) widthSize / (float) mDialWidth;
        }

        if (heightMode != MeasureSpec.UNSPECIFIED) {
            vScale = (float) heightSize / (float) mDialHeight;
        }

        float scale = Math.min(hScale, vScale);

        setMeasuredDimension(resolveSize((int) (mDialWidth * scale), widthMeasureSpec),
                resolveSize((int) (mDialHeight * scale), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Calendar.add rolls over into larger fields, so 23:50 plus a 20-minute offset reads as
        // 00:10.
        Calendar calendar = MyCalendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, mHourOffset);
        calendar.add(Calendar.MINUTE, mMinOffset);
        calendar.add(Calendar.SECOND, mSecOffset);
        float seconds = (float) calendar.get(Calendar.SECOND);
        float minutes = (float) calendar.get(Calendar.MINUTE);
        // HOUR_OF_DAY is 0-23 while the angle divides by 12, so 15:00 gives 450°, which draws like
        // 90°.
        float hour = (float) calendar.get(Calendar.HOUR_OF_DAY);

        int availableWidth = canvas.getWidth();
        int availableHeight = canvas.getHeight();
        
        int x = availableWidth / 2;
        int y = availableHeight / 2;
        
        final Drawable dial = mDial;
        int w = dial.getIntrinsicWidth();
        int h = dial.getIntrinsicHeight();

        // Same fit-inside rule as onMeasure, but against the canvas; scaling about the centre lets
        // everything be laid out at intrinsic size around (x, y).
        float scaleWidth = (float) availableWidth / (float) w;
        float scaleHeight = (float) availableHeight / (float) h;
        float scale = Math.min(scaleWidth, scaleHeight);
        
        // Outer save, paired with the last restore, which undoes the scale.
        canvas.save();
        canvas.scale(scale, scale, x, y);
        
        int halfWidth = w / 2;
        int halfHeight = h / 2;
        // Integer halving drops a pixel from odd-sized drawables.
        dial.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        dial.draw(canvas);
        
        // Each hand gets its own save/rotate/restore so the rotations don't add up.
        canvas.save();
        // Example: 3:30:00 gives (3 + 0.5) / 12 * 360 = 105°.
        float angle = (hour + minutes / 60.0f + seconds / 3600.0f) / 12.0f * 360.0f;
        canvas.rotate(angle, x, y);
        w = mHourHand.getIntrinsicWidth();
        h = mHourHand.getIntrinsicHeight();
        halfWidth = w / 2;
        halfHeight = h / 2;
        // Bounds are centred on the pivot, so a hand image must have its pivot point at the image
        // centre.
        mHourHand.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        mHourHand.draw(canvas);
        canvas.restore();
        
        canvas.save();
        // Example: 30 min 30 s gives (30 + 0.5) / 60 * 360 = 183°.
        angle = (minutes + seconds / 60.0f) / 60.0f * 360.0f;
        canvas.rotate(angle, x, y);

        w = mMinuteHand.getIntrinsicWidth();
        h = mMinuteHand.getIntrinsicHeight();
        halfWidth = w / 2;
        halfHeight = h / 2;
        mMinuteHand.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        mMinuteHand.draw(canvas);
        canvas.restore();

        // second hand
            canvas.save();
            // Seconds are whole numbers, so this hand moves in 6° steps; 15 s gives 90°.
            angle = seconds / 60.0f * 360.0f;
            canvas.rotate(angle, x, y);
            w = mSecondHand.getIntrinsicWidth();
            h = mSecondHand.getIntrinsicHeight();
            halfWidth = w / 2;
            halfHeight = h / 2;
            mSecondHand.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            mSecondHand.draw(canvas);
            canvas.restore();

        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the once-a-second redraws of this view.
        if (displayTimer != null)
            displayTimer.cancel();
    }
    
    class myDisplayTimerTask extends TimerTask {
        @Override
        public void run() {
            // post moves invalidate onto the view's UI thread; the resulting onDraw re-reads the
            // time.
            self.post(new Runnable () {
                @Override
                public void run() {
                        invalidate();
                    }
                }
            );
        }
    }
}
