/*
 * Shows a remote directory as a scrolling grid of thumbnail cells and lets a remote-control keypad
 * browse it and open entries. updateGallery fetches the listing for the current directory on a
 * background thread, swaps it into the shared gallery on the UI thread, clamps selection and asks
 * for a redraw. GalleryImage.onDraw then lays out the cells from selection, vOffset and the design
 * pages. myKeyEvent changes selection, the current directory or the scroll offset, and opens files
 * through displayElement, which shows a TVSurfacePlayer or a TVImageView inside dView. When
 * playback of an open entry finishes, the next entry opens.
 */
package com.ralleren.tvslide4droid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

@SuppressLint("ViewConstructor")
public class TVGalleryView extends FrameLayout {
    private static final String TAG="TVGalleryView";
    /**
     * Viewer for still images. It is non-null only while an image entry is open, and
     * displayElement removes it before creating a video player, so the two are never open
     * together.
     */
    private TVImageView imageView;
    /**
     * Player for video and audio entries, null when none is open. isElementDisplayed counts an
     * entry as open whenever either this or imageView is non-null.
     */
    private TVSurfacePlayer videoPlayer = null;

    /**
     * Cell size in pixels. The constructor replaces both values when the elementwidth and
     * elementheight args parse.
     */
    private int elementWidth = 384;
    private int elementHeight = 384;

    /**
     * Size of the view in pixels, as passed to the constructor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int width;
    @SuppressWarnings("FieldCanBeLocal")
    private final int height;
    /**
     * Cells per row, rounded down so only whole cells fit; a width of 1920 with 384-pixel cells
     * gives 5.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int numHorizElems;
    /**
     * Rows needed to cover the height, rounded up; 1080 / 384 = 2.81 gives 3.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int numVertElems;
    /**
     * Extra vertical shift in pixels, added to every cell's y in onDraw. It is set to plus or
     * minus elementHeight when a row change starts, and MyVScrollAnimation eases it back to 0.
     */
    private int vOffset = 0;
    /**
     * Saved selection index per directory path, keyed by gallery.actualDirectory, so entering or
     * leaving a folder puts the cursor back where it was.
     */
    private final HashMap<String, Integer> selections = new HashMap<>();
    /**
     * Translucent white fill drawn behind the selected cell.
     */
    private final int actualColor = Color.argb(128, 255, 255, 255);
    /**
     * Index into gallery.elements of the highlighted cell. It can point past an empty list, so
     * every reader checks the bounds first.
     */
    private int selection = 0;

    ELDesign.XMLDesign xmlDesign;
    TVDesignView dView;
    ELDesign.ScreenRatio ratio;
    Context context;
    /**
     * Key/value options for this view, read once in the constructor.
     */
    LinkedHashMap<String, String> args;

    TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
    /**
     * Zero-based design page indexes: folderPage is the template drawn in each cell, and emptyPage
     * is drawn when the listing is empty.
     */
    private int folderPage;
    private int mediaPage;
    private int emptyPage;
    private final Gallery gallery = new Gallery();
    /**
     * Lock held by each updateGallery thread for its whole run, so one fetch and swap finishes
     * before the next one starts.
     */
    private final Object updateSync = new Object();

    TVGalleryView galleryView = this;

    private final GalleryImage galleryImage;

