/*
 * Shows a bitmap logo as an overlay element, sized relative to the playlist's designed size and
 * pinned to a corner of the playlist's base layout. The constructor reads optional offset and
 * scale pairs from the params string. prepareView decodes the image file into bm, createView
 * builds the sized and positioned TVImageView, and startView hands the bitmap to that view through
 * BlockingOnUIRunnable. removeView drops both the view and the bitmap, so prepareView has to run
 * again before another createView can show the image.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Scanner;

public class ELOvLogo extends ELOv
{
    private static final String TAG = "ELOvLogo";
    private Bitmap bm = null;
    /**
     * Offset in percent of the base layout's width and height; the constructor always replaces the
     * -1 with either the parsed pair or the logo offsets in TVPrefs.
     */
    int ox = -1;
    int oy = -1;
    /**
     * Scale in percent of the bitmap's own pixel size; 100 keeps it unchanged unless params
     * carries a scale pair.
     */
    int sx = 100;
    int sy = 100;

    ELOvLogo(String filename, String id, int ovduration, int position, String effectIn, String params2)
    {
        super(filename, id);

        this.position = position;
        ovDuration = ovduration;
        params = params2;

        // Only an exact pair is accepted; one value, three values or none fall back to the
        // defaults.
        ArrayList<Integer> parse = parseIntParams(params, "offset");
        if (parse.size() == 2)
        {
            ox = parse.get(0);
            oy = parse.get(1);
        } else
        {
            ox = TVPrefs.logoOffsetX;
            oy = TVPrefs.logoOffsetY;
        }
        parse = parseIntParams(params, "scale");
        if (parse.size() == 2)
        {
            sx = parse.get(0);
            sy = parse.get(1);
        }
    }

    /**
     * Pulls the comma-separated integers between "id=(" and the next ")" out of lString; for
     * example "offset=(5,10) scale=(50,50)" with id "scale" gives [50, 50]. A null or empty
     * string, a missing key or empty parentheses give an empty list, and a token that is not an
     * integer ends reading, keeping the values read so far.
     */
    ArrayList<Integer> parseIntParams(String lString, String id)
    {
        ArrayList<Integer> list = new ArrayList<>();

        if (lString == null || lString.isEmpty())
        {
            return list;
        }

        int start;
        int iRead;

        start = lString.indexOf(id + "=(");
        if (start >= 0)
        {
            if (lString.length() > id.length() + 2)
            {
                // Moves start past the key, the equals sign and the opening parenthesis, so the
                // substring holds only the numbers.
                start += id.length() + 2;
                int end = lString.indexOf(")", start);
                if (end > start)
                {
                    lString = lString.substring(start, end);
                    Scanner sc = new Scanner(lString);
                    sc.useDelimiter(",");
                    while (sc.hasNext())
                    {
                        try
                        {
                            iRead = sc.nextInt();
                        } catch (Exception e)
                        {
                            break;
                        }
                        list.add(iRead);
                    }
                }
            }
        }
        return list;
    }


    @Override
    public TVImageView getView()
    {
        return (TVImageView) elementView;
    }

    @Override
    public void removeView()
    {
        elementView = null;
        bm = null;
    }

    @Override
    public boolean prepareView(TVPlayList playList)
    {
        super.prepareView(playList);
        try
        {
            // decodeFile returns null for an image it cannot decode, and createView then skips the
            // layout; only a thrown error, such as running out of memory, makes preparation fail.
            bm = BitmapFactory.decodeFile(localRoot + fileName);
        } catch (Throwable thr)
        {
            return false;
        }
        return true;
    }

    @Override
    public View createView(Context context)
    {
        elementView = new TVImageView(context, playList, this);
        if (elementView != null && bm != null)
        {

            Point dSize;
            Point eSize;
            // calculate scaled size
            dSize = TVUtils.getRealDisplaySize();
            eSize = playList.getDesignedSize();
            // Integer math runs left to right: a 200-pixel-wide logo at sx 50 becomes 100, then on
            // a 1920-wide display with a 1280-wide design it becomes 100*1920/1280 = 150.
            int iWidth = bm.getWidth() * sx / 100 * dSize.x / eSize.x;
            int iHeight = bm.getHeight() * sy / 100 * dSize.y / eSize.y;
            TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(iWidth, iHeight);

            // Positions 0 and 1 both mean top left; any other value adds no alignment rule.
            switch (position)
            {
                case 0:
                case 1:
                    TVLog.i(TAG, "TOP LEFT");
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;

                case 2:
                    TVLog.i(TAG, "TOP RIGHT");
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;

                case 3:
                    TVLog.i(TAG, "BOTTOM RIGHT");
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;

                case 4:
                    TVLog.i(TAG, "BOTTOM LEFT");
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
            }
            View view = playList.getBaseLayout();
            // The margin is set on both sides, so with a 1920-wide base layout and ox 5 the logo
            // sits 96 pixels in from whichever edge it is aligned to.
            int x = view.getWidth() * ox / 100;
            int y = view.getHeight() * oy / 100;
            params.setMargins(x, y, x, y);
            elementView.setLayoutParams(params);
            ((TVImageView) elementView).setAdjustViewBounds(false);
            ((TVImageView) elementView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((TVImageView) elementView).setViewPort(new Rect(0, 0, iWidth, iHeight));
        }
        return elementView;
    }

    @Override
    public void startView()
    {
        super.startView();

        if (elementView != null)
        {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener()
            {
                @Override
                public void onRunOnUIThread()
                {
                    ((TVImageView) elementView).startView(bm);
                }
            }).startOnUiAndWait();
        }
    }
}
