/*
 * Renders slide text in one of three ways: as an ordinary layout (optionally justified by widening
 * spaces), as a flip-board animation, or as a rolling-prism animation. Both animations run on
 * worker threads. setText and mySetText both pass through doSetText. It records the requested text
 * so getText returns it at once, then picks a path by mode. Workers hand frames to the UI thread
 * by posting the superclass setText or invalidate. onDraw reads the text the superclass currently
 * shows, not the requested text. Call setMode before setting text, because doSetText reads the
 * mode on every call.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class DesignTextView extends AppCompatTextView {

    static private final String TAG = "DesignTextView";

    static private final int FIRSTCHAR  = 0x20,        // (space)
                             LASTCHAR   = 0x7E;        // ~

    public  static final int MODE_NORMAL = 0;
    public  static final int MODE_FLIP   = 1;
    /**
     * setMode never stores this value; it turns it into MODE_FLIP with the dual flag set.
     */
    public  static final int MODE_DUAL_FLIP = 2;
    public  static final int MODE_TOBLERONE = 3;

    DesignTextView self = this;
    private Context context;
    /**
     * Holds the latest requested text, which getText returns even while an animation is still
     * showing intermediate text through the superclass.
     */
    private CharSequence actualText = new SpannableString("");
    /**
     * Shared by the justified layout, the flip-board drawing and the prism worker.
     */
    private TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
    private boolean justified = false;

    private float gradient = 0f;
    private int backgroundColor = 0,
                mode = MODE_NORMAL;
    /**
     * When true, each flipping character moves up or down toward its target; when false, it only
     * counts upward and wraps from LASTCHAR to FIRSTCHAR.
     */
    private boolean dual = false;
    private int flipSize = 0,
            flipBgColor = 0xff404050;
    /**
     * Last result of updateSize; null until updateSize is first called.
     */
    private Point size = null;
    private Thread flipThread = null;
    private Thread tobleroneThread = null;
    /**
     * Created once by the first prism worker after the view has a nonzero size, at that size; it
     * is never recreated here.
     */
    private Bitmap tobBitmap = null;
    private Canvas tobCanvas = null;
    private Matrix tobMatrix = new Matrix();
    /**
     * Text drawn on the outgoing prism face; replaced only when a prism animation finishes without
     * being superseded.
     */
    private SpannableString previousText = new SpannableString("");
    /**
     * Corner quads as x,y pairs (top-left, top-right, bottom-right, bottom-left) for
     * Matrix.setPolyToPoly.
     */
    private float src[] = new float[8];
    private float dst[] = new float[8];
    private RectF clip = new RectF();

    /**
     * The layout is cached together with the string it was built from; a change of spans alone,
     * with the same characters, reuses the cached layout.
     */
    private StaticLayout staticLayout = null;
    private String oldText = null;

    public DesignTextView(Context context) {
        super(context);
        this.context = context;
        paint.density = TVUtils.getDensity();
    }

    public void setMode(int mode) {
        // Setting any mode other than MODE_DUAL_FLIP leaves the dual flag as it was.
        if ( (this.mode = mode) == MODE_DUAL_FLIP) {
            this.mode = MODE_FLIP;
            dual = true;
        }
    }

    public void setJustified(boolean justified) {
        this.justified = justified;
    }

    /**
     * Width is measured AT_MOST w, or AT_MOST a large bound when xAxe lets the text choose its own
     * width. Height is always UNSPECIFIED, so h or the bound is only a hint there.
     */
    public Point updateSize(boolean xAxe, boolean yAxe, int w, int h) {
        // 0x3FFFFFFF is the largest size that fits in MeasureSpec's size bits.
        int sw = xAxe ?  0x000F423F : w; if (sw > 0x3FFFFFFF) sw = 0x3FFFFFFF;
        int sh = yAxe ?  0x000F423F : h; if (sh > 0x3FFFFFFF) sh = 0x3FFFFFFF;
        measure(MeasureSpec.makeMeasureSpec( sw, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec( sh, MeasureSpec.UNSPECIFIED));
        return size = new Point(getMeasuredWidth(), getMeasuredHeight());
    }

    public Point getSize() {
        return size;
    }

    public void setGradientIntensity(float i) {
        gradient = i;
    }

    /**
     * Only a GradientDrawable background can show a gradient, and only when setGradientIntensity
     * set a nonzero value before this call. Any other background takes a plain color.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        Drawable b = getBackground();
        if (b instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) b;
            if (gradient == 0) {
                gd.setColor(backgroundColor);
            }
            else {
                int gradColors[] = TVUtils.getGradientColors(backgroundColor, gradient);
                gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                gd.setColors(gradColors);
            }
        }
        else {
            super.setBackgroundColor(backgroundColor);
        }
    }

    private void oldSetText(final CharSequence text, final TextView.BufferType type) {
        super.setText(text, type);
    }

    /**
     * Lets worker threads change the shown text without touching the view off the UI thread.
     * oldSetText bypasses the override, so actualText keeps the final target.
     */
    private void setTextOnUIThread(final CharSequence text, final TextView.BufferType type) {
        post(new Runnable() {
                public void run() {
                    oldSetText(text, type);
                }
            });
    }

    private void invalidateOnUIThread() {
        post(new Runnable() {
                public void run() {
                    invalidate();
                }
            });
    }

    /**
     * Blocks the calling worker until invalidate has run on the UI thread, so frames are paced by
     * the UI thread.
     */
    private void invalidateOnUIThreadAndWait() {
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            public void onRunOnUIThread() {
                invalidate();
            }
        }).startOnUiAndWait();
    }

    private CharSequence oldGetText() {
        return super.getText();
    }

    // Steps every character towards its target one code point at a time, like a split-flap display.
    private void flipText(SpannableString text) {

        // May be an intermediate frame from an earlier flip, not the last requested text.
        SpannableString prevText = (SpannableString) oldGetText();

        // The old loop tests the interrupt flag before each step.
        if (flipThread != null)
            flipThread.interrupt();

        flipThread = new Thread(new Runnable() {
                public void run() {

                    // Flipping needs equal lengths; otherwise the new text is shown at once with
                    // no animation.
                    if (prevText == null || prevText.length() != text.length() ) {
                        setTextOnUIThread(text, TextView.BufferType.SPANNABLE);
                        return;
                    }

                    int len = Math.min(text.length(), prevText.length());
                    String s = prevText.toString();
                    String r = "";
                    // Each pass builds one frame. The loop stops when every character has reached
                    // its target or the thread is interrupted.
                    while (!s.equals(text.toString()) && !Thread.interrupted()) {
                        r = "";
                        for (int i = 0; i < len; i++) {
                            char sc = s.charAt(i);
                            char tc = text.charAt(i);
                            // Example: 'A' to 'D' shows B, C, D over three frames; 'D' to 'A'
                            // steps down through C and B.
                            if (dual) {
                                if (sc < tc) {
                                    r += "" + ((char)(sc+1));
                                }
                                else if (sc > tc) {
                                    r += "" + ((char)(sc-1));
                                }
                                else {
                                    r += tc;
                                }
                            }
                            else {
                                // Example: 'y' to 'b' steps through z, {, |, }, ~, then wraps to
                                // space and climbs to 'b'. A target outside FIRSTCHAR..LASTCHAR is
                                // set at once.
                                if (sc == tc) {
                                    r += tc;
                                }
                                else if (tc >= FIRSTCHAR && tc <= LASTCHAR) {
                                    r += "" + (char) ((sc < LASTCHAR)?sc+1:FIRSTCHAR);
                                }
                                else {
                                    r += tc;
                                }
                            }
                        }
                        // Intermediate frames are plain strings without spans, so onDraw falls
                        // back on its cached typeface, size and color.
                        setTextOnUIThread(new SpannableString(r), TextView.BufferType.SPANNABLE);
                        // At 50 ms per frame, the longest one-way wrap of 94 steps takes about 4.7
                        // seconds.
                        TVUtils.threadSleep(50);
                        s = r;
                    }

                    // Also reached after an interrupt, and posts this call's target text.
                    setTextOnUIThread(text, TextView.BufferType.SPANNABLE);
                }
            }
                             );

        flipThread.start();
    }

    // Rolls the previous text out and the new text in, as on the faces of a rotating prism.
    private void tobleroneText(SpannableString text) {
        // The previous worker is interrupted and stops once it is no longer the current worker.
        // Workers run one at a time.
        if (tobleroneThread != null)
            tobleroneThread.interrupt();

        tobleroneThread = new Thread(new Runnable() {
                public void run() {
                    // Besides serializing workers, holding this lock gives one worker at a time
                    // the shared bitmap, canvas, src and dst arrays, and paint filter.
                    synchronized (tobMatrix) {
                    int w = getWidth(), h = getHeight();
                    // If the view has no size yet, nothing is drawn and previousText is left
                    // unchanged.
                    if (tobBitmap == null && w > 0 && h > 0) {
                        tobBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        if (tobBitmap != null)
                            tobCanvas = new Canvas(tobBitmap);
                    }

                    if (tobBitmap != null) {
                        src[0] = 0; src[1] = 0;
                        src[2] = w; src[3] = 0;
                        src[4] = w; src[5] = h;
                        src[6] = 0; src[7] = h;

                        ColorMatrix cm = new ColorMatrix();
                        // About twenty frames as p rises by 0.05. A superseded worker leaves the
                        // loop at its next check.
                        for (float p = 0f; p < 1f && tobleroneThread == Thread.currentThread(); p += 0.05f) {
                            tobCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            tobCanvas.save();

                            float ph = h * p,
                                  nph = h * (1f - p);

                            // Outgoing face: the top edge drops to y=ph at full width, and the
                            // bottom edge narrows by ph from each side. For w=200, h=100, p=0.5:
                            // top at y=50 spans 0..200, bottom at y=100 spans 50..150.
                            dst[0] = 0; dst[1] = 0 + ph;
                            dst[2] = w; dst[3] = 0 + ph;
                            dst[4] = w - ph; dst[5] = h;
                            dst[6] = 0 + ph; dst[7] = h;
                            tobMatrix.setPolyToPoly(src, 0, dst, 0, 4);
                            tobCanvas.setMatrix(tobMatrix);

                            // s rises from 0.5 to about 0.975 and scales the incoming face's RGB.
                            // The outgoing face uses (1-0.5p)/s: 2 at p=0, 1 at p=0.5, about 0.54
                            // at p=0.95.
                            float s = (0.5f + 0.5f * p);
                            cm.setScale((1f - 0.5f * p) / s, (1f - 0.5f * p) / s, (1f - 0.5f * p) / s, 1f);
                            paint.setColorFilter(new ColorMatrixColorFilter(cm));

                            TVUtils.drawTextInCanvas(tobCanvas, previousText, 0, 0, tobBitmap.getWidth(), tobBitmap.getHeight(), paint);
                            tobCanvas.restore();
                            tobCanvas.save();

                            // Incoming face: its bottom edge sits at y=ph at full width, and its
                            // top edge spans nph..w-nph. For w=200, h=100, p=0.5: top spans
                            // 50..150 at y=0, bottom spans 0..200 at y=50.
                            dst[0] =  0 + nph; dst[1] = 0;
                            dst[2] =  w - nph; dst[3] = 0;
                            dst[4] =  w      ; dst[5] = 0 + ph;
                            dst[6] =  0      ; dst[7] = 0 + ph;
                            tobMatrix.setPolyToPoly(src, 0, dst, 0, 4);
                            tobCanvas.setMatrix(tobMatrix);

                            cm.setScale(s, s, s, 1f);
                            paint.setColorFilter(new ColorMatrixColorFilter(cm));

                            TVUtils.drawTextInCanvas(tobCanvas, text, 0, 0, tobBitmap.getWidth(), tobBitmap.getHeight(), paint);
                            tobCanvas.restore();

                            invalidateOnUIThreadAndWait();
                            TVUtils.threadSleep(25);
                        }

                        // A superseded worker skips the final frame and leaves previousText
                        // unchanged.
                        if (tobleroneThread != Thread.currentThread())
                            return;

                        tobCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        TVUtils.drawTextInCanvas(tobCanvas, text, 0, 0, tobBitmap.getWidth(), tobBitmap.getHeight(), paint);
                        invalidateOnUIThreadAndWait();

                        // The new text becomes the outgoing face for the next call.
                        previousText = text;
                    }
                    }
                }
            }
                             );

        tobleroneThread.start();
    }

    private void setActualText(CharSequence text) {
        actualText = text;
    }

    /**
     * Unknown modes fall through to normal display. Flip and prism modes cast to SpannableString,
     * so callers must pass one in those modes.
     */
    private void doSetText(CharSequence text) {
        setActualText(text);
        switch (mode) {
        default:
        case MODE_NORMAL:
            super.setText(text, TextView.BufferType.SPANNABLE);
            break;
        case MODE_FLIP:
            flipText((SpannableString) text);
            break;
        case MODE_TOBLERONE:
            tobleroneText((SpannableString) text);
            break;
        }
    }

    public final void mySetText(CharSequence text) {
        doSetText(text);
    }

    /**
     * The buffer type is ignored; text is always shown as SPANNABLE.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        doSetText(text);
    }

    @Override
    public CharSequence  getText() {
        return actualText;
    }

    private StaticLayout getTextLayout(Spannable text, int start, int end) {
        // The 10000 px width measures a range as one unwrapped line.
        return getTextLayout(text, start, end, 10000);
    }

    private StaticLayout getTextLayout(Spannable text, int start, int end, int w) {
        Spannable subText = (Spannable) text.subSequence(start, end);
        StaticLayout res = new StaticLayout(subText,
                paint,
                w,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return res;
    }

    /**
     * Skips the spaces after start, then the next word, and returns the index just past it (or the
     * length). Example: "ab  cd" from 1 gives 6.
     */
    private int getNextWordEnd(Spannable text, int start) {
        int p = start + 1,
            l = text.length();
        while (p < l && text.charAt(p) == ' ')
            p++;
        while (p < l && text.charAt(p) != ' ')
            p++;
        return p;
    }

    /**
     * Returns the first non-space index after start, or the length.
     */
    private int getNextWordStart(Spannable text, int start) {
        int p = start + 1,
            l = text.length();
        while (p < l && text.charAt(p) == ' ')
            p++;
        return p;
    }

    /**
     * Extends the range word by word while its single-line width stays under w. If the last word
     * overshoots, it backs off to the previous word end.
     */
    private int getLastLineChar(Spannable text, int start, int w) {
        int p = getNextWordEnd(text, start),
            l = text.length();
        StaticLayout textLayout = getTextLayout(text, start, p);
        if (textLayout.getLineCount() > 0) {
            float lw = textLayout.getLineWidth(0);
            int  pp = p;
            while (lw < w && p < l) {
                pp = p;
                p = getNextWordEnd(text, p);
                lw = getTextLayout(text, start, p).getLineWidth(0);
            }
            
            if (lw > w) {
                p = pp;
            }
        }
        return p;
        
    }

    /**
     * Counts only ' ' in [start, end); tabs and other whitespace are ignored.
     */
    private int countSpaces(Spannable text, int start, int end) {
        int res = 0;
        int pos = start;
        int len = end;
        while (pos < len) {
            if (text.charAt(pos) == ' ')
                res++;
            pos++;
        }
        return res;
    }

    /**
     * Gives each space a ScaleXSpan that widens it by width px. Example: a 10 px space with width
     * 5 gets scale 1.5. Zero-width spaces are skipped.
     */
    private void resizeSpaces(Spannable text, int start, int end, float width) {
        int pos = start;
        int len = end;
        while (pos < len) {
            if (text.charAt(pos) == ' ') {
                StaticLayout textLayout = getTextLayout(text, pos, pos + 1);
                if (textLayout.getLineCount() > 0) {
                    float lw = textLayout.getLineWidth(0);
                    if (lw > 0) {
                        float scale = (lw + width) / lw;
                        text.setSpan(new ScaleXSpan(scale), pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            pos++;
        }
    }

    private SpannableString copyText() {
        return new SpannableString(getText());
    }

    RectF rectF = new RectF();

    /**
     * Last typeface, size and color found in spans in flip mode. They are reused for frames
     * without spans and start as null, -1 and white.
     */
    private Typeface mTypeFace = null;
    private float mSize = -1;
    private int mColor = Color.WHITE;

    @Override
    public void onDraw(Canvas canvas) {
        SpannableString text = (SpannableString) oldGetText();

        // Draws only the worker's bitmap; until a worker creates it, nothing is drawn.
        if (mode == MODE_TOBLERONE) {
            if (tobBitmap != null) {
                canvas.drawBitmap(tobBitmap, 0, 0, null);
            }
            return;
        }

        if (mode == MODE_FLIP) {
            int color = mColor;
            Typeface tf = null;
            float newSize = -1,
                  relSize = -0;
            Object spans[] = text.getSpans(0, text.length(), Object.class);
            for (int i = 0; i < spans.length; i++) {
                Object span = spans[i];
                if (span instanceof CustomTypefaceSpan) {
                    tf = ((CustomTypefaceSpan) span).getTypeface();
                }
                else if (span instanceof AbsoluteSizeSpan) {
                    newSize = ((AbsoluteSizeSpan) span).getSize();
                }
                else if (span instanceof RelativeSizeSpan) {
                    relSize = ((RelativeSizeSpan) span).getSizeChange();
                }
                else if (span instanceof ForegroundColorSpan) {
                    color = ((ForegroundColorSpan) span).getForegroundColor();
                }
                // Stops early once all four kinds are found and the color differs from the cached
                // one.
                if (tf != null && newSize > 0 && relSize != 0 && color != mColor)
                    break;
            }

            // Example: an absolute size of 40 with a relative 1.5 gives 60. A relative span alone
            // scales -1 into a negative size, so the cached values are used.
            if (relSize != 0)
                newSize = newSize * relSize;

            // The cache is updated only when both a typeface and a positive size were found.
            if (tf != null && newSize > 0) {
                mTypeFace = tf;
                mSize = newSize;
                mColor = color;
            }
            else {
                tf = mTypeFace;
                newSize = mSize;
                color = mColor;
            }

            String s = text.toString();

            // Each character gets an equal cell, e.g. w=300 with 6 characters gives 50 px cells.
            // Height is capped at the size plus 15.
            int l = flipSize = s.length();
            float w = getWidth(),
                  h = Math.min(getHeight(), newSize + 15),
                  cw = w/l;

            // Lets getCurrentTextColor feed the foreground gradient below.
            setTextColor(color);

            LinearGradient bg = TVUtils.createVerticalColorGradient(flipBgColor, h/2f, 0.1f, false);
            LinearGradient fg = TVUtils.createVerticalColorGradient(getCurrentTextColor(), h/2f, 0.1f, false);

            paint.setTextAlign(TextPaint.Align.CENTER);
            paint.setStyle(TextPaint.Style.FILL);
            paint.setTextSize(newSize - 8);
            paint.setTypeface(tf);
            for (int i = 0; i < l; i++) {
                paint.setShader(bg);
                // Cells are inset by 1 px on each side so neighbours show a gap.
                rectF.set(1 + i * cw, 1, i * cw -1 + cw, h -1);
                canvas.drawRect(rectF, paint);

                paint.setShader(fg);
                // The baseline sits slightly above the size, e.g. 48 gives 45.
                canvas.drawText(s.substring(i, i + 1),
                        1 + (i) * cw + cw / 2,
                        newSize - newSize / 16,
                        paint);
            }

            // Clears the shader so the black hinge line across the middle uses the plain color.
            paint.setShader(null);
            paint.setColor(Color.BLACK);
            rectF.set(0, -0.5f + h / 2f, w, h / 2f + 0.5f);
            canvas.drawRect(rectF, paint);
        }
        else {
            // The custom layout is used when TVPrefs.oldText is off or justification is on;
            // otherwise the superclass draws.
            if (!TVPrefs.oldText || justified) {
                paint.setTextSize(getTextSize());
                paint.setColor(getCurrentTextColor());
                paint.setLetterSpacing(0.005f);

                int w = getWidth();

                if (!text.toString().equals(oldText) || staticLayout == null) {
                    TVLog.i(TAG, "Regen layout for " + text);
                    Object spans[] = text.getSpans(0, text.length(), Object.class);
                    for (int j = 0; j < spans.length; j++) {
                        TVLog.i(TAG, "Span " + j + ": " + spans[j]);
                    }

                    staticLayout = getTextLayout(text, 0, text.length(), w);
                    oldText = text.toString();

                    // Lines ending in a newline and the text's last line keep natural spacing.
                    // Other lines share the missing width among their spaces, e.g. w=400, width
                    // 370, 3 spaces gives 10 px each.
                    if (justified) {
                        int l = text.length();
                        for (int i = 0; i < staticLayout.getLineCount(); i++) {
                            int lineStart = staticLayout.getLineStart(i),
                                    lineEnd = staticLayout.getLineEnd(i);
                            if (lineEnd > 0 && text.charAt(lineEnd - 1) == '\n')
                                continue;
                            if (lineEnd >= l)
                                continue;
                            // The trailing space where the line wrapped is excluded from
                            // stretching.
                            if (lineEnd > 0 && text.charAt(lineEnd - 1) == ' ')
                                lineEnd--;
                            if (lineEnd > lineStart) {

                                float cause = 0;
                                float lineWidth = staticLayout.getLineWidth(i) - (getPaddingStart() + getPaddingEnd()) - cause;
                                TVLog.i(TAG, "Line " + i + " width " + lineWidth + "/" + w + " from " + lineStart + " to " + lineEnd + ": >" + text.subSequence(lineStart, lineEnd) + "<");
                                if (lineWidth < w) {
                                    int spaces = countSpaces(text, lineStart, lineEnd);
                                    if (spaces > 0) {
                                        float spaceAddWidth = (w - lineWidth) / (float) spaces;
                                        TVLog.i(TAG, "spaceAddWidth: " + spaceAddWidth);
                                        resizeSpaces(text, lineStart, lineEnd, spaceAddWidth);
                                    }
                                }
                            }
                        }
                        // Rebuilt so the new ScaleXSpans take effect in the drawn layout.
                        staticLayout = getTextLayout(text, 0, text.length(), w);
                    }
                }
                staticLayout.draw(canvas);
            }
            else {
                super.onDraw(canvas);
            }
        }
    }

}
