/*
 * Shows the pages of a PDF file, rendered through PdfiumCore, inside this image view's own bitmap,
 * turning pages either on a timer or by touch swipes, with animated transitions. prepareFirstPage
 * and playPDFFile close any previous document, open the file, clamp the page range and then either
 * schedule PageTurnTask or show a single page. showPage rebuilds a three-slot cache of rendered
 * bitmaps (previous, current, next) through renderBitmaps and renderPage, animates from the old
 * centre slot with turnPage, and draws the new centre into the view bitmap through the shared
 * canvas. A bitmap must be set with setImageBitmap before playing, because every render is sized
 * from it and nothing is opened without it. Taps are checked against the links gathered during
 * rendering, and swipes drive turnPageInteractive and then a final showPage on a worker thread.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DesignPDFView extends AppCompatImageView {
    private static final String TAG = "DesignPDFView";
    /**
     * Configuration from the last prepare or play call; renderPage writes width, height and
     * superSampling back into it.
     */
    Params params;
    /**
     * Next page to show, as returned by showPage; PageTurnTask reads it on each tick.
     */
    int pageIndex;
    /**
     * First and last page of the clamped range, both zero-based and inclusive.
     */
    int startPage;
    int endPage;
    boolean loop;
    /**
     * Copied from params in playPDFFile; zero or less means pages only change by touch.
     */
    long pageDuration;
    TVScriptEngine scriptEngine = new TVScriptEngine(null);
    /**
     * Bitmap the view displays; this view recycles it when another bitmap replaces it.
     */
    private Bitmap bmp = null;
    Paint mPaint = new Paint();
    /**
     * Draws into bmp; it is rebuilt each time setImageBitmap receives a non-null bitmap.
     */
    Canvas canvas = null;
    /**
     * Scratch bitmap sized to one page at the supersampling scale; reused across renders and
     * recycled when its size changes or in closeRenderer.
     */
    private Bitmap bitmap = null;
    private PageBitmaps pageBmps = new PageBitmaps();
    PdfiumCore pdfiumCore = null;
    PdfDocument pdfDocument = null;
    private ParcelFileDescriptor parcelFileDescriptor = null;
    /**
     * Page most recently shown by showPage; renderPage also overwrites it during rendering.
     */
    int displayedPage = -1;

    /**
     * Result of renderPage; bitmap stays null when no document is open or the page is past the
     * page count.
     */
    private static class PDFBitmap
    {
        Bitmap bitmap = null;
        ArrayList<PDFLink> links = null;
    }

    /**
     * Three parallel arrays indexed by slot: 0 previous, 1 current, 2 next, as filled by
     * renderBitmaps. A negative page number marks a slot as empty.
     */
    private static class PageBitmaps
    {
        Bitmap[] bitmaps = new Bitmap[] { null, null, null };
        int[] pages = new int[] { -1, -1, -1 };
        ArrayList<PDFLink>[] links = new ArrayList[] { null, null, null };

        public PageBitmaps()
        {
        }

        @Override
        public String toString() {
            return pages[0] + ", " + pages[1] + ", " + pages[2];
        }
    }

    /**
     * A clickable area, in bitmap pixels, that either opens a URL or jumps to a page; pageIndex
     * stays -1 for URL links.
     */
    private static class PDFLink
    {
        Rect bounds;
        String url = null;
        int pageIndex = -1;

        public PDFLink(Rect bounds, String url)
        {
            this.bounds = bounds;
            this.url = url;
        }

        public PDFLink(Rect bounds, int pageIndex)
        {
            this.bounds = bounds;
            this.pageIndex = pageIndex;
        }
    }

    /**
     * Guards pdfDocument, parcelFileDescriptor and the scratch bitmap, so that renderPage and
     * closeRenderer never run against each other.
     */
    private final Object renderSync = new Object();
    /**
     * False while a prepare or play call is under way; getNumPages and getActualPage poll it.
     */
    boolean ready = false;
    private Timer pageTurnTimer = null;
    private Timer backToPageOneTimer = null;
    /**
     * Set true by the animation listener in turnPage; the ACTION_UP worker thread waits on it
     * before showing the final page.
     */
    boolean finished = false;
    /**
     * True while showPage runs, and from swipe release until the follow-up showPage ends; touch
     * handling and next/previous requests are ignored meanwhile.
     */
    boolean inShowPage = false;

    /**
     * Playback settings. In playPDFFile an endPage of -1 means only startPage. A width or height
     * of 0 gives one page across that dimension. superSampling is a percentage of the cell size,
     * inactivityTimer is in milliseconds, and transition chooses the renderPageTransition variant.
     */
    public static class Params
    {
        int startPage = 0;
        int endPage = 0;
        int focusX;
        int focusY;
        long pageDuration = 10000;
        long inactivityTimer = 120000;
        int superSampling = 100;
        int width = 0, height = 0;
        RectF zoomRect = null;
        boolean transparent = false, autoWidth = false, respectRatio = true;
        boolean interactive = false;
        int transition = 2;

        @Override
        public String toString() {
            return "From " + startPage + " To " + endPage + " Duration " + pageDuration + " SS " + superSampling + " (" + width + "x" + height + ") " + (interactive ? "Interactive " : "") + (transparent ? "Transparent" : "");
        }
    }

    public interface Callback
    {
        void pageReady();
        void hasLooped();
    }

    Callback callback;

    /**
     * Uses a hardware layer with mPaint and turns on clickable so the view receives the touch
     * events that onTouchEvent handles.
     */
    public DesignPDFView(Context context, Callback callback)
    {
        super(context);
        this.callback = callback;
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(false);
        setLayerType(LAYER_TYPE_HARDWARE, mPaint);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        pdfiumCore = new PdfiumCore(context);
    }

    public String getStatus()
    {
        return "On page " + displayedPage + " in range " + startPage + " to " + endPage + " duration " + (pageDuration/1000) + "s";
    }

    /**
     * Polls every 10 ms for up to 2.5 s until ready, stopping early if TVUtils.threadSleep returns
     * true, then counts the inclusive range; for example, pages 3 to 7 give 5.
     */
    public int getNumPages()
    {
        long start = System.currentTimeMillis();

        while (ready == false && System.currentTimeMillis()-start < 2500)
        {
            if (TVUtils.threadSleep(10))
                break;
        }

        return endPage - startPage + 1;
    }

    /**
     * Waits the same way as getNumPages before reading displayedPage.
     */
    public int getActualPage()
    {
        long start = System.currentTimeMillis();

        while (ready == false && System.currentTimeMillis()-start < 2500)
        {
            if (TVUtils.threadSleep(10))
                break;
        }

        return displayedPage;
    }

    /**
     * Calls hasLooped on a new thread, so the timer thread or the play call that reaches this is
     * not held up by the callback.
     */
    private void callLoopCallback()
    {
        if (callback != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TVLog.i(TAG, "Has looped");
                    callback.hasLooped();
                }
            }).start();
        }
    }

    /**
     * Synchronized, so swapping the target bitmap cannot interleave with showPage or turnPage,
     * which draw into it through canvas.
     */
    @Override
    public synchronized void setImageBitmap(Bitmap bm)
    {
        if (bm !=null)
            TVLog.i(TAG, "Setting bitmap size " + bm.getWidth() + "x" + bm.getHeight());

        super.setImageBitmap(bm);

        if (bm == null) {
            setImageDrawable(null);
            destroyDrawingCache();
        }
        else
        {
            canvas = new Canvas(bm);
        }

        // The old bitmap is recycled only after super.setImageBitmap has swapped in the new one,
        // and never when the same object is passed again.
        if (this.bmp != null && this.bmp != bm)
            this.bmp.recycle();
        this.bmp = bm;
    }

    public Bitmap getImageBitmap()
    {
        return bmp;
    }

    // Redraws are only triggered explicitly through myInvalidate()
    @Override
    public void invalidate()
    {
    }

    /**
     * Because invalidate is overridden to do nothing, this is the only way drawing code in this
     * view triggers a redraw.
     */
    public void myInvalidate()
    {
        super.invalidate();
    }

    /**
     * Hands myInvalidate to BlockingOnUIRunnable using TVPrefs.mainActivity, so that timer and
     * worker threads can request a redraw through the UI thread.
     */
    public void invalidateOnUI()
    {
        BlockingOnUIRunnable r = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                myInvalidate();
            }
        });

        r.startOnUiAndWait();
    }

    /**
     * Runs clearAnimation through BlockingOnUIRunnable, in the same way as invalidateOnUI, before
     * showPage rebuilds the cache.
     */
    public void clearAnimationOnUI()
    {
        BlockingOnUIRunnable r = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                clearAnimation();
            }
        });
        r.startOnUiAndWait();
    }

    /**
     * Touch state: ox and oy hold the down position, lx and ly the last position, and offset the
     * swipe distance as a fraction of the bitmap width. oldIndex and newIndex hold the page
     * numbers of the swipe.
     */
    private float lx, ly, offset;
    private int sx, sy;
    private float ox, oy;
    private int spdx, spdy, oldIndex, newIndex;

    /**
     * Opens the document and renders startPage without starting any timer. The range is clamped:
     * with 10 pages, a startPage of 12 becomes 9 and an endPage of 3 becomes max(9, 3) = 9.
     * pageIndex receives the page after the one shown.
     */
    public void prepareFirstPage(String src, final Params params)
    {
        ready = false;
        this.params = params;

        TVLog.i(TAG, "prepareFirstPage: " + src);
        TVLog.i(TAG, params.toString());

        // Cancels timers left from an earlier play and closes the previous document before the new
        // file is opened.
        closeRenderer();

        File file = new File(src);

        // Without a target bitmap nothing is opened, yet ready still ends up true.
        if (getImageBitmap() != null)
        {
            try {
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            catch (Exception e)
            {
                TVLog.w(TAG, e.toString());
                parcelFileDescriptor = null;
            }

            if (parcelFileDescriptor != null)
            {
                try {
                    pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
                }
                catch (Exception e)
                {
                    TVLog.w(TAG, e.toString());
                    // Closes the descriptor opened above, so a failed open leaves no file handle
                    // behind.
                    closeRenderer();
                    pdfDocument = null;
                }
            }

            if (pdfDocument != null)
            {
                int numPages = pdfiumCore.getPageCount(pdfDocument);
                startPage = Math.max(0,Math.min(numPages - 1, params.startPage));
                endPage = Math.max(startPage,Math.min(numPages - 1, params.endPage));
                TVLog.i(TAG, "Rendering first page " + startPage);
                pageIndex = showPage(startPage);
            }
        }

        ready = true;
    }

    /**
     * Goes to startPage; the returned index is discarded, PageTurnTask keeps its own.
     */
    class BackToPageOne extends TimerTask {
        public void run() {
            showPage(startPage);
        }
    }

    /**
     * Each call cancels the previous countdown and starts a new one-shot timer, so every touch
     * restarts it; an inactivityTimer of zero or less starts none.
     */
    private void setInactivityTimer()
    {
        if (backToPageOneTimer != null)
            backToPageOneTimer.cancel();

        if (params.inactivityTimer > 0)
        {
            backToPageOneTimer = new Timer("DesignPDFView Inactivity");
            backToPageOneTimer.schedule(new BackToPageOne(),params.inactivityTimer);
        }
    }

    /**
     * Opens the file and either starts timed playback or shows startPage and waits for touches.
     * When the document cannot be opened, or no bitmap is set, hasLooped is raised instead so the
     * caller learns that nothing will play.
     */
    public void playPDFFile(String src, final Params params, boolean loop)
    {
        ready = false;
        this.loop = loop;
        this.params = params;

        TVLog.i(TAG, "playPDFFile: " + src);
        TVLog.i(TAG, params.toString());

        closeRenderer();

        File file = new File(src);

        if (getImageBitmap() != null)
        {
            // closeRenderer above has just cleared pdfDocument, so this branch opens the file.
            if (pdfDocument == null)
            {
                try {
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                catch (Exception e)
                {
                    TVLog.w(TAG, e.toString());
                    parcelFileDescriptor = null;
                }

                if (parcelFileDescriptor != null)
                {
                    try {
                        pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
                    }
                    catch (Exception e)
                    {
                        TVLog.w(TAG, e.toString());
                        closeRenderer();
                    }
                }
            }

            if (pdfDocument != null)
            {
                // The warnings below are only logged; playback goes on over the clamped range.
                int numPages = pdfiumCore.getPageCount(pdfDocument);
                String errorStr = "";
                if (params.startPage > numPages)
                    errorStr += "- First page (" + params.startPage + ") greater than available pages (0-" + (numPages-1)+")\n";
                if (params.endPage > numPages)
                    errorStr += "- Last page (" + params.endPage + ") greater than available pages (0-" + (numPages-1)+")\n";
                if ((params.startPage > params.endPage) && (params.endPage != -1))
                    errorStr += "- First page (" + params.startPage + ") greater than last page (" + params.endPage + ")\n";
                // Clamping, example with 8 pages: the Params defaults of startPage 0 and endPage 0
                // clamp to 0 and 0, and the endPage == 0 rule below widens this to 7, playing the
                // whole document. An endPage of -1 plays only startPage.
                startPage = Math.max(0,Math.min(numPages - 1, params.startPage));
                if (params.endPage == -1)
                    endPage = startPage;
                else
                {
                    endPage = Math.max(startPage,Math.min(numPages - 1, params.endPage));
                    if (endPage == 0)
                        endPage = Math.max(0,numPages - 1);
                }

                if (!errorStr.isEmpty())
                    TVLog.e(TAG, "WARNING: INVALID PDF PARAMETERS\n" + errorStr + "Restricting playback from page " + startPage + " to " + endPage);

                pageDuration = params.pageDuration;
                TVLog.i(TAG, "Playing from page " + startPage + " to page " + endPage + " duration " + pageDuration);
                pageIndex = startPage;

                // A positive duration runs PageTurnTask at once and then again pageDuration ms
                // after each run. Otherwise one page is shown and the inactivity timer takes the
                // view back to startPage.
                if (pageDuration > 0)
                {
                    pageTurnTimer = new Timer("DesignPDFView Timer");
                    pageTurnTimer.schedule(new PageTurnTask(), 0, pageDuration);
                }
                else
                {
                    pageIndex = showPage(pageIndex);
                    setInactivityTimer();
                    TVLog.i(TAG, "Page index after first page: " + pageIndex);
                }
            }
            else
            {
                callLoopCallback();
            }
        }
        else
            callLoopCallback();

        ready = true;
    }

    /**
     * Runs on the page-turn Timer thread. With start 2, end 4 and one page per page, it shows 2, 3
     * and 4; on the next tick pageIndex is 5, so it wraps to 2 and raises hasLooped. Without loop,
     * closeRenderer cancels this timer and the document is closed.
     */
    class PageTurnTask extends TimerTask {
        public void run() {
            if (pageIndex > endPage)
            {
                pageIndex = startPage;
                callLoopCallback();
                if (!loop)
                {
                    closeRenderer();
                    return;
                }
            }

            pageIndex = showPage(pageIndex);
        }
    }

    /**
     * Pages laid out in one bitmap, by integer division: a 1920x1080 bitmap with width 960 and
     * height 0 gives 2 * 1 = 2. It reads bmp, so a bitmap must be set.
     */
    public int getNumPagesPerPage()
    {
        int w = 1, h = 1;

        if (params.width != 0)
        {
            w = bmp.getWidth()/params.width;
        }

        if (params.height != 0)
        {
            h = bmp.getHeight()/params.height;
        }

        return w * h;
    }

    /**
     * Moves to the page in the next slot, falling back to the centre slot, which shows the current
     * page again, when there is no next page.
     */
    public void showNextPage()
    {
        if (inShowPage)
            return;

        int index = 2;

        if (pageBmps.pages[index] < 0)
            index = 1;
        TVLog.i(TAG, "showNextPage: " + pageBmps.pages[index]);
        pageIndex = showPage(pageBmps.pages[index]);
    }

    /**
     * Mirror of showNextPage using the previous slot.
     */
    public void showPreviousPage()
    {
        if (inShowPage)
            return;

        int index = 0;
        if (pageBmps.pages[index] < 0)
            index = 1;
        pageIndex = showPage(pageBmps.pages[index]);
    }

    private int findPageinBitmaps(int page)
    {
        return findPageinBitmaps(pageBmps,page);
    }

    /**
     * Linear search of the three slots that returns the first match, or -1. A query of -1 matches
     * the first empty slot, which is why callers check negative page numbers before relying on the
     * result.
     */
    private int findPageinBitmaps(PageBitmaps pageBitmaps, int page)
    {
        for (int i = 0; i < 3; i++)
        {
            if (pageBitmaps.pages[i] == page)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Recycles every old bitmap whose page is absent from the new set. Bitmaps carried over share
     * the same object in both sets and survive, so the new set must be complete before this runs.
     */
    private void swapBitmaps(PageBitmaps newPageBmps)
    {
        TVLog.i(TAG, "Page Bitmaps from " + pageBmps.toString() + " to " + newPageBmps.toString());

        for (int i = 0; i < 3; i++)
        {
            if (pageBmps.bitmaps[i] != null)
            {
                int j = findPageinBitmaps(newPageBmps,pageBmps.pages[i]);

                if (j < 0)
                {
                    TVLog.i(TAG, "Bitmap " + i + " of page " + pageBmps.pages[i] + " no longer used, recycling");
                    pageBmps.bitmaps[i].recycle();
                    pageBmps.bitmaps[i] = null;
                    pageBmps.links[i] = null;
                    pageBmps.pages[i] = -1;
                }
            }
        }

        pageBmps = newPageBmps;
    }

    /**
     * Rebuilds the cache around page as slots page-n, page and page+n, where n is the number of
     * pages per bitmap; for example, page 4 with n = 2 gives 2, 4 and 6. With endPage 5, slot 2
     * becomes -1. The loop always runs exactly three times.
     */
    private void renderBitmaps(int page)
    {
        int center = 1;

        // The first render fills the centre slot directly, so the loop below finds page there and
        // does not render it twice.
        if (pageBmps.bitmaps[center] == null)
        {
            TVLog.i(TAG, "First time, rendering page " + page + " into " + center);
            PDFBitmap pbm = renderPage(page);
            pageBmps.bitmaps[center] = pbm.bitmap;
            pageBmps.pages[center] = page;
            pageBmps.links[center] = pbm.links;
        }

        PageBitmaps newPageBmps = new PageBitmaps();

        int numPerPage = getNumPagesPerPage();
        int i, j;

        TVLog.i(TAG, "Rendering from " + (page-numPerPage) + " to " + (page+numPerPage) + " (Per page: " + numPerPage + ")");

        for (i = 0, j = page-numPerPage; j <= page+numPerPage; i ++, j+=numPerPage)
        {
            newPageBmps.pages[i] = (j <= endPage) ? j : -1;

            // A negative j stays in its slot as the page number with no bitmap, which callers
            // treat as empty.
            if (j < 0)
                continue;

            int index;
            index = findPageinBitmaps(j);
            if (index >= 0)
            {
                TVLog.i(TAG, "Page " + j + " found at " + index);
                newPageBmps.bitmaps[i] = pageBmps.bitmaps[index];
                newPageBmps.links[i] = pageBmps.links[index];
            }
            else {
                PDFBitmap pbm = renderPage(j);
                newPageBmps.bitmaps[i] = pbm.bitmap;
                newPageBmps.links[i] = pbm.links;

                // A failed render marks the slot empty, so swapBitmaps and the touch code never
                // use it.
                if (newPageBmps.bitmaps[i] == null) {
                    newPageBmps.pages[i] = -1;
                }
            }
        }

        swapBitmaps(newPageBmps);
    }

    /**
     * Slide: the target slot is drawn in full and the old one is shifted by offset times the
     * width, to the left when moving forward and to the right when moving back; with a width of
     * 1000 and an offset of 0.25 the shift is 250. from and to are slot indexes, not page numbers.
     */
    private void renderPageTransition1(int from, int to, float offset)
    {
        Bitmap bm = getImageBitmap();
        boolean increase = (pageBmps.pages[to] > pageBmps.pages[from]);
        float off = bm.getWidth()*offset;

        if (params.transparent)
            bm.eraseColor(0);
        else
            bm.eraseColor(Color.argb(0xff, 128, 128, 128));
        canvas.drawBitmap(pageBmps.bitmaps[to], 0, 0, mPaint);
        if (offset < 1f)
            canvas.drawBitmap(pageBmps.bitmaps[from], increase?-off:off, 0, mPaint);
        myInvalidate();
    }


    /**
     * Squeeze: the old page is scaled into a narrowing strip. Moving forward with a width of 1000
     * and an offset of 0.3 it fills x 0 to 700; moving back it fills 300 to 1000.
     */
    private void renderPageTransition2(int from, int to, float offset)
    {
        Bitmap bm = getImageBitmap();
        boolean increase = (pageBmps.pages[to] > pageBmps.pages[from]);
        float off = bm.getWidth()*offset;

        if (params.transparent)
            bm.eraseColor(0);
        else
            bm.eraseColor(Color.argb(0xff, 128, 128, 128));
        canvas.drawBitmap(pageBmps.bitmaps[to], 0, 0, mPaint);
        if (offset < 1f)
        {
            Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            RectF dst = new RectF(increase?0:off,0,increase?bm.getWidth()-off:bm.getWidth(),bm.getHeight());
            canvas.drawBitmap(pageBmps.bitmaps[from], src, dst, mPaint);
        }
        myInvalidate();
    }

    /**
     * Fold: drawBitmapMesh with a 2x1 mesh takes 6 vertices (12 floats). Indexes 0 and 6 are the
     * left x values, 2 and 8 the middle ones and 4 and 10 the right ones.
     */
    private void renderPageTransition3(int from, int to, float offset)
    {
        Bitmap bm = getImageBitmap();
        boolean increase = (pageBmps.pages[to] > pageBmps.pages[from]);

        if (params.transparent)
            bm.eraseColor(0);
        else
            bm.eraseColor(Color.argb(0xff, 128, 128, 128));

        float[] verts = new float[] {
                0, 0, bm.getWidth()/2f, 0, bm.getWidth(), 0,
                0, bm.getHeight(), bm.getWidth()/2f, bm.getHeight(), bm.getWidth(), bm.getHeight()
        };

        if (increase)
        {
            // In the first half the old page folds in, its right edge moving to width*(1-offset)
            // while the middle stays fixed; at an offset of 0.25 and a width of 1000 the edge is
            // at 750, so the left half spans 0 to 500 and the right half 500 to 750. In the second
            // half the new page unfolds from the right.
            if (offset < 0.5f)
            {
                canvas.drawBitmap(pageBmps.bitmaps[to], 0, 0, mPaint);
                verts[4] -= bm.getWidth()*offset;
                verts[10] -= bm.getWidth()*offset;
                canvas.drawBitmapMesh(pageBmps.bitmaps[from],2,1, verts, 0, null, 0, mPaint);
            }
            else
            {
                canvas.drawBitmap(pageBmps.bitmaps[from], 0, 0, mPaint);
                verts[0] += bm.getWidth()*(1f-offset);
                verts[6] += bm.getWidth()*(1f-offset);
                canvas.drawBitmapMesh(pageBmps.bitmaps[to],2,1, verts, 0, null, 0, mPaint);
            }
        }
        else
        {
            // Moving backward mirrors the forward case, with the left vertices moving instead of
            // the right ones.
            if (offset < 0.5f)
            {
                canvas.drawBitmap(pageBmps.bitmaps[to], 0, 0, mPaint);
                verts[0] += bm.getWidth()*offset;
                verts[6] += bm.getWidth()*offset;
                canvas.drawBitmapMesh(pageBmps.bitmaps[from],2,1, verts, 0, null, 0, mPaint);
            }
            else
            {
                canvas.drawBitmap(pageBmps.bitmaps[from], 0, 0, mPaint);
                verts[4] -= bm.getWidth()*(1f-offset);
                verts[10] -= bm.getWidth()*(1f-offset);
                canvas.drawBitmapMesh(pageBmps.bitmaps[to],2,1, verts, 0, null, 0, mPaint);
            }
        }

        myInvalidate();
    }

    /**
     * Values 0, 1 and any unknown value use the slide; the Params default of 2 uses the squeeze.
     */
    private void renderPageTransition(int from, int to, float offset)
    {
        switch (params.transition)
        {
            case 0:
            case 1:
            default:
                renderPageTransition1(from, to, offset);
                break;
            case 2:
                renderPageTransition2(from, to, offset);
                break;
            case 3:
                renderPageTransition3(from, to, offset);
                break;
        }
    }

    /**
     * Used only as a time source: each frame redraws the view bitmap instead of applying a
     * transformation. offset shifts the starting point, so a swipe released at 0.4 starts at 0.4
     * and reaches 1 once interpolatedTime reaches 0.6.
     */
    private class MyPageAnimation extends Animation {
        int fromPage, toPage;
        float offset;

        public MyPageAnimation(int from, int page, float offset)
        {
            this.fromPage = from;
            this.toPage = page;
            this.offset = offset;
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float calcTime = interpolatedTime + offset;

            // Once progress reaches 1 the animation is stopped and the final frame, with only the
            // target page, is drawn.
            if (calcTime >= 1f)
            {
                cancel();
                clearAnimation();
                renderPageTransition(fromPage, toPage, 1f);
                return;
            }

            renderPageTransition(fromPage, toPage, calcTime);
        }
    };

    /**
     * from and to are page numbers, mapped to slots. When there is no previous page, the target is
     * drawn directly; missing pages or identical numbers do nothing. Otherwise an animation starts
     * on the UI thread: 1000 ms with the default interpolator for a fresh turn, or 500 ms linear
     * when it continues a swipe. showPage calls this while holding the same monitor.
     */
    public synchronized void turnPage(int from, int to, float offset)
    {
        int fromPage = findPageinBitmaps(from);
        int toPage = findPageinBitmaps(to);

        TVLog.i(TAG+"/turnPage","From " + from + " (" + fromPage + ") to " + to + " (" + toPage + ")");

        if (from<0 && toPage >= 0)
        {
            canvas.drawBitmap(pageBmps.bitmaps[toPage], 0, 0, mPaint);
            invalidateOnUI();
            return;
        }

        if (from == to || fromPage<0 || toPage<0)
            return;

        if (fromPage == toPage)
            return;

        // Reset before starting, so the ACTION_UP worker waits for this animation and not an
        // earlier one.
        finished = false;
        MyPageAnimation anim = new MyPageAnimation(fromPage,toPage,offset);

        if (offset == 0f)
            anim.setDuration(1000);
        else {
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
        }

        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finished = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        BlockingOnUIRunnable r = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                startAnimation(anim);
            }
        });

        r.startOnUiAndWait();
    }

    /**
     * Draws a single transition frame at the swipe offset on the UI thread for each move event.
     * Unlike turnPage, it does not return after the direct draw when there is no previous page.
     */
    public void turnPageInteractive(int from, int to, float offset)
    {
        final int fromPage = findPageinBitmaps(from);
        final int toPage = findPageinBitmaps(to);
        final float off = offset;

        if (from<0 && toPage >= 0)
        {
            canvas.drawBitmap(pageBmps.bitmaps[toPage], 0, 0, mPaint);
            invalidateOnUI();
        }

        if (from == to || fromPage<0 || toPage<0)
            return;

        if (fromPage == toPage)
            return;

        BlockingOnUIRunnable r = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                renderPageTransition(fromPage,toPage,off);
            }
        });

        r.startOnUiAndWait();
    }

    public int showPage(int page)
    {
        return showPage(page, 0);
    }

    /**
     * Remembers the old centre page, stops any animation, rebuilds the cache around page, animates
     * from the old centre, then draws the new centre straight into the view bitmap. It returns the
     * next page index, and callback must be non-null here because pageReady is called without a
     * check.
     */
    public synchronized int showPage(int page, float offset)
    {
        inShowPage = true;

        PageBitmaps oldBmps = pageBmps;
        int centerIndex = 1;
        TVLog.i(TAG+"/showPage","From " + oldBmps.pages[centerIndex] + " to " + page);
        int fromPage = pageBmps.pages[centerIndex];

        clearAnimationOnUI();

        // If the old centre page is not in the new set, its bitmap is recycled here and turnPage
        // finds no slot for it, so no animation runs.
        renderBitmaps(page);
        displayedPage = page;

        turnPage(fromPage, page, offset);

        if (pageBmps.bitmaps[centerIndex] != null)
        {
            // Drawn directly, so the page is on screen even when turnPage started no animation.
            canvas.drawBitmap(pageBmps.bitmaps[centerIndex], 0, 0, mPaint);
            invalidateOnUI();
        }

        // Without automatic page turning, stay on the last page instead of moving past the end
        int nextPage = page + getNumPagesPerPage();

        // Example: page 3, two pages per page, endPage 4 and no timer: nextPage 5 is past 4, so 3
        // is returned. With a timer, 5 is returned and PageTurnTask wraps.
        if (params.pageDuration != 0 || nextPage <= endPage)
            page = nextPage;

        inShowPage = false;
        TVLog.i(TAG+"/showPage","Returning index " + page);
        callback.pageReady();

        return page;
    }

    /**
     * Creates a new bitmap the size of the view bitmap and lays out consecutive pages from page
     * onward in a grid, row by row, stopping after endPage. Each page is rendered into the scratch
     * bitmap at the supersampling scale and scaled into its cell, and its links are gathered.
     */
    public PDFBitmap renderPage(int page)
    {
        TVLog.i(TAG+"/renderPage", "----- Rendering page: " + page);
        PDFBitmap pbm = new PDFBitmap();
        Bitmap bitmap1 = null;

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        ArrayList<PDFLink> links = null;

        synchronized (renderSync) {
            if (pdfDocument == null) {
                TVLog.w(TAG+"/renderPage", "Error: " + pdfDocument + " - null");
            } else if (page < pdfiumCore.getPageCount(pdfDocument)) {
                bitmap1 = getImageBitmap();
                bitmap1 = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c1 = new Canvas(bitmap1);
                long then = System.currentTimeMillis();

                if (params.transparent)
                    bitmap1.eraseColor(0);
                else
                    bitmap1.eraseColor(Color.argb(0xff, 128, 128, 128));

                // A single-page range always fills the whole bitmap; this resets the shared
                // params, not a copy.
                if ((endPage - startPage) == 0) {
                    params.width = 0;
                    params.height = 0;
                }

                // Derives the cell width from the page's aspect ratio. With a 1920x1080 bitmap and
                // a 595x842-point page, nw = 1080*595/842 = 763, pagesPerRow = 1920/763 = 2 and
                // width = 960.
                if (params.autoWidth) {
                    pdfiumCore.openPage(pdfDocument, page);
                    int width = pdfiumCore.getPageWidthPoint(pdfDocument, page);
                    int height = pdfiumCore.getPageHeightPoint(pdfDocument, page);
                    int nw = bitmap1.getWidth();

                    if ((endPage - startPage) > 0)
                        nw = (bitmap1.getHeight() * width) / height;
                    TVLog.i(TAG + "/renderPage", "AutoWidth: " + bitmap1.getWidth() + "/" + nw);
                    int pagesPerRow = Math.max(1,bitmap1.getWidth() / nw);
                    params.width = bitmap1.getWidth() / pagesPerRow;
                    TVLog.i(TAG + "/renderPage", "Rendered page width: " + nw + ", fitting " + pagesPerRow + " pages into the bitmap width");
                }

                int numPagesX, numPagesY;

                if (params.width == 0)
                {
                    numPagesX = 1;
                }
                else
                    numPagesX = bitmap1.getWidth() / params.width;

                if (params.height == 0)
                {
                    numPagesY = 1;
                }
                else
                    numPagesY = bitmap1.getHeight() / params.height;

                // Without respectRatio, a single page is stretched over the whole bitmap.
                if (!params.respectRatio) {
                    numPagesX = numPagesY = 1;
                }

                Rect srcRect = new Rect();

                for (int tgtY = 0; tgtY < numPagesY && page <= endPage; tgtY++) {
                    for (int tgtX = 0; tgtX < numPagesX && page <= endPage; tgtX++) {
                        int left = tgtX * params.width;
                        int top = tgtY * params.height;
                        Rect dstRect;

                        pdfiumCore.openPage(pdfDocument, page);

                        // TVUtils.calculateAspectRatioFrame derives dstRect from the page size in
                        // points and the cell, whose width or height falls back to the full bitmap
                        // when params gives 0.
                        if (params.respectRatio)
                            dstRect = TVUtils.calculateAspectRatioFrame(new Point(pdfiumCore.getPageWidthPoint(pdfDocument, page), pdfiumCore.getPageHeightPoint(pdfDocument, page)), new Rect(left, top, left + (params.width != 0 ? params.width : bitmap1.getWidth()), top + (params.height != 0 ? params.height : bitmap1.getHeight())));
                        else
                            dstRect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());

                        srcRect.set(dstRect);
                        // mPaint was set to a white fill above, so each page gets a white
                        // background under its content.
                        c1.drawRect(srcRect, mPaint);

                        // A non-positive setting is replaced by 100 and written back into params.
                        if (params.superSampling <= 0)
                            params.superSampling = 100;

                        int width = dstRect.right - dstRect.left, height = dstRect.bottom - dstRect.top;
                        // A 800x600 cell at 150 gives a 1200x900 scratch render that is scaled
                        // down into the 800x600 cell.
                        width = width * params.superSampling / 100;
                        height = height * params.superSampling / 100;

                        TVLog.i(TAG + "/renderPage", "Page " + page + " (" + pdfiumCore.getPageWidthPoint(pdfDocument, page) + "x" + pdfiumCore.getPageHeightPoint(pdfDocument, page) + "): " + width + "x" + height + " - " + dstRect.toShortString() + " - " + srcRect.toShortString());

                        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                            TVLog.i(TAG + "/renderPage", "Creating new bitmap of page size");

                            if (bitmap != null)
                                bitmap.recycle();
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }

                        if (params.transparent)
                            bitmap.eraseColor(0);
                        else
                            bitmap.eraseColor(Color.argb(0xff, 128, 128, 128));
                        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, page, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        c1.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, mPaint);

                        // Links and scale are read here, before the native page is released below.
                        List<PdfDocument.Link> pdfLinks = pdfiumCore.getPageLinks(pdfDocument, page);

                        // Pixels per PDF point on each axis; an 800-pixel-wide cell for a
                        // 595-point page gives about 1.344.
                        PointF scale = new PointF((float)(dstRect.right - dstRect.left)/pdfiumCore.getPageWidthPoint(pdfDocument,page), (float)(dstRect.bottom - dstRect.top)/pdfiumCore.getPageHeightPoint(pdfDocument,page));

                        // PdfiumCore keeps opened pages cached; release the native page to free memory
                        try {
                            // Reads PdfDocument's private map of opened pages through reflection,
                            // removes this page's entry and calls PdfiumCore's private
                            // nativeClosePage with its pointer. Any failure is only logged and
                            // rendering goes on.
                            Field field = PdfDocument.class.getDeclaredField("mNativePagesPtr");
                            field.setAccessible(true);
                            Map<Integer,Long> mNativePagesPtr = (Map<Integer,Long>)field.get(pdfDocument);

                            if (mNativePagesPtr != null)
                            {
                                Long pagePtr = mNativePagesPtr.remove(page);

                                if (pagePtr != null) {
                                    try {
                                        Method nativeClosePage = PdfiumCore.class.getDeclaredMethod("nativeClosePage",long.class);
                                        nativeClosePage.setAccessible(true);
                                        nativeClosePage.invoke(pdfiumCore,pagePtr);
                                        TVLog.i(TAG + "/renderPage", "Freed PDFium page");
                                    }
                                    catch (Throwable e)
                                    {
                                        TVLog.w(TAG + "/renderPage", "Error freeing PDFium page: " + e.toString());
                                    }
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            TVLog.w(TAG + "/renderPage", "Error freeing PDFium page: " + e.toString());
                        }

                        // Collect links, mapped from page points to bitmap coordinates
                        for (int i = 0; i < pdfLinks.size(); i++) {
                            PdfDocument.Link link = pdfLinks.get(i);
                            RectF b = link.getBounds();

                            Rect linkRect = new Rect();
                            linkRect.left = dstRect.left + (int)(b.left*scale.x);
                            linkRect.right = dstRect.left + (int)(b.right*scale.x);
                            // PDF y grows upward from the bottom of the page, so y is measured up
                            // from dstRect.bottom; with bottom 600, a scale of 0.7126 and b.top
                            // 800, top = 600 - 570 = 30.
                            linkRect.top = dstRect.bottom - (int)(b.top*scale.y);
                            linkRect.bottom = dstRect.bottom - (int)(b.bottom*scale.y);
                            TVLog.i(TAG + "/renderPage", "Link " + i + ": " + link.getBounds().toString() + " - " + linkRect.toString() + " - " + link.getUri() + " - " + link.getDestPageIdx());

                            // Created lazily, so links stays null when none of the pages drawn has
                            // a link.
                            if (links == null)
                                links = new ArrayList<>();

                            if (link.getUri() != null)
                                links.add(new PDFLink(linkRect,link.getUri()));
                            else
                                links.add(new PDFLink(linkRect,link.getDestPageIdx().intValue()));
                        }

                        page++;
                    }
                }

                TVLog.i(TAG+"/renderPage", "----- Rendered in " + (System.currentTimeMillis() - then) + " ms");

                // Assigned after the loop, so it holds the index following the last page drawn by
                // the most recent render. showPage then sets it to the page on screen.
                displayedPage = page;
            }
        }

        // bitmap1 stays null when no document is open or page is past the page count, and
        // renderBitmaps treats that as a failed render.
        if (bitmap1 != null) {
            pbm.bitmap = bitmap1;
            pbm.links = links;
        }

        return pbm;
    }

    /**
     * Only links of the centre slot are checked, and every link that contains the point is acted
     * on, not only the first one. Touch coordinates are compared directly with bounds in bitmap
     * pixels, and page links call showPage on a new thread without updating pageIndex.
     */
    private void testLink(float x, float y)
    {
        if (pageBmps.links[1] != null)
            for (int i = 0; i < pageBmps.links[1].size(); i++)
            {
                PDFLink link = pageBmps.links[1].get(i);

                if (link.bounds.contains((int) x, (int) y)) {
                    if (link.url != null) {
                        TVLog.i(TAG, "Should go to url " + link.url);
                        scriptEngine.setVar("WEB_URL", link.url);
                        scriptEngine.playPlayList("WEB_BROWSER", false, -1);
                    }
                    else if (link.pageIndex >= 0) {
                        final int index = link.pageIndex;
                        TVLog.i(TAG, "Should go to page " + index);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                showPage(index);
                            }
                        }).start();
                    }
                    else
                        TVLog.w(TAG, "Invalid link !");
                }
            }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch restarts the inactivity countdown, whatever the playback mode.
        setInactivityTimer();
        final int action = e.getAction();

        // Swipes are handled only in manual mode and not while a page change is running.
        if (params.pageDuration == 0 && !inShowPage) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    ox = e.getX();
                    oy = e.getY();
                    lx = ox;
                    ly = oy;

                    sx = getScrollX();
                    sy = getScrollY();
                    hasScrolled = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    spdx = (int) (lx - e.getX());
                    spdy = (int) (ly - e.getY());

                    lx = e.getX();
                    ly = e.getY();

                    int distx = (int)(ox-lx);
                    int disty = (int)(oy-ly);

                    // A drag longer than sqrt(250), about 15.8 px, from the down point counts as a
                    // swipe: from x 500 to 490 gives 100 and does not count, 480 gives 400 and
                    // does. Dragging left (distx > 0) targets the next slot, dragging right the
                    // previous one.
                    if ((distx*distx + disty*disty) > 250) {
                        hasScrolled = true;

                        oldIndex = pageBmps.pages[1];
                        if (distx > 0)
                        {
                            newIndex = pageBmps.pages[2];
                        }
                        else
                        {
                            newIndex = pageBmps.pages[0];
                        }

                        // There is no page in that direction, so the drag is dropped.
                        if (newIndex < 0)
                        {
                            hasScrolled = false;
                        }
                    }

                    if (hasScrolled) {
                        clearAnimation();

                        // The swipe fraction drives the transition frame, clamped to 0..1.
                        offset = Math.abs((float)distx)/bmp.getWidth();
                        offset = Math.min(1f,Math.max(0f,offset));

                        turnPageInteractive(oldIndex, newIndex, offset);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (hasScrolled) {
                        // Continues the animation from the release offset, then a worker waits up
                        // to 10 s for finished before showPage(newIndex, 1f). With an offset of 1,
                        // that showPage's own animation jumps straight to its final frame.
                        turnPage(oldIndex, newIndex, offset);

                        // Set before the worker starts, so further touches are ignored until
                        // showPage clears it.
                        inShowPage = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                long started = System.currentTimeMillis();
                                while (!finished && ((System.currentTimeMillis() - started) < 10000)) {
                                    TVUtils.threadSleep(10);
                                }

                                pageIndex = showPage(newIndex, 1f);
                            }
                        }).start();
                        return true;
                    }
                    else
                        testLink(e.getX(), e.getY());
                    break;
            }
        }

        // In timed mode taps only follow links.
        if (params.pageDuration > 0 && !inShowPage && action == MotionEvent.ACTION_UP)
            testLink(e.getX(), e.getY());

        return super.onTouchEvent(e);
    }

    /**
     * Stops both timers and then, under renderSync so it cannot overlap a renderPage, closes the
     * document and descriptor and recycles the scratch bitmap. The page cache and the view bitmap
     * are left alone.
     */
    private synchronized void closeRenderer() {
        TVLog.i(TAG+"/closeRenderer", "Stopping everything");
        if (pageTurnTimer != null)
        {
            pageTurnTimer.cancel();
            pageTurnTimer = null;
        }

        if (backToPageOneTimer != null)
        {
            backToPageOneTimer.cancel();
            backToPageOneTimer = null;
        }

        synchronized (renderSync) {
            if (pdfDocument != null) {
                try {
                    pdfiumCore.closeDocument(pdfDocument);
                }
                catch (Exception e)
                {
                    TVLog.w(TAG+"/closeRenderer", "Error while closing PDF renderer: " + e.toString());
                }
                pdfDocument = null;
            }

            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception e) {
                    TVLog.w(TAG+"/closeRenderer", "Error while closing parcel file desc: " + e.toString());
                }
                parcelFileDescriptor = null;
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        TVLog.i(TAG+"/closeRenderer", "Renderer closed");
    }

    /**
     * Cancels only the page-turn timer; the document stays open and the field keeps the cancelled
     * timer.
     */
    public void stopPlayBack()
    {
        if (pageTurnTimer != null)
            pageTurnTimer.cancel();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Releases the document and timers, then setImageBitmap(null) recycles the view bitmap.
        closeRenderer();

        setImageBitmap(null);
    }

    /**
     * Set when a drag passes the swipe threshold toward an existing page; ACTION_UP reads it to
     * choose between finishing the turn and testing links.
     */
    private boolean hasScrolled=false;

}
