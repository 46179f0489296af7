/*
 * Web page element of a playlist, shown through one of several web view kinds chosen by type. The
 * constructor normalizes the URL or, for zipped pages, derives an extraction folder from the file
 * name. init unzips zipped pages and, for the precache type, builds and loads the WebView ahead of
 * time on the UI thread. createView builds the view if none exists and loads the page. startView
 * applies rotation and starts the view on the UI thread. elementView is shared by these steps, and
 * the precache type keeps it across removeView so the preloaded page is reused.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * ELWebPage represents a web page element in a playlist.
 */
public class ELWebPage extends ELBase {
    public static final int ELWEB_STATIC          = 0; // Default: Static (HTML or URL)
    /**
     * Built as TVWebBookingView, and createView forces interactive to true.
     */
    public static final int ELWEB_BOOKING         = 1;
    /**
     * Built as TVWebDynamicView.
     */
    public static final int ELWEB_DYNAMIC         = 2;
    public static final int ELWEB_ZIP             = 3; // Zipped web page, extracted then loaded from a local URL
    public static final int ELWEB_DYNAMIC_PRECACHE= 4; // Same as ELWEB_DYNAMIC, but WebView is precached and ready to be displayed
    /**
     * Restricted page with a white background and lowercased allowed URLs, built as
     * TVWebDynamicView.
     */
    public static final int ELWEB_BROWSER         = 5;

    /**
     * Fully transparent by default; applied only when createView builds a new view.
     */
    public int bgColor = Color.argb(0,0,0,0);
    public int type;
    public String dirName  = "";
    /**
     * Entry page inside the extracted folder, used only by ELWEB_ZIP.
     */
    public String indexFile = null;
    public String[] authorizedURLs = {};
    public String refusalMessage = "";
    public boolean interactive;
    public long autoCloseDelay = 0;

    /**
     * Layout values handed to TVWebDynamicView on each createView; all zero until
     * setPositionParameters is called.
     */
    private int sizeX = 0, sizeY = 0;
    private int transX = 0, transY = 0;
    private float zoom = 0.f;
    public int rotation = 0;
    public int param;

    /**
     * When true, createView appends an encrypted server date to the URL as a returnUrl argument.
     */
    public boolean requiresAuth = false;

    private static final String TAG = "ELWebPage";

    /**
     * For non-zip types the URL is rebuilt through the multi-argument URI constructor, which
     * quotes illegal characters; for example, a space in the path becomes %20. Any parse failure
     * keeps name as given. For zip pages, dirName is fileName without its last four characters, so
     * "page.zip" gives "page".
     */
    ELWebPage(String filename, String url, int id, long duration, boolean interactive, int type, long autoCloseDelay) {
        super(filename, url, true);
        this.param = id;
        this.duration = duration;
        this.interactive = interactive;
        this.type = type;
        this.autoCloseDelay = autoCloseDelay;

        if (this.type != ELWEB_ZIP) {
            try {
                URL realURL = new URL(this.name);
                URI safeURI = new URI(realURL.getProtocol(), realURL.getUserInfo(),
                        realURL.getHost(), realURL.getPort(), realURL.getPath(), realURL.getQuery(), realURL.getRef());
                realURL = safeURI.toURL();
                this.name = realURL.toExternalForm();
            } catch (Throwable ignored) {}
        } else {
            name = url;
            dirName = fileName.substring(0, fileName.length()-4);
            TVLog.i(TAG, "url: "+url);
            TVLog.i(TAG, "fileName: "+fileName);
            TVLog.i(TAG, "dirName: "+dirName);
        }
    }

    ELWebPage(String filename, String url, int id, long duration, boolean interactive, int type, long autoCloseDelay, int bgColor) {
        this(filename, url, id, duration, interactive, type, autoCloseDelay);
        this.bgColor = bgColor;
    }

    /**
     * Zip page whose entry file inside the archive is given by indexFile.
     */
    ELWebPage(String filename, String url, String indexFile, int id, long duration, boolean interactive, long autoCloseDelay) {
        this(filename, url, id, duration, interactive, ELWEB_ZIP, autoCloseDelay);
        this.indexFile = indexFile;
    }