    /**
     * Reads sizes and page numbers from args, hosts one GalleryImage that does all the drawing,
     * and starts the first fetch.
     */
    public TVGalleryView(Context context, int w, int h,
                         LinkedHashMap<String, String> args,
                         ELDesign.XMLDesign design,
                         TVDesignView dView,
                         ELDesign.ScreenRatio ratio) {
        super(context);

        this.xmlDesign = design;
        this.dView = dView;
        this.ratio = ratio;
        this.context = context;
        this.args = args;
        this.width = w;
        this.height = h;

        textPaint.density = TVUtils.getDensity();

        // Both sizes fall back to 384 together if either arg is missing or not a number, because
        // Integer.parseInt throws NumberFormatException on null or bad text.
        try {
            this.elementWidth = Integer.parseInt(this.args.get("elementwidth"));
            this.elementHeight = Integer.parseInt(this.args.get("elementheight"));
        }
        catch (Exception e) {
            this.elementWidth = 384;
            this.elementHeight = 384;
        }

        this.numHorizElems = this.width / this.elementWidth;
        this.numVertElems = (int) Math.ceil((double) this.height / (double) this.elementHeight);

        try {
            // Page args are one-based and stored zero-based, so 3 selects pages.get(2). Values
            // that cannot be parsed become 0, which onDraw treats as not set because it only draws
            // page indexes above 0.
            this.folderPage = Integer.parseInt(this.args.get("folderpage")) - 1;
            if (this.folderPage >= design.pages.size()) this.folderPage = 0;
        }
        catch (Exception e) {
            this.folderPage = 0;
        }

        try {
            this.mediaPage = Integer.parseInt(this.args.get("mediapage")) - 1;
            if (this.mediaPage > design.pages.size()) this.mediaPage = 0;
        }
        catch (Exception e) {
            this.mediaPage = 0;
        }

        try {
            this.emptyPage = Integer.parseInt(this.args.get("emptypage")) - 1;
            if (this.emptyPage >= design.pages.size()) this.emptyPage = 0;
        }
        catch (Exception e) {
            this.emptyPage = 0;
        }

        // Fills the given size and takes focus so that key events reach this view.
        setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(true);
        setFocusable(true);
        requestFocus();

        galleryImage = new GalleryImage(this.context);
        galleryImage.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
        addView(galleryImage);

        // First fetch, for the root directory, where actualDirectory is still empty.
        updateGallery();
    }

