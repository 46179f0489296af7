/*
 * Displays a still image as a playlist element, optionally joining extra images side by side into
 * one bitmap. addAdditionalImages records the extra sources, downloadFiles fetches them next to
 * the main file, and isFileProtected keeps their local names matched. prepareView loads and merges
 * everything into bm, and createView builds the image view with the chosen scale type. startView
 * hands bm to the view on the UI thread, then marks the first page ready. removeView drops both
 * references.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

public class ELImage extends ELBase {
	
	private static final String TAG = "ELImage";

	private Bitmap bm=null;

	private boolean keepRatio=false;
	private int backgroundColor=0;
	
	private static class ImageFile
	{

		ImageFile()
		{
		}
		
		String name;
		String fileName;
	}; 
	
	/**
	 * Starts empty, so the loops in downloadFiles, isFileProtected and prepareView do nothing
	 * until addAdditionalImages is called.
	 */
	private ImageFile[] additionalImages=new ImageFile[0];
	
	/**
	 * Reported by isFirstPageReady; cleared in createView and set only at the end of startView.
	 */
	private boolean isReady=false;
	
	public void addAdditionalImages(String names[])
	{
		// The first entry is the element itself, the others are additional images.
		TVLog.i(TAG,"Adding "+(names.length-1)+" additional images");
		// One entry fewer than names, so a names array of length 3 gives two additional images;
		// names must hold at least the element's own entry.
		additionalImages=new ImageFile[names.length-1];
		
		for (int i=1;i<names.length;i++)
		{
			additionalImages[i-1]=new ImageFile();
			TVLog.i(TAG,"Parsing name "+i);
			additionalImages[i-1].name=TVStringParser.staticParseString(names[i],0,0,0,null);

			TVLog.i(TAG,"Parsing file name "+i);
			// Set the filename.
			additionalImages[i-1].fileName=TVUtils.fixAndroidFilename(additionalImages[i-1].name,true).toLowerCase();

			TVLog.i(TAG,"Image "+additionalImages[i-1].name+" file "+localRoot+additionalImages[i-1].fileName);
		}
	}
	
	ELImage(String parent_dir, String name, long duration, String MD5)
	{
		super(parent_dir,name,true);
		this.duration=duration;
		// A zero duration falls back to 10000.
		if (this.duration==0)
		{
			this.duration=10000;
		}
		this.MD5=MD5;
	}

	@Override
	public int downloadFiles(String downloadRoot,boolean currentSection)
	{
		TVLog.i(TAG,"Downloading additional images");
		// Each extra download's return value is added to the base result, so a nonzero total means
		// at least one call returned nonzero.
		int result= super.downloadFiles(downloadRoot,currentSection);

		for (int i=0;i<additionalImages.length;i++)
		{
			ImageFile imageFile=additionalImages[i];
			TVLog.i(TAG,"Downloading additional image "+name+" to "+localRoot+fileName);
			// Each extra image is saved under its local name plus a .tmp suffix.
			result+=TVUtils.downloadFile(localRoot+imageFile.fileName+".tmp",imageFile.name,null,false);
		}

		return result;
	}

	@Override
	public boolean isFileProtected(String filename)
	{
		boolean result=super.isFileProtected(filename);

		if (!result)
		{
			for (int i=0;i<additionalImages.length;i++)
			{
				// Matched case-insensitively against the lower-cased local names.
				if (filename.equalsIgnoreCase(additionalImages[i].fileName))
				{
					return true;
				}
			}
		}

		return result;
	}

	@SuppressWarnings("unused")
	public void setKeepRatio(boolean set)
	{
		keepRatio=set;
	}

	@SuppressWarnings("unused")
	public void setBackgroundColor(int set)
	{
		backgroundColor=set;
	}
    

	@Override
	@SuppressWarnings("unused")
	public TVImageView getView()
	{
		return (TVImageView)elementView;
	}

	@Override
	public boolean prepareView(TVPlayList playList)
	{
		super.prepareView(playList);
		try
		{
			// Every bitmap is loaded with the playlist's w and h passed to loadBitmap.
			bm=TVUtils.loadBitmap(localRoot+fileName,playList.w,playList.h);
	
			for (int i=0;i<additionalImages.length;i++)
			{
				Bitmap addBm=TVUtils.loadBitmap(localRoot+additionalImages[i].fileName,playList.w,playList.h);

				// addBM could be null if the image could not be loaded.
				if (addBm!=null)
				{
					// The width is the sum of both widths and the height is the larger of the two
					// heights; 800x600 plus 400x600 gives 1200x600.
					Bitmap finalBm=Bitmap.createBitmap(bm.getWidth()+addBm.getWidth(),Math.max(bm.getHeight(),addBm.getHeight()),bm.getConfig());
					Canvas drawOn=new Canvas(finalBm);
	
					drawOn.drawBitmap(bm,0,0,null);
					drawOn.drawBitmap(addBm,bm.getWidth(),0,null);
					// Both sources are recycled once drawn, so only the merged bitmap stays held;
					// each further image is appended to the right of the growing result.
					bm.recycle();
					addBm.recycle();
					bm=finalBm;
				}
			}
	
			TVUtils.collectGarbage();
		}
		catch (Throwable t)
		{
			// Any failure, including out-of-memory errors, is logged, and the method still returns
			// true with bm as far as it got.
			TVLog.e(TAG+"/prepareView","prepareView for "+name+": "+t.toString());
		}

		return true;
	}

	@Override
	public boolean isFirstPageReady()
	{
		return isReady;
	}

	@Override
	public View createView(Context context)
	{
		isReady=false;
		elementView=new TVImageView(context,playList,this);

		elementView.setBackgroundColor(backgroundColor);
		((TVImageView)elementView).setAdjustViewBounds(false);

      // FIT_CENTER keeps the aspect ratio and shows the background colour around the image; FIT_XY
      // stretches it to fill the view.
      if (keepRatio)
		{
		    TVLog.i(TAG,"Keeping ratio for image "+getName());
		    ((TVImageView)elementView).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
		    ((TVImageView)elementView).setScaleType(ImageView.ScaleType.FIT_XY);
		}

		((TVImageView)elementView).createView(bm);

		return elementView;
	}

    @Override
	public void startView()
	{
		super.startView();

		final TVImageView imageView=(TVImageView)elementView;
		if (imageView!=null)
		{
			// The view receives bm on the UI thread before isReady is set below.
			new BlockingOnUIRunnable(TVPrefs.mainActivity,new BlockingOnUIRunnableListener() {
				
				@Override
				public void onRunOnUIThread()
				{
					imageView.startView(bm);
				}
			}).startOnUiAndWait();
		}

		// The same bitmap is also sent to the e-ink connection when one exists.
		if ((bm!=null)&&(TVPrefs.mainActivity.philipsEInkConnection!=null))
		{
			TVPrefs.mainActivity.philipsEInkConnection.sendBitmap(bm);
		}

		isReady=true;
	}

	@Override
	public void removeView()
	{
		elementView=null;
		bm=null;
	}
}
