/*
 * A transparent FrameLayout that holds design children, lets the user drag-scroll its content with
 * a decaying fling or pans it back and forth on its own, and keeps a per-view cache of shared
 * media objects. Content extent comes from getBoundaries, the farthest right and bottom edges of
 * the scaled children. Touch scrolling, the scrollbar and both animations clamp against that
 * rectangle through the private scrollTo. Adding a child or attaching to the window calls
 * updateScrollbar, which, for a scrollable view inside a TVContainerView, shows, sizes and moves a
 * thin overlay bar or starts the auto-scroll. A separate bounds rectangle, reset by initBounds and
 * grown by updateBounds, sizes the view after arrangeTextContent lines its text children up left
 * to right.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Touch state, scroll extent and the bounds accumulator are per instance; the inner animations and
 * MediaCache read and write them through the enclosing instance.
 */
public class TVDesignView extends FrameLayout {

    public static final String TAG = "TVDesignView";

    /**
     * Owned by this view: onDetachedFromWindow clears it destructively, so objects stored here are
     * gone after detach.
     */
    public MediaCache mediaCache = new MediaCache();
    /**
     * Only ARRANGE_HORIZONTAL is acted on; any other value gives an empty order in
     * getTextChildrenOrder and no change in arrangeTextContent.
     */
    public static final int ARRANGE_HORIZONTAL = 1;
    public static final int ARRANGE_VERTICAL = 2;

    String name = "";

    boolean needBounds = false;
    boolean scrollable = false;
    /**
     * When set, attaching resets every child's scale to 1.
     */
    boolean scalable = false;
    /**
     * When set, updateScrollbar starts the ping-pong pan instead of showing a bar.
     */
    boolean autoScroll = false;
    boolean interactive = true;
    /**
     * When false, any touch with more than one pointer is swallowed in dispatchTouchEvent;
     * onAttachedToWindow copies this value to every ancestor TVDesignView.
     */
    boolean allowMultiple = false;

    /**
     * Created in initView but only becomes a child when updateScrollbar finds content taller than
     * the container; getBoundaries skips it so it never widens the content extent.
     */
    TextView scrollbar = null;
    int scrollBarWidth = 6;

    /**
     * Inverted sentinel, so the first updateBounds call replaces all four edges; until then
     * getBounds returns a zero rect.
     */
    private Rect bounds = new Rect(999999, 999999, -999999, -999999);
    private long lastClick = 0;
    /**
     * lx/ly hold the previous touch position, ox/oy where the gesture began.
     */
    private float lx, ly, ox, oy;
    private boolean hasScrolled = false;
    private int sx, sy, spdx, spdy;
    /**
     * Runs after the FrameLayout constructor, when there are no children, so it starts as a zero
     * rect; refreshed on each touch-down and in updateScrollbar.
     */
    private Rect scrollBounds = getBoundaries();
    Context context;
    /**
     * Either a pixel size or, from the second constructor, a LayoutParams constant.
     */
    int width;
    int height;

    TVDesignView(Context context, int width, int height, String name) {
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;
        setLayoutParams(new LayoutParams(width, height));
        // Set the properties on this view
        initView(name);
    }

