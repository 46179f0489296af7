/*
 * Shows static white text along the bottom of the screen as an overlay element. createView builds
 * a TVTextView with size, colour, font and a full-width, bottom-anchored layout. startView then
 * sets the element's name as its text through BlockingOnUIRunnable, so the view stays empty until
 * started. The type, form and align constructor arguments are not stored.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ELOvText extends ELOv
{
    ELOvText(String text, int ovduration, int position, int type, int form, int align,
             String params2)
    {
        super(null, text);

        this.position = position;
        ovDuration = ovduration;
        params = params2;
    }

    @Override
    public TVTextView getView()
    {
        return (TVTextView) elementView;
    }

    @Override
    public void removeView()
    {
        elementView = null;
    }

    @Override
    public View createView(Context context)
    {
        elementView = new TVTextView(context, this);

        if (elementView != null)
        {
            TVBaseLayout.LayoutParams params2 = new TVBaseLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The bottom margin from TVPrefs.textPosition raises the text above the lower edge.
            params2.setMargins(0, 0, 0, TVPrefs.textPosition);
            ((TVTextView) elementView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVPrefs.textSize);
            ((TVTextView) elementView).setTextColor(Color.WHITE);

            Typeface tf;
            try
            {
                // The storage font file is tried first; if loading it throws, the TVPrefs font
                // family is used instead.
                tf = Typeface.createFromFile(TVUtils.getStorageDirectory() + "/tvslide/fonts/text.ttf");
            } catch (Exception ex)
            {
                tf = Typeface.create(TVPrefs.textFont, Typeface.NORMAL);
            }
            ((TVTextView) elementView).setTypeface(tf);
            elementView.setLayoutParams(params2);
            elementView.setBackgroundColor(Color.TRANSPARENT);
        }
        return elementView;
    }

    @Override
    public void startView()
    {
        super.startView();

        if (elementView != null)
        {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener()
            {
                @Override
                public void onRunOnUIThread()
                {
                    ((TVTextView)elementView).setText(name);
                }
            }).startOnUiAndWait();
        }
    }

}
