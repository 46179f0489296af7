/*
 * Shows one web page inside a larger display layout by driving GeckoSessions: loadUrl, or
 * loadPowerBISecure for a POSTed page, replaces the session on the UI thread while the caller
 * blocks, and every navigation is then filtered against lowercase substring allow and deny lists.
 * The progress, navigation, permission and content delegates feed results back into shared fields.
 * onPageStop records history and calls the main-page scripts of the ELDesign elements being
 * played, and onSessionStateChange clears `loading`, which waitForPage polls, and re-arms an
 * inactivity timer that reloads the start URL. A watchdog timer pings hosts and reloads the page
 * when they come back. In edit mode, mouse drags move and scale the view, and saveEdit writes that
 * geometry into the XML and uploads it.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.google.common.html.HtmlEscapers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.GeckoWebExecutor;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.WebRequest;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public class TVGeckoView extends GeckoView {
    private static final String TAG = "TVGeckoView";
    private final Context context;
    private final View thisView = this;
    /**
     * Set by setXML and read again by saveEdit, which needs the file name to contain
     * "medias/videos/" (in any case) to work out where to upload.
     */
    private String xmlFileName = null;
    private String xmlContent = null;
    /**
     * Half the laid-out size: setLayoutParams forces the normal layout to twice these values, and
     * setXML sets them to W/2 and H/2. For example, W=1920 gives width 960 and a layout width of
     * 1920.
     */
    private int width;
    private int height;
    /**
     * Stored translation and scale that setPosition re-applies after every layout change; they
     * default to the origin at scale 0.5.
     */
    private float x = 0;
    private float y = 0;
    private float sx = 0.5f;
    private float sy = 0.5f;
    private GeckoRuntime runtime = null;
    private GeckoSession session = null;
    /**
     * onNewSession keeps the page's own session here while a popup session is attached to the
     * view; once restoreSession is set, onPageStop attaches `session` again.
     */
    private GeckoSession oldSession = null;
    private boolean restoreSession = false;
    /**
     * Set when a load starts and cleared by onSessionStateChange once a real page has finished, or
     * by the fall-through path of onLoadError; waitForPage polls it from another thread.
     */
    boolean loading = false;
    /**
     * Time of the last non-blank page stop; onSessionStateChange restarts the inactivity timer
     * only when more than 10 s have passed since then.
     */
    long lastLoad = 0;
    /**
     * `url` is the start URL that the inactivity reset reloads and that the PDF check compares
     * against; `currentUrl` is the last non-blank page that finished, and saveEdit stores it.
     */
    private String url = null;
    private String currentUrl = null;
    private String host = null;
    private String userAgent = null;
    /**
     * Both filter lists hold lowercase substrings, and loadUrl only ever adds to them, so entries
     * pile up across loads; the watchdog list is rebuilt on each loadUrl.
     */
    private final ArrayList<String> authorizedHosts = new ArrayList<>();
    private final ArrayList<String> forbiddenHosts = new ArrayList<>();
    private final ArrayList<String> watchdogHosts = new ArrayList<>();
    /**
     * Every access in this class synchronizes on the list itself, because the delegates and the
     * callers of the history methods can run on different threads.
     */
    final ArrayList<String> history = new ArrayList<>();
    /**
     * Inactivity delay in milliseconds, taken from the preferences on each loadUrl; 0 or less
     * means no inactivity timer is started.
     */
    private long inactivityTimer = 0;
    private boolean showProgress = true;
    private boolean autoScroll = false;
    /**
     * Delay in milliseconds before auto-scroll starts; setXML converts it from the seconds value
     * in command5.
     */
    private long scrollDelay = 0;
    TVGeckoScript geckoScript = null;
    private boolean editMode = false;
    private TextView valuesView;
    private PageEndCallback pageEndCallback = null;
    private Timer backToPageOneTimer = null;
    private Timer watchdogTimer = null;
    /**
     * Cache for linked PDF files. Its TTL and update delay come from the preferences, and the
     * delay is passed in milliseconds.
     */
    TVCache fileCache;

    public TVGeckoView(Context context, int width, int height){
        super(context);
        this.context = context;
        this.width = width;
        this.height = height;

        // Files are cached under the webfiles folder of the local root; the update delay in
        // seconds is turned into milliseconds here.
        fileCache = new TVCache(TVPrefs.localRoot + "webfiles/", TVPrefs.cacheTTL, TVPrefs.cacheUpdateDelay * 1000L);

        // texture view backend when the screen is rotated
        if(TVPrefs.rotateScreen != 0)
            setViewBackend(2);
        this.setContentDescription("TVGeckoView");
    }

    public int getHistorySize(){
        synchronized (history){
            return history.size();
        }
    }

    public void addToHistory(String url){
        synchronized (history){
            history.add(url);
        }
    }

    /**
     * Drops the current page and returns the one before it, also removing that entry, because
     * loading it again makes onPageStop add it back. For example, [A,B,C] becomes [A] and returns
     * B; once B loads, the list is [A,B]. Returns null and leaves the list alone when it has fewer
     * than two entries.
     */
    public String backInHistory(){
        String ret = null;
        synchronized (history){
            if(history.size() > 1){
                history.remove(history.size() - 1);
                ret = history.get(history.size() - 1);
                history.remove(history.size() - 1);
            }
        }
        return ret;
    }

    /**
     * The loop stops at the first equal entry, so cnt reaches the list size only when nothing
     * matched.
     */
    public boolean isInHistory(String url){
        int cnt;
        synchronized (history){
            for(cnt = 0; cnt < history.size(); cnt++){
                if(history.get(cnt).equals(url))
                    break;
            }
            return cnt != history.size();
        }
    }

    public void clearHistory(){
        synchronized (history){
            history.clear();
        }
    }

    public void setScript(ELBase base, String script){
        geckoScript = new TVGeckoScript(base, script);
    }

    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
    }

    public void setPageEndCallback(PageEndCallback pageEndCallback){
        this.pageEndCallback = pageEndCallback;
    }

    /**
     * Called from onPageStop with Gecko's success flag for every page stop, including about:blank.
     */
    public interface PageEndCallback{
        void onPageEnd(boolean success);
    }

    /**
     * Makes the view focusable and, when a session exists, marks that session active and focused
     * so key input reaches the page. It runs on attach, on every page stop and on every session
     * state change.
     */
    public void requestChildFocus(){
        TVLog.i("TVGeckoView", "Requesting focus");
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        if(session != null) {
            TVLog.i("TVGeckoView", "Requesting session focus");
            session.setActive(true);
            session.setFocused(true);
        }
    }

    public void setShowProgress(boolean showProgress){
        this.showProgress = showProgress;
    }

    /**
     * True for null or for text with no double quote; callers check this before placing a value
     * inside a double-quoted string literal passed to executeMainPageScript.
     */
    private static boolean fitsScriptString(String value){
        return value == null || value.indexOf('"') < 0;
    }

    /**
     * Builds a new session, which is not opened here: loadUrl and loadPowerBISecure open it with
     * the shared runtime. The per-view user agent wins over the global preference. The names
     * mobile, desktop and vr pick Gecko's built-in modes with no override string; firefox, chrome
     * and edge set a full override string from TVUtils; any other name falls back to mobile.
     */
    public GeckoSession createSession(){
        GeckoSessionSettings.Builder sessionBuilder = new GeckoSessionSettings.Builder();
        // The settings object is built first and then changed through its setters, before it is
        // handed to the GeckoSession constructor.
        GeckoSessionSettings sessionSettings = sessionBuilder.build();

        sessionSettings.setAllowJavascript(true);


        String ua = userAgent;
        if(ua == null)
            ua = TVPrefs.userAgent;
        String vu = TVPrefs.viewportMode;


        switch(ua){
            case "mobile":
                TVLog.i(TAG, "User agent mobile");
                sessionSettings.setUserAgentOverride(null);
                sessionSettings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
                break;
            case "desktop":
                TVLog.i(TAG, "User agent desktop");
                sessionSettings.setUserAgentOverride(null);
                sessionSettings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP);
                break;
            case "vr":
                TVLog.i(TAG, "User agent vr");
                sessionSettings.setUserAgentOverride(null);
                sessionSettings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_VR);
                break;
            case "firefox":
                TVLog.i(TAG, "User agent firefox");
                sessionSettings.setUserAgentOverride(TVUtils.getDesktopUserAgent(1));
                break;
            case "chrome":
                TVLog.i(TAG, "User agent chrome");
                sessionSettings.setUserAgentOverride(TVUtils.getDesktopUserAgent(0));
                break;
            case "edge":
                TVLog.i(TAG, "User agent edge");
                sessionSettings.setUserAgentOverride(TVUtils.getDesktopUserAgent(2));
                break;
            default:
                TVLog.i(TAG, "User agent mobile");
                sessionSettings.setUserAgentOverride(null);
                sessionSettings.setUserAgentMode(GeckoSessionSettings.USER_AGENT_MODE_MOBILE);
                break;
        }

        sessionSettings.setDisplayMode(GeckoSessionSettings.DISPLAY_MODE_FULLSCREEN);
        // Only the exact text "desktop" selects the desktop viewport; any other preference value
        // gives the mobile viewport.
        sessionSettings.setViewportMode(vu.equals("desktop") ? GeckoSessionSettings.VIEWPORT_MODE_DESKTOP : GeckoSessionSettings.VIEWPORT_MODE_MOBILE);

        GeckoSession session = new GeckoSession(sessionSettings);
        // The delegates are fields of this view, so every session, popups included, reports into
        // the same shared state.
        session.setProgressDelegate(progressDelegate);
        session.setNavigationDelegate(navigationDelegate);
        session.setPermissionDelegate(permissionDelegate);
        session.setContentDelegate(contentDelegate);
        // The progress delegate's onPageStart casts the prompt delegate back to TVGeckoViewPrompt,
        // so the delegate set here has to stay of that type.
        session.setPromptDelegate(new TVGeckoViewPrompt(TVPrefs.mainActivity));

        return session;
    }

    /**
     * Ignores null, empty values and hosts that the list already matches, so once "*" is present
     * nothing more is added. Entries are stored in lowercase.
     */
    public void authorizeHost(String host){
        if(host != null && !isAuthorized(host) && !host.isEmpty())
            authorizedHosts.add(host.toLowerCase(Locale.ROOT));
    }

    public boolean isAuthorized(String url){
        String hl = url.toLowerCase(Locale.ROOT);

        for(int cnt = 0; cnt < authorizedHosts.size(); cnt++){
            String tmp = authorizedHosts.get(cnt);
            if(hl.contains(tmp) || tmp.equals("*"))
                return true;
        }
        return false;
    }

    /**
     * Same lowercase substring rule as the allow list, so an entry such as ".exe" blocks any URL
     * that contains it anywhere.
     */
    public void forbidHost(String url){
        if(!isForbidden(url) && !url.isEmpty())
            forbiddenHosts.add(url.toLowerCase(Locale.ROOT));
    }

    public boolean isForbidden(String url){
        String hl = url.toLowerCase(Locale.ROOT);

        for(int cnt = 0; cnt < forbiddenHosts.size(); cnt++)
            if(hl.contains(forbiddenHosts.get(cnt)))
                return true;

        return false;
    }

    /**
     * Cancels any pending reset and, if a delay is set, schedules one BackToPageOne run on a new
     * Timer. A new Timer is needed because a cancelled Timer cannot schedule again. It runs on
     * every touch and on some session state changes, so activity pushes the reset back.
     */
    private void setInactivityTimer(){
        if (backToPageOneTimer != null)
            backToPageOneTimer.cancel();

        if(inactivityTimer > 0) {
            TVLog.i("TVGeckoView", "Resetting inactivity timer to " + inactivityTimer + "ms");
            backToPageOneTimer = new Timer("TVGeckoView Inactivity");
            backToPageOneTimer.schedule(new BackToPageOne(), inactivityTimer );
        }
    }

    private void stopTimers(){
        if (backToPageOneTimer != null) {
            backToPageOneTimer.cancel();
        }
        if(watchdogTimer != null){
            watchdogTimer.cancel();
        }
    }

    /**
     * Shows position, scale and pivot in the edit-mode overlay; it does nothing when no overlay
     * exists.
     */
    private void displayValues(){
        if(valuesView != null)
            valuesView.setText(this.getX() + "," + this.getY() + "\n" + this.getScaleX() + "x" + this.getScaleY() + "\n" + this.getPivotX() + "," + this.getPivotY());
    }

    /**
     * Toggles edit mode and returns the new state. Entering it posts a layout change to the
     * current width and a height of 8000 so a long page can be positioned, and adds a read-out
     * TextView; leaving it removes that TextView. The parent must be a TVLayout, because it is
     * cast without a check.
     */
    public boolean changeEditMode(){
        editMode = !editMode;

        if(editMode) {
            post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    setLayoutParams(lp, editMode, getWidth(), 8000);
                }
            });


            valuesView = new TextView(context);
            TVBaseLayout.LayoutParams params = new TVBaseLayout.LayoutParams(TVBaseLayout.LayoutParams.WRAP_CONTENT, TVBaseLayout.LayoutParams.WRAP_CONTENT);

            valuesView.setFocusable(false);
            params.setMargins(10, 10, 10, 10);
            valuesView.setPadding(10,10,10,10);
            valuesView.setLayoutParams(params);
            valuesView.setTextColor(Color.WHITE);
            valuesView.setBackgroundColor(Color.argb(128, 64, 64, 64));
            valuesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TVUtils.getPhysicalTextSize(14));
            valuesView.setTypeface(Typeface.create("monospace", Typeface.BOLD));
            displayValues();

            // The parent is read here, before the runnable, and the add happens on the UI thread
            // through the main activity.
            final TVLayout layout = (TVLayout) getParent();

            TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.addView(valuesView);
                }
            });
        }
        else{
            final TVLayout layout = (TVLayout) getParent();

            TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.removeView(valuesView);
                }
            });
        }

        return editMode;
    }

    /**
     * Keeps the stored x in step with the view so that setPosition, called after later layout
     * changes, puts the same value back.
     */
    @Override
    public void setX(float x) {
        this.x = x;
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        this.y = y;
        super.setY(y);
    }

    /**
     * Putting the pivot at (-x,-y) makes the view scale around its untranslated layout corner, so
     * the translation is scaled too. With x=100 and scale 0.5, the view's left edge lands 50 px
     * right of that corner.
     */
    private void setPosition(float x, float y, float sx, float sy){
        this.sx = sx;
        this.sy = sy;
        setX(x);
        setY(y);
        setPivotX(-x);
        setPivotY(-y);
        setScaleX(sx);
        setScaleY(sy);
    }

    /**
     * Reads W, H, X, Y, SX and SY from the root element. Position is applied only when both W and
     * H are positive; for example, 1920x1080 gives width 960 and height 540. var2 equal to 1 turns
     * on auto-scroll, and command5 seconds become scrollDelay milliseconds. A reader that cannot
     * be built leaves every field as it was.
     */
    public void setXML(String xmlFileName, String xmlContent) {
        this.xmlFileName = xmlFileName;
        this.xmlContent = xmlContent;
        TVLog.i(TAG, "XML file: " + this.xmlFileName);
        TVXMLReader reader = TVXMLReader.Builder(xmlContent);
        if (reader != null) {
            reader.selectRoot();
            int w = reader.getInt("W", -1);
            int h = reader.getInt("H", -1);
            TVLog.i(TAG, "Size: " + w + "x" + h);
            if(w > 0 && h > 0) {
                this.width = w / 2;
                this.height = h / 2;
                x = reader.getFloat("X", 0);
                y = reader.getFloat("Y", 0);
                sx = reader.getFloat("SX", 0.5f);
                sy = reader.getFloat("SY", 0.5f);
                TVLog.i(TAG, "Position from XML: " + width + "x" + height + " - " + x + "," + y + " - " + sx + "," + sy);
                setPosition(x, y, sx, sy);
            }
            else
                TVLog.i(TAG, "Unable to get position from XML");

            autoScroll = reader.getInt("var2", 0) == 1;
            scrollDelay = reader.getLong("command5", 0) * 1000L;
        } else
            TVLog.w(TAG, "Invalid web XML");
    }

    /**
     * Needs edit mode and a non-empty name. It copies the current geometry into the fields, then
     * builds the upload path from the part of xmlFileName after "medias/videos/":
     * ".../Medias/Videos/shop/web.xml" with the name "Kiosk" gives "shop/Kiosk.xml". The original
     * xmlContent gets the escaped current URL as command1, the layout size and the position and
     * scale, and it is then uploaded through the script engine. Every outcome is returned as a
     * message string.
     */
    public String saveEdit(String newName){
        if(editMode) {
            if(!newName.isEmpty()){
                x = getX();
                y = getY();
                sx = getScaleX();
                sy = getScaleY();

                int idx = xmlFileName.toLowerCase().indexOf("medias/videos/");

                if(idx >= 0){
                    String relFile = xmlFileName.substring(idx + "medias/videos/".length());
                    // Despite its name, this holds the position of the last slash, which splits
                    // the directory from the file name.
                    int dotIndex = relFile.lastIndexOf("/");
                    String relDirectory = dotIndex > 0 ? relFile.substring(0, dotIndex) : relFile;
                    String newFileName = relDirectory + "/" + newName + ".xml";

                    TVXMLReader reader = TVXMLReader.Builder(xmlContent);
                    if(reader != null) {
                        if(reader.selectRoot()) {
                            if(currentUrl != null) {
                                // The URL is HTML-escaped before it goes into the XML node, so
                                // characters such as & and < do not break the document.
                                String escaped = HtmlEscapers.htmlEscaper().escape(currentUrl);
                                reader.addNode("command1", escaped);
                            }
                            reader.addNode("W", getWidth());
                            reader.addNode("H", getHeight());
                            reader.addNode("X", getX());
                            reader.addNode("Y", getY());
                            reader.addNode("SX", getScaleX());
                            reader.addNode("SY", getScaleY());

                            String xmlDoc = reader.getTextDocument();

                            // geckoScript must have been set through setScript before saving,
                            // since it supplies the upload engine.
                            return geckoScript.scriptEngine.uploadFile(xmlDoc, newFileName) ? "Modifications saved to " + newFileName : "Unable to upload file to server";
                        }
                        else
                            return "Unable to select document root";
                    }
                    else
                       return "Unable to create XML reader";
                }
                else
                    return "Unable to process original file name";
            }
            else
                return "You must provide a name";
        }
        return "Not in edit mode";
    }

    /**
     * Sends every layout change through the four-argument form, so any size requested by a parent
     * is replaced by twice the stored width and height.
     */
    @Override
    public void setLayoutParams (ViewGroup.LayoutParams params){
        setLayoutParams(params, false, 0, 0);
    }

    /**
     * In normal mode the requested size is overwritten with 2*width by 2*height; in edit mode it
     * is overwritten with the given edit size. setPosition then puts back the stored translation,
     * pivot and scale.
     */
    public void setLayoutParams (ViewGroup.LayoutParams params, boolean editMode, int editWidth, int editHeight){
        TVLog.i(TAG, "setLayoutParams " + params.width + "x" + params.height);

        if(!editMode) {
            params.width = width * 2;
            params.height = height * 2;
        }
        else{
            params.width = editWidth;
            params.height = editHeight;
        }

        super.setLayoutParams(params);

        setPosition(x, y, sx, sy);
    }

    // 1: moving, 2: scaling, 3: position was just reset
    private int oButton;
    /**
     * Raw pointer coordinates at press time, plus the scale and the position the view had then; a
     * drag applies offsets relative to these.
     */
    private float ox, oy, osx, osy, opx, opy;

    /**
     * Every touch restarts the inactivity timer. In edit mode the event is consumed: primary and
     * tertiary buttons pressed together reset the view to the origin at scale 0.5, a primary drag
     * moves it, and a tertiary drag scales it by 1/1000 per pixel, so 200 px to the right turns
     * scaleX 0.5 into 0.7. Outside edit mode the event goes to GeckoView.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event){
        setInactivityTimer();
        TVLog.i(TAG, "Event: " + event.toString());
        TVLog.i(TAG, "Button State: " + event.getButtonState());
        if(Build.VERSION.SDK_INT >= 23)
            TVLog.i(TAG, "Action Button: " + event.getActionButton());
        TVLog.i(TAG, "Buttons: " + event.isButtonPressed(MotionEvent.BUTTON_PRIMARY) + " - " + event.isButtonPressed(MotionEvent.BUTTON_SECONDARY) + " - " + event.isButtonPressed(MotionEvent.BUTTON_TERTIARY));

        if(editMode) {
            // The button state is compared with the sum, so this matches only when exactly those
            // two buttons are down.
            if(event.getButtonState() == MotionEvent.BUTTON_PRIMARY + MotionEvent.BUTTON_TERTIARY){
                setPosition(0, 0, 0.5f, 0.5f);
                oButton = 3;
            }
            else {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // After a reset (oButton 3), new presses and moves are ignored until an
                        // ACTION_UP arrives with no buttons held.
                        if (oButton != 3) {
                            if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY)
                                oButton = 1;
                            else if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY)
                                oButton = 2;

                            ox = event.getRawX();
                            oy = event.getRawY();
                            if (oButton == 1) {
                                opx = getX();
                                opy = getY();
                            } else if (oButton == 2) {
                                osx = getScaleX();
                                osy = getScaleY();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Clearing only when every button is released keeps a reset chord from
                        // turning into a drag when one of its buttons is let go first.
                        if (event.getButtonState() == 0)
                            oButton = 0;

                        TVLog.i(TAG, "Position: " + getX() + "," + getY() + " - Pivot: " + getPivotX() + "," + getPivotY() + " - Scale : " + getScaleX() + " y " + getScaleY());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (oButton != 3) {
                            if (oButton == 1) {
                                // The new position is the position at press time plus the pointer
                                // movement; the pivot then follows it, keeping the rule set by
                                // setPosition.
                                setX(opx + event.getRawX() - ox);
                                setY(opy + event.getRawY() - oy);
                                setPivotX(-getX());
                                setPivotY(-getY());
                            } else if (oButton == 2) {
                                setScaleX(osx + (event.getRawX() - ox) / 1000);
                                setScaleY(osy + (event.getRawY() - oy) / 1000);
                            }
                        }
                        break;
                }
            }

            displayValues();

            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event){
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back and R1 step back inside the page's session, and the key is still passed on to the
     * superclass.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event){
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // Go back in the session's history, such as clicking a "Back" button when browsing a website.
                if(session != null)
                    session.goBack();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void goBack(){
        if(session != null) {
            TVLog.i(TAG, "Going one page back");
            session.goBack();
        }
        else
            TVLog.w(TAG, "No session !");
    }

    /**
     * Walks every ancestor, allowing multiple touch on each TVDesignView and making each TVLayout
     * interactive; onAttachedToWindow calls it.
     */
    public void allowMultipleTouch(){
        TVLog.i(TAG, "Checking for parents to allow multiple touch");
        ViewParent parent = this.getParent();
        while (parent != null){
            TVLog.i(TAG, "Checking parent " + parent.getClass());
            if (parent instanceof TVDesignView) {
                TVDesignView dv = (TVDesignView) parent;
                TVLog.i(TAG, "Allowed multiple touch on " + dv.getContentDescription());
                dv.setAllowMultiple(true);
            }
            if(parent instanceof TVLayout){
                TVLayout layout = (TVLayout) parent;
                TVLog.i(TAG, "Allowed interactive on " + layout.getContentDescription());
                layout.setInteractive(true);
            }
            parent = parent.getParent();
        }
    }

    /**
     * Loads a page by POSTing "securityKey=" plus the key as a form body and showing the response
     * as data in a fresh session. The session swap runs on the UI thread while the caller blocks,
     * but the fetch finishes later on the main looper. It authorizes "*", so every later
     * navigation passes the host check, and unlike loadUrl it sets no host, inactivity delay or
     * watchdog.
     */
    public void loadPowerBISecure(String url, String key){
        this.url = url;

        TVLog.i(TAG, "Loading " + this.url + " host " + host + " inactivity " + inactivityTimer + " audio " + isSoundEffectsEnabled());

        authorizeHost("*");

        byte[] data = ("securityKey=" + key ).getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocateDirect(data.length);
        body.put(data);
        // flip moves the limit to the bytes just written and the position back to zero; without it
        // Gecko would see an empty body.
        body.flip(); // make buffer ready for reading

        final WebRequest request = new WebRequest.Builder( this.url )
                .method("POST")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .body(body)
                .build();

        long startTime = System.currentTimeMillis();

        runtime = TVGeckoUtils.getGeckoRuntime(context);

        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                final GeckoWebExecutor executor = new GeckoWebExecutor( runtime );

                // The old session is detached from the view before it is closed, and the new one
                // is opened before it is attached.
                releaseSession();

                if(session != null)
                    session.close();

                session = createSession();
                session.open(runtime);
                setSession(session);

                loading = true;


                try {
                    executor.fetch( request )
                            .withHandler( new Handler( Looper.getMainLooper() ) )
                            .then(new GeckoResult.OnValueListener<WebResponse, Object>() {
                                @Override
                                public GeckoResult<Object> onValue(final WebResponse response) {
                                    try {
                                        // A null or non-200 response returns early, so the new
                                        // session stays blank.
                                        if (response == null) {
                                            return null;
                                        } else if (response.statusCode != 200) {
                                            TVLog.w(TAG, "Non-200 response: " + response.statusCode);
                                            return null;
                                        }

                                        final InputStream bodyStream = response.body;

                                        // read body
                                        final ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
                                        // The body is read in full in 16 KB chunks; a read error
                                        // ends the loop, and whatever arrived before it is still
                                        // loaded.
                                        final byte[] buffer = new byte[16 * 1024];
                                        try {
                                            for (int len; (len = bodyStream.read(buffer, 0, buffer.length)) != -1; )
                                                bodyBuffer.write(buffer, 0, len);
                                        }
                                        catch (Exception ex)
                                        {
                                            TVLog.w(TAG, ex.toString());
                                        }
                                        finally {
                                            if (bodyStream != null) {
                                                try {
                                                    bodyStream.close();
                                                } catch (IOException ignored) {
                                                }
                                            }
                                        }
                                        bodyBuffer.flush();

                                        // Get the body as a byte array
                                        final byte[] array = bodyBuffer.toByteArray();

                                        // get mime type
                                        String mime = response.headers.get("Content-Type");
                                        if (mime == null) {
                                            mime = response.headers.get("content-type");
                                            if (mime == null)
                                                mime = "text/html";
                                        }
                                        TVLog.i(TAG, "Content type: " + mime);

                                        session.load(new GeckoSession.Loader()
                                                .data(array, mime)
                                        );
                                    }
                                    catch (Exception ex){
                                        TVLog.w(TAG, ex.toString());
                                    }
                                    return null;
                                }
                            }, new GeckoResult.OnExceptionListener<Object>() {
                                @Override
                                public GeckoResult<Object> onException(final Throwable exception) {
                                    TVLog.w( TAG, exception.toString() );
                                    return null;
                                }
                            }
                    );
                }
                catch (Exception ex){
                    TVLog.w(TAG, ex.toString());
                }
            }
        }).startOnUiAndWait();

        TVLog.i(TAG, "loadPowerBISecure finished in " + ((System.currentTimeMillis() - startTime) / 1000.0f) + "s");
    }

    public void loadUrl(String url){
       loadUrl(url, true);
    }

    /**
     * Starts a new top-level load. clearData empties the history and, in cookie modes 2 and 3,
     * also clears the stored browsing data. The page host and the global comma lists are added to
     * the filters, and the watchdog hosts are rebuilt. The session swap runs on the UI thread
     * while the caller waits, and the watchdog then starts pinging at once and every 2.5 s.
     * BackToPageOne also calls this from its timer thread.
     */
    public void loadUrl(String url, boolean clearData){
        setContentDescription("TVGeckoView " + url);
        loading = true;
        if(clearData)
            clearHistory();
        this.url = url;

        this.host = TVUtils.getURLDom(url);

        // The preference is in seconds; 30 becomes 30000 ms.
        this.inactivityTimer = TVPrefs.webInactivityDelay * 1000L;

        TVLog.i(TAG, "Loading " + this.url + " host " + host  + " inactivity " + inactivityTimer + " audio " + isSoundEffectsEnabled());

        authorizeHost(host);

        // Process global authorized hosts
        String[] gAuthHosts = TVPrefs.authorizedHosts.split(",");
        for(int cnt = 0; cnt < gAuthHosts.length; cnt++){
            authorizeHost(gAuthHosts[cnt]);
        }

        // Added on every load; forbidHost ignores it once it is present.
        forbidHost(".exe");

        // Process global forbidden hosts
        String[] gForbHosts = TVPrefs.forbiddenHosts.split(",");
        for(int cnt = 0; cnt < gForbHosts.length; cnt++){
            forbidHost(gForbHosts[cnt]);
        }

        TVLog.i(TAG, "Authorized hosts: " + authorizedHosts.size());
        for(int cnt = 0; cnt < authorizedHosts.size(); cnt++){
            TVLog.i(TAG, cnt + ": " + authorizedHosts.get(cnt));
        }

        TVLog.i(TAG, "Forbidden hosts: " + forbiddenHosts.size());
        for(int cnt = 0; cnt < forbiddenHosts.size(); cnt++){
            TVLog.i(TAG, cnt + ": " + forbiddenHosts.get(cnt));
        }

        watchdogHosts.clear();
        if(TVPrefs.useWatchdog) {
            if (!TVPrefs.watchdogHosts.isEmpty()) {
                String[] wdHosts = TVPrefs.watchdogHosts.split(",");
                watchdogHosts.addAll(Arrays.asList(wdHosts));
            }

            // if watchdog is enabled and no hosts were specified, we monitor the site itself
            if (watchdogHosts.isEmpty())
                watchdogHosts.add(TVUtils.getURLHost(url) + ":" + TVUtils.getURLPort(url));

            TVLog.i(TAG, "Watchdog hosts: " + watchdogHosts.size());
            for (int cnt = 0; cnt < watchdogHosts.size(); cnt++) {
                TVLog.i(TAG, cnt + ": " + watchdogHosts.get(cnt));
            }
        }
        long startTime = System.currentTimeMillis();

        runtime = TVGeckoUtils.getGeckoRuntime(context);

        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                releaseSession();

                if(session != null)
                    session.close();

                session = createSession();
                session.open(runtime);
                setSession(session);

                loading = true;

                if(clearData)
                    if(TVPrefs.cookieMode == 2 || TVPrefs.cookieMode == 3)
                        TVGeckoUtils.clearStorage(context);

                // The URL is loaded only after the old session has been closed and, when asked,
                // the storage cleared, so the page starts with a clean state.
                session.loadUri(TVGeckoView.this.url);
            }
        }).startOnUiAndWait();

        if(watchdogTimer != null)
            watchdogTimer.cancel();
        if(!watchdogHosts.isEmpty()) {
            watchdogTimer = new Timer("TVGeckoView Watchdog");
            watchdogTimer.schedule(new WatchdogTask(), 0, 2500);
        }

        TVLog.i(TAG, "loadUrl finished in " + ((System.currentTimeMillis() - startTime) / 1000.0f) + "s");
    }

    /**
     * Needs a session, which exists between a load and close.
     */
    public void refresh(){
        TVLog.i(TAG, "Refreshing page");
        session.reload();
    }

    /**
     * Blocks the calling thread, checking `loading` every 10 ms, and gives up after 20 s either
     * way before removing the progress dialog.
     */
    public void waitForPage(){
        long start = System.currentTimeMillis();
        TVLog.i(TAG, "Waiting for page to finish loading: " + url);
        while (loading){
            TVUtils.threadSleep(10);
            if((System.currentTimeMillis() - start) > 20000){
                TVLog.w(TAG, "Page wait time exceeded, proceeding anyway");
                break;
            }
        }
        TVLog.i(TAG, "Page ready to display after " + ((System.currentTimeMillis() - start) / 1000.0f) + "s");
        TVUtils.removeProgressDialog("GECKOVIEW");
    }

    /**
     * Starts from ScreenLength.bottom() and writes the offset into its private mValue field by
     * reflection. If the field cannot be found or set, the error is swallowed and the unchanged
     * bottom value is returned.
     */
    private ScreenLength inHeight(Double offset) {
        //noinspection SpellCheckingInspection
        ScreenLength ret = ScreenLength.bottom();
        try {
            Field mValue = ScreenLength.class.getDeclaredField("mValue");
            mValue.setAccessible(true);
            mValue.set(ret, offset);
        } catch (Exception ignored) {

        }
        return ret;
    }

    /**
     * Only runs when the XML turned auto-scroll on. The animation starts after scrollDelay, runs
     * linearly for the given time and serves only as a frame clock: PageScroll scrolls the page
     * instead of transforming the view.
     */
    public void scrollPage(long delay){
        if(autoScroll) {
            PageScroll animation = new PageScroll();
            animation.setStartOffset(scrollDelay);
            animation.setDuration(delay);
            animation.setInterpolator(new LinearInterpolator());
            this.startAnimation(animation);
        }
    }

    /**
     * Stops both timers, removes the progress dialog, and detaches and closes the session on the
     * UI thread while the caller waits. In cookie modes 2 and 3 it also clears the runtime's
     * stored data. onDetachedFromWindow calls it.
     */
    public void close(){
        stopTimers();
        TVUtils.removeProgressDialog("GECKOVIEW");
        new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                if (session != null) {
                    releaseSession();
                    session.close();
                    session = null;
                }

                // Clean up profile if we're not saving cookies
                if (runtime != null && (TVPrefs.cookieMode == 2 || TVPrefs.cookieMode == 3))
                    runtime.getStorageController().clearData(33L);
            }
        }).startOnUiAndWait();
    }

    /**
     * actualUrl carries the URL from onPageStart to the matching onPageStop and is reset to null
     * there.
     */
    private final GeckoSession.ProgressDelegate progressDelegate = new GeckoSession.ProgressDelegate() {
        private static final String TAG = "TVGeckoView/progressDelegate";
        private String actualUrl = null;

        @Override
        public void onPageStart(GeckoSession session, String url) {
            TVLog.i(TAG, "Page Start for " + url);
            TVGeckoViewPrompt prompt = (TVGeckoViewPrompt) session.getPromptDelegate();
            prompt.actualURL = url;
            actualUrl = url;
            // No progress dialog for about:blank, which also appears while a new session is being
            // set up.
            if(!"about:blank".equals(url) && showProgress)
                TVUtils.displayProgressDialog(null, "GECKOVIEW");
            GeckoSession.ProgressDelegate.super.onPageStart(session, url);
        }

        @Override
        public void onPageStop(GeckoSession session, boolean success) {
            TVLog.i(TAG, "Page Stop for " + actualUrl);
            TVUtils.removeProgressDialog("GECKOVIEW");
            // Blank pages are left out of lastLoad, currentUrl and history; other URLs go into the
            // history only if they are not already in it.
            if(!"about:blank".equals(actualUrl)) {
                lastLoad = System.currentTimeMillis();
                currentUrl = actualUrl;
                requestChildFocus();
                if(!isInHistory(actualUrl))
                    addToHistory(actualUrl);
            }
            // on page stopped notification
            ELBase[] playedElements = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElements();
            for(int cnt = 0; cnt < playedElements.length; cnt++){
                ELBase element = playedElements[cnt];
                // The URL is sent to each played ELDesign's script as onWebPageStopped("...") only
                // when it has no double quote, since it is placed inside a quoted literal.
                if(element instanceof ELDesign && fitsScriptString(actualUrl)){
                    ELDesign design = (ELDesign) element;
                    design.executeMainPageScript("onWebPageStopped(\"" + actualUrl + "\")");
                }
            }
            if(pageEndCallback != null)
                pageEndCallback.onPageEnd(success);
            actualUrl = null;

            // After a file-transfer response handled in onExternalResponse, the popup session is
            // detached and the field's own session, which onNewSession did not replace, is
            // attached again.
            if(restoreSession && oldSession != null){
                releaseSession();
                setSession(TVGeckoView.this.session);
                oldSession = null;
            }

            GeckoSession.ProgressDelegate.super.onPageStop(TVGeckoView.this.session, success);
        }

        @Override
        public void onProgressChange(GeckoSession session, int i) {
            TVLog.i(TAG, "onProgressChange " + i);
            GeckoSession.ProgressDelegate.super.onProgressChange(session, i);
        }

        @Override
        public void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
            TVLog.i(TAG, "onSecurityChange " + securityInfo.host);
            GeckoSession.ProgressDelegate.super.onSecurityChange(session, securityInfo);
        }

        @Override
        public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState sessionState) {
            TVLog.i(TAG, "onSessionStateChange " + String.valueOf(sessionState));
            TVUtils.removeProgressDialog("GECKOVIEW");
            requestChildFocus();
            if(!"about:blank".equals(currentUrl) && currentUrl != null){
                TVLog.i(TAG, "Finished loading " + currentUrl);
                loading = false;
            }
            if(geckoScript != null)
                geckoScript.onSessionStateChange(session, sessionState);
            if(!loading){
                if((System.currentTimeMillis() - lastLoad) > 10000)
                    setInactivityTimer();
            }
            GeckoSession.ProgressDelegate.super.onSessionStateChange(session, sessionState);
        }
    };

    private final GeckoSession.NavigationDelegate navigationDelegate = new GeckoSession.NavigationDelegate() {
        // Contents of the asset error.html, read the first time a bad-certificate error occurs and
        // kept for later errors.
        private String errorTemplate = null;

        @Override
        public void onCanGoBack(GeckoSession session, boolean canGoBack) {
            TVLog.i(TAG, "canGoBack: " + canGoBack);
            GeckoSession.NavigationDelegate.super.onCanGoBack(session, canGoBack);
        }

        @Override
        public void onCanGoForward(GeckoSession session, boolean canGoForward) {
            TVLog.i(TAG, "canGoForward: " + canGoForward);
            GeckoSession.NavigationDelegate.super.onCanGoForward(session, canGoForward);
        }

        // Called on the delegate's thread, unlike the tvtools command, which is sent from a new
        // thread.
        private void callForbidMessage(String url){
            // Forbidden Host callback message in base
            ELBase[] playedElements = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElements();
            for(int cnt = 0; cnt < playedElements.length; cnt++){
                ELBase element = playedElements[cnt];
                if(element instanceof ELDesign && fitsScriptString(url)){
                    ELDesign design = (ELDesign) element;
                    design.executeMainPageScript("onWebPageForbidden(\"" + url + "\")");
                }
            }
        }

        @Override
        public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, final LoadRequest request) {
            final String uri = request.uri;
            final String ul = uri.toLowerCase(Locale.ROOT);
            TVLog.i(TAG, "LoadRequest for " + uri);
            if(ul.startsWith("tvtools:")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The command is cut from the original URI, so its letter case is kept
                        // even though the prefix check uses the lowercase form.
                        String cmd = uri.substring(8);
                        TVLog.i(TAG, "TVTools command: " + cmd);
                        if(!fitsScriptString(cmd)){
                            TVLog.w(TAG, "Ignoring TVTools command with quote character");
                            return;
                        }
                        // tvtools command callback message in base
                        ELBase[] playedElements = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElements();
                        for(int cnt = 0; cnt < playedElements.length; cnt++){
                            ELBase element = playedElements[cnt];
                            if(element instanceof ELDesign){
                                ELDesign design = (ELDesign) element;
                                design.executeMainPageScript("onWebPageCommand(\"" + cmd + "\")");
                            }
                        }
                    }
                }).start();
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }
            else if(isForbidden(ul)){
                TVLog.i(TAG, "Refusing to open page " + ul);
                callForbidMessage(ul);
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }
            else{
                String host = TVUtils.getURLDom(request.uri);
                if(host != null && isAuthorized(host)) {
                    if(ul.endsWith(".pdf") && !ul.equalsIgnoreCase(url)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TVLog.i(TAG, "Clicked on PDF File");
                                if(showProgress)
                                    TVUtils.displayProgressDialog(null, "GECKOVIEW");
                                geckoScript.scriptEngine.setVar("DOC_URL", request.uri);
                                // Fetching into the cache can take time, so it runs on this worker
                                // thread; the document path given to the script is relative to the
                                // local root.
                                String cacheFile = fileCache.getLocalFileName(request.uri, false);
                                if (cacheFile != null){
                                    String pdfFile = TVUtils.removeLocalRoot(cacheFile, TVPrefs.localRoot);
                                    geckoScript.scriptEngine.setVar("DOCUMENT", pdfFile, false);
                                    geckoScript.scriptEngine.modalPlayList("WebDocViewer");
                                }
                                else
                                    TVLog.w(TAG, "Unable to get PDF in cache");
                                TVUtils.removeProgressDialog("GECKOVIEW");
                            }
                        }).start();

                        return GeckoResult.fromValue(AllowOrDeny.DENY);
                    }
                    else
                        return GeckoSession.NavigationDelegate.super.onLoadRequest(session, request);
                }
                else {
                    TVLog.i(TAG, "Refusing to go to host " + host);
                    callForbidMessage(host);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                }
            }
        }

        @Override
        public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, final LoadRequest request) {
            TVLog.i(TAG, "SubFrameLoadRequest for " + request.uri);
            String ul = request.uri.toLowerCase(Locale.ROOT);
            if(isForbidden(ul)) {
                TVLog.i(TAG, "Refusing to open subFrame " + ul);
                return GeckoResult.fromValue(AllowOrDeny.DENY);
            }
            return GeckoSession.NavigationDelegate.super.onSubframeLoadRequest(session, request);
        }

        @Override
        public GeckoResult<GeckoSession> onNewSession(GeckoSession session, final String uri) {
            TVLog.i("TVGeckoView/onNewSession", uri);

            ELBase[] playedElements = TVPrefs.mainActivity.baseListManager.getCurrentlyPlayedElements();
            for(int cnt = 0; cnt < playedElements.length; cnt++){
                ELBase element = playedElements[cnt];
                if(element instanceof ELDesign) {
                    final ELDesign design = (ELDesign) element;
                    TVLog.i("TVGeckoView/onNewSession", "Executing for " + design.getName());
                    if (design.doesMainPageScriptContain("onWebSession")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(fitsScriptString(uri))
                                    design.executeMainPageScript("onWebSession(\"" + uri + "\")");
                                else
                                    TVLog.w("TVGeckoView/onNewSession", "Ignoring session URI with quote character");
                            }
                        }).start();
                        return null;
                    }
                }
            }

            oldSession = session;
            restoreSession = false;
            releaseSession();

            GeckoSession newSession = createSession();
            setSession(newSession);

            return GeckoResult.fromValue(newSession);
        }

        @Override
        public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            TVLog.w(TAG, "LoadError for " + uri + ": " + error.category + "-" + error.code);
            if (error.certificate != null)
                TVLog.i(TAG, "Certificate:\n" + TVUtils.dumpClass(error.certificate, false));
            else
                TVLog.i(TAG, "No certificate in request error");
            TVUtils.removeProgressDialog("GECKOVIEW");

            if(error.category == WebRequestError.ERROR_CATEGORY_SECURITY) {
                if (error.code == WebRequestError.ERROR_SECURITY_BAD_CERT) {
                    //noinspection SpellCheckingInspection
                    InputStream errorTemplateFile = null;
                    BufferedReader reader = null;
                    StringBuilder sb = new StringBuilder();
                    if (errorTemplate == null) {
                        try {
                            errorTemplateFile = getResources().getAssets().open("error.html");
                            reader = new BufferedReader(new InputStreamReader(errorTemplateFile));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                                sb.append("\n");
                            }
                            errorTemplate = sb.toString();
                        } catch (IOException e) {
                            TVLog.i(TAG, "Failed to open error page template" + e);
                        } finally {
                            if (errorTemplateFile != null) {
                                try {
                                    errorTemplateFile.close();
                                } catch (IOException e) {
                                    TVLog.e(TAG, "Failed to close error page template stream " + e);
                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    TVLog.e(TAG, "Failed to close error page template reader" + e);
                                }
                            }
                        }
                    }
                    if (errorTemplate != null) {
                        TVLog.i(TAG, "Displaying error template");
                        return GeckoResult.fromValue("data:text/html," + errorTemplate);
                    }
                } else if (uri != null && uri.startsWith("https:"))
                    return GeckoResult.fromValue(uri.replace("https:", "http:"));
            }

            loading = false;
            return null;
        }
    };

    private final GeckoSession.PermissionDelegate permissionDelegate = new GeckoSession.PermissionDelegate() {
        // Calls the camera and microphone checks on the main activity and then grants the request
        // whatever they report.
        @Override
        public void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            TVLog.i(TAG, "Android Permission Request: " + Arrays.toString(permissions));

            TVUtils.isCameraPermissionGranted(TVPrefs.mainActivity);
            TVUtils.isMicrophonePermissionGranted(TVPrefs.mainActivity);
            callback.grant();
        }

        @Override
        public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            TVLog.i(TAG, "Content Permission Request: " + perm.uri);
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW);
        }

        @Override
        public void onMediaPermissionRequest(final GeckoSession session, String uri, final GeckoSession.PermissionDelegate.MediaSource[] video, final GeckoSession.PermissionDelegate.MediaSource[] audio, final GeckoSession.PermissionDelegate.MediaCallback callback) {
            TVLog.i(TAG, "Media Permission Request: " + uri);
            if(video != null)
                TVUtils.isCameraPermissionGranted(TVPrefs.mainActivity);
            if(audio != null)
                TVUtils.isMicrophonePermissionGranted(TVPrefs.mainActivity);

            callback.grant(video != null?video[0]:null, audio != null?audio[0]:null);

            GeckoSession.PermissionDelegate.super.onMediaPermissionRequest(session, uri, video, audio, callback);
        }
    };

    private final GeckoSession.ContentDelegate contentDelegate = new GeckoSession.ContentDelegate() {
        @Override
        public void onExternalResponse(GeckoSession session, WebResponse response) {
            TVLog.i(TAG, "onExternalResponse " + response.uri + " - " + response.redirected + " - " + response.statusCode);
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                TVLog.i(TAG, entry.getKey() + " => " + entry.getValue());
            }
            String value = response.headers.get("content-description");
            if(value != null && value.equalsIgnoreCase("file transfer")){
                restoreSession = true;
                String contentType = response.headers.get("content-type");
                if(contentType != null && contentType.equalsIgnoreCase("application/pdf")){
                    String contentLength = response.headers.get("content-length");
                    if(contentLength != null) {
                        long fileSize = TVUtils.getLongFromString(contentLength, -1L);
                        if(fileSize > 0) {
                            final InputStream is = response.body;
                            final String fileName = TVPrefs.localRoot + "cache/tmp.pdf";
                            TVLog.i(TAG, "Downloading " + response.headers.get("content-disposition") + " to " + fileName);
                            TVUtils.createMissingDirsToFile(fileName);
                            BufferedOutputStream outputStream = null;
                            boolean error = false;
                            try {
                                outputStream = new BufferedOutputStream(new FileOutputStream(fileName, false));
                            } catch (Exception e) {
                                error = true;
                            }
                            if (!error) {
                                long total = 0;
                                try {
                                    // Copies in 8 KB chunks; the total is only logged next to the
                                    // declared size, not checked against it.
                                    byte data[] = new byte[8192];
                                    int count;
                                    while ((count = is.read(data, 0, data.length)) >= 0) {
                                        outputStream.write(data, 0, count);
                                        total += count;
                                    }
                                    TVLog.i(TAG, "Total downloaded: " + total + " - File size: " + fileSize);
                                } catch (Exception e) {
                                    TVLog.e(TAG, "Download error: " + e.toString());
                                    error = true;
                                } finally {
                                    try {
                                        outputStream.close();
                                    } catch (Exception ignored) {

                                    }

                                    // The response stream is closed on its own thread, and any
                                    // error from that close is logged rather than thrown here.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                is.close();
                                            } catch (Throwable e) {
                                                TVLog.e(TAG, e.toString());
                                            }
                                        }
                                    }).start();
                                }
                            }
                            if (!error) {
                                geckoScript.scriptEngine.setVar("DOC_URL", response.uri);
                                geckoScript.scriptEngine.setVar("DOCUMENT", "cache/tmp.pdf", false);
                                geckoScript.scriptEngine.modalPlayList("DocViewer");
                            }
                        }
                    }
                }
            }

            GeckoSession.ContentDelegate.super.onExternalResponse(session, response);
        }

        @Override
        public void onWebAppManifest(GeckoSession session, JSONObject p1) {
            TVLog.i(TAG, "onWebAppManifest");
            GeckoSession.ContentDelegate.super.onWebAppManifest(session, p1);
        }
    };

    /**
     * Runs on the inactivity Timer thread and reloads the start URL through loadUrl, which clears
     * history and, in cookie modes 2 and 3, the stored data.
     */
    class BackToPageOne extends TimerTask{
        @Override
        public void run() {
            TVLog.i(TAG, "Inactivity, back to page " + url);
            loadUrl(url);
        }
    }

    /**
     * The same instance runs every 2.5 s, so offline keeps its value between runs. An entry with
     * no port uses 80, and entries with more than one colon are skipped. The first unreachable
     * host marks the site offline and ends the run. While offline, the first reachable host stops
     * the scan and triggers a reload, even if later hosts have not been checked.
     */
    class WatchdogTask extends TimerTask {
        private static final String TAG = "TVGeckoView/WatchdogTask";
        boolean offline = false;
        @Override
        public void run() {
            int cnt;
            for(cnt = 0; cnt < watchdogHosts.size(); cnt++){
                String oneDom = watchdogHosts.get(cnt);
                String url[] = oneDom.split(":");
                if(url.length == 1)
                    url = new String[]{url[0], "80"};
                if(url.length == 2) {
                    if (!pingHost(url[0], url[1], 1000)) {
                        if(!offline)
                            TVLog.i(TAG, "Host " + oneDom + " isn't reachable");
                        offline = true;
                        return;
                    }
                    else {
                        if(offline){
                            TVLog.i(TAG, "Success reaching " + oneDom);
                            break;
                        }
                    }
                }
            }

            if(offline){
                TVLog.i(TAG, "Site is back online, refreshing page");
                offline = false;
                try{
                    session.reload();
                }
                catch(Exception ignored){

                }
            }
        }

        /**
         * A TCP connect counts as reachable; the connect timeout is in milliseconds, and any
         * IOException counts as unreachable.
         */
        private boolean pingHost(String host, String port, int timeout) {
            try {
                try (Socket socket = new Socket()) {
                    int portNum = Integer.parseInt(port);
                    socket.connect(new InetSocketAddress(host, portNum), timeout);
                    socket.close();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * interpolatedTime goes from 0 to 1 over the animation and becomes the vertical scroll target
     * through inHeight. The Transformation is left untouched, so the view itself does not move.
     * Any exception stops the animation.
     */
    class PageScroll extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            try {
                ScreenLength offsetX = ScreenLength.fromPixels(0);
                ScreenLength offsetY = inHeight((double) interpolatedTime);

                getPanZoomController().scrollTo(offsetX, offsetY);
            }
            catch (Exception ignored){
                clearAnimation();
            }
        }
    }

    /**
     * Each time the view is attached, its parents are opened to touch and it asks for focus.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        allowMultipleTouch();
        requestChildFocus();
    }

    /**
     * Leaves edit mode first so the overlay is removed from the parent, then stops the timers and
     * closes the session.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(editMode)
            changeEditMode();
        close();
    }

    public void display(){

    }
}