    TVDesignView(Context context, boolean wrapContentWidth, boolean wrapContentHeight, String name) {
        super(context);
        this.context = context;
        // Each flag picks WRAP_CONTENT when true and MATCH_PARENT otherwise.
        this.width = (wrapContentWidth) ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        this.height = (!wrapContentHeight) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        setLayoutParams(new LayoutParams(this.width, this.height));
        // Set the properties on this view
        initView(name);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    /**
     * Clickable and focusable so the view can take touches and pull focus from editors. The
     * scrollbar starts as a 6 by 10 px black TextView at a third opacity and is resized in
     * updateScrollbar.
     */
    private void initView(String name) {
        this.name = name;
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        setContentDescription(TAG);
        setDrawingCacheEnabled(false);
        scrollbar = new TextView(context);
        LayoutParams params = new LayoutParams(scrollBarWidth, 10);
        scrollbar.setLayoutParams(params);
        scrollbar.setBackgroundColor(Color.BLACK);
        scrollbar.setAlpha((float) .33);
    }

    private void moveScrollbar() {
        // Guards the division; with no content extent the bar stays where it is.
        if (scrollBounds.bottom > 0) {
            // Maps scroll position onto the visible height: scrollY 300, height 600 and content
            // bottom 1800 give 100. The bar is itself a scrolled child, so scrollY is added back
            // to keep it 100 px down on screen.
            int y = getScrollY()*getHeight()/scrollBounds.bottom;
            scrollbar.setY(getScrollY() + y);
        }
    }

    /**
     * Does nothing unless scrollable and parented by a TVContainerView, whose layout width and
     * height serve as the visible project size.
     */
    private void updateScrollbar() {
        if (scrollable) {
            ViewParent parent = getParent();
            if (parent instanceof TVContainerView) {
                TVContainerView containerView = (TVContainerView) parent;
                scrollBounds = getBoundaries();
                LayoutParams pl = (LayoutParams) containerView.getLayoutParams();
                Point projectSize = new Point(pl.width, pl.height);
                TVLog.i(TAG+"/updateScrollbar", name+" bounds: " + scrollBounds.toString() + " in " + projectSize.toString());
                TVLog.i(TAG+"/updateScrollbar", scrollBounds.bottom + "-" + projectSize.y);
                if (scrollBounds.bottom > projectSize.y) {
                    if (!autoScroll) {
                        // The parent check keeps repeated calls from adding the bar twice;
                        // super.addView bypasses this class's override, so adding the bar does not
                        // re-enter updateScrollbar.
                        if (scrollbar.getParent() == null) {
                            TVLog.i(TAG + "/updateScrollbar", "Adding scrollbar");
                            scrollbar.setX(projectSize.x - scrollBarWidth);
                            super.addView(scrollbar);
                        }
                        LayoutParams params = (LayoutParams) scrollbar.getLayoutParams();
                        // Bar length is the visible fraction of the content: 600 * 600 / 1800 =
                        // 200 px.
                        params.height = projectSize.y * projectSize.y / scrollBounds.bottom;
                        scrollbar.setLayoutParams(params);
                        moveScrollbar();
                    }
                } else {
                    TVLog.i(TAG + "/updateScrollbar", "Removing scrollbar");
                    removeView(scrollbar);
                }
                // Auto-scroll starts when content overflows either axis, while the bar reacts only
                // to vertical overflow.
                if (autoScroll && (scrollBounds.right > projectSize.x || scrollBounds.bottom > projectSize.y)) {
                    autoScroll();
                }
            }
        }
    }

    @Override
    public void addView(View view) {
        // Failures from the framework add, such as a child that already has a parent, are logged
        // rather than thrown, and the scrollbar is then not refreshed.
        try {
            super.addView(view);
            updateScrollbar();
        }
        catch (Exception e) {
            TVLog.w(TAG, "Error while adding view: " + e.toString());
        }
    }

    @Override
    public void addView(View view, int index) {
        try {
            super.addView(view, index);
            updateScrollbar();
        }
        catch (Exception e) {
            TVLog.w(TAG, "Error while adding view: " + e.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touching the background ends text editing: a focused DesignEditText loses focus and the
        // soft keyboard is hidden before normal touch handling.
        View focusedView = findFocus();
        if (focusedView instanceof DesignEditText) {
            focusedView.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Left and top stay 0, so children at negative positions do not extend the extent. Right and
     * bottom use the scaled size: a child at x 100, 200 wide with scaleX 1.5 reaches 400.
     */
    private Rect getBoundaries() {
        Rect rect1 = new Rect(0, 0, 0, 0);
        View view;
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            view = null;
            // A failed getChildAt leaves the view null and that child is skipped.
            try {
                view = getChildAt(i);
            } catch (Exception e) {
            }
            if (view != null && view != scrollbar) {
                rect1.right = Math.max(rect1.right, (int) (view.getX() + (view.getWidth() * view.getScaleX())));
                rect1.bottom = Math.max(rect1.bottom, (int) (view.getY() + (view.getHeight() * view.getScaleY())));
            }
        }
        return rect1;
    }

    /**
     * Returns an ArrayList of the view indices of text type views in order of a given arrangement.
     *
     * @param arrangement Arrangement identifier
     * @return ArrayList of Integers
     */
    private ArrayList<Integer> getTextChildrenOrder(int arrangement) {
        // Insertion sort of DesignTextView indices by x: each goes before the first entry with a
        // strictly greater x, so equal x values keep child order. Text children at x 50, 10, 30 as
        // indices 0, 1, 2 give [1, 2, 0].
        ArrayList<Integer> order = new ArrayList<>();
        View child;
        int cnt = getChildCount();
        if (arrangement == ARRANGE_HORIZONTAL) {
            for (int i = 0; i < cnt; i++) {
                child = getChildAt(i);
                if (child instanceof DesignTextView) {
                    int j;
                    for (j = 0; j < order.size(); j++) {
                        if (getChildAt(order.get(j)).getX() > child.getX()) {
                            order.add(j, i);
                            break;
                        }
                    }
                    // Reached only when no greater x was found, so the index goes at the end.
                    if (j == order.size()) {
                        order.add(i);
                    }
                }
            }
        }
        return  order;
    }

    /**
     * Arranges the text views of the current view in a line
     *
     * @param arrangement Arrangement type identifier
     */
    public void arrangeTextContent(int arrangement) {
        try {
            if (arrangement == ARRANGE_HORIZONTAL) {
                ArrayList<Integer> order = getTextChildrenOrder(ARRANGE_HORIZONTAL);
                DesignTextView secondView;
                DesignTextView firstView;
                Point secondSize, firstSize;
                // Walks left to right so a view pushed right becomes the reference for the next,
                // cascading: with the first at x 0 and 100 wide and the second at x 80, the second
                // moves to 100.
                for (int i = 1; i < order.size(); i++) {
                    secondView = (DesignTextView) getChildAt(order.get(i));
                    secondSize = secondView.getSize();
                    firstView = (DesignTextView) getChildAt(order.get(i - 1));
                    firstSize = firstView.getSize();
                    if (secondView.getX() < firstView.getX() + firstSize.x) {
                        // Slide secondView to the right edge of firstView
                        secondView.setX(firstView.getX() + (float) firstSize.x);
                        // Only moved views are folded into bounds; the width set below relies on
                        // earlier updateBounds calls for the rest.
                        updateBounds((int) secondView.getX(), (int) secondView.getY(), secondSize.x, secondSize.y);
                    }
                }
                // Width becomes the right edge of the accumulated bounds; height fills the parent.
                setLayoutParams(new LayoutParams(bounds.right, LayoutParams.MATCH_PARENT));
            }
        }
        catch (Throwable e) {
            TVLog.w(TAG, "Error: " + e.toString());
        }
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * Applies one scale to every child, the scrollbar included if attached, with each pivot set
     * from the child's position plus half its size. Called only with 1, 1 from onAttachedToWindow.
     */
    private void scaleChildren(float xScale, float yScale) {
        TVLog.i(TAG+"/scaleChildren", " to " + xScale + "," + yScale);
        for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
            View view = null;
            try {
                view = getChildAt(i);
            } catch (Exception e) {
            }
            if (view != null) {
                view.setPivotX(view.getX() + view.getWidth() / 2.0f);
                view.setPivotY(view.getY() + view.getHeight() / 2.0f);
                view.setScaleX(xScale);
                view.setScaleY(yScale);
            }
        }
    }

    /**
     * Clamps to bounds.left through bounds.right minus the view width, likewise vertically, with
     * the lower edge winning when content is smaller than the view. With right 1000 and width 400,
     * a request of 700 lands at 600. Returns whether the position changed, which MyScrollAnimation
     * uses to stop.
     */
    private boolean scrollTo(int x, int y, Rect bounds) {
        x = Math.max(bounds.left, Math.min(bounds.right - getWidth(), x));
        y = Math.max(bounds.top, Math.min(bounds.bottom - getHeight(), y));
        boolean out = (x != getScrollX() || y != getScrollY());
        super.scrollTo(x, y);
        // Keeps the bar in step with every scroll, whether from a drag or an animation.
        moveScrollbar();
        return out;
    }

    private void autoScroll() {
        MyToScrollAnimation animation = new MyToScrollAnimation(this);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Duration is 10 ms per pixel of the larger extent: 1800 px gives 18000 ms for one pass.
        animation.setDuration(Math.max(scrollBounds.right,scrollBounds.bottom) * 5000L / 500L); // Run at 500px/5sec
        // Infinite reverse repeat pans to the far end and back until a drag calls clearAnimation.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        startAnimation(animation);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A non-interactive view consumes key events without passing them on.
        if (interactive) return super.dispatchKeyEvent(event);
        return true;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action;
        TVLog.i(TAG, "Interactivity of " + getContentDescription() + ": " + interactive);
        // Consumed before any handling, so neither this view nor its children see multi-pointer
        // gestures.
        if (!allowMultiple && event.getPointerCount() > 1) {
            TVLog.i(TAG, "Interactivity blocking multiple touch");
            return true;
        }
        if (interactive && scrollable) {
            action = event.getAction();
            TVLog.i(TAG, "Action: " + action);
            switch (action) {
                // Records the origin and last point, the starting scroll and a fresh content
                // extent for this gesture.
                case MotionEvent.ACTION_DOWN:
                    lx = ox = event.getX();
                    ly = oy = event.getY();
                    sx = getScrollX();
                    sy = getScrollY();
                    hasScrolled = false;
                    scrollBounds = getBoundaries();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Per-event delta, positive when the finger moves left or up, which scrolls
                    // content forward; the last one becomes the fling speed.
                    spdx = (int) (lx - event.getX());
                    spdy = (int) (ly - event.getY());
                    lx = event.getX();
                    ly = event.getY();
                    int diffx = (int) (ox - lx);
                    int diffy = (int) (oy - ly);
                    // Drag threshold: squared distance from the origin over 250, about 16 px. Once
                    // passed it stays set for the gesture, and smaller moves before it do not
                    // scroll.
                    if (diffx * diffx + diffy * diffy > 250) hasScrolled = true;
                    if (hasScrolled) {
                        // Stops a running fling or auto-scroll so it does not fight the finger.
                        clearAnimation();
                        // Offsets are measured from the start of the gesture, not summed per
                        // event.
                        scrollTo(sx+diffx, sy+diffy, scrollBounds);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (hasScrolled) {
                        // Fling starts from the current scroll with the last move delta; returning
                        // true withholds the up event from children, so a drag does not also act
                        // as a click.
                        MyScrollAnimation animation = new MyScrollAnimation(this, getScrollX(), getScrollY(), spdx, spdy, scrollBounds);
                        animation.setDuration(500); // 500 ms
                        startAnimation(animation);
                        return true;
                    }
                    break;
            }
        }
        // Otherwise children get every event not consumed above, including the moves of a drag.
        if (interactive) return super.dispatchTouchEvent(event);
        else return true;
    }

    public void setNeedBounds(boolean value) {
        needBounds = value;
    }

    /**
     * Resets to the inverted sentinel so the next updateBounds starts a fresh union.
     */
    public void initBounds() {
        bounds.left = 999999;
        bounds.top = 999999;
        bounds.right = -999999;
        bounds.bottom = -999999;
    }

    /**
     * Grows bounds to include the given box: after initBounds, (10, 20, 100, 50) gives left 10,
     * top 20, right 110, bottom 70.
     */
    public void updateBounds(int left, int top, int width, int height) {
        if (left < bounds.left) bounds.left = left;
        if (top < bounds.top) bounds.top = top;
        if (left + width > bounds.right) bounds.right = left + width;
        if (top + height > bounds.bottom) bounds.bottom = top + height;
    }


    /**
     * Returns the field itself when non-empty, so callers share and can change it; otherwise a new
     * zero rect.
     */
    public Rect getBounds() {
        if (bounds.left < bounds.right && bounds.top < bounds.bottom) {
            return bounds;
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        TVLog.i(TAG, name+" attached to window.");
        super.onAttachedToWindow();
        // Adds made before attach ran updateScrollbar with no parent yet, which did nothing; this
        // runs it now that one exists.
        updateScrollbar();
        if (scalable) scaleChildren(1, 1);

        // Go up through parents to propagate allowMultiple value to parent DesignViews
        ViewParent parent = getParent();
        // Walks all ancestors, overwriting each TVDesignView's flag with this view's value,
        // whether true or false.
        while (parent != null) {
            if (parent instanceof TVDesignView) {
                ((TVDesignView)parent).setAllowMultiple(allowMultiple);
            }
            parent = parent.getParent();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        TVLog.i(TAG, name+" detached from window.");
        super.onDetachedFromWindow();
        // Children are dropped on detach, so re-attaching this instance shows it empty.
        removeAllViews();
        mediaCache.clearCache(true);
    }

    /**
     * usageCount counts holders; releaseObject removes the item when it reaches zero.
     */
    private class MediaCacheItem {
        Object object;
        String name;
        int usageCount = 0;

        public MediaCacheItem(Object object, String name) {
            this.object = object;
            this.name = name;
        }
    }

    /**
     * A list of named objects with use counts, each access holding the lock on the list. Lookup is
     * by name plus a runtime type check, so one name can hold objects of different types.
     */
    public class MediaCache {

        private static final String TAG = "MediaCache";

        private ArrayList<MediaCacheItem> cache = new ArrayList<>();

        public void addObject(Object object, String name, boolean inUse) {
            // No duplicate check: adding a name twice stores two entries, and getObject finds the
            // first. inUse starts the count at 1, otherwise 0.
            MediaCacheItem mci = new MediaCacheItem(object, name);
            if (inUse) mci.usageCount++;
            synchronized(cache)
            {
                cache.add(mci);
            }
            TVLog.i(TAG, "addObject: " + name + " usageCount " + mci.usageCount);
        }

        /**
         * Returns the first entry with this name whose object is an instance of classType,
         * counting one more use; null when none matches.
         */
        public Object getObject(String name, Class<?> classType) {
            MediaCacheItem mci;
            synchronized (cache) {
                for (int i=0; i<cache.size(); i++) {
                    if (cache.get(i).name.equals(name)) {
                        mci = cache.get(i);
                        if (classType.isInstance(mci.object)) {
                            mci.usageCount++;
                            TVLog.i(TAG, "getObject: " + mci.name + " usageCount " + mci.usageCount);
                            return mci.object;
                        }
                    }
                }
                return null;
            }
        }


        public void releaseObject(String name, Class<?> classType) {
            synchronized (cache) {
                MediaCacheItem mci;
                // Every matching entry is decremented, not just the first. At exactly zero the
                // Bitmap reference is dropped and the entry removed, with i stepped back so the
                // next entry is not skipped.
                for (int i = 0; i < cache.size(); i++) {
                    if (cache.get(i).name.equals(name)) {
                        mci = cache.get(i);
                        if (classType.isInstance(mci.object)) {
                            mci.usageCount--;
                            if (mci.usageCount == 0) {
                                if (mci.object instanceof Bitmap) {
                                    TVLog.i(TAG, "releaseObject: " + mci.name + " - " + mci.object.toString() + " - recycled");
                                    mci.object = null;
                                }
                                cache.remove(i);
                                i--;
                                TVLog.i(TAG, "releaseObject: " + mci.name + " usageCount " + mci.usageCount + " - recycled");
                            } else TVLog.i(TAG, "releaseObject: " + mci.name + " usageCount " + mci.usageCount);
                        }
                    }
                }
            }
        }

        public void clearCache(boolean destructive) {
            // name here is the enclosing view's name.
            TVLog.i(TAG, "Clearing media cache for " + name);
            synchronized(cache)
            {
                MediaCacheItem mci;
                for (int i=0; i<cache.size(); i++) {
                    mci = cache.get(i);
                    // Non-destructive clearing only empties the list; destructive also nulls each
                    // Bitmap reference first.
                    if (destructive && mci.object instanceof Bitmap) {
                        TVLog.i(TAG, "clearCache: " + mci.name + " - " + mci.object.toString() + " - recycled");
                        mci.object = null;
                    }
                }
                cache.clear();
            }
        }
    }

    /**
     * Drives scrolling rather than a transform: each frame computes a scroll position and passes
     * it to the clamping scrollTo. The end point is picked on the first frame from the boundaries
     * and view size at that moment.
     */
    public class MyToScrollAnimation extends Animation
    {
        private final View view;
        boolean firstTime = true;

        private static final String TAG = "MyScrollAnimation";
        private int sx, sy, ex, ey;
        private Rect scrollBounds;

        public MyToScrollAnimation(View view)
        {
            this.view = view;
            sx = 0;
            sy = 0;
            ex = 0;
            ey = 0;
            scrollBounds = new Rect();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int x, y;

            if (firstTime) {
                scrollBounds = getBoundaries();
                // A landscape view scrolls horizontally and a portrait one vertically, falling back
                // to the other axis when only that one overflows. The other end stays 0, so that
                // axis clamps to its left or top.
                if (view.getWidth() > view.getHeight() && scrollBounds.right > view.getWidth()) {
                    ex = scrollBounds.right;
                } else if (scrollBounds.bottom > view.getHeight()) {
                    ey = scrollBounds.bottom;
                } else if (scrollBounds.right > view.getWidth()) {
                    ex = scrollBounds.right;
                }
                TVLog.i(TAG, "SB: " + scrollBounds + " in view " + view.getWidth() + "x" + view.getHeight());
                firstTime = false;
            }

            // With sx and sy at 0 both branches give the same path, from 0 to ex minus the view
            // width: with ex 1800 and width 600, x runs 0 to 1200.
            if (!autoScroll) {
                x = (int) ((sx + ((ex - getWidth()) - sx) * interpolatedTime));
                y = (int) ((sy + ((ey - getHeight()) - sy) * interpolatedTime));
            } else {
                x = (int) (((ex - sx - getWidth())) * interpolatedTime);
                y = (int) (((ey - sy - getHeight())) * interpolatedTime);
            }
            scrollTo(x, y, scrollBounds);
        }
    }

    /**
     * Fling after a drag: each frame adds the release speed scaled by the time left, so steps
     * shrink toward zero. Position accumulates across frames, so the distance covered depends on
     * how many frames run.
     */
    public class MyScrollAnimation extends Animation
    {
        private final View view;

        private static final String TAG = "MyScrollAnimation";
        private int x, y;
        private final int sx, sy;
        private final Rect scrollBounds;

        public MyScrollAnimation(View view, int x, int y, int dx, int dy, Rect scrollBounds)
        {
            this.view = view;
            this.x = x;
            this.y = y;
            sx = dx;
            sy = dy;

            TVLog.i(TAG, "Origin: " + x + "," + y + " speed " + dx + "," + dy);
            this.scrollBounds = scrollBounds;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            x = (int) (x + sx * (1 - interpolatedTime));
            y = (int) (y + sy * (1 - interpolatedTime));
            // Truncation also ends it once both steps fall below a pixel: speed 20 at time 0.96
            // adds 0.8, which the int cast drops, so neither axis moves.
            if (!scrollTo(x, y, scrollBounds)) view.clearAnimation(); // Stop halfway if cannot scroll at all to the indicated value
        }
    }
}
