/*
 * Draws a pie whose slice edges are the angles in value_degree, cycling through the given colors.
 * When animated, a click or spin() rotates the parent FrameLayout by four full turns plus a random
 * angle, works out which slice ends up on top as if the slices were equal, and reports onSpin at
 * the start and onResult at the end. After each spin, a background thread briefly runs a fading
 * brightness wave around the slices, sharing the adds list with onDraw under a lock.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DesignPieChart extends View {
    private static final String TAG = "DesignPieChart";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch values written during onDraw.
     */
    int add;
    int color;
    /**
     * n angles give n-1 slices; slice i runs from value_degree[i-1] to value_degree[i].
     */
    private final float[] value_degree;
    private final ArrayList<Integer> colors;
    private final ArrayList<Integer> adds = new ArrayList<>();

    private Callback callback;
    private final boolean animated;

    public interface Callback {
        void onResult(int pie);
        void onSpin();
    }

    /**
     * left and top stay 0; onDraw sets right and bottom to the view size.
     */
    RectF rectf = new RectF(0,0,0,0);
    /**
     * Four full turns that every spin makes before the random part.
     */
    private final int MIN_ROT = 360 * 4;
    /**
     * Blocks a second spin until onAnimationEnd.
     */
    private boolean spinning = false;

    public DesignPieChart(Context context, float[] value_degree, ArrayList<Integer> colors, boolean animated, Callback callback_) {
        super(context);

        this.value_degree = value_degree;
        this.colors = colors;
        callback = callback_;
        this.animated = animated;

        if (animated) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    spin();
                }
            });
        }
    }

    public void spin() {
        if (!animated || spinning) {
            return;
        }
        spinning = true;
        FrameLayout parent = (FrameLayout) getParent();
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                AnimationSet anim = new AnimationSet(false);
                double ran = Math.random();
                // Example with 5 angles, so 4 slices of 90 degrees: rot 1540 leaves 100 degrees,
                // and (360 - 100 + 45) / 90 = 3.38 gives slice 3.
                int rot = (int) (ran * 360) + MIN_ROT;
                float pieDegrees = 360.0f / (float)(value_degree.length - 1);
                int pie = (int) ((360 - (rot % 360) + pieDegrees / 2) / pieDegrees);
                // A final angle of 0 gives (360 + 45) / 90 = 4, past the last slice, so it wraps
                // to slice 0.
                pie = pie < value_degree.length - 1 ? pie : 0;
                TVLog.i(TAG, "Parts: " + (value_degree.length - 1) + " - Slice: " + pieDegrees + " - Pie: " + pie + " - Angle: " + (rot % 360) + " (" + ran + ")");
                MyRotateAnimation a = new MyRotateAnimation(parent, 0, rot);
                // Five ms per degree, so a 1540-degree spin lasts 7.7 s, slowing toward the end.
                a.setDuration((long)rot * 5);
                a.setInterpolator(new DecelerateInterpolator(2));
                anim.addAnimation(a);
                final int _pie = pie;
                final int _rot = rot;
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        callback.onSpin();
                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Leaves the parent at the final angle once the animation is over.
                        parent.setRotation(_rot);
                        animateColors();
                        callback.onResult(_pie);
                        spinning = false;
                    }
                });
                parent.startAnimation(anim);
            }
        }).startOnUiAndWait();
    }

    public void myInvalidate() {
        super.invalidate();
    }

    /**
     * Lets the color thread ask for a redraw through a UI-thread call that waits.
     */
    public void invalidateOnUI() {
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                myInvalidate();
            }
        }).startOnUiAndWait();
    }

    /**
     * One add value per slice, starting at 64 on the first. Each 100 ms step fills each zero entry
     * from the entry before it, wrapping, and then cuts that entry to three quarters. With 3
     * slices, [64,0,0] becomes [48,64,0], so the highlight moves on while fading. After 2 s the
     * list is cleared, and the chart is redrawn in its base colors.
     */
    public void animateColors() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (adds) {
                    adds.clear();
                    adds.add(64);
                    for (int i = 1; i < value_degree.length - 1; i ++) {
                        adds.add(0);
                    }
                }
                long ts = System.currentTimeMillis();
                while (System.currentTimeMillis() - ts < 2000) {
                    for (int i = 0; i < value_degree.length - 1; i++) {
                        invalidateOnUI();
                        synchronized (adds) {
                            for (int c = adds.size() - 1; c >= 0; c--) {
                                int cn = c > 0 ? c - 1 : adds.size() - 1;
                                if (adds.get(c) == 0) {
                                    adds.set(c, adds.get(cn));
                                }
                                adds.set(cn, adds.get(cn) * 3 / 4);
                            }
                        }
                        TVUtils.threadSleep(100);
                    }
                }
                synchronized (adds) {
                    adds.clear();
                }
                invalidateOnUI();
            }
        }).start();


    }

    private static class AnimateColors extends Animation {
        private static final String TAG = "AnimateColors";
        float lastTime = -1;
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (interpolatedTime != lastTime) {
                lastTime = interpolatedTime;
            }
        }
    }

    /**
     * Adds add to each RGB channel with a limit of 255, keeping alpha: 0xFF8040C0 plus 64 gives
     * 0xFFC080FF.
     */
    private int incColor(int c, int add) {
        long cret = c;
        int a = (int) (0xFF000000 & cret);
        int r = (int) (0x00FF0000L & cret);
        r = (int) (Math.min((r >> 16L) + add, 0xFFL) << 16L);
        int g = (int) (0x0000FF00L & cret);
        g = (int) (Math.min((g >> 8L) + add, 0xFFL) << 8L);
        int b = (int) (0x000000FFL & cret);
        b = (int) (Math.min(b + add, 0xFFL));
        return (a | r | g | b);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Generate the pie parts on graphics
        rectf.right = getWidth();
        rectf.bottom = getHeight();
        int ind = 0;
        add = 0;
        // Colors cycle by slice: with 5 slices and 3 colors, slices get colors 0, 1, 2, 0, 1.
        for (int i = 1; i < value_degree.length; i++) {
            synchronized (adds) {
                if (adds.size() > 0) {
                    add = adds.get(i - 1);
                }
            }
            color = incColor(colors.get(ind++), add);
            paint.setColor(color);
            if (ind >= colors.size()) {
                ind = 0;
            }
            canvas.drawArc(rectf, value_degree[i-1], value_degree[i] - value_degree[i-1], true, paint);
        }
    }

    /**
     * Sets the target view's rotation directly on each frame, moving linearly from from to to by
     * interpolatedTime, and does not use the Transformation.
     */
    private static class MyRotateAnimation extends Animation{

        private final float from;
        private final float to;
        private final View view;

        public MyRotateAnimation(View view, float from, float to) {
            this.view = view;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float angle = from;
            if (from != to) {
                angle = from + ((to - from) * interpolatedTime);
            }
            view.setRotation(angle);
        }
    }
}
