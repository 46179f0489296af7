/*
 * Places each line's descent a fixed number of pixels below its ascent. The line height from
 * ascent to descent then equals the size given at construction, with any fraction dropped.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public class customLineHeightSpan2 implements LineHeightSpan {
    private static final String TAG = "customLineHeightSpan2";
    private float mSize;
    public customLineHeightSpan2(float size)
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
        // Ascent is negative above the baseline, so an ascent of -20 with a size of 30 gives a
        // descent of 10, a 30-pixel span.
        fm.descent = fm.ascent + (int)mSize;
    }
}