    /**
     * Restricted browser page, always interactive with an opaque white background. The given array
     * is stored and lowercased in place, so the caller's array changes too.
     */
    ELWebPage(String filename, String url, int id, long duration, long autoCloseDelay, String[] authorizedURLs, String refusalMessage) {
        this(filename, url, id, duration, true, ELWEB_BROWSER, autoCloseDelay);
        bgColor = Color.argb(255,255,255,255);
        this.authorizedURLs = authorizedURLs;
        this.refusalMessage = refusalMessage;
        String str = "Restricted web page, authorized URLs:";
        for(int i=0; i < this.authorizedURLs.length; i++) {
            this.authorizedURLs[i] = this.authorizedURLs[i].toLowerCase();
            str += " "+this.authorizedURLs[i];
        }
        TVLog.i(TAG, str);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setProtected(boolean value) { requiresAuth = value; }

    /**
     * Defines layout information for a dynamic web view.
     * @param width             width of target view
     * @param height            height of target view
     * @param translationX      horizontal translation of target view
     * @param translationY      vertical translation of target view
     * @param  zoom             zoom level for target view web page content
     */
    public void setPositionParameters(int width, int height, int translationX, int translationY, float zoom){
        this.sizeX = width;
        this.sizeY = height;
        this.zoom = zoom;
        this.transX = translationX;
        this.transY = translationY;
    }

    /**
     * Work is done only when the base init succeeds, but this returns true in either case. Unzip
     * errors are only logged.
     */
    @Override
    public boolean init(TVPlayList playList) {
        if (super.init(playList)) {
            if (type == ELWEB_ZIP) {
                TVLog.i(TAG, "Extracting web zip file: "+localRoot+dirName);
                try {
                    // Create destination folder
                    File dirFile = new File(localRoot+dirName);
                    dirFile.mkdirs();
                    ZipFile zipFile = new ZipFile(localRoot+fileName);
                    zipFile.extractAll(localRoot+dirName);
                } catch (Throwable t) {
                    TVLog.i(TAG, "Failed to unzip web page: "+t.getMessage());
                }
            }

            final ELWebPage fel = this;
            // The precached view is built only while elementView is null. startOnUiAndWait blocks
            // this thread until the UI thread has created the WebView and started loading, because
            // Android WebViews must be used on the UI thread.
            if (type == ELWEB_DYNAMIC_PRECACHE && elementView == null) {
                TVLog.i(TAG, name+" : dynamic pre-cached web page");
                try {
                    BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                        @Override
                        public void onRunOnUIThread() {
                            elementView = new TVWebDynamicView(TVUtils.getMainContext(), ELWebPage.this.playList, fel);
                            ((WebView) elementView).loadUrl(name);
                            ((WebView) elementView).getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        }
                    });
                    runnable.startOnUiAndWait();
                } catch (Exception e) {
                    TVLog.e(TAG, name + " constructor failed...");
                    TVLog.e(TAG, e.toString());
                    StackTraceElement[] ste = e.getStackTrace();
                    for (int i = 0; i < ste.length; i++)
                        TVLog.i(TAG, "  at " + ste[i].toString());
                }
            }
        }
        return true;
    }

    /**
     * Forwards only the action string to the current view; keyCode, event and data are not used.
     * Nothing happens without both an action and a view.
     */
    public void receiveKeyAction(int keyCode, KeyEvent event, String action, String data) {
        if (action != null && elementView != null) {
            ((TVWebView) elementView).receivedCommand(action);
        }
    }

    /**
     * Beyond the base check, opens the archive at localRoot+fileName and protects any name equal,
     * ignoring case, to dirName + "/" + an entry name. Example: dirName "page" and entry
     * "index.html" protect "page/index.html". If the archive cannot be read, the error is logged
     * and the base result stands.
     */
    @Override
    public boolean isFileProtected(String filename) {
        boolean protect = super.isFileProtected(filename);
        if (!protect) {
            // For ZIP files, check for files in archive list
            try {
                ZipFile zipFile = new ZipFile(localRoot+fileName);
                @SuppressWarnings("unchecked")
                List<FileHeader> headers = zipFile.getFileHeaders();
                for(int i = 0; i< headers.size(); i++) {
                    String file = headers.get(i).getFileName();
                    file = file.toLowerCase(Locale.ENGLISH);
                    if (filename.equalsIgnoreCase(dirName + "/" +file)) {
                        protect = true;
                        break;
                    }
                }
            } catch(Throwable t) {
                TVLog.i(TAG, "Failed during isFileProtected of web page "+name+": "+t.getMessage());
            }
        }
        return protect;
    }

    @Override
    public TVWebView getView() {
        return (TVWebView)elementView;
    }

    /**
     * Returns true whatever the base result. It sets callsViewFinished and lets an existing view,
     * such as a precached one, prepare itself; the cast assumes any view present here is a
     * TVWebDynamicView.
     */
    @Override
    public boolean prepareView(TVPlayList playList) {
        boolean ok = true;
        super.prepareView(playList);
        callsViewFinished = true;
        if (elementView != null) {
            ((TVWebDynamicView)elementView).prepareView(playList);
        }
        return ok;
    }

    /**
     * Create a new View of the element.
     *
     * @return the new view.
     */
    @Override
    public View createView(Context context) {
        // A new view is built only when none exists, so a view precached by init skips this block.
        // The background color is applied only to a newly built view.
        if (elementView == null) {
            switch (type) {
                case ELWEB_BOOKING:
                    interactive = true;
                    elementView = new TVWebBookingView(context, playList, this);
                    break;

                case ELWEB_DYNAMIC:
                case ELWEB_ZIP:
                case ELWEB_BROWSER:
                    elementView = new TVWebDynamicView(context, playList, this);
                    break;

                default:
                    elementView = new TVWebView(context, playList, this);
                    break;
            }
            elementView.setBackgroundColor(bgColor);
        }
        // Zip pages load the entry file from the extracted folder; precached pages are hidden and
        // reloaded; all others load name, with auth added when required.
        if (type == ELWEB_ZIP) {
            ((WebView)elementView).loadUrl("file://" + localRoot + dirName + "/" + indexFile);
        } else if (type == ELWEB_DYNAMIC_PRECACHE) {
            // WebView is preloaded in init(); just reset it
            elementView.setVisibility(View.INVISIBLE);
            ((WebView) elementView).reload();
        } else {
            String newURL = name;
            if (requiresAuth) {
                String date = TVPrefs.mainActivity.getServerDate();
                if (date != null && !date.isEmpty()) {
                    String arg = TVRSA.encrypt(date);
                    arg = "returnUrl="+arg;
                    if (newURL.contains("?")) {
                        newURL += "&"+arg;
                    } else {
                        newURL += "?"+arg;
                    }
                }
                TVLog.i(TAG, "URL with Auth: "+newURL);
            }
            ((WebView) elementView).loadUrl(newURL);
        }
        if (elementView instanceof TVWebDynamicView) {
            ((TVWebDynamicView)elementView).setPositionParameters(sizeX, sizeY, transX, transY, zoom);
        }
        return elementView;
    }

    /**
     * Precached pages keep elementView, so the WebView loaded in init is reused by the next
     * createView.
     */
    @Override
    public void removeView() {
        if (type != ELWEB_DYNAMIC_PRECACHE) {
            this.elementView = null;
        }
    }

    /**
     * Runs on the UI thread and waits for it to finish. A non-zero rotation gives the view the
     * size h by w and shifts it by (w-h)/2 horizontally and (h-w)/2 vertically, so that turning it
     * about its centre fills the w by h playlist area. Example: w 1920 and h 1080 give a 1080x1920
     * view at x 420, y -420, centred at (960, 540).
     */
    @Override
    public void startView() {
        super.startView();
        if (elementView != null) {
            BlockingOnUIRunnable onUI = new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
                @Override
                public void onRunOnUIThread() {
                    TVWebView tvwv = (TVWebView) elementView;
                    if (rotation != 0) {
                        int cy = playList.h;
                        int cx = playList.w;
                        tvwv.setX((cx - cy) / 2F);
                        tvwv.setY((cy - cx) / 2F);
                        tvwv.setRotation(rotation);
                        tvwv.setLayoutParams(new TVBaseLayout.LayoutParams(cy, cx));
                    }

                    tvwv.startView(name);
                }
            });
            onUI.startOnUiAndWait();
        }
    }
}
