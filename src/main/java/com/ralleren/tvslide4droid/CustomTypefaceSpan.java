package com.ralleren.tvslide4droid;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text with a typeface loaded from a font file (TypefaceSpan only takes family
 * names). A bold or italic style asked by other spans is faked when the typeface lacks it.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan
{
	private final Typeface typeface;

	public CustomTypefaceSpan(Typeface typeface)
	{
		this.typeface = typeface;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint)
	{
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		apply(paint);
	}

	private void apply(Paint paint)
	{
		Typeface old = paint.getTypeface();
		int oldStyle = (old != null) ? old.getStyle() : 0;
		int missing = oldStyle & ~typeface.getStyle();
		if ((missing & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((missing & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(typeface);
	}
}
