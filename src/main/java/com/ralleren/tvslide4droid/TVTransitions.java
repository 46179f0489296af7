/*
 * Plays slide-show transitions that take the current picture view off screen, chosen by a text
 * name such as "slide,2" or "random". transitionView parses that name, maps the family to one of
 * six TransitionAction tables in the order of trFamilies, and invokes one entry, picked by index
 * or at random. Each entry calls an effect method that either builds a standard view animation
 * (fade, slide, rotate, scale) or, for a TVImageView with a mutable bitmap, repaints that bitmap
 * frame by frame from an anonymous Animation's applyTransformation. The effect methods hand
 * startAnimation to TVPrefs.mainActivity.runOnUiThread and request their final frame be kept with
 * setFillAfter(true).
 */
package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

final class TVTransitions
{

	/**
	 * Direction codes shared by slideView, rotateView and toSideView; the slide table is indexed
	 * by these values and the rotate table holds two entries per value in this order.
	 */
	final static int TVTR_MOVELEFT	= 0;
	final static int TVTR_MOVEUP	= 1;
	final static int TVTR_MOVERIGHT	= 2;
	final static int TVTR_MOVEDOWN	= 3;
	
	/**
	 * A name's index here is the case number transitionView's switch uses to pick its action
	 * table, so reordering this array requires the switch to change with it; "random" is handled
	 * separately and is not listed.
	 */
	final static String trFamilies[] = {"fade", "blinds", "slide", "rotate", "zoom", "dissolve"};
	
	final static String TAG = "TVTransitions";

	/**
	 * One playable variant of a family; implementations start an animation on myView lasting
	 * duration milliseconds and return without waiting for it to finish.
	 */
	interface TransitionAction 
	{
		public void transition(View myView, long duration);
	};
	
	
	/**
	 * Only one entry, so any variant other than 0 falls to the random pick, which lands on this
	 * entry anyway.
	 */
	private static TransitionAction[] transitionFade 	= 
	{
		new TransitionAction()
		{

			@Override
			public void transition(View myView, long duration)
			{
				fadeOutView(myView, duration);				
			}
		},
	};
	
