/*
 * Overlay element that shows a clock in a corner of its parent layout. createView builds an
 * analog, digital or text clock from clockType and aligns it by position. startView then starts
 * the digital clock, the only kind this class starts itself.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.TextClock;

public class ELOvClock extends ELOv{
	
	private final static String TAG = "ELOvClock";
    public int clockType = 1;
	
	ELOvClock(int clockType, int pos, String paramStr)
	{
        super(null, "OvClock");
        position=pos;
		this.clockType = clockType;
		params = paramStr;
		TVLog.i(TAG, "OVClock "+position+" - "+clockType+" - "+params);
	}

    @Override
    public View getView() { return elementView; }

    @Override
    public void removeView()
    {
        super.removeView();
    }

    @Override
    public View createView(Context context)
	{
		// Type 1 gives an AnalogClock and type 3 a TextClock; every other value gives the digital
		// TVClockView, even though default is written before case 3.
		switch (clockType) {
			case 1: {	// Analog clock
				elementView = new AnalogClock(context);
			} break;
			default: {	// Digital clock
				elementView = new TVClockView(context,this);
				Typeface font;
				// Uses the clock font file from the tvslide/fonts storage directory when it loads,
				// else the configured text font.
				try {
					font = Typeface.createFromFile(TVUtils.getStorageDirectory()+"/tvslide/fonts/clock.ttf");
				}
				catch (Exception e) { font = Typeface.create(TVPrefs.textFont, Typeface.NORMAL);	}

				((TVClockView)elementView).setTypeface(font);
				((TVClockView)elementView).setTextSize(TypedValue.COMPLEX_UNIT_DIP,TVUtils.getTextSize(TVPrefs.textSize));
				((TVClockView)elementView).setTextColor(Color.WHITE);
			} break;
			case 3: {	// Text clock
				elementView = new TextClock(context);
			} break;
		}

        // Position the view
        if (elementView!=null)
        {
            TVBaseLayout.LayoutParams lp = new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.WRAP_CONTENT,TVBaseLayout.LayoutParams.WRAP_CONTENT);
            // Positions 0 and 1 both mean top left, 2 top right, 3 bottom right and 4 bottom left;
            // any other value adds no rule and leaves the view at the layout's default place.
            switch (position)
            {
                case 0:
                case 1: {
                    TVLog.i(TAG,"TOP LEFT");
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_TOP);
                } break;
                case 2: {
                    TVLog.i(TAG,"TOP RIGHT");
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_TOP);
                } break;
                case 3: {
                    TVLog.i(TAG,"BOTTOM RIGHT");
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_BOTTOM);
                } break;
                case 4: {
                    TVLog.i(TAG,"BOTTOM LEFT");
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_LEFT);
                    lp.addRule(TVBaseLayout.ALIGN_PARENT_BOTTOM);
                } break;
            }
            // These margins apply to every position, with a larger top margin.
            lp.setMargins(20, 35, 20, 20);
            elementView.setLayoutParams(lp);
        }

		return elementView;
	}

    @Override
    public void startView()
    {
        super.startView();

        // For digital clock, we need to update the texts
        if (elementView instanceof TVClockView)
        {
            TVLog.i(TAG, "Starting clock");
            ((TVClockView)elementView).startClock();
        }
    }
	
}
