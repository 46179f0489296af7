/*
 * Shows a bitmap while keeping its own reference to it, and recycles the previously held bitmap
 * whenever a different one is set, including when the view leaves the window.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class DesPDFView extends ImageView {

	private Bitmap bmp = null;

	public DesPDFView(Context context) {
		super(context);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm == null) {
			this.setImageDrawable(null);
			this.destroyDrawingCache();
		}
		
		// Free the previously shown bitmap, unless it is the one just set
		if (bmp != null && bmp != bm) {
			bmp.recycle();
		}

		bmp = bm;
	}

	public Bitmap getImageBitmap() {
		return bmp;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing null recycles the held bitmap, so a bitmap obtained earlier from getImageBitmap
		// cannot be drawn after detachment.
		setImageBitmap(null);
	}

}
