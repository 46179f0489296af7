/*
 * Draws a horizontal progress bar into the bitmap it shows. The left part is filled with the bar
 * color and the rest with the background color, each with a vertical gradient from TVUtils. The
 * full width is the animation's tx scaled by the screen ratio. The filled share is actual/(total -
 * ignored), taken from the PBarParams object. Setting a bitmap or calling updateProgress redraws
 * into the bitmap, and invalidateOnUI runs invalidate through BlockingOnUIRunnable.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.appcompat.widget.AppCompatImageView;

class MyProgressView extends AppCompatImageView {
    final ELDesign.DesignPlayer designPlayer;
    final ELDesign.XMLDesignAnim anim;
    final ELDesign.ScreenRatio ratio;
    final PBarParams params;
    /**
     * This is the drawing target; while it is null, redraw draws nothing.
     */
    Bitmap bmp = null;

    public MyProgressView(ELDesign.DesignPlayer designPlayer, Context context, PBarParams params, ELDesign.XMLDesignAnim anim, ELDesign.ScreenRatio ratio) {
        super(context);
        this.designPlayer = designPlayer;
        this.anim = anim;
        this.ratio = ratio;
        this.params = params;
    }

    @Override
    public void setImageBitmap(Bitmap bp) {
        super.setImageBitmap(bp);
        bmp = bp;
        redraw();
    }

    // Draws the filled part, then the remaining background part of the bar
    public void redraw() {
        if(bmp!=null) {
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(params.color);
            // The filled width is full width times actual/(total - ignored), using float division.
            // For example, tx=200, ratio.x=1.5, actual=30, total=100 and ignored=40 give
            // 300*(30/60)=150 px.
            RectF actual = new RectF(0.0f, 0.0f,anim.tx*ratio.x*(params.actual/(params.total-params.ignored)), anim.ty*ratio.y);
            Shader shader = TVUtils.createVerticalColorGradient(params.color, actual.bottom, params.gradient);
            paint.setShader(shader);
            canvas.drawRect(actual, paint);

            paint.setColor(params.backcolor);
            // The background starts where the fill ends and runs to the full width.
            RectF background = new RectF(anim.tx*ratio.x*(params.actual/(params.total-params.ignored)), 0.0f,anim.tx*ratio.x, anim.ty*ratio.y);
            paint.setShader(TVUtils.createVerticalColorGradient(params.backcolor, background.bottom, params.gradient));
            canvas.drawRect(background, paint);
        }
    }

    /**
     * This overwrites the progress counts in the PBarParams object and redraws the bitmap, but it
     * does not invalidate the view, so callers use invalidateOnUI to make the change show.
     */
    public void updateProgress(int actual, int total) {
        params.actual = actual;
        params.total = total;
        redraw();
    }

    public void invalidateOnUI() {
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new ProgressViewInvalidateListener(this)).startOnUiAndWait();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the image also sets bmp to null through the override, so later redraws after
        // detaching draw nothing.
        setImageBitmap(null);
    }

}
