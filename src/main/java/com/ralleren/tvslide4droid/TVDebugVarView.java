/*
 * Shows a translucent floating text panel listing user, script and widget variables, which the
 * user can drag, resize or close by touch. Attaching the view to a window schedules a task that
 * rebuilds the text once a second on the timer's own thread and posts it to the UI thread through
 * the main activity; detaching cancels that timer. Closing removes the view from a FrameLayout
 * parent and clears the System/ShowDevInfo setting.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TVDebugVarView extends androidx.appcompat.widget.AppCompatTextView {

	private static final String TAG = "TVDebugVarView";
	
	/**
	 * Detaching cancels this timer and sets it to null, and attaching makes a new one, because a
	 * cancelled Timer cannot schedule tasks again.
	 */
	Timer drawTimer=new Timer("DebugView Timer");
	/**
	 * Inside the anonymous listeners `this` means the listener, so the click handler uses this
	 * field to remove the view itself.
	 */
	private TVDebugVarView thisView=this;
	
	/**
	 * Default constructor.
	 * @param context Application context.
	 */
	public TVDebugVarView(Context context) {
		super(context);
		this.setContentDescription("TVDebugVarView");
		init();
	}

	/**
	 * These set the starting left and top margins in init, and a drag later overwrites them with
	 * the new margins.
	 */
	int x=10;
	int y=10;
	
	/**
	 * Initialize view.
	 */
	private void init() { 

		TVUtils.getPhysicalDisplaySize(); 
		
		final TVBaseLayout.LayoutParams layoutParams=new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.WRAP_CONTENT, TVBaseLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(x, y, 10, 10);
		this.setPadding(10, 10, 10, 10);
		this.setLayoutParams(layoutParams);
		this.setTextColor(0xffffffff);
		this.setBackgroundColor(Color.argb(128, 64, 64, 64));
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TVUtils.getPhysicalTextSize(16));
		this.setTypeface(Typeface.create("SANS", Typeface.NORMAL));
		// Drag moves the view; touching the top-right corner closes it, the bottom-right corner resizes it.
        this.setOnTouchListener(new OnTouchListener() {
            private int _xDelta;
            private int _yDelta;
            private boolean resizeMode=false;
            private int oldX;
            private int oldY;
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Raw screen coordinates are used so the touch offset stays the same while the
                // view moves under the finger.
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                	resizeMode=false;
                	TVBaseLayout.LayoutParams lParams = (TVBaseLayout.LayoutParams) view.getLayoutParams();
                    // The delta is the finger's distance from the view's left and top margins, for
                    // example raw X 200 with margin 10 gives 190, and the corner tests below treat
                    // it as a position inside the view.
                    _xDelta = X - lParams.leftMargin;
                    _yDelta = Y - lParams.topMargin;
                    oldX=X;
                    oldY=Y;
                    // A touch in the right sixth and top sixth closes the view, for example width
                    // 300 and delta 260 gives 40, which is less than 50.
                    if (view.getWidth()-_xDelta < view.getWidth()/6 && _yDelta < view.getHeight()/6)
                    	view.performClick();
                    // A touch in the bottom-right sixth makes every later event until the next
                    // down resize the view instead of moving it.
                    if (view.getWidth()-_xDelta < view.getWidth()/6 && view.getHeight()-_yDelta < view.getHeight()/6)
                    	resizeMode=true;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                // UP is handled like MOVE, so the final position or size also comes from the last
                // event.
                case MotionEvent.ACTION_MOVE:
                	if (!resizeMode) {
	                    TVBaseLayout.LayoutParams layoutParams = (TVBaseLayout.LayoutParams) view
	                            .getLayoutParams();
	
	                    x=X - _xDelta;
	                    layoutParams.leftMargin = X - _xDelta;
	                    y=Y - _yDelta;
	                    layoutParams.topMargin = Y - _yDelta;
	                    layoutParams.rightMargin = -250;
	                    layoutParams.bottomMargin = -250;
	                    view.setLayoutParams(layoutParams);
                	} else {
                        TVBaseLayout.LayoutParams layoutParams = (TVBaseLayout.LayoutParams) view
                                .getLayoutParams();
                        
                        // The change is measured from the previous event, and oldX and oldY are
                        // then updated, so growth adds up step by step; for example width 200 and
                        // dx 30 gives 230, and neither side goes below 100 pixels.
                        int dx=X-oldX;
                        int dy=Y-oldY;
                        TVLog.i(TAG, "X= "+dx+" Y="+dy);
                        layoutParams.width = Math.max(100, view.getWidth()+dx);
                        layoutParams.height = Math.max(100, view.getHeight()+dy);
                        view.setLayoutParams(layoutParams);
                        oldX=X;
                        oldY=Y;
                	}
                    break;
                }
                // Every event is consumed, so the click listener only runs through the
                // performClick call on a top-right touch.
                return true;
            }
        });
        this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ViewParent parent=getParent();
				if (parent instanceof FrameLayout)
				{
					((FrameLayout)parent).removeView(thisView);
				}
				TVPrefs.removeIniNode("System", "ShowDevInfo");
			}
		});
	}
	
    @Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TVLog.i(TAG, "Starting debug var display timer");
		if (drawTimer==null)
			drawTimer=new Timer("DebugView Timer");
		// The first run happens at once, then one run follows every 1000 ms on the timer thread.
		drawTimer.schedule(new myDisplayTask(), 0, 1000);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		TVLog.i(TAG, "Stopping debug display timer");
		drawTimer.cancel();
		drawTimer=null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Build the list of user, script and widget variables and show it.
	 */
	private void listVariables() {
		String result="USER VARIABLES\n";
		// Null or empty slots are skipped, but the printed index still matches the array slot.
		for (int i=0; i<TVPrefs.userVariables.length;i++)
			if (TVPrefs.userVariables[i]!=null && !TVPrefs.userVariables[i].isEmpty())
				result+="VAR["+i+"] = "+TVPrefs.userVariables[i]+"\n";
		Iterator<Map.Entry<String, String>> iter = TVPrefs.getVariables().entrySet().iterator();
		String local="";
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			local+=entry.getKey()+" = "+entry.getValue()+"\n";
			// Each entry is removed from the map that getVariables returns as soon as it is
			// printed.
			iter.remove();
		}
		
		if (!local.isEmpty())
			result+="\n"
					+ "SCRIPT VARIABLES\n"
					+ local;
		// A dynamic playlist is unwrapped one level to the element it is playing, so that its
		// design's widget variables can be listed.
		ELBase basePlayedElement=TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElement();
		if (basePlayedElement instanceof ELDynamicPlayList)
			basePlayedElement=((ELDynamicPlayList) basePlayedElement).getPlayedElement();
		if (basePlayedElement instanceof ELDesign)
		{
			if (((ELDesign) basePlayedElement).parserParams!=null)
			{
				String local2="";
				for (int i=0; i<((ELDesign)basePlayedElement).parserParams.widgetVariables.length;i++)
					if (((ELDesign)basePlayedElement).parserParams.widgetVariables[i]!=null && !((ELDesign)basePlayedElement).parserParams.widgetVariables[i].isEmpty())
						local2+="WID["+i+"] = "+((ELDesign)basePlayedElement).parserParams.widgetVariables[i]+"\n";
				if (!local2.isEmpty())
					result+="\n"
						+ "WIDGET VARIABLES\n"
						+ local2;				
			}
		}
		final String finalResult=result;
		// The text is built on the timer thread, but setText has to run on the UI thread.
		TVPrefs.mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setText(finalResult);
			}
		});
	}
	
	/**
	 * Timer task to update debug view.
	 */
	class myDisplayTask extends TimerTask {
		public void run() {
			listVariables();
			
		}
	}
}
