/*
 * FrameLayout that can act as a modal container and draw through a SurfaceView. addView remembers
 * the first child TVBaseLayout that is flagged modal. dispatchKeyEvent first lets an optional
 * SpamChecker drop keys, then hands every remaining key to that modal child's OnKey callback on a
 * new thread instead of normal dispatch. LayoutParams adds RelativeLayout-style addRule, which
 * maps onto gravity. onLayout places children itself, reading gravity -1 as top-left. After
 * createSurfaceView, draw renders into a fixed-size surface behind the view and keeps requesting
 * redraws.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * TVBaseLayout is a basic class to create SDK view programmatically or using XML file
 * It can be a 'modal' view blocking UI or not
 * If it is a 'modal' one, it catches all keys pressed
 */
public class TVBaseLayout extends FrameLayout {

  /**
   * Aliases of RelativeLayout rule ids so existing callers can pass them to LayoutParams.addRule.
   */
  public static final int ALIGN_PARENT_LEFT = RelativeLayout.ALIGN_PARENT_LEFT;
  public static final int ALIGN_PARENT_RIGHT = RelativeLayout.ALIGN_PARENT_RIGHT;
  public static final int ALIGN_PARENT_TOP = RelativeLayout.ALIGN_PARENT_TOP;
  public static final int ALIGN_PARENT_BOTTOM = RelativeLayout.ALIGN_PARENT_BOTTOM;
  public static final int CENTER_IN_PARENT = RelativeLayout.CENTER_IN_PARENT;
  
  public static final int ACTION_OK = 0;
  public static final int ACTION_EXIT = 1;

  private static final String TAG = "TVBaseLayout";

  /**
   * Used by layoutChildren when a child's gravity is still -1.
   */
  private static final int DEFAULT_CHILD_GRAVITY = Gravity.TOP | Gravity.LEFT;

  /**
   * Static, so add and remove calls on every TVBaseLayout instance serialise on one lock together
   * with their modalView updates.
   */
  private static final Object viewSync = new Object();

  private SpamChecker spamChecker = null;
  private boolean isModal = false;
  private SurfaceView surfaceView = null;
  private OnKey onKey = null;

  public static class LayoutParams extends FrameLayout.LayoutParams{
    
    public LayoutParams(int arg0, int arg1) {
      super(arg0, arg1);
      // -1 marks "no rule yet", so the first addRule replaces it instead of OR-ing into it.
      gravity = -1;
    }
    
    /**
     * adds compatibility with RelativeLayout.addRule()
     * @param rule one of the ALIGN_PARENT_* constants
     */
    public void addRule(int rule) {
      // Example: ALIGN_PARENT_RIGHT then ALIGN_PARENT_BOTTOM gives RIGHT|BOTTOM; CENTER_IN_PARENT
      // and other values match no case and leave gravity unchanged.
      int _gravity = 0;
      switch (rule) {
      case ALIGN_PARENT_LEFT :
        _gravity = Gravity.LEFT;
        break;
      case ALIGN_PARENT_RIGHT :
        _gravity = Gravity.RIGHT;
        break;
      case ALIGN_PARENT_TOP :
        _gravity = Gravity.TOP;
        break;
      case ALIGN_PARENT_BOTTOM :
        _gravity = Gravity.BOTTOM;
        break;
      }
      if (_gravity != 0) {
        if (this.gravity == -1) {
          this.gravity = _gravity;
        } else {
          this.gravity |= _gravity;
        }
      }
    }

  };

  public interface OnKey {
    public void onKey(KeyEvent event);
  }

  boolean lastKeyDownWasSpam = false; // this is used to ignore both down and up to be consistent

  /**
   * The single child that receives every key; null means keys take the normal path.
   */
  private View modalView = null;
  public final Context context;

  public TVBaseLayout(Context context) {
    super(context);
    this.context = context;
    initialize();
  }

