package com.ralleren.tvslide4droid;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gestionnaire de créations
 *
 */
public class ELDesign extends ELBase {
    private static final String TAG = "ELDesign";
    XMLDesign xmlDesign = null;

    public class ScreenRatio {
        float x;
        float y;

        @SuppressWarnings("SameParameterValue")
        ScreenRatio(XMLDesign xmlDesign, int w, int h, boolean forceOne) {
            if (forceOne) {
                x = 1;
                y = 1;
            } else if (xmlDesign == null) {
                // With no design, the real display size is the target. With a design, its view
                // size is used instead.
                Point displaySize = TVUtils.getRealDisplaySize();
                x = ((float) displaySize.x) / w;
                y = ((float) displaySize.y) / h;
            } else {
                x = ((float) xmlDesign.viewWidth) / w;
                y = ((float) xmlDesign.viewHeight) / h;
            }
        }

        /**
         * Always forces a 1:1 ratio; w, h and xmlDesign are ignored.
         */
        ScreenRatio(XMLDesign xmlDesign, int w, int h) {
            this(xmlDesign, w, h, true);
        }

        public boolean isEqual(ScreenRatio otherSR) {
            // Exact float comparison: ratios computed from different sizes must match bit for bit.
            return (x == otherSR.x) && (y == otherSR.y);
        }
    }

    private static class PageCondition {
        int field;
        int condition;
        String value;
        int logical = 0;

        @NonNull
        @Override
        public String toString() {
            return value + " - " + field + " - " + condition;
        }
    }

    static class SoundEntry {
        String filePath;
        long duration;
    }

    private class PageManager {
        private static final String CTAG = "ELDesign:pageManager";
        private final ArrayList<PageInfo> pageList = new ArrayList<>();
        private PageInfo actualInfo = null;
        private int actualPage = 0;
        private boolean looped = false;

        public PageManager() {
        }

        public void addPage(PageInfo pageInfo) {
            pageList.add(pageInfo);
        }

        public PageInfo resetPage() {
            actualPage = 0;
            looped = false;
            // Throws if no page was added, because index 0 must exist.
            actualInfo = pageList.get(actualPage);

            return actualInfo;
        }

        public PageInfo getPage(int iPage) {
            if (iPage < pageList.size()) {
                return pageList.get(iPage);
            }
            return null;
        }

        public int getNumPages() {
            return pageList.size();
        }

        public void setAllVars() {
            if (actualInfo != null) {
                actualInfo.setAllVars();
            }
        }

        public int getActualPage() {
            return actualPage;
        }

        public PageInfo getNextPageInfo() {
            if (TVLog.logLevel >= 2) {
                TVLog.i(CTAG, "getNextPage called");
            }
            // Wraps to the first page after the last one and records that the sequence looped. An
            // empty list throws here.
            actualPage++;
            if (actualPage >= pageList.size()) {
                actualPage = 0;
                looped = true;
            }
            actualInfo = pageList.get(actualPage);

            return actualInfo;
        }

        public int getNextPage() {
            int nextPageIndex = Integer.MAX_VALUE;

            // Entries whose page number is not below pages.size() are skipped until one is in
            // range. At least one entry must be in range, otherwise this loop never ends. Each
            // skip advances the manager and may set looped.
            while (nextPageIndex >= xmlDesign.pages.size()) {
                nextPageIndex = getNextPageInfo().getNumPage();
            }

            return nextPageIndex;

        }

        public PageInfo getActualPageInfo() {
            return actualInfo;
        }

        public long getPageTimeOut() {
            if (actualInfo != null) {
                return actualInfo.getTimeOut();
            }

            return 0;
        }

        public boolean hasLooped() {
            return looped;
        }
    }

    private class PageInfo {
        private final int numPage;
        private final long timeOut;
        private final ArrayList<VarInfo> variables = new ArrayList<>();

        public PageInfo(int numPage, long timeOut) {
            this.numPage = numPage;
            this.timeOut = timeOut;
        }

        public int getNumPage() {
            return numPage;
        }

        public int getNumVars() {
            return variables.size();
        }

        public void addVar(VarInfo var) {
            variables.add(var);
        }

        public VarInfo getVar(int iVar) {
            if ((iVar >= 0) && (iVar < variables.size())) {
                return variables.get(iVar);
            }
            return null;
        }

        public long getTimeOut() {
            return timeOut;
        }

        public void setAllVars() {
            for (int iVar = 0; iVar < variables.size(); iVar++) {
                final VarInfo varInfo = variables.get(iVar);

                // numVar must be a valid index into userVariables. A later entry with the same
                // numVar overwrites an earlier one.
                TVPrefs.userVariables[varInfo.numVar] = varInfo.content;
            }
        }
    }

