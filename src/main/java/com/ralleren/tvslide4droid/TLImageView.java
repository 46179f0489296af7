/*
 * Draws a one-day timeline of booked events onto the bitmap it shows as its image. The constructor
 * fixes the time window in minutes since midnight, builds three vertical gradients and picks the
 * recordset to read. updateBDD refreshes that recordset. updateBitmap repaints the hour slots, the
 * event bars (coloured past or future relative to now) and a now line. setImageBitmap installs a
 * bitmap and repaints it. bmpSync guards the bitmap across setImageBitmap, updateBitmap and
 * invalidateOnUI.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Date;

class TLImageView extends AppCompatImageView
{
	final String tag;
	final TLParameters params;

	final ELDesign.DesignPlayer designPlayer;
	ELDesign.XMLDesignBDD bdd = null;

	final ELDesign.ScreenRatio ratio;
	final ELDesign.XMLDesignAnim anim;

	final LinearGradient backShader;
	final LinearGradient pastShader;
	final LinearGradient futureShader;

	final float start;
	final float end;
	final float hours;

	Bitmap bmp = null;
	Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	Paint oPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	RectF rectF = new RectF();
	String deviceRoom;
	PorterDuffXfermode aTop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

	Date now = new MyDate();
	final Object bmpSync = new Object();

	public TLImageView(ELDesign.DesignPlayer designPlayer, Context context,
									TLParameters params,
									ELDesign.XMLDesignAnim anim,
									ELDesign.ScreenRatio ratio,
									String tag)
	{
		super(context);
		this.designPlayer = designPlayer;
		this.anim = anim;
		this.ratio = ratio;
		this.tag = tag;
		this.params = params;

		this.bdd = designPlayer.elDesign.xmlDesign.xmlBDD.get(params.numBdd).xmlDesignBDD;

		// Only the height matters for the gradients: they span anim.ty scaled by ratio.y.
		rectF.set(0, 0, 0, anim.ty*ratio.y);
		backShader = TVUtils.createVerticalColorGradient(params.backColor, rectF.bottom, params.gradient);
		pastShader = TVUtils.createVerticalColorGradient(params.pastColor, rectF.bottom, params.gradient);
		futureShader = TVUtils.createVerticalColorGradient(params.futureColor, rectF.bottom, params.gradient);

		// Milliseconds are divided by 60000 to give minutes; e.g. 08:00 to 18:00 gives start 480,
		// end 1080 and hours 10.
		start = ((float) TVUtils.getMSInDay(params.dStart))/60000f;
		end = ((float) TVUtils.getMSInDay(params.dEnd))/60000f;
		hours = (end - start)/60f;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		synchronized(bmpSync) {
			super.setImageBitmap(bm);
			bmp = bm;
		}
		// updateBitmap runs after the lock is released and takes bmpSync again itself.
		updateBitmap();
	}

	public void updateBDD()
	{
		// Reads the device room from script variable VAL0 before refreshing the recordset.
		deviceRoom = designPlayer.elDesign.scriptEngine.getVar("VAL0");
		bdd.update(params.numBdd);
	}

	/**
	 * Fills the rect and outlines only its left and right edges.
	 */
	private void drawOutlinedRect(Canvas canvas, Paint fPaint, Paint oPaint, RectF r)
	{
		canvas.drawRect(r, fPaint);
		canvas.drawLine(r.left, r.top, r.left, r.bottom, oPaint);
		canvas.drawLine(r.right, r.top, r.right, r.bottom, oPaint);
	}

	public void updateBitmap()
	{
		synchronized(bmpSync) {
			if (bmp != null) {
				Canvas canvas = new Canvas(bmp);
				bmp.eraseColor(0x00000000);

				// w is the pixel width of one hour; e.g. 1000 px of width over 10 hours gives w =
				// 100.
				float w = anim.tx * ratio.x / hours;

				fPaint.setStyle(Paint.Style.FILL);
				fPaint.setColor(params.backColor);
				rectF.set(0, 0, 0, anim.ty * ratio.y);
				fPaint.setShader(backShader);
				oPaint.setStyle(Paint.Style.STROKE);
				oPaint.setStrokeWidth(2.f);
				oPaint.setShader(backShader);

				// Draw empty timeline
				for (int i = 0; i < hours; i++) {
					// Each hour is drawn as two half-hour slots with small gaps; with w = 100,
					// hour 0 fills 2..49 and 51..98.
					rectF.left = i * w + 2;
					rectF.right = i * w + w / 2 - 1;
					canvas.drawRect(rectF, fPaint);
					rectF.left = i * w + w / 2 + 1;
					rectF.right = i * w + w - 2;
					canvas.drawRect(rectF, fPaint);
				}

				// SRC_ATOP makes event bars paint only over pixels the empty slots already drew,
				// so the gaps between slots stay transparent.
				fPaint.setXfermode(aTop);

				// factor maps minutes to pixels; e.g. 1000 px over 600 minutes is about 1.667, so
				// an event at 540 (09:00) starts at (540-480)*1.667 = 100 px.
				float factor = anim.tx * ratio.x / (end - start);
				now.setTime(System.currentTimeMillis());
				float nowms = ((float) TVUtils.getMSInDay(now)) / 60000f;

				// Draw events
				int size = bdd.getSize();
				if (TVLog.logLevel >= 2)
					TVLog.i(tag, "Drawing timeline, " + size + " events");

				for (int i = 0; i < size; i++) {
					String room_name = bdd.getValue(i, "room_name");
					String name = bdd.getValue(i, "name");
					Date dStart = bdd.getDateValue(i, "start_time");
					Date dEnd = bdd.getDateValue(i, "end_time");

					// Event times are clamped to the range 0 to 1440 minutes.
					float ms = Math.max(0, ((float) TVUtils.getMSInDay(dStart)) / 60000f);
					float me = Math.min(1440f, ((float) TVUtils.getMSInDay(dEnd)) / 60000f);

					// An event is drawn when its start falls within the day and comes before its
					// end, or when its end falls within the day.
					if ((ms < me && ms >= 0 && ms < 1440f) || (me >= 0 && me < 1440)) {
						// An event that spans now is split at nowms: the part before now uses the
						// past gradient and the rest uses the future gradient.
						if (me > nowms && ms < nowms) {
							rectF.left = (ms - start) * factor;
							rectF.right = (nowms - start) * factor;
							fPaint.setShader(pastShader);
							drawOutlinedRect(canvas, fPaint, oPaint, rectF);
							rectF.left = rectF.right;
							rectF.right = (me - start) * factor;
							fPaint.setShader(futureShader);
							drawOutlinedRect(canvas, fPaint, oPaint, rectF);
						} else {
							rectF.left = (ms - start) * factor;
							rectF.right = (me - start) * factor;
							// When ms or me equals nowms exactly, neither branch sets a shader, so
							// the bar keeps whichever shader was set last.
							if (me < nowms)
								fPaint.setShader(pastShader);
							else if (ms > nowms)
								fPaint.setShader(futureShader);
							drawOutlinedRect(canvas, fPaint, oPaint, rectF);
						}

					}
				}

				// Clearing the transfer mode lets the now line draw over transparent areas as
				// well.
				fPaint.setXfermode(null);

				// Draw line for "now"
				fPaint.setColor(params.nowColor);
				fPaint.setShader(null);
				// The now bar is centred on now; e.g. width 5 with ratio.x 1 spans from nowX-2.5
				// to nowX+2.5.
				rectF.left = (nowms - start) * factor - params.nowBarWidth / 2.f * ratio.x;
				rectF.right = rectF.left + params.nowBarWidth * ratio.x;
				canvas.drawRect(rectF, fPaint);
			}
			else
			if (TVLog.logLevel >= 2) TVLog.i(tag, "Timeline can't draw, no bitmap");
		}
	}

	final void invalidateOnUI()
	{
		// Runs invalidate through BlockingOnUIRunnable with startOnUiAndWait, holding bmpSync so
		// the redraw cannot interleave with updateBitmap.
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnable.Runnable() {
			@Override
			public void run()
			{
				synchronized (bmpSync) {
					invalidate();
				}
			}
		});

		runnable.startOnUiAndWait();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Dropping the bitmap on detach makes any later updateBitmap call only log.
		setImageBitmap(null);
	}

}