	/**
	 * Variants 0 to 3 are the pie sweep, the growing circle, the layout-width collapse and the
	 * twenty vertical strips.
	 */
	private static TransitionAction[] transitionBlinds 	= 
	{
		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				arcView(myView, duration);				
			}
			
		},
		new TransitionAction()
		{
			@Override
			public void transition(View myView, long duration)
			{
				circleView(myView, duration);
			}
		},

		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				blindView(myView, duration);				
			}
			
		},
		
		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				blindsView(myView, duration);				
			}
			
		},
	};
	
	/**
	 * The index equals the direction code, so variant n slides toward direction n (0 left, 1 up, 2
	 * right, 3 down).
	 */
	private static TransitionAction[] transitionSlide 	= 
	{
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				slideView(myView, TVTR_MOVELEFT, duration);
			}
	    },
		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				slideView(myView, TVTR_MOVEUP, duration);
			}
	    },
		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				slideView(myView, TVTR_MOVERIGHT, duration);
			}		
	    },
		new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				slideView(myView, TVTR_MOVEDOWN, duration);	
			}
	    },
	};

	/**
	 * Variant index is 2 × direction, plus 1 for clockwise; for example variant 5 is direction 2
	 * clockwise, turning about the bottom-right corner.
	 */
	private static TransitionAction[] transitionRotate 	= 
	{
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVELEFT, false, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVELEFT, true, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVEUP, false, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVEUP, true, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVERIGHT, false, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVERIGHT, true, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVEDOWN, false, duration);
			}
	    },
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				rotateView(myView, TVTR_MOVEDOWN, true, duration);
			}
	    },
	};

	/**
	 * Variants 0 to 2 shrink to nothing and 3 to 5 grow to five times; within each trio the scaled
	 * axes are both, vertical only, then horizontal only, about the view centre, while fading out.
	 */
	private static TransitionAction[] transitionZoom 	= 
	{
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				shrinkView(myView, true, true, duration);
			}
	    }, 
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				shrinkView(myView, false, true, duration);
			}
	    }, 
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				shrinkView(myView, true, false, duration);
			}
	    }, 
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				stretchView(myView, true, true, duration);
			}
	    }, 
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				stretchView(myView, false, true, duration);
			}
	    }, 
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				stretchView(myView, true, false, duration);
			}
	    }, 
	
	};
	
	private static TransitionAction[] transitionDissolve =
	{
	    new TransitionAction()
	    {
			@Override
			public void transition(View myView, long duration)
			{
				dissolveView(myView, duration);				
			}
			
		},
		
	};
	
	public static void transitionView(String trName, int trVariant, long duration)
	{
		
	}
	
	/**
	 * Parses trFullName as family[,variant] and runs one action. A missing, empty, unparsable or
	 * out-of-range variant leaves trVariant at -1 or fails the bounds check, so a random variant
	 * of the family is used; an unknown family name does nothing, as does a null view. Example:
	 * "rotate,5" runs rotateView right and clockwise, while "random,3" picks any family and uses
	 * variant 3 only if that family has at least four entries.
	 */
	@SuppressWarnings("incomplete-switch")
	public static void transitionView(View myView, String trFullName, long duration)
	{
		Random	myRandom		= new Random();
		
		String	trName			= trFullName;
		int		trVariant		= -1;
		int		trFamilyNo;
		
		int varPos = trFullName.indexOf(",");
		
		if (varPos >= 0)
		{
			trName		= trFullName.substring(0, varPos);
			
			// A trailing comma, as in "slide,", skips parsing and keeps variant -1; this if guards
			// the whole try statement below.
			if (varPos < trFullName.length() - 1)
				
			try
			{
				// A parse failure such as "fade,x" is swallowed and leaves trVariant at -1.
				trVariant	= Integer.parseInt(trFullName.substring(varPos + 1));
			}
			
			catch (Exception ex)
			{}
		}		
		
		if (myView != null)
		{
			if (trName.equals("random"))
			{
				// "random" draws the family uniformly from all six names.
				trFamilyNo = myRandom.nextInt(trFamilies.length);
			}
			
			else
			{
				// When no name matches, the loop ends with trFamilyNo equal to the array length,
				// which the check below treats as nothing to play.
				for (trFamilyNo = 0; trFamilyNo < trFamilies.length; trFamilyNo++)
				{
					if (trName.equals(trFamilies[trFamilyNo]))
						break;
				}
			}

			if (trFamilyNo < trFamilies.length)
			{
				// Each case uses the requested variant when it indexes that family's table and
				// otherwise picks one uniformly.
				switch (trFamilyNo)
				{
					case 0:
						if ((trVariant >= 0) && (trVariant < transitionFade.length))
							transitionFade[trVariant].transition(myView, duration);							
						
						else
							transitionFade[myRandom.nextInt(transitionFade.length)].transition(myView, duration);
						
						break;
							
					case 1:
						if ((trVariant >= 0) && (trVariant < transitionBlinds.length))
							transitionBlinds[trVariant].transition(myView, duration);							
						
						else
							transitionBlinds[myRandom.nextInt(transitionBlinds.length)].transition(myView, duration);
						
						break;
						
					case 2:
						if ((trVariant >= 0) && (trVariant < transitionSlide.length))
							transitionSlide[trVariant].transition(myView, duration);							
						
						else
							transitionSlide[myRandom.nextInt(transitionSlide.length)].transition(myView, duration);
						
						break;

					case 3:
						if ((trVariant >= 0) && (trVariant < transitionRotate.length))
							transitionRotate[trVariant].transition(myView, duration);							
						
						else
							transitionRotate[myRandom.nextInt(transitionRotate.length)].transition(myView, duration);
						
						break;

					case 4:
						if ((trVariant >= 0) && (trVariant < transitionZoom.length))
							transitionZoom[trVariant].transition(myView, duration);							
						
						else
							transitionZoom[myRandom.nextInt(transitionZoom.length)].transition(myView, duration);
						
						break;
	
					case 5:
						if ((trVariant >= 0) && (trVariant < transitionDissolve.length))
							transitionDissolve[trVariant].transition(myView, duration);							
						
						else
							transitionDissolve[myRandom.nextInt(transitionDissolve.length)].transition(myView, duration);
						
						break;
	
				}							
			}
		}			
	}	
	
	/**
	 * Calls startAnimation directly, unlike the wrappers below that go through runOnUiThread;
	 * alpha 0 is transparent and 1 opaque, and fillAfter keeps the final alpha once the animation
	 * ends.
	 */
	public static void startFade(final View myView, float alphaStart, float alphaEnd, final long duration)
	{
	    AlphaAnimation myAnimation	= new AlphaAnimation(alphaStart, alphaEnd);
	    
	    myAnimation.setDuration(duration);
	    myAnimation.setFillAfter(true);
	    
	    myView.startAnimation(myAnimation);
	}
		
	public static void fadeOutView(final View myView, final long duration)
	{
		if (myView != null)
		{			
			// runOnUiThread runs the start at once when already on the UI thread and posts it
			// otherwise, so a fade can be triggered from a worker thread; a null view is ignored.
			TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { startFade(myView, 1, 0, duration); } });
		}
	}
	
	public static void fadeInView(final View myView, final long duration)
	{
		if (myView != null)
		{
			// Same as fadeOutView but from transparent to opaque.
			TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { startFade(myView, 0, 1, duration); } });
		}
	}
	
	
	/**
	 * Scales myBitmap into a new ARGB_8888 bitmap of dstWidth × dstHeight using myPaint, and with
	 * invertMask moves each pixel's level into its alpha. Returns null for a null source, which is
	 * how a failed decode in loadMask reaches the caller.
	 */
	private static Bitmap convertToAlphaMask(Bitmap myBitmap, int dstWidth, int dstHeight, Paint myPaint, boolean invertMask) 
	{
		if (myBitmap != null)
		{	
			Bitmap myMask = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
			Canvas tmpCanvas = new Canvas(myMask);			
		    // A null source rectangle draws the whole bitmap stretched to the destination, so a
		    // mask image of any size fits the view.
		    tmpCanvas.drawBitmap(myBitmap, null, new Rect(0, 0, dstWidth - 1, dstHeight - 1), myPaint);
		    
		    if (invertMask)
		    { 	    	
		    	int[] convertedColors = new int[dstWidth * dstHeight];
			    myMask.getPixels(convertedColors, 0, dstWidth, 0, 0, dstWidth, dstHeight);
		    
			    // bitmap is ARGB_8888
			    for (int i = 0; i < convertedColors.length; i++) 
			    {
			    	// Shifting left by 8 moves red into the alpha byte, and OR-ing the low 24 bits
			    	// back keeps the colour; a gray pixel 0xFF808080 becomes 0x80808080, while in
			    	// coloured pixels neighbouring channels get OR-ed together.
			    	convertedColors[i] = (convertedColors[i] << 8) | (convertedColors[i] & 0xFFFFFF);
			    }	      
			    
			    myMask.setPixels(convertedColors, 0, dstWidth, 0, 0, dstWidth, dstHeight);
		    }
		    
		    return myMask;
		}
		
	    return null;
	}
	
	
	/**
	 * Decodes the image file at full resolution without density scaling and converts it;
	 * BitmapFactory returns null for a file it cannot decode, and that null is passed on.
	 */
	private static Bitmap loadMask(final String myMaskName, int dstWidth, int dstHeight, Paint myPaint, boolean invertMask)
	{
		TVLog.i(TAG, "Loading mask " + myMaskName);
		
		BitmapFactory.Options myOptions = new BitmapFactory.Options();	
		myOptions.inSampleSize = 1;
	    myOptions.inJustDecodeBounds = false;
	    myOptions.inPreferQualityOverSpeed = true;
	    myOptions.inDither = false;
	    myOptions.inScaled = false;
 
	 	Bitmap myBitmap = BitmapFactory.decodeFile(myMaskName, myOptions);
	 	
		// Adjust to the final size and convert to an alpha mask PorterDuff style
		return convertToAlphaMask(myBitmap, dstWidth, dstHeight, myPaint, invertMask);
	}
	
	// The idea is to create a sequence by using a black and white image (eg. some clouds, etc...)
	// Light means bright in the original image applied to the alpha channel of the image to fade
    public static void smoothAlphaMaskView(final View myV, final long duration)
    {
	    // Only a TVImageView whose bitmap is mutable can be faded this way, because every frame
	    // redraws into that bitmap; other views, immutable bitmaps or a missing mask start no
	    // animation.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{
	    		// myOldBitmap supplies the picture's colours, drawn back through SRC_IN each frame
	    		// after the bitmap has been overwritten with mask values.
	    		Bitmap	myOldBitmap	= Bitmap.createBitmap(myBitmap);	    		
	    		Canvas myCanvas	 	= new Canvas(myBitmap);
	    		Paint myPaint		= new Paint();
	    		
	    		myPaint.setStyle(Paint.Style.FILL);	    		
	    	    myPaint.setDither(false);
	    	    // The same paint is passed to loadMask, so filtering smooths the mask while it is
	    	    // scaled.
	    	    myPaint.setFilterBitmap(true);

	    		// The mask is scaled to the view's current size, so the view needs a non-zero
	    		// laid-out width and height, since createBitmap rejects zero dimensions.
	    		final Bitmap	myMask 	= loadMask(TVUtils.getRandomFileName(TVUtils.getStorageDirectory() + "/tvslide/masks"), myV.getWidth(), myV.getHeight(), myPaint, true);
		    	
	    		if (myMask != null)
		    	{
		    		// ADD sums the mask onto a uniform level, SRC replaces pixels with the mask,
		    		// and SRC_IN draws the old picture using only the alpha already in the bitmap.
		    		final PorterDuffXfermode myAdd 			= new PorterDuffXfermode(PorterDuff.Mode.ADD);
		    		final PorterDuffXfermode mySet 			= new PorterDuffXfermode(PorterDuff.Mode.SRC);
		    		final PorterDuffXfermode myKeepAlpha 	= new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		    		final Paint myFinalPaint	= myPaint;
		    		
		    		Animation myAnimation = new Animation() 
		    		{
						@Override
						protected void applyTransformation(float percent, Transformation transformation) 
						{
							// On the last frame (percent exactly 1) the view is hidden instead of
							// drawn, leaving whatever lies beneath visible; the other bitmap
							// effects below end the same way.
							if (percent == 1)
							{
								myTV.setVisibility(View.GONE);
							}
							
							else
							{
								int effectPercent;
								
								// effectPercent runs from 511 at the start down to 0 at the end;
								// percent 0.25 gives (int)(383.25 + 0.5) = 383.
								effectPercent = (int)((511.0f - percent * 511.0f) + .5);
								
								// In the first half the bitmap is reset to a uniform level of
								// effectPercent − 256 and the mask is added on top, clipped at
								// 255: at 383 every pixel gets at least 127 alpha, and pixels with
								// mask alpha 128 or more stay fully opaque.
								if (effectPercent > 0xff)
								{
									myCanvas.drawColor(Color.argb(effectPercent - 0x100, effectPercent - 0x100, effectPercent - 0x100, effectPercent - 0x100), PorterDuff.Mode.SRC);
									myFinalPaint.setXfermode(myAdd);
								}
								
								else 
									myFinalPaint.setXfermode(mySet);
								
								myCanvas.drawBitmap(myMask, 0, 0, myFinalPaint);
								
								// In the second half the copied mask alpha is scaled by
								// effectPercent/255, reaching 0 at the end, so dark mask areas
								// vanish first and bright ones last.
								if (effectPercent < 0x100)
									myCanvas.drawColor(Color.argb(effectPercent, effectPercent, effectPercent, effectPercent), PorterDuff.Mode.MULTIPLY);
								
								// SRC_IN keeps the alpha just built and takes the colours from the
								// old picture, so the view shows the picture faded through the
								// mask pattern.
								myFinalPaint.setXfermode(myKeepAlpha);	
								myCanvas.drawBitmap(myOldBitmap, 0, 0, myFinalPaint);							
								
								myTV.invalidate();
							}
						}
		    			
						@Override
						public void initialize(int width, int height, int parentWidth, int parentHeight) 
						{
							super.initialize(width, height, parentWidth, parentHeight);							
						}
		
						// Reporting true tells the framework the animation may affect the view's
						// bounds.
						@Override
						public boolean willChangeBounds() 
						{
							return true;
						}
		    		};
		    		
		    	    myAnimation.setDuration(duration);
		    	    myAnimation.setFillAfter(true);
		    	    
		    	    TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
		    	}
	    	}	    	
	    }    	
    }
    
    
    // The idea is to fade to black quickly and then fade the new image in
    public static void fadeToBlackView(final View myV, final long duration)
    {
	    // Dims the TVImageView's mutable bitmap in place, then turns it from opaque black to
	    // transparent so whatever lies beneath shows through; other views or immutable bitmaps
	    // start nothing.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;	
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{	    		
		    	final Canvas myCanvas	 	= new Canvas(myBitmap);
		
		    	Animation myAnimation = new Animation() 
		    	{			    	    
		    	    // Holds effectPercent from the last dimming frame, so each MULTIPLY applies
		    	    // only the step since then.
		    	    private int previousOff = 0;
		    	    
		    	    @Override
					protected void applyTransformation(float percent, Transformation transformation) 
					{
						if (percent == 1)
							myTV.setVisibility(View.GONE);
						
						else
						{
							int effectPercent;
							
							// effectPercent runs 0 to 531: roughly the first 48% of the time dims
							// (0 to 255) and the rest clears (256 to 531).
							effectPercent = (int) (531.0f * percent + .5);
							
							// From 256 on, the bitmap is replaced with black of alpha min(255, 531
							// − effectPercent): opaque up to 276, alpha 131 at 400, and
							// transparent at 531.
							if (effectPercent < 0x100)
							{
								// Each frame multiplies every channel by (255 − step)/255, where
								// step is the change since the last frame; going from 40 to 50
								// multiplies by 245/255, and the factors compound to dim the
								// picture progressively.
								myCanvas.drawColor(Color.argb(0xFF, 0xFF - (effectPercent - previousOff), 0xFF - (effectPercent - previousOff), 0xFF - (effectPercent - previousOff)), PorterDuff.Mode.MULTIPLY);
								previousOff = effectPercent;
							}
							
							else
								myCanvas.drawColor(Color.argb(Math.min(0xff, 0x213 - effectPercent), 0, 0, 0), PorterDuff.Mode.SRC);
							
							myTV.invalidate();
						}				
					}
			
					@Override
					public void initialize(int width, int height, int parentWidth, int parentHeight) 
					{
						super.initialize(width, height, parentWidth, parentHeight);
						
						// Reset so a restarted animation starts its step arithmetic from zero.
						previousOff = 0;
					}
			
					@Override
					public boolean willChangeBounds() 
					{
						return true;
					}
		    	};   	    
		    			    	    
		    	myAnimation.setDuration(duration);
		    	myAnimation.setFillAfter(true);
		    		
		    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
	    	}
	    }
    }
    
    // The idea is to reveal the new image by revealing random pixel blocks
    public static void dissolveView(final View myV, final long duration)
    {
	    // Erases the TVImageView's mutable bitmap block by block in random order on a 128 × 72
	    // grid, showing what lies beneath; other views and immutable bitmaps are left alone.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{
	    		// The bitmap must carry alpha for CLEAR-erased pixels to become see-through.
	    		myBitmap.setHasAlpha(true);
	    		final Canvas myCanvas	= new Canvas(myBitmap);
		    	final Paint myEraser 	= new Paint();
		    	
		    	myEraser.setAntiAlias(true);
		    	myEraser.setARGB(0, 0, 0, 0);
		    	// CLEAR sets covered pixels to transparent whatever the paint colour; the arc,
		    	// circle and strip effects use the same eraser.
		    	myEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    	myEraser.setStyle(Paint.Style.FILL);
	
		    	final int IMG_WIDTH 	= myBitmap.getWidth();
		    	final int IMG_HEIGHT 	= myBitmap.getHeight();
		    	final int BLOCKS_WIDTH 	= 128;
		    	final int BLOCKS_HEIGHT	= 72;
		    	// Rounding up makes the grid cover the whole bitmap: 1000 × 600 gives 8 × 9 blocks
		    	// spanning 1024 × 648, and the part past the edge is clipped by the canvas.
		    	final int blockWidth 	= (int) Math.ceil((float)IMG_WIDTH / BLOCKS_WIDTH);
		    	final int blockHeight	= (int) Math.ceil((float)IMG_HEIGHT / BLOCKS_HEIGHT);
		    	
		    	TVLog.i(TAG, "Bitmap " + IMG_WIDTH + "x" + IMG_HEIGHT + " format " + myBitmap.getConfig().toString() + " chunk size " + blockWidth + "x" + blockHeight);
		    	
		    	// Marks erased blocks column by column: index = column × 72 + row.
		    	boolean[]	erasedBlocks	= new boolean[BLOCKS_WIDTH * BLOCKS_HEIGHT];
		    	
		    	for (int i = 0; i < erasedBlocks.length; i++)
		    		erasedBlocks[i] = false;
		    	
		    	Animation myAnimation = new Animation()
		    	{
		    		final Random	myRnd 		= new Random();
		    		int 			previousOff	= 0;
	
					@Override
					protected void applyTransformation(float percent, Transformation transformation) 
					{
						if (percent == 1)
						{
							myTV.setVisibility(View.GONE);
						}
						
						else
						{						
							// Target count of erased blocks for this frame, out of 9216; percent
							// 0.5 gives 4608.
							int effectSize		= (int) (BLOCKS_WIDTH * BLOCKS_HEIGHT * percent + .5);
	
							// The inclusive range erases effectSize − previousOff + 1 blocks, so
							// moving from 4500 to 4608 erases 109.
							for (int i = previousOff; i <= effectSize; i++)
							{
								int blockToErase 	= myRnd.nextInt(erasedBlocks.length);
								int firstTested		= blockToErase;
								
								// A taken block is replaced by the next free index, wrapping to 0;
								// once every block is marked the probe makes a full lap, stops
								// where it began, and that block is simply cleared again.
								while (erasedBlocks[blockToErase])
								{				
									if (++blockToErase >= erasedBlocks.length)
										blockToErase = 0;
									
									if (blockToErase == firstTested)
										break;
								}
								
								erasedBlocks[blockToErase] = true;
								
								// Index 200 is column 2, row 56, which with 15-pixel blocks is the
								// square from (30, 840) to (45, 855).
								int blockX = blockToErase / BLOCKS_HEIGHT;
								int blockY = blockToErase - (BLOCKS_HEIGHT * blockX);			
								
								myCanvas.drawRect(blockX * blockWidth, blockY * blockHeight, blockX * blockWidth + blockWidth, blockY * blockHeight + blockHeight, myEraser);
							}
	
							previousOff = effectSize;
							myTV.invalidate();
						}
					}
	
					@Override
					public void initialize(int width, int height, int parentWidth, int parentHeight) 
					{
						super.initialize(width, height, parentWidth, parentHeight);
						
						previousOff = 0;
					}
	
					@Override
					public boolean willChangeBounds() 
					{
						return true;
					}
		    	};
		    	    	
		    	myAnimation.setDuration(duration);
		    	myAnimation.setFillAfter(true);
		    
		    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
	    	}	    	
	    }
    }
        
    // The idea is to reveal the new image by revealing a pie shaped slice
    public static void arcView(final View myV, final long duration)
    {
	    // Erases a pie wedge that sweeps once around the bitmap centre, starting at the 3 o'clock
	    // position and turning clockwise, as Canvas.drawArc measures angles.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{
	    		final Canvas myCanvas	= new Canvas(myBitmap);
		    	final Paint myEraser 	= new Paint();
		    	
		    	myBitmap.setHasAlpha(true);
		    	
		    	myEraser.setAntiAlias(true);
		    	myEraser.setARGB(0, 0, 0, 0);
		    	myEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    	myEraser.setStyle(Paint.Style.FILL);
	
		    	final int 		IMG_WIDTH 	= myBitmap.getWidth();
		    	final int 		IMG_HEIGHT 	= myBitmap.getHeight();
		    	
		    	// Half the diagonal, so the circle bounding the wedge reaches every corner; 1920 ×
		    	// 1080 gives sqrt(960² + 540²) ≈ 1101.
		    	int radius = (int)Math.sqrt((Math.pow(IMG_WIDTH / 2, 2) + Math.pow(IMG_HEIGHT / 2, 2)));
		    			    			    	
		    	final RectF		myRect	= new RectF(IMG_WIDTH / 2 - radius, IMG_HEIGHT / 2 - radius, IMG_WIDTH / 2 + radius, IMG_HEIGHT / 2 + radius);
		    	
		    	Animation 		myAnimation = new Animation()
		    	{
		    		int previousOff	= 0;
		    		
					@Override
					protected void applyTransformation(float percent, Transformation transformation) 
					{
						if (percent == 1)
							myTV.setVisibility(View.GONE);
						
						else
						{						
							int effectSize		= (int) (360 * percent);
	
							// Each frame draws only the wedge from previousOff to the current
							// angle; at percent 0.5 the sweep ends at 180°.
							myCanvas.drawArc(myRect, previousOff, effectSize - previousOff, true, myEraser);
	
							// Starting the next wedge 5° back makes successive wedges overlap,
							// leaving no gap along their shared edge.
							previousOff = effectSize - 5;
							myTV.invalidate();
						}
					}
	
					@Override
					public void initialize(int width, int height, int parentWidth, int parentHeight) 
					{
						super.initialize(width, height, parentWidth, parentHeight);
						
						previousOff = 0;
					}
	
					@Override
					public boolean willChangeBounds() 
					{
						return true;
					}
		    	};
		    	    	
		    	myAnimation.setDuration(duration);
		    	myAnimation.setFillAfter(true);
		    
		    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
	    	}
	    }
    }

    // The idea is to reveal the new image by erasing a growing circle from the center
    public static void circleView(final View myV, final long duration)
    {
	    // Erases a circle centred on the bitmap whose radius grows linearly with progress.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{
	    		final Canvas myCanvas	= new Canvas(myBitmap);
		    	final Paint myEraser 	= new Paint();
		    	
		    	myBitmap.setHasAlpha(true);
		    	
		    	myEraser.setAntiAlias(true);
		    	myEraser.setARGB(0, 0, 0, 0);
		    	myEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    	myEraser.setStyle(Paint.Style.FILL);
	
		    	final int 		IMG_WIDTH 	= myBitmap.getWidth();
		    	final int 		IMG_HEIGHT 	= myBitmap.getHeight();
		    	
		    	// FULL_RADIUS is the whole diagonal, twice the centre-to-corner distance, so for
		    	// 1920 × 1080 (about 2202) the circle reaches the corners at about percent 0.5.
		    	final int		FULL_RADIUS	= (int)Math.sqrt((Math.pow(IMG_WIDTH, 2) + Math.pow(IMG_HEIGHT, 2)));
		    	
		    	Animation		myAnimation = new Animation()
		    	{
		    		
					@Override
					protected void applyTransformation(float percent, Transformation transformation) 
					{
						if (percent == 1)
							myTV.setVisibility(View.GONE);
						
						else
						{						
							int effectRadius		= (int) (FULL_RADIUS * percent);
	
							// Redrawing the whole circle each frame needs no previous state,
							// because erasing cleared pixels again leaves them clear.
							myCanvas.drawCircle(IMG_WIDTH / 2, IMG_HEIGHT / 2, effectRadius, myEraser);

							myTV.invalidate();
						}
					}
	
					@Override
					public boolean willChangeBounds() 
					{
						return true;
					}
		    	};
		    	    	
		    	myAnimation.setDuration(duration);
		    	myAnimation.setFillAfter(true);
		    
		    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
	    	}
	    }
    }

    // The idea is to reveal the new image by erasing widening vertical strips
    public static void blindsView(final View myV, final long duration)
    {
	    // Splits the bitmap into 20 vertical strips and erases each strip from its left edge by
	    // the same growing width.
	    if (myV instanceof TVImageView)
	    {
	    	final TVImageView myTV = (TVImageView) myV;
	    	Bitmap myBitmap = myTV.getBitmap();
	    	if ((myBitmap != null) && (myBitmap.isMutable()))
	    	{
	    		final Canvas myCanvas	= new Canvas(myBitmap);
		    	final Paint myEraser 	= new Paint();
		    	
		    	myBitmap.setHasAlpha(true);
		    	
		    	myEraser.setAntiAlias(true);
		    	myEraser.setARGB(0, 0, 0, 0);
		    	myEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    	myEraser.setStyle(Paint.Style.FILL);
	
		    	final int 		IMG_WIDTH 	= myBitmap.getWidth();
		    	final int 		IMG_HEIGHT 	= myBitmap.getHeight();
		    	final int		NBBLINDS	= 20;
		    	// With 1920 pixels BWIDTH is 96, and at percent 0.5 each strip loses its left 48
		    	// pixels.
		    	final int		BWIDTH		= IMG_WIDTH / NBBLINDS;
		    			    	
		    	Animation		myAnimation = new Animation()
		    	{
		    		
					@Override
					protected void applyTransformation(float percent, Transformation transformation) 
					{
						if (percent == 1)
							myTV.setVisibility(View.GONE);
						
						else
						{						
							int effectOff		= (int) (BWIDTH * percent);

							for (int i = 0; i < NBBLINDS; i++)							
								myCanvas.drawRect(BWIDTH * i, 0, BWIDTH * i + effectOff, IMG_HEIGHT, myEraser);							
	
							myTV.invalidate();
						}
					}
	
					@Override
					public boolean willChangeBounds() 
					{
						return true;
					}
		    	};
		    	    	
		    	myAnimation.setDuration(duration);
		    	myAnimation.setFillAfter(true);
		    
		    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
	    	}
	    }
    }

    /**
     * Narrows the view itself by shrinking its layout width each frame and requesting layout, so
     * it works on any non-null view rather than on a bitmap. IMG_WIDTH is read when called, so a
     * width of 1000 becomes 750 at percent 0.25; the layout width stays where the animation leaves
     * it and the view is hidden on the last frame.
     */
    public static void blindView(final View myV, final long duration)
    {
	    final int 		IMG_WIDTH 	= myV.getWidth();
	    	
    	Animation		myAnimation = new Animation()
    	{    		
			@Override
			protected void applyTransformation(float percent, Transformation transformation) 
			{
				if (percent == 1)
				{
					myV.setVisibility(View.GONE);
				}
				
				else
				{	
					ViewGroup.LayoutParams	myParams	= myV.getLayoutParams();
					
					myParams.width = IMG_WIDTH - (int)(IMG_WIDTH * percent);
					myV.requestLayout();
				}
			}
	
			@Override
			public boolean willChangeBounds() 
			{
				return true;
			}
    	};
    	    	
    	myAnimation.setDuration(duration);
    	myAnimation.setFillAfter(true);
    
    	TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myV.startAnimation(myAnimation); } });
    }
    
	/**
	 * Translates the view by its own width or height so it ends fully outside its original place;
	 * TVTR_MOVELEFT and any other code not listed move it left. Sizes are read when called, so a
	 * view that is not yet laid out (size 0) does not move.
	 */
	public static void slideView(final View myView, int direction, long duration)
	{
		TranslateAnimation myAnimation;
		
		switch (direction)
		{
			case TVTR_MOVEUP:
				myAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, -myView.getHeight());
				break;
								
			case TVTR_MOVERIGHT:
				myAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, myView.getWidth(), TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
				break;
								
			case TVTR_MOVEDOWN:
				myAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, myView.getHeight());
				break;
						
			default:
				myAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, -myView.getWidth(), TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
				break;
		}
									
		myAnimation.setDuration(duration);
		myAnimation.setFillAfter(true);	
		
		final TranslateAnimation myFinalAnimation = myAnimation;
		
		TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myView.startAnimation(myFinalAnimation); } });
	}

	/**
	 * Scales the chosen axes to 0 about the view centre while fading from opaque to transparent;
	 * an axis passed false keeps scale 1, so shrinkView(v, false, true, d) squashes vertically
	 * only.
	 */
	public static void shrinkView(View myView, boolean zoomCenterX, boolean zoomCenterY, long duration)
	{
	    // Passing true makes the children share the set's interpolator.
	    AnimationSet 	myAnimation	= new AnimationSet(true);
	    
	    ScaleAnimation	myScale 	= new ScaleAnimation(1, zoomCenterX ? 0.0f : 1.0f, 1, zoomCenterY ? 0.0f : 1.0f, Animation.ABSOLUTE, myView.getWidth() / 2.0f, Animation.ABSOLUTE, myView.getHeight() / 2.0f);

	    myScale.setDuration(duration);		
	    myScale.setFillAfter(true);
	    
	    myAnimation.addAnimation(myScale);
	    
	    AlphaAnimation	myAlpha		= new AlphaAnimation(1, 0);
	    
	    myAlpha.setFillAfter(true);
	    myAnimation.addAnimation(myAlpha);
	    
	    // Setting the duration on the set applies it to each child, including the alpha animation
	    // that has none of its own.
	    myAnimation.setDuration(duration);

	    final View 				myFinalView			= myView;
	    final AnimationSet 		myFinalAnimation 	= myAnimation;
	    
	    TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myFinalView.startAnimation(myFinalAnimation); } });
	}

	/**
	 * Same as shrinkView, except the chosen axes grow to five times their size while fading out.
	 */
	public static void stretchView(View myView, boolean zoomCenterX, boolean zoomCenterY, long duration)
	{
	    AnimationSet 	myAnimation	= new AnimationSet(true);
	    
	    ScaleAnimation	myScale 	= new ScaleAnimation(1, zoomCenterX ? 5.0f : 1.0f, 1, zoomCenterY ? 5.0f : 1.0f, Animation.ABSOLUTE, myView.getWidth() / 2.0f, Animation.ABSOLUTE, myView.getHeight() / 2.0f);

	    myScale.setFillAfter(true);
	    myAnimation.addAnimation(myScale);
	    
	    AlphaAnimation	myAlpha		= new AlphaAnimation(1, 0);
	    
	    myAlpha.setFillAfter(true);
	    myAnimation.addAnimation(myAlpha);
	    
	    myAnimation.setDuration(duration);

	    final View 				myFinalView			= myView;
	    final AnimationSet 		myFinalAnimation 	= myAnimation;
	    
	    TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myFinalView.startAnimation(myFinalAnimation); } });
	}

	/**
	 * Spins the view one full turn about its centre while scaling the chosen axes: with fade they
	 * grow to 5× and the view fades out, without fade they shrink to 0 and opacity is unchanged.
	 * Pivots are relative to the view, so they do not depend on its size at call time.
	 */
	public static void stretchRotateView(View myView, boolean zoomCenterX, boolean zoomCenterY, boolean fade, long duration)
	{
	    AnimationSet 	myAnimation	= new AnimationSet(true);
	    
	    ScaleAnimation	myScale 	= new ScaleAnimation(1, zoomCenterX ? (fade ? 5.0f : 0.0f) : 1.0f, 1, zoomCenterY ? (fade ? 5.0f : 0.0f) : 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

	    myScale.setFillAfter(true);
	    myAnimation.addAnimation(myScale);
	    
	    RotateAnimation myRotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		myRotate.setFillAfter(true);
		myAnimation.addAnimation(myRotate);
	    
		if (fade)
		{
		    AlphaAnimation	myAlpha		= new AlphaAnimation(1, 0);
		    
		    myAlpha.setFillAfter(true);
		    myAnimation.addAnimation(myAlpha);
		}
	    
	    myAnimation.setDuration(duration);

	    final View 				myFinalView			= myView;
	    final AnimationSet 		myFinalAnimation 	= myAnimation;
	    
	    TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myFinalView.startAnimation(myFinalAnimation); } });
	}

	/**
	 * Shrinks the view to nothing toward its top-left corner while turning it 90° about that same
	 * corner.
	 */
	public static void pageTurnView(View myView, long duration)
	{
	    AnimationSet 	myAnimation	= new AnimationSet(true);
	    
	    ScaleAnimation	myScale 	= new ScaleAnimation(1, 0.0f, 1, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f);

	    myScale.setFillAfter(true);
	    myAnimation.addAnimation(myScale);
	    
	    RotateAnimation myRotate = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.0f);
		myRotate.setFillAfter(true);
		myAnimation.addAnimation(myRotate);
	    
	    myAnimation.setDuration(duration);

	    final View 				myFinalView			= myView;
	    final AnimationSet 		myFinalAnimation 	= myAnimation;
	    
	    TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myFinalView.startAnimation(myFinalAnimation); } });
	}

	/**
	 * Turns the view 90° about a corner chosen by direction: left and any unlisted code use the
	 * top-left (0, 0), up the top-right, right the bottom-right, down the bottom-left. Positive
	 * degrees turn clockwise on screen, and corner coordinates come from the size at call time.
	 */
	public static void rotateView(final View myView, int direction, boolean clockwise, long duration)
	{		
		RotateAnimation	myRotate;
		float			rotateX = 0.0f, rotateY = 0.0f;
		
		switch (direction)
		{
			case TVTR_MOVERIGHT:
				rotateX = myView.getWidth();
				rotateY = myView.getHeight();
				break;
				
			case TVTR_MOVEDOWN:
				rotateY = myView.getHeight();
				break;
				
			case TVTR_MOVEUP:
				rotateX = myView.getWidth();
				break;
				
		}
		
		myRotate = new RotateAnimation(0, clockwise ? 90.0f : -90.0f, rotateX, rotateY);

		myRotate.setDuration(duration);
		myRotate.setFillAfter(true);

		final RotateAnimation myTransform = myRotate;
		
		TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myView.startAnimation(myTransform); } });
	}
			
	// Change the scale to go from/to the side
	public static void toSideView(View myView, int direction, long duration)
	{
		// Collapses one axis to 0 against an edge: up pins the top edge, down the bottom, right
		// the right edge, and left or any other code the left edge; the other axis stays at 1 and
		// pivots use the size at call time.
		ScaleAnimation	myScale;

		
		switch (direction)
		{
			case TVTR_MOVEUP:
				myScale = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.ABSOLUTE, myView.getWidth() / 2.0f, ScaleAnimation.ABSOLUTE, 0.0f);
				break;
								
			case TVTR_MOVERIGHT:
				myScale = new ScaleAnimation(1, 0, 1, 1, ScaleAnimation.ABSOLUTE, myView.getWidth(), ScaleAnimation.ABSOLUTE, myView.getHeight() / 2.0f);
				break;
								
			case TVTR_MOVEDOWN:
				myScale = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.ABSOLUTE, myView.getWidth() / 2.0f, ScaleAnimation.ABSOLUTE, myView.getHeight());
				break;
						
			default:
				myScale = new ScaleAnimation(1, 0, 1, 1, ScaleAnimation.ABSOLUTE, 0.0f, ScaleAnimation.ABSOLUTE, myView.getHeight() / 2.0f);
				break;
		}
									
		myScale.setDuration(duration);
		myScale.setFillAfter(true);	
		
		final ScaleAnimation myFinalScale = myScale;
		
		TVPrefs.mainActivity.runOnUiThread(new Runnable() { public void run() { myView.startAnimation(myFinalScale); } });
	}
	
}