    private static class VarInfo {
        int numVar;
        String content;

        public VarInfo(int numVar, String content) {
            this.numVar = numVar;
            this.content = content;
        }
    }

    private static class ReservedFileNameKeyWords {
        private static final String[] keyWords = {"http", "qrcode:", "appicon:", "signature:", "clock:", "timeline:",
                "progressbar:", "epg:", "gallery:", "map:", "scaled:", "plan:", "plan3d", "calendar:", "playlist:"};

        // True when the name starts with one of the reserved prefixes
        public static boolean isReserved(String fileName) {
            // Matching ignores case. "http" also matches "https", and "plan3d" has no colon, so
            // any name beginning with it is reserved. A null name throws.
            String lowerName = fileName.toLowerCase();

            for (int iKey = 0; iKey < keyWords.length; iKey++) {
                if (lowerName.startsWith(keyWords[iKey])) {
                    return true;
                }
            }

            return false;
        }
    }

    public class XMLDesignVideo extends XMLDesignObjectG {
        public String nomVideo = "";
        public String params = "";
        public int pointEntree = 0;
        public int pointSortie = 0;
        public int modeVolume = 0;
        public int Volume = 0;
        public int modeAffichage = 0;
        public int DShow = 0;
        public int delaiVideo = 0;
        public int sourceLength = 0;
        public int relancerSon = 0;
        public int modeRatio = 0;
        public int TailleOrigineX = 0;
        public int TailleOrigineY = 0;
        public int cropDX = 0;
        public int cropDY = 0;
        public int cropTX = 0;
        public int cropTY = 0;
        public String incrustation = "";

        public boolean isFileProtected(String cacheName) {
            // Exact name comparison that ignores case. The stored name is not path-normalised.
            return cacheName.equalsIgnoreCase(nomVideo);
        }

        public String getDetails() {
            String details;

            details = super.getDetails();

            return details;

        }
    }  // XMLDesignVideo

    public class XMLDesignBackground extends XMLDesignObjectG {
        public String nomImage = "";

        public boolean isFileProtected(String cacheName) {
            // Backslashes in the stored name become slashes before the case-insensitive
            // comparison. So "img\a.png" protects "IMG/a.png".
            return cacheName.equalsIgnoreCase(nomImage.replace("\\", "/"));
        }

        public String getDetails() {
            String details;

            details = super.getDetails();

            return details;
        }
    } // XMLDesignBackground

    public static class MyShakingAnimation extends Animation {
        View view;
        float x;
        float y;
        float amplitude;
        float lastTime = 0;
        float oldAngle = 0;

