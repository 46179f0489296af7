package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Preview of the motion detection: the last camera picture, the watched area framed on it and
 * the amplitude threshold (percent of the area) written in its corner.
 */
public class CamImageView extends ImageView
{
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF area = new RectF();
	private final RectF shown = new RectF();
	private Bitmap bitmap = null;
	private float amplitude = 0;

	public CamImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
		framePaint.setColor(Color.RED);
		textPaint.setColor(Color.YELLOW);
		textPaint.setTextSize(18);
	}

	/**
	 * Shows a copy of bmp (the detector recycles its pictures) with the area (x, y, w, h in
	 * picture pixels).
	 */
	public void setImageBitmap(Bitmap bmp, int x, int y, int w, int h, float amplitude)
	{
		if (bmp == null || bmp.isRecycled())
			return;
		Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, false);
		if (copy == null)
			return;
		Bitmap old = bitmap;
		bitmap = copy;
		area.set(x, y, x + w, y + h);
		this.amplitude = amplitude;
		super.setImageBitmap(copy);
		if (old != null)
			old.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap == null)
			return;
		Matrix matrix = getImageMatrix();
		shown.set(area);
		matrix.mapRect(shown);
		shown.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(shown, framePaint);
		canvas.drawText(String.format(Locale.ENGLISH, "%.1f%%", amplitude), shown.left + 4, shown.top + textPaint.getTextSize() + 2, textPaint);
	}
}