    /**
     * Redraws the grid from any thread by posting invalidate to the main activity's UI thread.
     * Worker threads, key handlers and each animation step all call it.
     */
    private void refreshAll() {
        TVPrefs.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                galleryImage.invalidate();
            }
        });
    }

    /**
     * Reloads gallery.elements for gallery.actualDirectory without blocking the caller. The
     * listing comes from service command genericMethod 32, and thumbnails are downloaded on this
     * worker thread before the list is swapped in.
     */
    private void updateGallery() {
        new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                synchronized (updateSync)
                {
                    TVUtils.displayProgressDialog();

                    String deviceName;
                    // userVariables[2], when set, takes the place of the configured device name as
                    // the remote folder prefix.
                    if (TVPrefs.userVariables[2] != null && !TVPrefs.userVariables[2].isEmpty())
                        deviceName = TVPrefs.userVariables[2];
                    else
                        deviceName = TVPrefs.deviceName;

                    // With no device name nothing is fetched, but the progress dialog is still
                    // removed and selection is still clamped.
                    if (deviceName != null && !deviceName.isEmpty()) {
                        TVToolsResponse response = null;

                        // Up to five attempts, 100 ms apart, until a response with a result
                        // arrives.
                        for (int retry = 0; retry < 5; retry++) {

                            // replaceAll treats "\\\\" as a replacement holding one backslash, so
                            // the directory "/a/b" is sent as deviceName followed by "\a\b".
                            response = TVPrefs.mainActivity.sendServiceCommand("genericMethod", "32", "0", "0", deviceName + gallery.actualDirectory.replaceAll("/", "\\\\"), "");

                            if (response != null && response.result != null)
                                break;

                            try {
                                Thread.sleep(100);
                            } catch (Exception ignored) {
                            }
                        }

                        // Published for readers of TVPrefs.variables, whether or not a response
                        // came back.
                        TVPrefs.variables.put("ACTUALDIRECTORY", gallery.actualDirectory);

                        if (response != null && response.result != null) {
                            final ArrayList<GalleryElement> newElements = new ArrayList<>();
                            gallery.remoteRoot = "";
                            TVLog.i(TAG, "genericMethod 32 for path " + deviceName + gallery.actualDirectory + ": " + response.result);

                            TVXMLReader reader = null;
                            try {
                                reader = new TVXMLReader(response.result);
                            } catch (Exception e) {
                                reader = null;
                            }

                            if (reader != null) {
                                // The mainHttpURL value is the HTTP base. Once the device name is
                                // appended, it prefixes every thumbnail and media URL as base +
                                // "/" + device + directory + "/" + name.
                                reader.setUnitName("mainHttpURL");

                                reader.selectUnit(0);
                                gallery.remoteRoot = reader.getString(null, null);

                                newElements.clear();

                                // If no base URL comes back, newElements stays empty and the swap
                                // below empties the gallery.
                                if (gallery.remoteRoot != null && !gallery.remoteRoot.isEmpty()) {
                                    gallery.remoteRoot += "/" + deviceName;

                                    TVLog.i(TAG, "Remote root:" + gallery.remoteRoot);

                                    // Folders are added before files, so the grid shows all
                                    // folders first, each group in the order the response lists
                                    // it.
                                    if (reader.setRootElement("dirs")) {
                                        reader.setUnitName("string");

                                        for (int i = 0; reader.selectUnit(i); ++i) {
                                            String entry = reader.getString(null, null);
                                            TVLog.i(TAG, entry);

                                            GalleryElement ge = new GalleryElement(GalleryElement.TYPE_FOLDER, entry);
                                            // Each thumbnail is downloaded in turn while the
                                            // listing is built. A null bitmap leaves the cell
                                            // without an image, because onDraw skips a null
                                            // thumbNail.
                                            ge.loadThumbnail(gallery.remoteRoot + gallery.actualDirectory + "/" + ge.thumbName);

                                            newElements.add(ge);
                                        }
                                    }

                                    if (reader.setRootElement("files")) {
                                        reader.setUnitName("string");

                                        for (int i = 0; reader.selectUnit(i); ++i) {
                                            String entry = reader.getString(null, null);
                                            TVLog.i(TAG, entry);

                                            GalleryElement ge = new GalleryElement(GalleryElement.TYPE_MEDIA, entry);
                                            ge.loadThumbnail(gallery.remoteRoot + gallery.actualDirectory + "/" + ge.thumbName);

                                            newElements.add(ge);
                                        }
                                    }
                                }
                            }

                            // The swap runs on the UI thread and this thread waits for it. onDraw
                            // reads elements on that same thread, so it never sees a half-filled
                            // list.
                            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                @Override
                                public void onRunOnUIThread() {
                                    gallery.elements.clear();
                                    gallery.elements.addAll(newElements);
                                }
                            }).startOnUiAndWait();
                        } else {
                            // When no result arrives, the previous elements are kept unchanged.
                            TVLog.w(TAG, "genericMethod 32 error");
                        }
                    }

                    TVUtils.removeProgressDialog();

                    // Clamps to the new list; selection 7 with 3 elements becomes 2. With an empty
                    // list min gives -1, and max, applied last, turns that into 0.
                    selection = Math.max(0, Math.min(selection, gallery.elements.size() - 1));

                    refreshAll();
                }
            }
        }).start();
    }

    /**
     * One listing entry, either a folder or a media file, with its name and its thumbnail. The
     * thumbnail's server file name is built from the entry name.
     */
    static class GalleryElement {
        public static final int TYPE_FOLDER = 0;
        public static final int TYPE_MEDIA = 1;

        int type;
        String fileName;
        String thumbName = null;
        Bitmap thumbNail = null;

        public GalleryElement(int type, String fileName) {
            this.type = type;
            this.fileName = fileName;

            // Folder "Holidays" uses temp/Holidays_dir.png and file "clip.mp4" uses
            // temp/clip_mp4.png. A file name with no dot after its first character keeps thumbName
            // null.
            if (type == TYPE_FOLDER) {
                this.thumbName = "temp/" + this.fileName + "_dir.png";
            } else {
                int pos = fileName.lastIndexOf(".");
                if (pos > 0) {
                    this.thumbName = "temp/" + this.fileName.substring(0, pos) + "_" + this.fileName.substring(pos + 1) + ".png";
                }
            }
        }

        /**
         * Blocking download, made from updateGallery's worker thread for each entry.
         */
        public void loadThumbnail(String path) {
            thumbNail = TVUtils.downloadBitmap(path, 1920, null, null);
        }
    }

    /**
     * Shared listing state: the device's HTTP base, the current directory as a "/"-separated path
     * that starts with "/" (empty at the root), and the entries.
     */
    class Gallery {
        String remoteRoot = "";
        String actualDirectory = "";

        private final ArrayList<GalleryElement> elements = new ArrayList<>();

        public void clear() {
            this.remoteRoot = "";
            this.elements.clear();
        }
    }

    /**
     * Opens an entry full screen on dView, running on the UI thread while the caller waits. Video
     * and audio go to a TVSurfacePlayer that is kept and reused. Any other file is downloaded as a
     * bitmap on a new thread and shown in a TVImageView.
     */
    private void displayElement(GalleryElement g) {
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                final String pUrl = gallery.remoteRoot + gallery.actualDirectory + "/" + g.fileName;

                // TVUtils decides the type from the URL. If the URL cannot be made, the method
                // returns and the open display stays as it was.
                if (TVUtils.isVideoFile(pUrl) || TVUtils.isAudioFile(pUrl)) {
                    String s = "";
                    try {
                        s = TVUtils.makeCorrectURL(pUrl, false).toString();
                    } catch (Exception e) {
                        return;
                    }

                    // Switching from an image to a video first tears down the image view.
                    if (imageView != null) removeElementDisplay();

                    if (videoPlayer == null) {
                        videoPlayer = new TVSurfacePlayer(context, 2);
                        videoPlayer.setTVVideoListener(new TVProgressListener() {
                            @Override
                            public void onProgress(float percent, long totalFrame) {
                            }

                            // When playback ends the next entry opens. At the last entry selection
                            // does not change and the display closes: with 4 entries and selection
                            // 3, min(4, 3) = 3, so removeElementDisplay runs.
                            @Override
                            public void onFinished(int errorCode) {
                                int oldSelection = selection;
                                selection = Math.min(selection + 1, gallery.elements.size() - 1);
                                refreshAll();

                                if (oldSelection != selection) {
                                    displayElement(selection);
                                } else
                                    removeElementDisplay();
                            }
                        });

                        dView.addView(videoPlayer);
                    }

                    // Runs on every open with the reused player, so moving left or right during
                    // playback just changes the source.
                    videoPlayer.playVideo(s, null, 0L, null, false);
                } else {
                    if (videoPlayer != null) removeElementDisplay();

                    if (imageView == null) {
                        imageView = new TVImageView(context);
                        imageView.setBackgroundColor(Color.BLACK);
                        imageView.setTVVideoListener(new TVProgressListener() {
                            @Override
                            public void onProgress(float percent, long totalFrame) {
                            }

                            @Override
                            public void onFinished(int errorCode) {
                                int oldSelection = selection;
                                selection = Math.min(selection + 1, gallery.elements.size() - 1);
                                refreshAll();

                                if (oldSelection != selection) {
                                    displayElement(selection);
                                } else
                                    removeElementDisplay();
                            }
                        });

                        dView.addView(imageView);
                    }

                    // Keeps the view this download is for. If the user moves on before the bitmap
                    // arrives, imageView no longer matches and the late result is dropped.
                    final TVImageView view = imageView;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TVUtils.displayProgressDialog();

                            final Bitmap bmp = TVUtils.downloadBitmap(pUrl, 1920, null, null);

                            if (bmp != null) {
                                new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                                    @Override
                                    public void onRunOnUIThread() {
                                        if (imageView != view) return;
                                        view.startView(bmp);
                                        // The image stays on screen for 10000 ms.
                                        view.setPageTimer(10000L);
                                    }
                                }).startOnUiAndWait();
                            }
                            else {
                                // A failed download counts as finished, so the view moves straight
                                // on to the next entry.
                                if (imageView == view) view.tvVideoListener.onFinished(0);
                            }

                            TVUtils.removeProgressDialog();
                        }
                    }).start();
                }
            }
        }).startOnUiAndWait();
    }

    /**
     * Looks up the entry through getElement and opens it if there is one.
     */
    private void displayElement(int position) {
        GalleryElement g = this.getElement(position);
        if (g != null) this.displayElement(g);
    }

    /**
     * Closes whichever display is open, waiting for each removal on the UI thread. It returns true
     * if anything was removed, which lets BACK close a display before it leaves a folder.
     */
    private boolean removeElementDisplay() {
        boolean ret = false;

        if (videoPlayer != null) {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    videoPlayer.stopVideo();
                    dView.removeView(videoPlayer);
                }
            }).startOnUiAndWait();

            videoPlayer = null;
            ret = true;
        }

        if (imageView != null) {
            new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    dView.removeView(imageView);
                }
            }).startOnUiAndWait();

            imageView = null;
            return true;
        }

        return ret;
    }

    /**
     * Returns the selected entry, or null when selection is outside the list, as with an empty
     * list.
     */
    private GalleryElement getElement(int s) {
        if (selection >= 0 && selection < gallery.elements.size())
            return (gallery.elements.get(this.selection));

        return null;
    }

    private boolean isElementDisplayed() {
        return (this.videoPlayer != null || this.imageView != null);
    }

    /**
     * Handles remote-control keys and returns true when the key was used. It is not a View
     * override, so the hosting code has to pass events to it.
     */
    public boolean myKeyEvent(int keyCode, KeyEvent event) {
        TVLog.i(TAG, "myKeyEvent " + keyCode + " - " + event);
        // Acting only on ACTION_UP means each press acts once, and held-key repeats, which arrive
        // as ACTION_DOWN, are ignored.
        if (event.getAction() != KeyEvent.ACTION_UP) return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // ENTER on a folder goes down one level: it saves the current index under the old
                // path, appends "/name", restores the index saved for the new path (or 0), then
                // reloads. ENTER on a file opens it.
                if (selection >= 0 && selection < gallery.elements.size()) {
                    GalleryElement g = this.gallery.elements.get(this.selection);

                    if (g.type == GalleryElement.TYPE_FOLDER) {
                        selections.put(gallery.actualDirectory, selection);

                        gallery.actualDirectory += "/" + g.fileName;

                        TVLog.i(TAG, "actualDirectory: " + gallery.actualDirectory);

                        Integer pos = selections.get(gallery.actualDirectory);
                        if (pos != null)
                            selection = pos;
                        else
                            selection = 0;
                        updateGallery();
                    } else {
                        displayElement(g);
                    }
                }
            }
            return true;


            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL: {
                // BACK first closes an open display. Otherwise it goes up one level, "/a/b" to
                // "/a" and "/a" to the empty root, restoring that level's saved index. At the root
                // it returns false so the host can handle BACK.
                if (removeElementDisplay()) return true;

                if (!gallery.actualDirectory.isEmpty()) {
                    int lastSlash = this.gallery.actualDirectory.lastIndexOf("/");

                    if (lastSlash >= 0) {
                        gallery.actualDirectory = gallery.actualDirectory.substring(0, lastSlash);

                        Integer pos = selections.get(gallery.actualDirectory);
                        if (pos != null)
                            selection = pos;
                        else
                            selection = 0;

                        updateGallery();
                    } else
                        return false;
                } else
                    return false;
            }
            return true;

            // LEFT and RIGHT move one cell, kept within the list. If an entry is open, the newly
            // selected entry opens in its place.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                this.selection = Math.max(this.selection - 1, 0);
                refreshAll();
                if (isElementDisplayed()) displayElement(selection);
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // With an empty list min gives -1, which getElement treats as no entry.
                this.selection = Math.min(this.selection + 1, this.gallery.elements.size() - 1);
                refreshAll();
                if (isElementDisplayed()) displayElement(selection);
            }
            return true;

            case KeyEvent.KEYCODE_DPAD_UP: {
                // UP and DOWN move a whole row only while no entry is open and the target exists.
                // With 5 per row, index 7 goes up to 2, and goes down to 12 only when there are at
                // least 13 entries.
                if (!isElementDisplayed() && (selection - this.numHorizElems >= 0)) {
                    selection -= this.numHorizElems;

                    // Moving the selection up one row shifts the centred grid down by one row. The
                    // opposite vOffset cancels that shift, so the first frame looks unchanged, and
                    // the animation then slides the grid into place over 500 ms.
                    this.vOffset = -this.elementHeight;
                    this.refreshAll();

                    // The animation acts only by writing vOffset and redrawing; this view's own
                    // transformation stays unchanged.
                    MyVScrollAnimation anim = new MyVScrollAnimation(this.vOffset);
                    anim.setDuration(500);
                    this.startAnimation(anim);
                }

            }
            return true;

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (!isElementDisplayed() && (selection + this.numHorizElems < this.gallery.elements.size())) {
                    selection += this.numHorizElems;

                    this.vOffset = this.elementHeight;
                    this.refreshAll();

                    MyVScrollAnimation anim = new MyVScrollAnimation(this.vOffset);
                    anim.setDuration(500);
                    this.startAnimation(anim);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Draws the grid or the empty-page text, reading gallery, selection and vOffset straight from
     * the enclosing view.
     */
    class GalleryImage extends AppCompatImageView {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect rect = new Rect();
        RectF rectF = new RectF();
        /**
         * One text builder reused for every text object, set up with the design's fonts.
         */
        TVString str = new TVString(xmlDesign.params.fonts);

        public GalleryImage(Context context) {
            super(context);
        }

        /**
         * Draws into the field rectF. onDraw passes that same object in, but every argument to set
         * is computed before set runs, so the input box is read before it is overwritten.
         */
        private void drawScaledBitmap(Canvas canvas, RectF rectF, Bitmap bitmap) {
            float bmWidth = bitmap.getWidth();
            float bmHeight = bitmap.getHeight();

            rect.set(0, 0, (int) bmWidth, (int) bmHeight);

            float rectWidth = rectF.right - rectF.left;
            float rectHeight = rectF.bottom - rectF.top;

            float widthToDraw = rectWidth;
            float heightToDraw = rectHeight;

            // Scales by the side that needs the larger reduction so the aspect ratio is kept and
            // the result fits, then centers the result. A 1920x1080 bitmap in a 300x300 cell gets
            // ratio 6.4, is drawn 300x168 and sits 66 from the top. A square bitmap fills a square
            // rectangle.
            float ratio = Math.max(bmWidth / rectWidth, bmHeight / rectHeight);
            // The int casts drop fractions, so the drawn size can be up to a pixel smaller than
            // the exact fit.
            widthToDraw = (int) (bmWidth / ratio);
            heightToDraw = (int) (bmHeight / ratio);

            float leftOffset = (rectWidth - widthToDraw) / 2;
            float topOffset = (rectHeight - heightToDraw) / 2;

            this.rectF.set(rectF.left + leftOffset,
                    rectF.top + topOffset,
                    rectF.left + leftOffset + widthToDraw,
                    rectF.top + topOffset + heightToDraw);

            canvas.drawBitmap(bitmap, rect, this.rectF, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (gallery.elements.size() > 0) {
                if ((folderPage > 0) && (mediaPage > 0)) {
                    ELDesign.XMLDesignPage page = xmlDesign.pages.get(folderPage);

                    // Top of row 0: centre the selected row, then move up by its row number. With
                    // height 1080, 384-pixel cells, 5 per row and selection 12 (row 2): 348 - 768
                    // = -420.
                    int y = (height - elementHeight) / 2 - (selection / numHorizElems) * elementHeight;
                    y += vOffset;

                    // Skip the rows lying entirely above the visible area
                    int k = 0;
                    // From y = -420, row 0 is skipped because its bottom is at -36, leaving k = 5
                    // and y = -36.
                    for (; (y + elementHeight) < 0; k += numHorizElems, y += elementHeight)
                        ;

                    int i = k;
                    do {
                        int x = 0;
                        // The inner loop fills columns while a whole cell still fits, and the
                        // outer loop continues while the row top is within the height. Drawing
                        // returns as soon as the entries run out.
                        do {
                            if (i >= gallery.elements.size()) return;

                            GalleryElement g = gallery.elements.get(i);

                            if (i == selection) {
                                paint.setColor(actualColor);
                                paint.setStyle(Paint.Style.FILL);
                                rectF.set(x, y, x + elementWidth, y + elementHeight);
                                canvas.drawRoundRect(rectF, 25, 25, paint);

                                paint.setColor(Color.WHITE);
                                paint.setStyle(Paint.Style.STROKE);

                                // ACTUALELEMENT is published while drawing, so it changes only
                                // when a redraw happens.
                                TVPrefs.variables.put("ACTUALELEMENT", g.fileName);
                            }

                            i++;

                            // Every object on folderPage is drawn in each cell, offset by the
                            // cell's origin; folders and files use the same template.
                            for (int j = 0; j < page.objets.size(); j++) {
                                ELDesign.XMLDesignObject ob = page.objets.get(j);

                                switch (ob.typeObjet) {
                                    case 2:
                                        ELDesign.XMLDesignImage img = (ELDesign.XMLDesignImage) ob.objg;

                                        // Only type-2 image objects whose name contains #THUMBPATH
                                        // show the thumbnail, scaled into the object's box, and
                                        // only when that box and the bitmap have positive sizes.
                                        if (img.nomImage.contains("#THUMBPATH")) {
                                            if (g.thumbNail != null) {
                                                int w = g.thumbNail.getWidth();
                                                int h = g.thumbNail.getHeight();

                                                if (w > 0 && h > 0) {
                                                    if (img.tx > 0 && img.ty > 0) {
                                                        rectF.set(x + img.dx,
                                                                y + img.dy,
                                                                x + img.dx + img.tx,
                                                                y + img.dy + img.ty);
                                                        drawScaledBitmap(canvas, rectF, g.thumbNail);
                                                    }
                                                }
                                            }
                                        }

                                        break;

                                    case 6:
                                        ELDesign.XMLDesignText txt = (ELDesign.XMLDesignText) ob.objg;

                                        // #FILENAME in type-6 text is replaced with the entry's
                                        // name.
                                        str.reinit(txt.decodedText.replace("#FILENAME", g.fileName), txt, ratio);
                                        TVUtils.drawTextInCanvas(canvas, str.getSpannableString(), x + txt.dx, y + txt.dy, txt.tx, txt.ty, textPaint);
                                        break;
                                }
                            }

                            x += elementWidth;
                        } while (x + elementWidth <= width);

                        y += elementHeight;
                    } while (y <= height);
                }
            } else if (emptyPage > 0) {
                // Empty-page texts are drawn at their page positions, with no cell offset.
                ELDesign.XMLDesignPage page = xmlDesign.pages.get(emptyPage);

                for (int j = 0; j < page.objets.size(); j++) {
                    ELDesign.XMLDesignObject ob = page.objets.get(j);

                    switch (ob.typeObjet) {
                        case 6:
                            ELDesign.XMLDesignText txt = (ELDesign.XMLDesignText) ob.objg;

                            str.reinit(txt.decodedText, txt, ratio);
                            TVUtils.drawTextInCanvas(canvas, str.getSpannableString(), txt.dx, txt.dy, txt.tx, txt.ty, textPaint);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Eases vOffset from startOffset to 0 as the interpolated time goes from 0 to 1, redrawing on
     * each frame. With startOffset 384, halfway through gives 192.
     */
    class MyVScrollAnimation extends Animation {
        long startOffset;

        public MyVScrollAnimation(long startOffset) {
            this.startOffset = startOffset;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            vOffset = (int) (this.startOffset * (1 - interpolatedTime));
            TVGalleryView.this.refreshAll();
        }
    }
}