        public MyShakingAnimation(View view, float x, float y, float amplitude) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            // Repositions only when time has moved more than 0.01 since the last jump, which
            // limits how often it shakes. lastTime starts at 0, so nothing happens until time
            // passes 0.01.
            if (Math.abs(lastTime - timeF) > .01f) {
                // Each jump adds 180 plus a random amount in [-25, 25) to the previous angle and
                // wraps values above 360. The offset from (x, y) never exceeds amplitude on either
                // axis.
                float actualAngle = oldAngle + 180 + (float) ((Math.random() * 50) - 25);

                if (actualAngle > 360) {
                    actualAngle -= 360;
                }

                view.setTranslationX((float) ((x) + Math.sin(actualAngle) * amplitude));
                view.setTranslationY((float) ((y) + Math.cos(actualAngle) * amplitude));
                lastTime = timeF;
            }
        }
    }

    public static class MyPulseAnimation extends Animation {
        View view;
        float x;
        float y;
        float amplitude;

        public MyPulseAnimation(View view, float x, float y, float amplitude) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
            view.setPivotX(x);
            view.setPivotY(y);
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            float result;

            if (timeF <= 0.5) {
                // cos(2t) falls from 1 at t=0 to about 0.54 at t=0.5. With amplitude 1.5 the scale
                // starts at 1.5 and reaches about 0.81, which the clamp below raises to 1.
                result = (float) Math.cos(timeF * 2) * amplitude;
            } else {
                result = 1;
            }

            // Scale never drops below 1. The second half of the animation always holds the view at
            // its normal size.
            result = Math.max(1, result);

            view.setScaleX(result);
            view.setScaleY(result);
        }
    }

    public static class MyPendulumAnimation extends Animation {
        private static final int AXIS_X = 1;
        private static final int AXIS_Y = 2;
        private static final int AXIS_Z = 4;
        View view;
        float x;
        float y;
        float amplitude;
        int axis;

        public MyPendulumAnimation(View view, float x, float y, float amplitude, int axis) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
            this.axis = axis;
            view.setPivotX(x);
            view.setPivotY(y);
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            // Swings linearly from -amplitude/2 to +amplitude/2. With amplitude 30 that is -15
            // degrees at the start and 15 at the end.
            float result = (float) (-(amplitude / 2) + (amplitude * timeF));

            // axis is a bit mask (1 = X, 2 = Y, 4 = Z). Several bits can be set, and they rotate
            // those axes together by the same angle.
            if ((axis & 1) == 1) {
                view.setRotationX(result);
            }
            if ((axis & 2) == 2) {
                view.setRotationY(result);
            }
            if ((axis & 4) == 4) {
                view.setRotation(result);
            }
        }
    }

    public static class MyTranslateAnimation extends Animation {
        private static final String TAG = "MyTranslateAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private float lastTime = -1;

        public MyTranslateAnimation(View view, float oldX, float newX, float oldY, float newY) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            // lastTime starts at -1 so the first frame always applies. Later calls with an
            // unchanged time are skipped.
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    // Linear interpolation. From 0 to 100 at time 0.25 this gives 25.
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                view.setTranslationX(tempX);
                view.setTranslationY(tempY);
            }
        }
    }


    public static class MyBlinkingAnimation extends Animation {
        View view;
        float trigger;

        public MyBlinkingAnimation(View view, float trigger) {
            this.view = view;
            this.trigger = trigger;
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            // Fully visible until the animation fraction passes trigger, then hidden. A trigger of
            // 0.5 shows the view for the first half only.
            if (timeF <= trigger) {
                t.setAlpha(1);
            } else {
                t.setAlpha(0);
            }
        }
    }

    public static class MyScaleAnimation extends Animation {
        private static final String TAG = "MyScaleAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private final float px;
        private final float py;
        private float lastTime = -1;

        public MyScaleAnimation(View view, float oldX, float newX, float oldY, float newY, float px, float py) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
            this.px = px;
            this.py = py;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                view.setPivotX(px);
                view.setPivotY(py);
                view.setScaleX(tempX);
                view.setScaleY(tempY);
            }
        }
    }

    public static class MySizeAnimation extends Animation {
        private static final String TAG = "MySizeAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float oldX;
        private final float oldY;
        private float lastTime = -1;

        public MySizeAnimation(View view, float oldX, float newX, float oldY, float newY) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.oldX = oldX;
            this.oldY = oldY;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }

                ViewGroup.LayoutParams lp = view.getLayoutParams();

                // Fractions are truncated to whole pixels. The view must already have layout
                // params. Every changed frame triggers a new layout pass.
                lp.width = (int) tempX;
                lp.height = (int) tempY;

                view.setLayoutParams(lp);
            }
        }
    }

    public static class MyRotateAnimation extends Animation {

        private final View view;
        private final float newX;
        private final float newY;
        private final float newZ;
        private final float oldX;
        private final float oldY;
        private final float oldZ;

        public MyRotateAnimation(View view, float oldX, float newX, float oldY, float newY, float oldZ, float newZ) {
            this.view = view;
            this.newX = newX;
            this.newY = newY;
            this.newZ = newZ;
            this.oldX = oldX;
            this.oldY = oldY;
            this.oldZ = oldZ;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {

            // No repeated-time check here, so every call reapplies all three rotations.
            float tempX = oldX;
            float tempY = oldY;
            float tempZ = oldZ;

            if (oldX != newX) {
                tempX = oldX + ((newX - oldX) * time);
            }
            if (oldY != newY) {
                tempY = oldY + ((newY - oldY) * time);
            }
            if (oldZ != newZ) {
                tempZ = oldZ + ((newZ - oldZ) * time);
            }

            view.setRotationX(tempX);
            view.setRotationY(tempY);
            view.setRotation(tempZ);
        }
    }

    public static class MyRotationAnimation extends Animation {
        private static final String TAG = "MyScaleAnimation";
        private final View view;
        private final float newX;
        private final float newY;
        private final float newZ;
        private final float oldX;
        private final float oldY;
        private final float oldZ;
        private final float px;
        private final float py;
        private float lastTime = -1;

        public MyRotationAnimation(View view, float oldX, float newX, float oldY, float newY, float oldZ, float newZ, float px, float py) {
            this.view = view;
            this.oldX = oldX;
            this.oldY = oldY;
            // Both Z angles are negated here, so a requested Z rotation from 10 to 90 plays from
            // -10 to -90 on the view.
            this.oldZ = -oldZ;
            this.newX = newX;
            this.newY = newY;
            this.newZ = -newZ;
            this.px = px;
            this.py = py;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;
                float tempY = oldY;
                float tempZ = oldZ;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }
                if (oldY != newY) {
                    tempY = oldY + ((newY - oldY) * time);
                }
                if (oldZ != newZ) {
                    tempZ = oldZ + ((newZ - oldZ) * time);
                }


                view.setRotationX(tempX);
                view.setRotationY(tempY);
                view.setRotation(tempZ);
            }
        }
    }

    public static class MyOpacityAnimation extends Animation {
        private static final String TAG = "MyTranslateAnimation";
        private final View view;
        private final float newX;
        private final float oldX;
        private float lastTime = -1;

        public MyOpacityAnimation(View view, float oldX, float newX) {
            this.view = view;
            this.newX = newX;
            this.oldX = oldX;
        }

        @Override
        protected void applyTransformation(float time, Transformation t) {
            if (time != lastTime) {
                lastTime = time;

                float tempX = oldX;

                if (oldX != newX) {
                    tempX = oldX + ((newX - oldX) * time);
                }

                // Alpha goes on the view itself, not on the Transformation, so it stays after the
                // animation ends.
                view.setAlpha(tempX);
            }
        }
    }

    public static class MyFloatingAnimation extends Animation {
        private final float x;
        private final float y;
        private final float amplitude;
        View view;

        public MyFloatingAnimation(View view, float x, float y, float amplitude) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.amplitude = amplitude;
        }

        @Override
        protected void applyTransformation(float timeF, Transformation t) {
            double theta = timeF * 2 * Math.PI;
            var newX = (float) (Math.sin(theta) * amplitude);
            // 2·cos·sin equals sin(2θ), so Y moves at twice the rate of X and the view traces a
            // figure eight. At timeF 0.25, θ is π/2, giving X = amplitude and Y = 0. At timeF 1 it
            // is back at (x, y).
            var newY = (float) (2 * Math.cos(theta) * Math.sin(theta) * amplitude);

            view.setTranslationX(x + newX);
            view.setTranslationY(y + newY);
        }
    }

    public class XMLDesign {
        public ArrayList<XMLDesignPage> pages = new ArrayList<>();
        public int lastPlayedPage = -1;


        public void clearTextBox(int pageNum) {
            // lastPlayedPage is -1 before any page has played, so the lookup then uses page 0.
            int safePageNum = Math.max(0, lastPlayedPage);

            if (safePageNum >= pages.size()) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, pageNum);

            // Only objects with typeObjet 6 are handled. All other types are ignored.
            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if (cachedView == null) {
                return;
            }

            @SuppressWarnings("unused") boolean unused = cachedView instanceof EditText;
        }

        public void updateListFilter(int position, String filter) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof RecyclerView))) {
                return;
            }

            final DesignRecyclerAdapter adapter;
            
            adapter = (DesignRecyclerAdapter) ((RecyclerView)cachedView).getAdapter();
            // The filter runs on a new thread, so this returns before filtering ends. The adapter
            // has to accept calls made off the UI thread.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    adapter.setFilter(filter);
                }
            });
            myThread.start();
        }

        public void clearListSelections(int position) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof RecyclerView))) {
                return;
            }

            final DesignRecyclerAdapter adapter;

            adapter = (DesignRecyclerAdapter) ((RecyclerView)cachedView).getAdapter();
            // The reset runs on a new thread and is not awaited by the caller.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    adapter.resetChecks();
                }
            });
            myThread.start();
        }

        public void setEditText(int position, String text) {
            int safePageNum = Math.max(0, lastPlayedPage);

            if ((safePageNum < 0) || (safePageNum >= pages.size())) {
                return;
            }

            XMLDesignObject cachedObject = getObjectByID(safePageNum, position);

            if ((cachedObject == null) || (cachedObject.typeObjet != 6)) {
                return;
            }

            View cachedView = cachedObject.view;

            if ((cachedView == null) || (!(cachedView instanceof DesignEditText))) {
                return;
            }

            // Text that decrypts is shown decrypted. When decrypt returns null, the text is shown
            // as given.
            String rsaText = TVRSA.decrypt(text);

            final String finalText = (rsaText != null) ? rsaText : text;

            // The view is changed on the UI thread through mainActivity, because Android views
            // must only be touched there.
            TVPrefs.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ((DesignEditText) cachedView).setText(finalText);
                }
            });
        }
    }

    public class XMLBDD {
        public String Core = "";
        public String decodedCore = "";
        public XMLDesignBDD xmlDesignBDD = new XMLDesignBDD();
    }

    private class ObjectHandler extends DefaultHandler {
        private XMLDesignObjectG hObject = null;
        private String content;

        ObjectHandler(int typeObject) {
            // Type codes 1 to 6 select the object kind. Any other code leaves hObject null, and
            // setValue then receives null for every element.
            switch (typeObject) {
                case 1:
                    hObject = new XMLDesignBackground();
                    break;
                case 2:
                    hObject = new XMLDesignImage();
                    break;
                case 3:
                    hObject = new XMLDesignAnim();
                    break;
                case 4:
                    hObject = new XMLDesignVideo();
                    break;
                case 5:
                    hObject = new XMLDesignSon();
                    break;
                case 6:
                    hObject = new XMLDesignText();
                    break;
                default:
                    break;
            }
        }

        public XMLDesignObjectG getObject() {
            return hObject;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            content = "";
        }

        @Override
        public void startElement(String uri, String localName,
                                 String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, ELDesign.this.name);

            // Called for every closing tag, with the text gathered since the previous closing tag.
            // Resetting content keeps one element's text out of the next.
            setValue(hObject, localName, content);
            content = "";
        }

        @Override
        public void characters(char ch[], int start, int length)
                throws SAXException {
            super.characters(ch, start, length);

            // Drops a single leading newline from each chunk. A chunk holding only that newline
            // adds nothing.
            if (ch[start] == '\n') {
                start++;
                length--;
                if (length == 0) {
                    return;
                }
            }

            String morceau = new String(ch, start, length);

            // SAX may deliver one element's text in several chunks, so they are appended.
            content = content + morceau;
        }
    } // ObjectHandler


    @SuppressWarnings("unused")
    private interface ObjectCallback {
        void onClick(float fX, float fY);
    }

    public class DesignPlayer {
        private static final int SEARCH_RIGHT = 0;
        private static final int SEARCH_DOWN = 1;
        private static final int SEARCH_LEFT = 2;
        private static final int SEARCH_UP = 3;
        private String TAG = "DesignPlayer";
        private XMLDesign design = null;
        private TVContainerView containerView = null;
        private TVDesignView designView = null;
        private boolean playing = false;
        private boolean eventLoopRunning = false;
        private String designID = null;
        private boolean oldInteractivity = true;
        private View tmpView;
        private final Object nextPageSync = new Object();
        private ScreenRatio screenRatio = null;

        public DesignPlayer(XMLDesign xmlDesign, TVContainerView container) {
            design = xmlDesign;
            this.containerView = container;
            // The design name is appended so each player's log lines can be told apart.
            TAG += getDesignName();
        }

        public void play() {
            // -1 is passed as the start page when none is given.
            play(-1);
        }

        public void play(final int startPage) {
            playing = true;

            design.currentPage = 0;

            if (design.pageManager != null) {
                // When a page manager exists, the first page played is the one its first entry
                // names, not index 0.
                design.currentPage = design.pageManager.resetPage().getNumPage();
            }

            design.looped = false;

            if (TVLog.logLevel >= 2) {
                TVLog.i(TAG, ((design.isMaster) ? "MASTER" : "CONTAINER") + " with " + design.pages.size() + " pages");
            }

            for (int i = 0; i < design.pages.size(); i++) {
                final XMLDesignPage xmlPage = design.pages.get(i);

                if (TVLog.logLevel >= 2) {
                    // Bit 1 of visible set means the page is hidden. A cleared bit is logged as
                    // visible.
                    TVLog.i(TAG, "Page " + i + " duration " + xmlPage.myTempsf + (((xmlPage.visible & 1) == 0) ? " visible" : " not visible"));
                }
            }

            // A container plays on its own named thread and play returns at once. A master plays
            // on the calling thread.
            if (!design.isMaster) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Playing CONTAINER " + ELDesign.this.name);
                }

                Runnable pageRunner = new Runnable() {
                    @Override
                    public void run() {
                        playNextPage(startPage);
                    }
                };

                Thread playingThread;

                playingThread = new Thread(pageRunner);
                // The unique suffix keeps thread names distinct when several players of the same
                // design run.
                playingThread.setName("Design " + name + " " + ((design.isMaster) ? "MASTER" : "CONTAINER") + " playback thread " + TVUtils.getUniqueString());
                playingThread.start();
            } else {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Playing MASTER " + ELDesign.this.name);
                }
                playNextPage(startPage);
            }
        }

    } // DesignPlayer

}
