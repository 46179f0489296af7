/*
 * Scales a line's top, bottom and ascent by the factor given at construction and leaves descent
 * unchanged. Only the space above the baseline and the outer bounds grow or shrink.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public class customLineHeightSpan implements LineHeightSpan {
    private float mSize;
    public customLineHeightSpan(float size)
    {
        mSize = size;
    }

    public void chooseHeight(CharSequence text, int start, int end,
                                int spanstartv, int v, Paint.FontMetricsInt fm) {
        // Delegates with a null paint, which the other overload never reads.
        chooseHeight(text, start, end, spanstartv, v, fm, null);
    }

    public void chooseHeight(CharSequence text, int start, int end,
                             int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {
        // The casts truncate toward zero, so an ascent of -20 with a factor of 1.5 becomes -30.
        fm.top = (int)(fm.top * mSize);
        fm.bottom = (int)(fm.bottom * mSize);
        fm.ascent = (int)(fm.ascent * mSize);
    }
}
