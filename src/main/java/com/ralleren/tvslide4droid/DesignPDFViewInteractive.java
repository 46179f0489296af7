/*
 * Interactive PDF viewer built on the AndroidPdfViewer PDFView. playPDFFile sets up a fit-both, 10
 * dp-spaced view with annotations and a scroll handle, optionally with horizontal page snapping,
 * and then starts an inactivity timer. Each touch restarts that timer; when it fires it resets the
 * zoom and returns to page 0. Tapped links that carry a URI are handed to a TVScriptEngine as
 * WEB_URL before the WEB_BROWSER playlist plays, while links inside the document jump to their
 * target page.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.view.MotionEvent;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DesignPDFViewInteractive extends PDFView implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, LinkHandler {
    private static final String TAG = "DesignPDFViewInteractive";
    private final Context context;
    private Timer backToPageOneTimer = null;
    private Timer pageTurnTimer = null;
    /**
     * Idle delay in milliseconds before the view returns to page one.
     */
    private long inactivityTime = 120 * 1000; //120 secondes
    private String path = null;
    TVScriptEngine scriptEngine = new TVScriptEngine(null);

    /**
     * horizontal switches playPDFFile to side-by-side pages with snapping and fling.
     */
    public static class Params {
        boolean horizontal = false;
    }

    public DesignPDFViewInteractive(Context context_) {
        super(context_, null);
        context = context_;

        // Zoom steps of 1x, 2x and 4x.
        setMinZoom(1);
        setMidZoom(2);
        setMaxZoom(4);
        useBestQuality(true);
        // Opaque mid grey, in ARGB.
        setBackgroundColor(0xFF808080);
    }

    public void setInactivityTime(long time) {
        inactivityTime = time;
    }

    /**
     * Cancels any earlier timer so only the latest countdown can fire; each call makes a new
     * Timer.
     */
    private void setInactivityTimer() {
        if (backToPageOneTimer != null) {
            backToPageOneTimer.cancel();
        }
        backToPageOneTimer = new Timer("DesignPDFViewInteractive Inactivity");
        backToPageOneTimer.schedule(new BackToPageOne(), inactivityTime);
    }

    /**
     * First turn after 2 s, then one every 2 s, each cancelling any earlier page-turn timer.
     */
    private void setPageTurnTimer() {
        if (pageTurnTimer != null) {
            pageTurnTimer.cancel();
        }
        pageTurnTimer = new Timer("DesignPDFViewInteractive Page Turn");
        pageTurnTimer.schedule(new PageChanger(), 2 * 1000, 2 * 1000);
    }

    class PageChanger extends TimerTask {
        public void run() {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    resetZoom();
                    // Wraps to the first page: with 5 pages, page 4 is followed by page 0.
                    int nextPage = getCurrentPage() + 1;
                    if (nextPage >= getPageCount()) {
                        nextPage = 0;
                    }
                    TVLog.i(TAG, "Turning to page " + nextPage);
                    jumpTo(nextPage, true);
                }
            }).startOnUiAndWait();
        }
    }

    class BackToPageOne extends TimerTask {
        public void run() {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    resetZoom();
                    jumpTo(0, true);
                }
            }).startOnUiAndWait();
        }
    }

    public void playPDFFile(String pdfPath) {
        playPDFFile(pdfPath, new Params());
    }

    /**
     * path is only recorded for print when the file exists, but loading is attempted with the
     * given path either way.
     */
    public void playPDFFile(final String path, final Params params) {
        TVLog.i(TAG, "Displaying " + path);
        File pdf = new File(path);
        if (!pdf.exists()) {
            TVLog.w(TAG, "Warning, file doesn't exist");
        }
        else {
            this.path = path;
            TVLog.i(TAG, "File exists");
        }

        // This instance acts as the page-change, load, error and link listener.
        DesignPDFViewInteractive view = this;
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                Configurator conf = fromFile(new File(path))
                        .defaultPage(0)
                        .onPageChange(view)
                        .enableAnnotationRendering(true)
                        .onLoad(view)
                        .scrollHandle(new DefaultScrollHandle(context))
                        .spacing(10) // in dp
                        .onPageError(view)
                        .pageFitPolicy(FitPolicy.BOTH)
                        .linkHandler(view);
                if (params.horizontal) {
                    conf.swipeHorizontal(true)
                            .pageSnap(true)
                            .autoSpacing(true)
                            .pageFling(true);
                }
                conf.load();
                // Started once the load is requested, so an untouched viewer also returns to page
                // one after inactivityTime.
                setInactivityTimer();
            }
        }).startOnUiAndWait();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch, including scrolls and pinches, restarts the countdown before normal handling.
        setInactivityTimer();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (backToPageOneTimer != null) {
            backToPageOneTimer.cancel();
            backToPageOneTimer = null;
        }
        super.onDetachedFromWindow();
    }

    public void print() {
        if (path != null) {
            PDFPrinter.printPDF(path);
        }
    }

    @Override
    public void loadComplete(int nbPages) {
        TVLog.i(TAG, "loadComplete: " + nbPages);
    }
    @Override
    public void onPageChanged(int page, int pageCount) {
        TVLog.i(TAG, "onPageChanged: " + page + "/" + pageCount);
    }
    @Override
    public void onPageError(int page, Throwable t) {
        TVLog.w(TAG, "onPageError: " + page + " - " + t.toString());
    }

    /**
     * A non-null URI takes the browser path; otherwise getDestPageIdx is used as the page to jump
     * to.
     */
    @Override
    public void handleLinkEvent(LinkTapEvent event) {
        PdfDocument.Link link = event.getLink();
        TVLog.i(TAG, link.getUri() + " - " + link.getDestPageIdx());
        if (link.getUri() != null) {
            TVLog.i(TAG, "Should go to url " + link.getUri());
            scriptEngine.setVar("WEB_URL", link.getUri());
            scriptEngine.playPlayList("WEB_BROWSER", false,-1);
        }
        else {
            TVLog.i(TAG, "Should go to page " + link.getDestPageIdx());
            jumpTo(link.getDestPageIdx(), true);
        }
    }
}
