package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * View of an animation object of a design (an animated drawable, such as a frame sequence).
 */
public class TVAnimView extends ImageView
{
	private static final String TAG = "TVAnimView";

	public TVAnimView(Context context)
	{
		super(context);
	}

	/**
	 * Stops the animation; with release, also lets its frames go.
	 */
	public void stop(boolean release)
	{
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable)
			((Animatable) drawable).stop();
		clearAnimation();
		if (release)
		{
			setImageDrawable(null);
			TVLog.i(TAG, "Animation released");
		}
	}
}