  public TVBaseLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initialize();
  }

  public TVBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    initialize();
  }

  public TVBaseLayout(Context context, boolean isModal) {
    super(context);
    this.context = context;
    initialize();
    // addView reads isModal only when the view is inserted, so the flag must be set before the
    // view is added to a parent.
    this.isModal = isModal;
  }

  public TVBaseLayout(Context context, boolean isModal, int x, int y, int width, int height) {
    super(context);
    this.context = context;
    initialize();
    this.isModal = isModal;
    setLayoutParams(new LayoutParams(width, height));
    setX(x);
    setY(y);    
  }

  public void setOnKey(OnKey onKey) {
    this.onKey = onKey;
  }

  public boolean getIsModal() {
    return isModal;
  }

  public void setSpamChecker(SpamChecker spamChecker) {
    this.spamChecker = spamChecker;
  }

  public View getModalView() {
    return modalView;
  }

  @Override
  public void addView(View child) {
    synchronized (viewSync) {
      // A child that already has a parent is skipped without error.
      if (child.getParent() == null) {
        TVLog.i(TAG,  TVUtils.getClassEnd(child.getClass().toString()));

        if (child instanceof TVBaseLayout)
          if (((TVBaseLayout)child).getIsModal()) {
            // Only the first modal child is kept; a second one is still added but receives no
            // keys.
            if (modalView == null) {
                TVLog.i(TAG, "Adding modal view");

                modalView = child;
            } else
              TVLog.w(TAG, "Can't add a second modal view");
          }

        super.addView(child);
      }

    }
  }

  @Override
  public void removeView(View view) {
  	if (view == null)
      return;

    synchronized (viewSync) {
      // Clearing this sends keys back through normal dispatch.
      if (view == modalView) {
        modalView = null;
      }
			super.removeView(view);
    }
  }

  @Override
  public void removeAllViews() {
    synchronized (viewSync) {
      // modalView is cleared before the removal, and any exception from the removal is ignored.
      modalView = null;
     try {
        super.removeAllViews();
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  public void onKey(KeyEvent event) {
    if (onKey != null)
      onKey.onKey(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) { // down
      if (spamChecker != null) {
        // Each down overwrites the flag, so only the latest down decides whether the next up is
        // swallowed.
        lastKeyDownWasSpam = spamChecker.isSpamming();
        if (lastKeyDownWasSpam)
          return true;
      }
    }

    if (event.getAction() == KeyEvent.ACTION_UP && lastKeyDownWasSpam) {
      lastKeyDownWasSpam = false;
      return true;
    }

    // Local copy, since modalView can change before the thread runs.
    final View modal = modalView;
    if (modal != null) {
      // the modal view gets every key, on its own thread
      new Thread(new Runnable() {
      @Override
      public void run() {
        ((TVBaseLayout) modal).onKey(event);
      }
      }).start();
      return true;
    } else
      return super.dispatchKeyEvent(event);
  }

  private static final int DEFAULT_CANVAS_WIDTH = 3840;
  private static final int DEFAULT_CANVAS_HEIGHT = 2160;

  /**
   * Transparent background, TAG as content description, and no drawing cache.
   */
  private void initialize() {
    this.setBackgroundColor(Color.argb(0, 0, 0, 0));
    this.setContentDescription(TAG);
    this.setDrawingCacheEnabled(false);
  }

  /**
   * Needs a ViewGroup parent. The surface goes in at index 0, beneath its siblings, with a fixed
   * 3840x2160 buffer that the system scales to the SurfaceView's size.
   */
  public void createSurfaceView() {
    if (surfaceView == null) {
      surfaceView = new SurfaceView(TVPrefs.mainActivity);
      surfaceView.getHolder().setFixedSize(DEFAULT_CANVAS_WIDTH, DEFAULT_CANVAS_HEIGHT);
      ((ViewGroup)this.getParent()).addView(surfaceView, 0);
    }
  }

  /**
   * Non-null only while a locked surface canvas is being drawn into; nested draw calls reuse it
   * instead of locking again.
   */
  public Canvas sCanvas = null;

  @Override
  public void draw (Canvas canvas) {
    if (surfaceView == null) {
      super.draw(canvas);
      return;
    }

    Surface holder = surfaceView.getHolder().getSurface();

    if (sCanvas == null) {
      // The surface isn't created yet, so another draw is scheduled to retry.
      if (!holder.isValid()) {
        invalidate();
        return;
      }
      // lockHardwareCanvas exists from API 23 (M) only.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        sCanvas = holder.lockHardwareCanvas();
      else
        sCanvas = holder.lockCanvas(null);
      try {
        super.draw(sCanvas);
      } finally {
        // finally posts the frame even if drawing throws, and resets sCanvas so the next frame
        // locks a fresh canvas.
        holder.unlockCanvasAndPost(sCanvas);

        sCanvas = null;
      }
    } else {
      super.draw(sCanvas);
    }
  }

  @Override
  protected boolean drawChild (Canvas canvas, View child, long drawingTime) {
    boolean retValue = super.drawChild(canvas, child, drawingTime);

    // In surface mode every drawn child schedules another draw, so the surface is repainted
    // continuously.
    if (surfaceView != null) {
      invalidate();
      retValue = true;
    }

    return (retValue);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Own layout rather than FrameLayout's, so that gravity -1 maps to DEFAULT_CHILD_GRAVITY.
    layoutChildren(left, top, right, bottom, false /* no force left gravity */);
  }

  @SuppressWarnings ("SuspiciousNameCombination")
  void layoutChildren(int left, int top, int right, int bottom,
                      boolean forceLeftGravity) {
    final int count = getChildCount();

    // Positions are relative to this view, and padding is not applied.
    final int parentLeft = 0;
    final int parentRight = right - left;

    final int parentTop = 0;
    final int parentBottom = bottom - top;

    for (int i = 0; i < count; i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        final FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) child.getLayoutParams();

        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();

        int childLeft;
        int childTop;
        int gravity = lp.gravity;
        if (gravity == -1) {
          gravity = DEFAULT_CHILD_GRAVITY;
        }
        final int layoutDirection = getLayoutDirection();
        final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        // RIGHT falls through to LEFT when forceLeftGravity is set. Centre example: parent 1920
        // wide, child 400, no margins gives (1920 - 400) / 2 = 760.
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
          case Gravity.CENTER_HORIZONTAL:
            childLeft = (parentRight - parentLeft - width) / 2 +
                    lp.leftMargin - lp.rightMargin;
            break;
          case Gravity.RIGHT:
            if (!forceLeftGravity) {
              childLeft = parentRight - width - lp.rightMargin;
              break;
            }
          case Gravity.LEFT:
          default:
            childLeft = parentLeft + lp.leftMargin;
        }

        // Vertical gravity is taken from the raw gravity, not the absolute one. Bottom example:
        // parent 1080 high, child 100, bottomMargin 20 gives top 960.
        switch (verticalGravity) {
          case Gravity.CENTER_VERTICAL:
            childTop = (parentBottom - parentTop - height) / 2 +
                    lp.topMargin - lp.bottomMargin;
            break;
          case Gravity.BOTTOM:
            childTop = parentBottom - height - lp.bottomMargin;
            break;
          case Gravity.TOP:
          default:
            childTop = parentTop + lp.topMargin;
        }
        child.layout(childLeft, childTop, childLeft + width, childTop + height);
      }
    }
  }

}
