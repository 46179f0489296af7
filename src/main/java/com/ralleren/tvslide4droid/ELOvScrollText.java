/*
 * Shows a line of text scrolling horizontally across the bottom of the screen as an overlay
 * element. createView builds the view with empty, paused text and takes speed, size, colour and
 * font from TVPrefs. startView then sets the element's name as the text and starts scrolling
 * through BlockingOnUIRunnable, so nothing scrolls before the element is started. The type, form
 * and align constructor arguments are not stored.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ELOvScrollText extends ELOv
{
    private static final String TAG = "ELOvScrollText";

    ELOvScrollText(String text, int ovduration, int position,
                   int type, int form, int align, String params2)
    {
        // The text goes into the base constructor's second slot, and startView later displays the
        // inherited name field.
        super(null, text);

        this.position = position;
        ovDuration = ovduration;
        params = params2;
    }

    @Override
    public TVHScrollTextView getView()
    {
        return (TVHScrollTextView) elementView;
    }

    @Override
    public void removeView()
    {
        elementView = null;
    }

    @Override
    public View createView(Context context)
    {
        elementView = new TVHScrollTextView(context, TVUtils.getRealDisplaySize().x, null);

        if (elementView != null)
        {
            // Full width and content height, anchored to the bottom left; the bottom margin from
            // TVPrefs.textPosition lifts the line above the screen edge.
            TVBaseLayout.LayoutParams params3 = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params3.setMargins(0, 0, 0, TVPrefs.textPosition);
            elementView.setLayoutParams(params3);
            elementView.setBackgroundColor(Color.TRANSPARENT);
            ((TVHScrollTextView)elementView).setSpeed(TVPrefs.rollingSpeed);
            ((TVHScrollTextView)elementView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getTextSize(TVPrefs.rollingTextSize));
            ((TVHScrollTextView)elementView).setText("");
            ((TVHScrollTextView)elementView).pauseScroll();
            ((TVHScrollTextView)elementView).setTextColor(Color.WHITE);

            Typeface tf;
            try
            {
                // A custom font file in the storage directory is tried first; if loading it
                // throws, the font family named in TVPrefs is used instead.
                tf = Typeface.createFromFile(TVUtils.getStorageDirectory() + "/tvslide/fonts/text.ttf");
            } catch (Exception ex)
            {
                tf = Typeface.create(TVPrefs.textFont, Typeface.NORMAL);
            }
            ((TVHScrollTextView)elementView).setTypeface(tf);
        }
        return elementView;
    }

    @Override
    public void startView()
    {
        super.startView();

        if (elementView != null)
        {
            TVLog.i(TAG, "Starting scrolling text");
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener()
            {
                @Override
                public void onRunOnUIThread()
                {
                    ((TVHScrollTextView)elementView).setText(name);
                    ((TVHScrollTextView)elementView).startScroll();
                }
            }).startOnUiAndWait();
        }
    }
}
