/*
 * Image view that either lets touches on transparent pixels pass through to views beneath it, or,
 * in signature mode, turns the shown bitmap into a drawing pad. Touch positions are mapped back
 * through the inverse of the image matrix. In signature mode ACTION_DOWN stores a start point and
 * each MOVE or UP draws a line from it into the bitmap itself. The drawable must be a
 * BitmapDrawable, and the class recycles the bitmap it last held when another is set or the view
 * detaches.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class DesImageView extends AppCompatImageView {
    private static final String TAG = "DesImageView";
    private Bitmap bmp = null;
    private boolean signature = false;
    private boolean opaqueClick = false;
    private int sigColor = Color.BLACK;
    private int sigBackground = Color.WHITE;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private PointF sigPos;

    public DesImageView(Context context){
        super(context);
        this.setBackgroundColor(0x00000000);
    }

    /**
     * When true, touches are not tested for transparency, so the whole view area takes clicks.
     */
    public void setOpaqueClick(boolean val) {
        opaqueClick = val;
    }

    /**
     * Switching on signature mode wipes the current bitmap to the background colour at once, so
     * any image shown is lost.
     */
    public void setSignature(int sigColor, int sigBackground) {
        signature = true;
        this.sigColor = sigColor;
        this.sigBackground = sigBackground;
        clearSignature();
    }

    public void clearSignature() {
        if (signature) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                Bitmap bmp = bmpDrawable.getBitmap();
                if (bmp != null) {
                    // Painting through a Canvas changes the bitmap in place, which needs a mutable
                    // bitmap; the redraw is posted to the view's UI thread queue.
                    Canvas c = new Canvas(bmp);
                    c.drawColor(sigBackground);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float[] eventCoordinates = null;
        Matrix inverse = new Matrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (signature) {
                    paint.setColor(sigColor);
                    paint.setStrokeWidth(3);
                    eventCoordinates = new float[]{event.getX(), event.getY()};
                    TVLog.i(TAG,"Signature drawing");
                    sigPos = calculateBitmapCoords(eventCoordinates);
                }
                else if (!opaqueClick ) {
                    // Half-pixel offsets before and after the inverse mapping round the touch to
                    // the nearest pixel instead of truncating it.
                    eventCoordinates = new float[]{event.getX()+0.5f, event.getY()+0.5f};
                    if (!getImageMatrix().invert(inverse)) {
                        TVLog.i(TAG,"Can't invert matrix ");
                    }
                    inverse.mapPoints(eventCoordinates);
                    int x = (int)(eventCoordinates[0] + 0.5f);
                    int y = (int) (eventCoordinates[1] + 0.5f);

                    Drawable imgDrawable = getDrawable();
                    if (imgDrawable != null) {
                        BitmapDrawable bmpDrawable = (BitmapDrawable) imgDrawable;
                        Bitmap bitmap = bmpDrawable.getBitmap();
                        if (bitmap != null) {
                            // Scales by the bitmap-to-view size ratio: for example, x 30 in a 100
                            // px wide view over a 200 px bitmap gives 30*200/100 = 60.
                            x = x * bitmap.getWidth()/getWidth();
                            y = y * bitmap.getHeight()/getHeight();
                            int color = (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight())?bitmap.getPixel(x, y):Color.TRANSPARENT;
                            if (color == Color.TRANSPARENT) {
                                TVLog.i(TAG,"Clicked transparent area, ignoring");
                                // Returning false without calling super leaves the ACTION_DOWN
                                // unconsumed, so the parent can offer it to views underneath and
                                // this view gets no further events of that gesture.
                                return false;
                            }
                            else {
                                TVLog.i(TAG,"Clicked solid area, intercepting");
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (signature) {
                    eventCoordinates = new float[]{event.getX(), event.getY()};
                    PointF newPoint = calculateBitmapCoords(eventCoordinates);
                    Drawable imgDrawable = getDrawable();
                    if (imgDrawable != null) {
                        BitmapDrawable bmpDrawable = (BitmapDrawable) imgDrawable;
                        Bitmap bitmap = bmpDrawable.getBitmap();
                        if (bitmap != null) {
                            Canvas canvas = new Canvas(bitmap);
                            // Each segment joins the last stored point to the current one, so
                            // consecutive MOVE events build a continuous stroke; the DOWN must
                            // come first to set sigPos.
                            canvas.drawLine(sigPos.x, sigPos.y, newPoint.x, newPoint.y, paint);
                            invalidate();
                        }
                    }
                    sigPos = newPoint;
                }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Maps view coordinates into bitmap space through the inverted image matrix, adding half a
     * pixel to x only, and overwrites the passed array with the mapped values; it returns (-1, -1)
     * when no bitmap is shown.
     */
    private PointF calculateBitmapCoords(float[] eventCoordinates)
    {
        Matrix inverse = new Matrix();
        if (!getImageMatrix().invert(inverse)) {
            TVLog.i(TAG,"Can't invert matrix ");
        }
        inverse.mapPoints(eventCoordinates);
        float x = eventCoordinates[0]+0.5f;
        float y = eventCoordinates[1];
        Drawable imgDrawable = getDrawable();
        if (imgDrawable != null) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imgDrawable;
            Bitmap b = bmpDrawable.getBitmap();
            if (b != null) {
                return new PointF(x, y);
            }
        }
        return new PointF(-1, -1);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap == null) {
            setImageDrawable(null);
            destroyDrawingCache();
        }
        else {
            clearSignature();
        }
        // The previously held bitmap is recycled after the new one is installed, so callers must
        // not use a replaced bitmap again.
        if (this.bmp != null) {
            this.bmp.recycle();
        }
        this.bmp = bitmap;
    }

    public Bitmap getImageBitmap() {
        return bmp;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null clears the drawable and recycles the held bitmap when the view leaves the
        // window.
        setImageBitmap(null);
    }
}
