/*
 * Transparent FrameLayout that wraps a managed element's view and tracks user activity. A key or
 * touch release calls setLastActivity(true), which walks the view tree from the main activity's
 * base layout and stamps the time and an active flag on each container it meets. Other code can
 * then read getLastActivity and getWasActive to judge idleness. When interactive is false, events
 * are swallowed instead of reaching child views.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// Container for all views that can be managed
public class TVContainerView extends FrameLayout
{
    // Debug
    public static final String TAG = "TVContainerView";

    // Main view
    private ELBase element = null;
    /**
     * When false, the dispatch methods still record activity but return true without passing
     * events to children.
     */
    private boolean interactive = true;
    private SurfaceView surfaceView = null;

    public interface InteractivityCallback
    {
        /**
         * Receives the MotionEvent coordinates as this container sees them, relative to its own
         * bounds.
         */
        void onTouch( float x, float y );
    }

    InteractivityCallback interactivityCallback = null;

    private long lastActivity = System.currentTimeMillis();
    /**
     * Set by user releases reaching containers in the tree; within this class only
     * resetLastActivity clears it.
     */
    private boolean wasActive = false;

    public void setInteractive( boolean interactive )
    {
        this.interactive = interactive;
    }

    public void setInteractivityCallback( InteractivityCallback callback )
    {
        interactivityCallback = callback;
    }

    public boolean getWasActive()
    {
        return ( wasActive );
    }

    public long getLastActivity()
    {
        return ( lastActivity );
    }

    public void resetLastActivity()
    {
        setLastActivity( System.currentTimeMillis() );
        wasActive = false;
    }

    /**
     * true stamps every container reachable from the base layout, and this one only if it is in
     * that tree. false updates this container's time alone and leaves wasActive as it is.
     */
    public void setLastActivity( boolean active )
    {
        if( active )
        {
            wasActive = true;
            setActivityToAllContainers( TVPrefs.mainActivity.baseLayout, System.currentTimeMillis() );
        }
        else
            setLastActivity( System.currentTimeMillis() );
    }

    public void setLastActivity()
    {
        setLastActivity( System.currentTimeMillis() );
    }

    public void setActivityToAllContainers( View v, long time )
    {
        // Reaching a container stops the descent, so a container nested inside another container
        // is not stamped.
        if( v instanceof TVContainerView )
            ( ( TVContainerView )v ).setLastActivityToThis( time );
        else if( v instanceof ViewGroup )
        {
            ViewGroup vp = (ViewGroup)v;
            // getChildAt returns null past the last child, which ends the loop; with three
            // children it visits indexes 0 to 2 and stops at 3.
            for( int i = 0; ; i++ )
                if( vp.getChildAt( i ) != null )
                    setActivityToAllContainers( vp.getChildAt( i ), time );
                else
                    break;
        }
    }

    public void setLastActivity( long time )
    {
        lastActivity = time;
    }

    public void setLastActivityToThis( long time )
    {
        TVLog.i( TAG, "Setting last activity of "+this.getContentDescription()+" to "+time );
        lastActivity = time;
        wasActive = true;
    }

    TVContainerView( Context context, ELBase element, String what )
    {
        super( context );
        this.element = element;
        setClickable( false );
        setBackgroundColor( Color.argb( 0, 0, 0, 0 ) );
        // The description labels this container in the activity log, for example "TVContainerView
        // clock" when what is "clock".
        setContentDescription( "TVContainerView " + ( what == null ? "" : what ) );
        setDrawingCacheEnabled( false );
    }

    // On intercept key event
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        // Only releases count, so a held key marks activity once, when it is let go.
        if( event.getAction() == KeyEvent.ACTION_UP )
            setLastActivity( true );
        if( interactive )
            return ( super.dispatchKeyEvent( event ) );
        else
            return ( true );
    }

    // On intercept touch event
    @Override
    public boolean dispatchTouchEvent( MotionEvent me )
    {
        // A touch resets the activity time of all containers
        if( me.getAction() == MotionEvent.ACTION_UP )
        {
            setLastActivity( true );
            if( interactivityCallback != null )
                interactivityCallback.onTouch( me.getX(), me.getY() );
        }

        if( interactive )
            return ( super.dispatchTouchEvent( me ) );
        else
            return ( true );
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if( element != null )
        {
            TVLog.i( TAG, element.getName() + " detached from window." );
            // The element is unlinked only if it still points to this view, so a newer view for it
            // survives.
            if( element.elementView == this )
                element.removeView();
            element = null;
        }
        else
            TVLog.i( TAG, "Detached from window." );
        removeAllViews();
        super.onDetachedFromWindow();
    }
}
