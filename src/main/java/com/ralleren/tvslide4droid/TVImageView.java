/*
 * Shows one bitmap for a playlist element, can end the page after the element's duration, and
 * releases its resources when it leaves the window. The constructors call init, which sets the
 * content description and a viewport taken from the playlist's size, or from the real display size
 * when there is no playlist. startView stores the bitmap once through createView and then arms a
 * timer that calls the playlist's pageEndCallback and the progress listener. On detach the view
 * asks its element to remove it, cancels the timer, clears the bitmap under a lock shared by every
 * instance, and then notifies the closed callback.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;
import java.util.TimerTask;

public class TVImageView  extends androidx.appcompat.widget.AppCompatImageView {
    private final String TAG = "TVImageView";
    /**
     * Static, so bitmap swaps in createView and clearing in onDetachedFromWindow are serialized
     * across every TVImageView, not just within one view.
     */
    private static final Object imageSync = new Object();
    private Bitmap bitmap = null;
    private Timer pageTimer = null;
    private ClosedCallback closedCallback;
    Paint mPaint = null;
    Rect viewPort = null;
    TVProgressListener tvVideoListener = null;
    private boolean created = false;
    private long displayStart = 0;
    private ELBase element;
    private TVPlayList list;

    public interface ClosedCallback {
        void onClosed();
    }

    public TVImageView(Context context, AttributeSet attrs, int defStyleAttr, TVPlayList list, ELBase element) {

        super(context, attrs, defStyleAttr);
        this.list = list;
        this.element = element;
        init();
    }

    public TVImageView(Context context, TVPlayList list, ELBase element) {
        super(context);
        this.list = list;
        this.element = element;
        init();
    }

    /**
     * Passes a null list and element, so init uses the real display size for the viewport and "No
     * Element" as the description.
     */
    public TVImageView(Context context){this(context,null,null);}
    public TVImageView(Context context, AttributeSet attrs, TVPlayList list, ELBase element) {
        this(context, attrs, 0, list, element);
    }

    public void setClosedCallback(ClosedCallback callback) {
        closedCallback = callback;
    }

    public void init() {
        if (element != null)
            setContentDescription (element.name);
        else
            setContentDescription("No Element");

        if (list != null) {
            viewPort = new Rect (0, 0, list.w, list.h);
        } else {
            Point point = TVUtils.getRealDisplaySize();
            viewPort = new Rect (0, 0, point.x, point.y);
        }

        setBackgroundColor(Color.TRANSPARENT);
    }


    public void setViewPort (Rect rect) {
        viewPort = rect;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }


    public void setTVVideoListener (TVProgressListener tvVideoListener) {
        this.tvVideoListener = tvVideoListener;
    }

    /**
     * Any earlier timer is cancelled first, even when the new duration is zero or negative and no
     * new timer is armed, so the view holds at most one pending page end.
     */
    public void setPageTimer(long duration) {
        if (pageTimer != null) pageTimer.cancel();
        if (duration > 0) {
            TVLog.i (TAG, "Timer for " + ((element == null) ? "image" : element.name) +  ": " +
                    Long.toString(duration));
            pageTimer = new Timer(((element != null) ? element.name : "image") +
                    " Timer " + TVUtils.getUniqueString());
            // The delay is in milliseconds, and the task runs once on this Timer's own background
            // thread, not on the UI thread.
            pageTimer.schedule(new myPageTimerTask(), duration);
        }
    }

    class myPageTimerTask extends TimerTask {
        public void run()   {
            TVLog.i (TAG, "ImageView calling pageEnd");

            // The playlist is told first, then the listener gets onFinished with 0.
            if (list != null) list.pageEndCallback();

            if (tvVideoListener != null) {
                tvVideoListener.onFinished(0);
            }
        }
    }


    /**
     * The created flag lets only the first call change the image, so a later call with another
     * bitmap is ignored; the flag is set even when the bitmap was null.
     */
    public void createView(final Bitmap bitmap) {
        if (!created) {
            synchronized (imageSync) {
                // The old bitmap is detached from the view before the field is replaced.
                if (this.bitmap != null) setImageBitmap (null);
                this.bitmap = bitmap;
                if (this.bitmap != null) setImageBitmap(bitmap);
            }
        }
        created = true;
    }


    public void startView (Bitmap bitmap) {
        createView (bitmap);
        // A duration of Long.MAX_VALUE means no timer, so the image stays until the view is
        // removed some other way.
        if (element != null && element.duration != Long.MAX_VALUE) setPageTimer (element
                .duration);
    }



    @Override
    protected void onAttachedToWindow() {
        // Start time used only for the display time logged when a view without an element is
        // detached.
        displayStart = System.currentTimeMillis();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {

        if (element != null) {
            TVLog.i(TAG, "ImageView " + element.getName() + " detached from " +
                    "base layout");
            // removeView is called only while the element still points at this view; element is
            // then nulled, so a second detach takes the "without element" branch.
            if (element.getView() == this) {
                TVLog.i(TAG, "Calling element's removeview");
                element.removeView();
            }
            element = null;
        } else TVLog.i(TAG, "ImageView without element" + " detached from base " +
                "layout, display time " + ((System.currentTimeMillis() - displayStart)/1000) +
                " seconds");

        // Cancelling here keeps the page end from firing for a view that is no longer shown.
        if (pageTimer != null) pageTimer.cancel();

        clearAnimation();
        synchronized(imageSync) {
            setImageBitmap(null);
            if (bitmap != null) bitmap = null;
        }

        if (closedCallback != null) closedCallback.onClosed();

        super.onDetachedFromWindow();
    }
}
