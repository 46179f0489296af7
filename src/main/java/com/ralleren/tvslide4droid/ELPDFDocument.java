/*
 * Plays a PDF file as a playlist element, either as timed pages rendered into a prepared bitmap or
 * as an interactive viewer. setParams decides the mode: a pageDuration of 0 makes it interactive.
 * In the timed mode prepareView allocates the bitmap, createView builds a DesignPDFView around it
 * and loads the first page, and startView plays the file. When that view reports a full loop, the
 * playlist's pageEndCallback is called.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class ELPDFDocument extends ELBase
{
    private static final String TAG = "ELPDFDocument";

    Bitmap bitmap = null;
    /**
     * prepareView and createView read interactive from here, so setParams has to run before them
     * for a new mode to take effect.
     */
    DesignPDFView.Params params = new DesignPDFView.Params();

    public ELPDFDocument(String stream, String name)
    {
        super(stream, name, true);

        TVLog.i(TAG, "file " + fileName);
    }

    public DesignPDFView.Params getParams()
    {
        return params;
    }

    // set element parameters; without page duration the document is interactive
    public void setParams(DesignPDFView.Params params2)
    {
        TVLog.i(TAG, "setParams");
        params = params2;

        if (params.pageDuration == 0)
        {
            params.interactive = true;
        }
    }

    @Override
    public boolean prepareView(TVPlayList playList)
    {
        TVLog.i(TAG, "prepareView");
        if (super.prepareView(playList))
        {
            // Prepare the bitmap for this PDF

            if (!params.interactive)
            {
                // superSampling is a percentage of the playlist size: 1920x1080 at 200 gives
                // 3840x2160 in ARGB_8888, while 250 gives 4800x2700, past 4096, so RGB_565 is used
                // at 2 instead of 4 bytes per pixel.
                int w = playList.w * params.superSampling / 100;
                int h = playList.h * params.superSampling / 100;

                TVLog.i(TAG, "Preparing bitmap " + w + "x" + h);
                bitmap = Bitmap.createBitmap(playList.w * params.superSampling / 100,
                        playList.h * params.superSampling / 100,
                        (w > 4096 || h > 4096) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            }
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public View createView(Context context)
    {
        TVLog.i(TAG, "createView");
        if (!params.interactive)
        {
            elementView = new DesignPDFView(context, new DesignPDFView.Callback()
            {
                @Override
                public void pageReady()
                {

                }

                @Override
                public void hasLooped()
                {
                    // notify the playlist that the complete file has been played
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            playList.pageEndCallback();
                        }
                    }).start();
                }
            });

            TVLog.i(TAG, "Created view, assigning bitmap");
            ((DesignPDFView) elementView).setImageBitmap(bitmap);
            ((DesignPDFView) elementView).prepareFirstPage(localRoot + fileName, params);
        } else
        {
            elementView = new DesignPDFViewInteractive(context);
        }
        return elementView;
    }

    @Override
    public void startView()
    {
        TVLog.i(TAG, "startView");
        super.startView();

        // Branches on the view actually created rather than on params.interactive.
        if (elementView instanceof DesignPDFView)
        {
            ((DesignPDFView) elementView).playPDFFile(localRoot + fileName, params, false);
        } else
        {
            ((DesignPDFViewInteractive) elementView).playPDFFile(localRoot + fileName);
        }
    }

    @Override
    public boolean loopView()
    {
        TVLog.i(TAG, "Lopping view");
        return super.loopView();
    }

    @Override
    public void stopView()
    {
        TVLog.i(TAG, "stopView");
        super.stopView();

        if (elementView instanceof DesignPDFView)
        {
            ((DesignPDFView) elementView).stopPlayBack();
        }
    }

    @Override
    public void removeView()
    {
        TVLog.i(TAG, "removeView");

        super.removeView();
    }
}
