package com.ralleren.tvslide4droid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

// ********************** ELDesign *****************************
//
// A layer that manage a Base design data
// It also manage BDD and container pages
//
// *************************************************************
public class ELDesign extends ELBase {
    XMLDesign xmlDesign = null;

    final TVScriptEngine scriptEngine = new TVScriptEngine(this);

    TVStringParserParams parserParams = new TVStringParserParams();

    /**
     * Drawn as object type 7. color is the fill colour.
     */
    public class XMLDesignRectangle extends XMLDesignObjectG {
        public int color;

        public XMLDesignRectangle() {
            super();
        }

        @Override
        public String getDetails() {
            return super.getDetails();
        }
    }

    /**
     * values holds slice boundaries in degrees, one more than there are slices. colors holds one
     * colour per slice.
     */
    public class XMLDesignPieChart extends XMLDesignObjectG {
        public ArrayList<Integer> colors;
        public float[] values;

        public XMLDesignPieChart() {
            super();
        }

        @Override
        public String getDetails() {
            return super.getDetails();
        }
    }

    /**
     * One filter test on a record field. Up to four of these are held per build page.
     */
    private static class PageCondition {
        int field;
        int condition;
        int logical = 0;
        String value;

        @Override
        public String toString() {
            return value+" - "+field+" - "+condition;
        }
    }

    public class ScreenRatio {
        float x, y;
        /**
         * Always assumes equal resolutions.
         */
        ScreenRatio(XMLDesign design, int size_x, int size_y) {
            this(design, size_x, size_y, true);
        }
        /**
         * When assumeEqual is set, both ratios are exactly 1. Otherwise they are the view size, or
         * the real display size when design is null, divided by the given resolution.
         */
        ScreenRatio(XMLDesign design, int size_x, int size_y, boolean assumeEqual) {
            if (assumeEqual) {
                x=1.f;
                y=1.f;
                return;
            }
            if (design==null) {
                Point point = TVUtils.getRealDisplaySize();
                x = (float) point.x/size_x;
                y = (float) point.y/size_y;
            } else {
                x = (float) design.viewWidth/size_x;
                y = (float) design.viewHeight/size_y;
            }
        }

        /**
         * Exact float comparison.
         */
        public boolean isEqual(ScreenRatio compare) {
            return x == compare.x && y == compare.y;
        }
    }

    private interface ObjectCallback {
        void onClick(float mX, float mY);
    }

    public void rebuildContainerPages(XMLDesignText cont, XMLDesignBDD db, int pageFrom) {
        // Moves the room booking time bar according to the current minute
        class myBarTimerTask extends TimerTask {
            final XMLDesignObject object;
            final float ratioY;

            myBarTimerTask(XMLDesignObject object, float ratioY) {
                this.object = object;
                this.ratioY = ratioY;
            }

            @Override
            public void run() {
                View view = object.view;
                // Does nothing until the view exists. The position is computed on the timer thread
                // and applied on the UI thread of the main activity.
                if (view != null) {
                    float posY = ((int) (TVUtils.getMSInDay() / 60000L) % 60 + 120) * ratioY;
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, () -> view.setY(posY)).startOnUiAndWait();
                }
            }
        }
        // Scrolls the room booking timeline according to the current hour
        class myTimelineTimerTask extends TimerTask {
            final XMLDesignObject object;
            final float ratioY;

            myTimelineTimerTask(XMLDesignObject object, float ratioY) {
                this.object = object;
                this.ratioY = ratioY;
            }

            @Override
            public void run() {
                View view = object.view;
                if (view != null) {
                    // Scrolls 60 px per hour once the hour passes 05:00, matching the dy set on
                    // the background images. At 14:25 this is -(14 - 5) * 60 = -540 * ratioY.
                    // Before 05:00 the offset stays 0.
                    float posY = -(Math.max(0, (int) (TVUtils.getMSInDay() / 60000L) / 60 - 5) * 60) * ratioY;
                    new BlockingOnUIRunnable(TVPrefs.mainActivity, () -> view.setY(posY)).startOnUiAndWait();
                }
            }
        }

        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", getName()+" - "+ db.name);

        // Skips the rebuild only when the data is unchanged, pages exist, no rebuild is forced,
        // and the pages are not just the single default page. A lone default page is always
        // rebuilt.
        if (!db.hasChanged && !cont.cont_Design.pages.isEmpty() && !cont.cont_forceRebuild && (cont.cont_Design.pages.size() > 1 || !cont.cont_Design.pages.get(0).isDefault) ) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "BDD hasn't changed, no need rebuilding container type "+cont.cont_mode+" with "+cont.cont_Design.pages.size()+" pages from database "+ db.name);
        	return;
        }

        // Entry 0 is the main build page, and entries 1 and 2 are the alternate pages chosen by
        // the conditions.
        int[] pageConfig = new int[] {0,0,0};
        PageCondition[] condition1 = new PageCondition[] {null,null,null,null};
        PageCondition[] condition2 = new PageCondition[] {null,null,null,null};

        if (cont.cont_typePassage > 0) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Special container build pages for "+db.name);
            // cont_p2 and cont_p3 are 1-based and converted to indices, while pageFrom is already
            // an index.
            pageConfig = new int[] {validPageNumber(pageFrom, xmlDesign.pages.size()),
                    validPageNumber(cont.cont_p2 - 1, xmlDesign.pages.size()),
                    validPageNumber(cont.cont_p3 - 1, xmlDesign.pages.size())};
            if (cont.cont_typePassage == 2) {
                fillPageConditions(condition1, cont.cont_DonneesCFiltre);
                fillPageConditions(condition2, cont.cont_DonneesCFiltre1);

                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Page Conditions 1");
                for (int c=0; c<4; c++) {
                    if (condition1[c] != null) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", condition1[c].toString());
                    }
                }
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Page Conditions 2");
                for (int c=0; c<4; c++) {
                    if (condition2[c] != null) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", condition2[c].toString());
                    }
                }
            }
        } else pageConfig[0] = pageFrom;
        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Type: "+cont.cont_mode+" Mode: "+cont.cont_typePassage+" - Buildpages: "+pageConfig[0]+","+pageConfig[1]+","+pageConfig[2]);

        final long start = System.currentTimeMillis();

        // The page list is always rebuilt from scratch.
        db.hasChanged = false;
        cont.cont_Design.pages.clear();

        boolean scrollable = cont.getParameter("SCROLLABLE").equalsIgnoreCase("true");

        // cont_defaultPage is 1-based, and the check needs index >= 1, so a value of 0 or 1 never
        // yields a default page.
        if (db.getSize() == 0 && cont.cont_defaultPage-1>0 && cont.cont_defaultPage-1 < xmlDesign.pages.size()) {
            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Generating default page");
            XMLDesignPage page = new XMLDesignPage(xmlDesign.pages.get(cont.cont_defaultPage - 1));
            page.visible = 0;     page.isDefault = true;
            cont.cont_Design.pages.add(page);

            parseHashtags(cont.cont_Design, 0, false);
        } else if (pageFrom > 0 && pageFrom < xmlDesign.pages.size()) {

            //Test if some pages does not exist
            for (int p=1; p<pageConfig.length; p++)
                if (pageConfig[p] > xmlDesign.pages.size())
                    pageConfig[p] = 0;

            // The custom page duration is written into the shared build pages themselves, so it
            // also applies to later rebuilds and other users of those pages.
            TVStringParserParams.CustomBDDFilters customFilters = parserParams.bddFilters.get(db.number);
            if (customFilters != null) { //Custom database setting
                for (int p=0; p<pageConfig.length; p++) {
                    final int pageNumber = pageConfig[p];
                    // Page 0 is never a build page, so it keeps its own duration.
                    if (pageNumber > 0 && pageNumber < xmlDesign.pages.size()) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Changing build page " + p + " duration to " + customFilters.pageDuration);
                        xmlDesign.pages.get(pageConfig[p]).myTempsf = customFilters.pageDuration;
                    }
                }
            }

            if(db.number == 0){
                addObjectsToPage(pageFrom, cont.dx, cont.dy);
            }

            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Rebuilding container type "+cont.cont_mode+ " with " + db.getSize()+" entries in database "+ db.name);
            // A valid layout page overrides cont_mode entirely.
            if (cont.cont_layoutPage > 0 && cont.cont_layoutPage < xmlDesign.pages.size()) {
                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "This container has a layout page");

                int numer = db.getSize();
             if (numer > 0) {
            	int i, j;
                int dispos, temp;
                XMLDesignPage temp_pg, temp_pg1;
                XMLDesignObject obj_obj, obj_obj1;
                XMLDesignObjectG obj_objG, obj_objG1;

                XMLDesignPage celui_ci = xmlDesign.pages.get(cont.cont_layoutPage);
                // rien[i] is the index of the layout object whose 1-based layer is i + 1. Layers
                // with no object keep index 0.
                int rien[] = new int[celui_ci.objets.size()];

                // Index of the layout object for each layer
                for (i = 0; i < celui_ci.objets.size(); i++) {
                    for (j = 0; j < celui_ci.objets.size(); j++) {
                        if (celui_ci.objets.get(j).objg.layer - 1 == i) {
                            rien[i] = j;
                            break;
                        }
                    }
                }

                XMLDesign Donnees1 = new XMLDesign();
                Donnees1.bdd = cont.cont_Design.bdd;

                for (i = 0; i < numer; i++) {
                    temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageFrom));
                    Donnees1.pages.add(temp_pg);

                    parseHashtags(Donnees1, i, false);
                }

                dispos = 0;
                // Each output page takes as many records as the layout page has objects. Each
                // record is moved by its slot's layout object. With 3 layout objects, 7 records
                // give pages of 3, 3 and 1.
                while (dispos < Donnees1.pages.size()) {

                    temp = 0;
                    temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageFrom), false);
                    temp_pg.visible = 0;

                    for (i = 0; i < celui_ci.objets.size(); i++) {
                        if (dispos >= Donnees1.pages.size()) break;

                        obj_obj = celui_ci.objets.get(rien[i]);

                        obj_objG = obj_obj.objg;

                        temp_pg1 = Donnees1.pages.get(dispos);
                        dispos++;

                        for (j = 0; j < temp_pg1.objets.size(); j++) {
                            obj_obj1 = temp_pg1.objets.get(j);
                            obj_objG1 = obj_obj1.objg;
                            // Slot n starts n * incTime later than slot 0.
                            obj_objG1.TD += (cont.cont_incTime * temp);
                            // dispos has already been advanced, so the record index is dispos - 1.
                            obj_objG1.bddIndex = dispos-1;
                            obj_objG1.dx += obj_objG.dx;
                            obj_objG1.dy += obj_objG.dy;
                            temp_pg.objets.add(obj_obj1);
                        }
                        temp++;
                    }
                    cont.cont_Design.pages.add(temp_pg);
                }
            } else {
                if (cont.cont_defaultPage-1>0 && cont.cont_defaultPage-1 < xmlDesign.pages.size()) {
                    XMLDesignPage page = new XMLDesignPage(
                            xmlDesign.pages.get(cont.cont_defaultPage - 1));
                    page.visible = 0;
                    cont.cont_Design.pages.add(page);

                    parseHashtags(cont.cont_Design, 0, false);
                }
            }
            } else switch (cont.cont_mode) {
                case 1: { // Vertical
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Vertical container");
                    int numer = db.getSize();
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Building container with vertical disposition and " + numer + " records");

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            // order maps the display position i to a record index in dEI.
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index" + i + " record " + record);
                            try {
                                // Build page 1's conditions win over build page 2's. When neither
                                // matches, page 0 is used. On an exception pagPrinc keeps its
                                // previous value.
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2] > 0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) {
                                TVLog.w("ELDesign/rebuildContainerPages", "Error: " + ex.toString());
                            }
                        }
                        XMLDesignPage celui_ci = xmlDesign.pages.get(pageConfig[pagPrinc]);
                        XMLDesignPage temp_pg = new XMLDesignPage(celui_ci);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                    }

                    // Row height comes from the low 16 bits of cont_w, capped at the container
                    // height.
                    int ty = cont.cont_w & 0xffff;
                    if (ty > cont.ty) ty = cont.ty;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        temp_pg.visible = 0;
                        int v2 = 0;
                        int temp = 0;
                        // Rows stack at ty spacing until the next would overflow. With cont.ty 400
                        // and ty 120, rows land at 0, 120 and 240. When scrollable, everything
                        // goes on one page.
                        while ((scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size()) {
                            XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                manageLinkedObjects(temp_pg1, obj_obj1);

                                obj_obj1.objg.TD += cont.cont_incTime * temp;
                                obj_obj1.objg.dy += v2;
                                obj_obj1.objg.bddIndex = j;
                                // "#" marks an action key to be replaced by the record's position.
                                if (obj_obj1.objg.BBActiveKey.equals("#")) obj_obj1.objg.BBActiveKey = Integer.toString(j);
                                temp_pg.objets.add(obj_obj1);
                            }
                            v2 += ty;
                            temp++;
                            j++;
                        }
                        cont.cont_Design.pages.add(temp_pg);
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Created page " + cont.cont_Design.pages.size() + " duration " + temp_pg.myTempsf + " with " + temp_pg.objets.size() + " objects");
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 2: { // Horizontal
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Horizontal container");
                    int numer = db.getSize();

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index" + i + " record " + record);
                            try {
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2] > 0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) {
                                TVLog.w("ELDesign/rebuildContainerPages", "Error: " + ex.toString());
                            }
                        }
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]));
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                    }

                    int tx = cont.cont_w & 0xffff;
                    if (tx > cont.tx) tx = cont.tx;
                    int xStep = tx;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Building page " + j);
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        temp_pg.visible = 0;

                        int xspaced;
                        if (cont.textAlignment >= 1 && !scrollable) {
                            // Alignment codes, as the log shows: 1 right, 2 centred, 3 justified.
                            // With cont.tx 1000, tx 300 and 5 records left, 3 fit, the slack is
                            // 100 and the justified gap is 100 / 4 = 25.
                            int nbDocuments = Math.min(cont.tx / tx, Donnees1.pages.size() - j);
                            int slack = cont.tx - nbDocuments*tx;
                            xspaced = slack / (1 + nbDocuments);
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                    ((cont.textAlignment==3)?"Justified":
                                            ((cont.textAlignment==2)?"Centered ":
                                                    (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbDocuments+
                                    ", slack "+slack+", spacing "+xspaced);

                            if (cont.textAlignment == 3) xStep = tx + xspaced;
                            else if (cont.textAlignment == 2) xspaced = slack / 2;
                            else xspaced = slack;
                        } else xspaced = 0;

                        // With justified spacing the last item still fits. 675 + 325 = 1000.
                        for (; (scrollable || xspaced + xStep <= cont.tx) && j < Donnees1.pages.size(); xspaced += xStep, j++) {
                            XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                manageLinkedObjects(temp_pg1, obj_obj1);

                                obj_obj1.objg.dx += xspaced;
                                obj_obj1.objg.bddIndex = j;
                                if (obj_obj1.objg.BBActiveKey.equals("#")) obj_obj1.objg.BBActiveKey = Integer.toString(j);
                                temp_pg.objets.add(obj_obj1);
                            }
                        }
                        cont.cont_Design.pages.add(temp_pg);
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 666: { //<!-- Template ref multi-day time vertical
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Agenda container");

                    XMLDesignObject labelHours = getObjectByName(pageFrom, "HOURS_BOX");
                    XMLDesignObject labelDays = getObjectByName(pageFrom, "DAYS_BOX");
                    XMLDesignObject vSep = getObjectByName(pageFrom, "V_SEPARATOR");
                    int nRecords = db.getSize();
                    if (nRecords > 0 || cont.cont_defaultPage == 0) {
                        XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                        XMLDesignPage eventPage = new XMLDesignPage(currentPage);
                        int xOffset = 0; int yOffset = 0;
                        eventPage.objets.clear();
                        eventPage.visible = 0;

                        final int firstHour = cont.getIntParameter("FIRST_HOUR", 0);
                        final int firstMin = firstHour * 60;
                        final int lastHour = cont.getIntParameter("LAST_HOUR", 24);
                        int firstDay = cont.getIntParameter("FIRST_DAY", 0);
                        // Day numbers are clamped to 0..6, and lastDay is kept at or after
                        // firstDay, so numDays is 1..7.
                        if (firstDay <0) firstDay = 0;
                        if (firstDay >6) firstDay = 6;
                        int lastDay = cont.getIntParameter("LAST_DAY", 4);
                        boolean hourPrecision = cont.getParameter("PRECISION").equalsIgnoreCase("hour");

                        if (lastDay < firstDay) lastDay = firstDay;
                        if (lastDay >6) lastDay = 6;
                        int numDays = lastDay - firstDay + 1;

                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Container type 666, from "+firstHour+" to "+lastHour+" - "
                                +TVUtils.getDayName(firstDay)+" to "+TVUtils.getDayName(lastDay));

                        if (labelHours != null) xOffset = labelHours.objg.tx;
                        // Example: cont.tx 1100, a 100 px HOURS_BOX and days 0 to 4 give 5 columns
                        // of (1100 - 100) / 5 = 200 px.
                        final float timeWidth = (float)(cont.tx - xOffset) / numDays;
                        if (labelDays != null) yOffset = labelDays.objg.ty;
                        // Despite its name, dayHeight is the height of one hour. With cont.ty 650,
                        // a 50 px DAYS_BOX and hours 8 to 20, that gives (650 - 50) / 12 = 50 px,
                        // and minHeight is about 0.83 px.
                        final float dayHeight = (float)(cont.ty - yOffset) / (lastHour - firstHour);
                        final float minHeight = dayHeight/60;

                        XMLDesignObject backBox = getObjectByName(pageFrom, "BACK_BOX");
                        if (backBox != null) {
                            XMLDesignObject newBacBox = new XMLDesignObject(backBox);
                            newBacBox.objg.dx = 0; newBacBox.objg.dy = 0;
                            newBacBox.objg.tx = cont.tx; newBacBox.objg.ty = cont.ty;
                            // Bounds, box size and first day/hour are captured at build time, so
                            // clicks map against the layout as it was built.
                            final RectF bounds = new RectF(xOffset, yOffset, cont.tx, cont.ty);
                            final PointF boxSize = new PointF(timeWidth, dayHeight);
                            final Point firsts = new Point(firstDay, firstHour);
                            newBacBox.objg.setCallback(new ObjectCallback() {
                                @Override
                                public void onClick(float mX, float mY) {
                                    int day = (int)((mX - bounds.left) / boxSize.x);
                                    // Snaps the click to half-hour slots. With boxSize.y 50 and a
                                    // click 130 px below the header, 130 * 2 / 50 = 5.2, which
                                    // truncates to 5, giving 2.5 h. With firstHour 8 that is
                                    // 10:30, or 10:00 with hour precision.
                                    float x = (int)((mY - bounds.top)*2/boxSize.y) / 2.f;
                                    day = day + firsts.x;
                                    float time = x + firsts.y;
                                    int hour = (int) time;
                                    int min;
                                    if (hourPrecision) {
                                        min = 0;
                                    } else {
                                        min = (int)((time - hour)*60);
                                    }
                                    Calendar cal = MyCalendar.getInstance();
                                    // Moves to that weekday while keeping the calendar's current
                                    // week. Seconds are zeroed, so the formatted string carries
                                    // only the minute the slot starts on.
                                    cal.set(Calendar.DAY_OF_WEEK, TVUtils.getDayCalendarNumber(day));
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.HOUR_OF_DAY, hour);
                                    cal.set(Calendar.MINUTE, min);
                                    Date date = cal.getTime();
                                    String stringDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(date);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Clicked "+stringDate);
                                    if (newBacBox.objg.BBParamD!=null) {
                                        // The script receives the date as text in dd/MM/yyyy HH:mm
                                        // form, formatted with an English locale whatever the
                                        // device locale.
                                        scriptEngine.execute(newBacBox.objg.BBParamD, "onDateClick(" + stringDate + ")");
                                    }
                                }});
                            eventPage.objets.add(newBacBox);
                        }

                        // One label per hour line from firstHour to lastHour inclusive, centred
                        // vertically on the line. The label for lastHour gets empty text.
                        if (labelHours != null) if (labelHours.typeObjet == 6) for (int hour = firstHour; hour <= lastHour; hour++) {
                            XMLDesignObject newObject = new XMLDesignObject(labelHours);
                            newObject.objg.dx = 0;
                            newObject.objg.dy = (int) (yOffset + (hour - firstHour) * dayHeight - dayHeight/2);
                            newObject.objg.ty = (int) (dayHeight+1);
                            XMLDesignText newObjText = (XMLDesignText) newObject.objg;
                            String time = "";
                            if(hour<lastHour)time = String.format("%02d:%02d", (hour%60), (hour/60));
                            newObjText.decodedText = newObjText.decodedText.replaceAll("&TIME", time);
                            eventPage.objets.add(newObject);
                        }

                        if (labelDays != null) if (labelDays.typeObjet == 6) {
                            int i=0;
                            for (int day = firstDay; day <= lastDay; day++, i++) {
                                XMLDesignObject newObject = new XMLDesignObject(labelDays);
                                newObject.objg.dx = (int) (xOffset + i * timeWidth);
                                newObject.objg.dy = 0;
                                newObject.objg.tx = (int) (timeWidth + 0.5f);
                                XMLDesignText newObjText = (XMLDesignText) newObject.objg;
                                String dayName = TVUtils.getDayName(day).toUpperCase(Locale.ROOT);
                                newObjText.decodedText = newObjText.decodedText.replaceAll("&DAYNAME", dayName);
                                eventPage.objets.add(newObject);
                            }}

                        // numDays + 1 separators so both outer edges get one. Each is centred on
                        // its column boundary by subtracting half its width.
                        if (vSep != null) for (int i=0; i <= numDays; i++) {
                            XMLDesignObject newObject = new XMLDesignObject(vSep);
                            newObject.objg.dx = (int) (xOffset + i* timeWidth - newObject.objg.tx/2.f);
                            newObject.objg.dy = 0;
                            newObject.objg.ty = cont.ty;
                            eventPage.objets.add(newObject);
                        }

                        XMLDesignObject hSep = getObjectByName(pageFrom, "H_SEPARATOR");
                        XMLDesignObject thinSep = getObjectByName(pageFrom, "THIN_SEPARATOR");
                        if (hSep != null)
                            for (int hour = firstHour; hour <= lastHour; hour++) {
                                XMLDesignObject newObject = new XMLDesignObject(hSep);
                                newObject.objg.dx = xOffset;
                                newObject.objg.dy = (int) (yOffset + (hour - firstHour) * dayHeight
                                        - newObject.objg.ty / 2.f);
                                newObject.objg.tx = cont.tx - xOffset;
                                eventPage.objets.add(newObject);
                                // A thin separator marks each half hour, except after the last
                                // hour line.
                                if (thinSep != null && hour < lastHour) {
                                    newObject = new XMLDesignObject(thinSep);
                                    newObject.objg.dx = xOffset;
                                    newObject.objg.dy = (int) (yOffset + (hour-firstHour) * dayHeight + dayHeight / 2.f);
                                    newObject.objg.tx = cont.tx - xOffset;
                                    eventPage.objets.add(newObject);
                                }
                        }

                        // Add time line
                        XMLDesignObject newObject = null;
                        XMLDesignObject timeline = getObjectByName(pageFrom, "NOW_LINE");
                        if (timeline != null) {
                            newObject = new XMLDesignObject(timeline);
                            Calendar cal = MyCalendar.getInstance();
                            int col = TVUtils.getDayNumberFromCalendar(cal.get(Calendar.DAY_OF_WEEK));
                            int minute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                            newObject.objg.dx = (int)(col * timeWidth) + xOffset + vSep.objg.tx;
                            // Example: at 10:15 with firstHour 8, (615 - 480) * 0.83 + 50 gives
                            // about 162, minus half the line height. It is clamped so it never
                            // rises above the header.
                            newObject.objg.dy = Math.max(yOffset, (int) ((minute - firstMin) * minHeight + yOffset - newObject.objg.ty/2.f));
                            newObject.objg.tx = (int)(timeWidth) - 2*vSep.objg.tx;
                            eventPage.objets.add(newObject);
                        }

                        XMLDesign Donnees1 = new XMLDesign();
                        Donnees1.bdd = cont.cont_Design.bdd;
                        XMLDesignObject template = getObjectByName(pageFrom, "EVENT_BOX");
                        if (template != null && template.objg instanceof XMLDesignText) {
                            Calendar cal = MyCalendar.getInstance();
                            Date startDate, endDate;

                            for (int i = 0; i < nRecords; i++) {
                                startDate = db.getDateValue(i, "start_time");
                                endDate = db.getDateValue(i, "end_time");

                                if (startDate != null && endDate != null) {
                                    XMLDesignPage partPage = new XMLDesignPage();
                                    cal.setTime(startDate);
                                    int startMinute = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                                    int startDay = TVUtils.getDayNumberFromCalendar(cal.get(Calendar.DAY_OF_WEEK));
                                    cal.setTime(endDate);
                                    long end = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                                    // An event ending at the same minute it starts is drawn up to
                                    // 23:59.
                                    if (end == startMinute) end = 23*60+59;

                                    newObject = new XMLDesignObject(template);
                                    newObject.objg.dx = (int) (startDay * timeWidth) + xOffset + vSep.objg.tx;
                                    // Boxes never start above the header. They are inset by one
                                    // horizontal separator height at the top and two on the
                                    // height, and by one vertical separator width on each side.
                                    newObject.objg.dy = Math.max(yOffset, (int) ((startMinute - firstMin) * minHeight + yOffset)) + hSep.objg.ty;
                                    newObject.objg.tx = (int) (timeWidth) - 2*vSep.objg.tx;
                                    // The height is capped at the grid height below the header.
                                    newObject.objg.ty = Math.min(cont.ty - yOffset, (int) ((end - startMinute) * minHeight)) - 2*hSep.objg.ty;
                                    if (newObject.objg.BBActiveKey.equals("#"))
                                        newObject.objg.BBActiveKey = Integer.toString(i);
                                    
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Event "+i+" from "+
                                            startMinute+"("+startDay+") to "+ end+" at "+
                                            newObject.objg.dx+","+newObject.objg.dy+" "+newObject.objg.tx+"x"+newObject.objg.ty);
                                    partPage.objets.add(newObject);

                                    Donnees1.pages.add(partPage);

                                    parseHashtags(Donnees1, i, false);
                                }
                            }
                        }

                        // Each event page holds exactly one object, the event box, so only index 0
                        // is taken.
                        for (int j = 0; j < Donnees1.pages.size(); j++) {
                            eventPage.objets.add(Donnees1.pages.get(j).objets.get(0));
                        }

                        cont.cont_Design.pages.add(eventPage);
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0, false);
                    }
                } // falls through to the room booking container
                case 8: { // Room booking
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Room booking container");

                    if (cont.cont_def != null) {
                        XMLDesignContBooking cb = ((XMLDesignContBooking) cont.cont_def);

                        XMLDesignPage newPage = new XMLDesignPage();

                        //Underlay background object (moving part)
                        int layer = 1;

                        //Mapping resolutions
                        ScreenRatio ratio = new ScreenRatio(xmlDesign, xmlDesign.params.resx, xmlDesign.params.resy);

                        final int nowTime = (int) (TVUtils.getMSInDay() / 60000);
                        final int nowHour = nowTime / 60;

                        // Page number is 1-based and the object index is used as is.
                        XMLDesignObject bgObject = getObject(xmlDesign, cb.bitmapFilename[0]-1, cb.bitmapFilename[1]);
                        if (bgObject != null) {
                            if (bgObject.objg instanceof XMLDesignImage) {
                                XMLDesignObject wroteObject = new XMLDesignObject(bgObject);
                                XMLDesignImage wroteObjIm = (XMLDesignImage)wroteObject.objg;
                                wroteObjIm.dx = 0;
                                // Same scroll as myTimelineTimerTask, fixed at build time. At
                                // 14:xx, dy = -540.
                                wroteObjIm.dy = -(Math.max(0, nowHour-5) * 60);
                                wroteObjIm.stretch = false;
                                wroteObject.objg.layer = 1;
                                newPage.objets.add(wroteObject);

                                //Overlay background object (empty part revealed with timeline)
                                wroteObject = new XMLDesignObject(bgObject);
                                wroteObjIm = (XMLDesignImage)wroteObject.objg;
                                // A blank bitmap the size of the background object; the events for
                                // this room are drawn into it.
                                wroteObjIm.bmp = Bitmap.createBitmap(bgObject.objg.tx, bgObject.objg.ty, Bitmap.Config.ARGB_8888);
                                ++layer;
                                wroteObjIm.layer = layer;
                                wroteObjIm.dx = 0;
                                wroteObjIm.dy = -(Math.max(0, nowHour-5) * 60);
                                wroteObjIm.stretch = false;
                                wroteObjIm.finalName = "Custom thumbNail";
                                wroteObjIm.nomImage = "Custom thumbNail";
                                final int totalemps = db.getSize();
                                Canvas canvas = new Canvas(wroteObjIm.bmp);
                                Paint paint = new Paint();
                                paint.setStrokeWidth(cb.widthColumnBar);
                                paint.setAntiAlias(true);
                                float extent = cb.widthColumnBar;
                                Typeface typefax = null;
                                final String fontFile = TVUtils.findFontFile(cb.fontName);
                                if (fontFile != null)
                                    typefax = TVFontCollection.getTypeFace(fontFile);
                                // ratio.y is always 1 here, because the three-argument ScreenRatio
                                // constructor assumes equal resolutions, so the font sizes stay as
                                // designed.
                                float fontSizeName = (float)cb.fontSize * ratio.y;
                                Typeface typefax2 = null;
                                String fontFileH = TVUtils.findFontFile(cb.fontNameH);
                                if (fontFileH!= null)
                                    typefax2 = TVFontCollection.getTypeFace(fontFileH);
                                float fontSizeInfo = (float)cb.fontSizeH * ratio.y;
                                String deviceRoom = scriptEngine.getVar("VAL0");
                                //Iterate for columns
                                for (int t=0; t<4; t++) {
                                    for (int i = 0; i < totalemps; i++) {
                                        final String roomName = db.getValue(i, cb.fieldRoomName);
                                        // Only events for the room held in script variable VAL0
                                        // are drawn.
                                        if (roomName.equals(deviceRoom)) {
                                            final String str1 = db.getValue(i, cb.fieldName);
                                            Date start_date = db.getDateValue(i, cb.fieldStartTime);
                                            final String str2 = db.getValue(i, cb.fieldStartTime);
                                            Date end_date = db.getDateValue(i, cb.fieldEndTime);
                                            final String str3 = db.getValue(i, cb.fieldEndTime);
                                            if (TVLog.logLevel >= 2)
                                                TVLog.i("ELDesign/rebuildContainerPages", "Event " + str1 + " in room " + roomName + " from " + start_date + " to " + end_date);
                                            int startTime = (int) (TVUtils.getMSInDay(start_date, t) / 60000);
                                            int endTime = (int) (TVUtils.getMSInDay(end_date, t) / 60000);

                                            // Events outside 0..1439 minutes are skipped, not
                                            // clipped.
                                            if (startTime >= 0 && startTime < 1440 && endTime >= 0 && endTime < 1440) {
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/rebuildContainerPages", "Value " + i + ": " + startTime + " to " + endTime + " valid");
                                                // The overlay is drawn at 1 px per minute with its
                                                // origin at 03:00. With the -(hour - 5) * 60 scroll,
                                                // the visible top sits two hours before the current
                                                // hour. At 14:25 the scroll is -540, the top shows
                                                // 12:00, and the bar at y 145 lands on image row
                                                // 685, which is 14:25.
                                                startTime -= 180;
                                                endTime -= 180;
                                                // Column t starts at timeblockDX + t *
                                                // widthNextColumn and ends one stroke width short of
                                                // the next column.
                                                Rect theRect = new Rect(cb.timeblockDX + cb.widthNextColumn * t, startTime,
                                                        (int) (-extent + cb.timeblockDX + cb.widthNextColumn * (t + 1)), endTime);

                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setColor(cb.timeblockBackColorInt);
                                                canvas.drawRect(theRect, paint);

                                                paint.setStyle(Paint.Style.STROKE);
                                                paint.setColor(cb.timeblockBorderColorInt);
                                                canvas.drawRect(theRect, paint);

                                                paint.setTextAlign(Paint.Align.CENTER);
                                                paint.setColor(cb.fontColorInt);
                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setTextSize(fontSizeName);
                                                paint.setTypeface(typefax);
                                                // The name sits one name font size above the block's
                                                // centre, and the time range one name font size
                                                // below it.
                                                canvas.drawText(str1, theRect.left + (theRect.right - theRect.left) / 2f, -fontSizeName + theRect.top + (theRect.bottom - theRect.top) / 2f, paint);

                                                paint.setColor(cb.fontColorHInt);
                                                paint.setStyle(Paint.Style.FILL);
                                                paint.setTextSize(fontSizeInfo);
                                                paint.setTypeface(typefax2);
                                                canvas.drawText(str2 + " - " + str3, theRect.left + (theRect.right - theRect.left) / 2f, theRect.top + fontSizeName + (theRect.bottom - theRect.top) / 2f, paint);
                                            } else
                                                if (TVLog.logLevel >= 2)
                                                    TVLog.i("ELDesign/rebuildContainerPages", "Value " + i + ": " + startTime + " to " + endTime + " out of bounds");
                                        } else
                                        if (TVLog.logLevel >= 2)
                                            TVLog.i("ELDesign/rebuildContainerPages", "Event in room " + roomName + " ignored, device is in room " + deviceRoom);
                                    }
                                }

                                newPage.objets.add(wroteObject);
                                layer++;
                            }
                        }

                        //Hourly timebar bottom foreground object
                        XMLDesignObject midObject = new XMLDesignObject();
                        // A 3 px bar extending barExtent past both sides of the background. Its
                        // layer follows the overlay: 3 with a background image, 1 without.
                        XMLDesignRectangle insideRect = new XMLDesignRectangle();
                        insideRect.dx = -cb.barExtent;
                        insideRect.dy = nowTime % 60 + 120;
                        insideRect.tx = bgObject.objg.tx + cb.barExtent*2;
                        insideRect.ty = 3;
                        insideRect.color = cb.barColorInt;
                        midObject.typeObjet = 7;
                        midObject.objg = insideRect;
                        midObject.objg.layer = layer;
                        newPage.objets.add(midObject);

                        cont.cont_Design.pages.add(newPage);

                        parseHashtags(cont.cont_Design, 0,false);
                    }
                }break;
                case 10: { //<!-- Template ref pop boxes page -->
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Flying boxes container");

                    if (cont.cont_def != null) {
                        XMLDesignContBoxes cb = ((XMLDesignContBoxes) cont.cont_def);

                        int numer = db.getSize();
                        for (int i = 0; i < numer; i++) {
                            XMLDesignPage travail = new XMLDesignPage();

                            // Get box type
                            int boxe = db.getIntValue(i, cb.boxTypeField);

                            // Get associated page
                            int dispos;
                            // Box types 0..n-1 come from boxTypes, and 10 and up from boxTypes1,
                            // offset by 10. Page numbers are 1-based.
                            if (boxe >= 0 && boxe < cb.boxTypes.length)
                                dispos = cb.boxTypes[boxe].page - 1;
                            else if (boxe-10 >= 0 && boxe-10 < cb.boxTypes1.length)
                                dispos = cb.boxTypes1[boxe - 10].page - 1;
                            else dispos = -1;

                            if (dispos >= 0 && dispos < xmlDesign.pages.size()) {
                                XMLDesignPage celui_ci = xmlDesign.pages.get(dispos);

                                // Handle main text box
                                int smallTextID;
                                if (boxe >= 0 && boxe < cb.boxTypes.length)
                                    smallTextID = cb.boxTypes[boxe].smallTextID;
                                else if (boxe-10 >= 0 && boxe-10 < cb.boxTypes1.length)
                                    smallTextID = cb.boxTypes1[boxe - 10].smallTextID;
                                else smallTextID = -1;

                                // Box position and size
                                int boxX = db.getIntValue(i, cb.dxField);
                                int boxY = db.getIntValue(i, cb.dyField);
                                int boxW = db.getIntValue(i, cb.txField);
                                int boxH = db.getIntValue(i, cb.tyField);

                                XMLDesignText text_obj = null;
                                int temp = 0;
                                if (smallTextID >= 0 && smallTextID < celui_ci.objets.size()) {
                                    XMLDesignObject obj_obj = celui_ci.objets.get(smallTextID);

                                    if (obj_obj.typeObjet == 6) {
                                        XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                        text_obj = (XMLDesignText) obj_obj1.objg;

                                        text_obj.layer = 0;
                                        text_obj.dx = boxX;
                                        text_obj.dy = boxY;
                                        text_obj.tx = boxW;
                                        text_obj.ty = boxH;

                                        text_obj.leftMargin = cb.leftMargin;
                                        text_obj.rightMargin = cb.rightMargin;
                                        text_obj.topMargin = cb.topMargin;
                                        // Stored colours carry an offset of 0x1000000, so
                                        // 0x1FF0000 becomes 0x00FF0000.
                                        text_obj.borderColor = db.getIntValue(i, cb.borderColor1Field) - 0x1000000;
                                        text_obj.backgroundColor = db.getIntValue(i, cb.backColor1Field) - 0x1000000;
                                        text_obj.textColor = db.getIntValue(i, cb.textColor1Field) - 0x1000000;

                                        travail.objets.add(obj_obj1);
                                        temp++;
                                    }
                                }

                                // Handle graphic borders
                                if (boxe < 10) {
                                    int borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].leftBorderID;

                                    int leftWidth = 0;
                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            imgH.dx = boxX - imgH.tx;
                                            imgH.dy = boxY;
                                            imgH.ty = boxH;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);
                                            leftWidth = imgH.tx;
                                            if (text_obj != null) text_obj.leftBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].rightBorderID;

                                    int rightWidth = 0;
                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            imgH.dx = boxX + boxW;
                                            imgH.dy = boxY;
                                            imgH.ty = boxH;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);
                                            rightWidth = imgH.tx;

                                            if (text_obj != null) text_obj.rightBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].topBorderID;

                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp++;
                                            // Top and bottom borders span the box plus both side
                                            // borders. A 200 px box with 10 and 12 px sides gets a
                                            // 222 px border at boxX - 10.
                                            imgH.dx = boxX - leftWidth;
                                            imgH.dy = boxY - imgH.ty;
                                            imgH.tx = boxW + rightWidth + leftWidth;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);

                                            if (text_obj != null) text_obj.topBorder = imgH;
                                        }
                                    }

                                    borderID = -1;
                                    if (boxe >= 0 && boxe < cb.boxTypes.length)
                                        borderID = cb.boxTypes[boxe].bottomBorderID;

                                    if (borderID >= 0 && borderID < celui_ci.objets.size()) {
                                        XMLDesignObject obj_obj = celui_ci.objets.get(borderID);

                                        if (obj_obj.typeObjet == 2) {
                                            XMLDesignObject obj_obj1 = new XMLDesignObject(obj_obj);
                                            XMLDesignImage imgH = (XMLDesignImage) obj_obj1.objg;
                                            imgH.layer = temp;
                                            imgH.dx = boxX - leftWidth;
                                            imgH.dy = boxY + boxH;
                                            imgH.tx = boxW + rightWidth + leftWidth;
                                            imgH.stretch = false;

                                            travail.objets.add(obj_obj1);

                                            if (text_obj != null) text_obj.bottomBorder = imgH;
                                        }
                                    }
                                }
                            }
                            travail.visible = 0;
                            // One page is added per record even when no page is found for its box
                            // type, so the page index always matches the record index i.
                            cont.cont_Design.pages.add(travail);

                            parseHashtags(cont.cont_Design, i, false);
                        }
                    }
                } break;
                case 5: //<!-- Template ref array (horizontal) -->
                case 6: { //<!-- Template ref array (vertical) -->
                    int tx, ty, numer, actu, temp;

                    if (cont.cont_mode == 6) {
                        tx = cont.cont_w & 65535;
                        // cont_w packs two sizes: the low 16 bits and the high 16 bits. Mode 6
                        // takes the low half as width, mode 5 as height. For cont_w 0x00C80190
                        // mode 6 gives 400x200 and mode 5 gives 200x400.
                        ty = (cont.cont_w & 0xFFFF0000) >> 16;
                    } else {
                        ty = cont.cont_w & 65535;
                        tx = (cont.cont_w & 0xFFFF0000) >> 16;
                    }
                    // Unit size as designed, tx and ty may be resized below
                    final int temp_tx = tx;
                    final int temp_ty = ty;

                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Array container, disposition: " + ((cont.cont_mode == 5) ? "H" : "V") +
                            " - Unit size: " + tx + "x" + ty + " - Inc Time: " + cont.cont_incTime + (scrollable ? " (Scrollable)" : ""));

                    numer = db.getSize();
                    // CustomParameter parameters
                    actu = cont.getIntParameter("AUTO_MODE", 0);
                    if (actu == 1) {
                        // Grid capacity at the designed cell size. For a 1920x1080 container and
                        // 480x270 cells, 4 * 4 = 16.
                        int res = cont.tx / tx * (cont.ty / ty);
                        if (numer < res) {
                            // Cells are resized only when the records do not fill the grid. 7 to 8
                            // records give a 4x2 grid, 5 to 6 give 3x2, 3 to 4 give 2x2, and fewer
                            // than 3 give two full-height halves.
                            if (numer > 6 && numer < 9) {
                            	 tx = cont.tx / 4;
                                 ty = cont.ty / 2;
                            } else
                            if (numer > 4) {
                                tx = cont.tx / 3;
                                ty = cont.ty / 2;
                            } else
                            if (numer > 2) {
                            	 tx = cont.tx / 2;
                                 ty = cont.ty / 2;
                            } else
                            if (numer > 2) {
                                tx = temp_tx;
                                ty = temp_ty;
                            } else {
                            	 tx = cont.tx / 2;
                                 ty = cont.ty;
                            }	
                        }
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "LegalDoc mode. Records "+ numer + " Size "+res+" => " + tx + "x" + ty);
                    } else if (actu == 2) {
                        int maxDoc = cont.tx / tx * (cont.ty / ty);
                        if (numer < maxDoc) {
                            // Up to 4 records give a 2x2 grid, 5 to 8 give 4x2, and more keep the
                            // designed cell size.
                            if (numer <= 4) {
                                tx = cont.tx / 2;
                                ty = cont.ty / 2;
                            } else
                            if (numer <= 8)  {
                                tx = cont.tx / 4;
                                ty = cont.ty / 2;
                            }
                        }
                        if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Ikea mode. Records "+ numer + " Size "+maxDoc+" => " + tx + "x" + ty);
                    }

                    XMLDesign Donnees1 = new XMLDesign();
                    Donnees1.bdd = cont.cont_Design.bdd;

                    int pagPrinc = 0;
                    for (int i = 0; i < numer; i++) {
                        if (cont.cont_typePassage == 2) {
                            int record = db.dE.order.get(i).intValue();
                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Index " + i + " record " + record);
                            try {
                                if (pageConfig[1] > 0 && testPageConditions(condition1, db.dE.dEI[record]))
                                    pagPrinc = 1;
                                else if (pageConfig[2]>0 && testPageConditions(condition2, db.dE.dEI[record]))
                                    pagPrinc = 2;
                                else
                                    pagPrinc = 0;
                            } catch (Exception ex) { }
                        }

                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]));
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);
                        Donnees1.pages.add(temp_pg);

                        parseHashtags(Donnees1, i, false);
                    }

                    // Cells are clamped to the container only after the record pages are built.
                    // The designed size stays in temp_tx/temp_ty for the autofit below.
                    if (tx > cont.tx) tx = cont.tx;
                    if (ty > cont.ty) ty = cont.ty;

                    int j = 0;
                    pagPrinc = 0;
                    while (j < Donnees1.pages.size()) {
                        XMLDesignPage temp_pg = new XMLDesignPage(xmlDesign.pages.get(pageConfig[pagPrinc]), false);
                        pagPrinc = incBuildPage(pageConfig, pagPrinc);

                        temp_pg.visible = 0;
                        temp = 0;

                        if (cont.cont_mode == 6) { // Case vertical
                            int h2 = 0;
                            while (h2 + tx <= cont.tx && j < Donnees1.pages.size()) {
                                // Fills each column top to bottom before moving right. When
                                // scrollable, the first column takes all remaining records.
                                for (int v2 = 0; (scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size(); v2 += ty, j++) {
                                    XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                                    if (TVLog.logLevel >= 2)
                                        TVLog.i("ELDesign/rebuildContainerPages", "Adding sub-page at (" + h2 + ", " + v2 + ")");

                                    for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                        XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                        manageLinkedObjects(temp_pg1, obj_obj1);

                                        XMLDesignObjectG obj_objG1 = obj_obj1.objg;

                                        obj_objG1.dx = obj_objG1.dx + h2;
                                        obj_objG1.dy = obj_objG1.dy + v2;
                                        obj_objG1.bddIndex = j;
                                        // The start time is delayed by incTime per record already
                                        // placed on the page, but never past TF when TF is set.
                                        // With incTime 5, the fourth record starts 15 later.
                                        obj_objG1.TD = Math.min(obj_objG1.TD + temp, obj_objG1.TF > 0 ? obj_objG1.TF : Integer.MAX_VALUE);
                                        if (obj_objG1.BBActiveKey.equals("#")) obj_objG1.BBActiveKey = Integer.toString(j);
                                        temp_pg.objets.add(obj_obj1);
                                    }
                                    temp += cont.cont_incTime;
                                }
                                h2 += tx;
                            }
                            cont.cont_Design.pages.add(temp_pg);
                        } else { // Case horizontal
                            if (scrollable) {
                                int nbObjets = (cont.tx / tx);
                                int nbPages = (int) Math.ceil(Donnees1.pages.size() / (float) nbObjets);
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/rebuildContainerPages", "Pages: " + Donnees1.pages.size() + " - Objects: " + nbObjets + "x" + nbPages);
                                // Scrolling is dropped when all rows fit. 10 records at 3 per row
                                // need 4 rows, and 4 * 100 <= 450 turns it off, so the alignment
                                // rules below apply.
                                if (nbPages * ty <= cont.ty) scrollable = false;
                            }
                            int xStep = tx;
                            int yStep;
                            int v2;
                            // Special initial vertical spacing if vertical alignment is justified and vertical align is specific
                            if ((cont.arabe & 0x24) !=0 && !scrollable) {
                                // Example: cont.ty 450, ty 100, 7 records at 3 per row give min(4,
                                // 7 / 3 + 1) = 3 lines. Slack is 150 and the interspace is 150 / 4
                                // = 37.
                                int nbLines = Math.min(cont.ty / ty, (Donnees1.pages.size() - j) / (cont.tx / tx) + 1);
                                int slack = cont.ty - nbLines*ty;
                                int interspace = slack / (1 + nbLines);
                                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                        "Vertical: "+ ((cont.textAlignment==3)?"Justified":
                                                ((cont.textAlignment==2)?"Centered":
                                                        (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbLines+
                                        ", slack "+slack+", spacing "+interspace);

                                if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Arabe: "+ Integer.toBinaryString(cont.arabe));

                                if ( (cont.arabe & 0x20) == 0x20)  {
                                    if ( (cont.arabe & 0x4) == 0) {
                                        v2 = slack;
                                        yStep = ty;
                                    } else {
                                        v2 = interspace;
                                        yStep = ty + interspace;
                                    }
                                } else if ( (cont.arabe & 0x4) == 0x4) {
                                    v2 = slack / 2;
                                    yStep = ty;
                                } else {
                                    v2 = 0;
                                    yStep = ty;
                                }
                            } else {
                                v2 = 0;
                                yStep = ty;
                            }
                            for (; (scrollable || v2 + ty <= cont.ty) && j < Donnees1.pages.size(); v2 += yStep) { // Force one line at least
                                // Initial horizontal spacing for each line is optional
                                int xspaced;
                                // Same horizontal rule as the horizontal container: 1 pushes the
                                // row right, 2 centres it, 3 spreads equal gaps. For a 1000 px row
                                // of 300 px cells the slack is 100, so positions are 100/400/700,
                                // 50/350/650 or 25/350/675.
                                if (cont.textAlignment >= 1 && !scrollable) {
                                    int nbDocuments = Math.min(cont.tx / tx, Donnees1.pages.size() - j);
                                    int slack = cont.tx - nbDocuments*tx;
                                    xspaced = slack / (1 + nbDocuments);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages",
                                            "Line "+v2+": "+ ((cont.textAlignment==3)?"Justified":
                                                    ((cont.textAlignment==2)?"Centered ":
                                                            (cont.textAlignment==1)?"Right":"?"))+" alignement, capacity "+(cont.tx/tx)+", items "+nbDocuments+
                                            ", slack "+slack+", spacing "+xspaced);

                                    if (cont.textAlignment == 3) {
                                        xStep = tx + xspaced;
                                    }
                                    else if (cont.textAlignment == 2) xspaced = slack / 2;
                                    else xspaced = slack;
                                } else xspaced = 0;
                                for (; xspaced + tx <= cont.tx && j < Donnees1.pages.size(); xspaced += xStep, j++) {
                                    XMLDesignPage temp_pg1 = Donnees1.pages.get(j);
                                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Adding sub-page at (" + xspaced + ", " + v2 + ")");

                                    for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                        XMLDesignObject obj_obj1 = temp_pg1.objets.get(i);

                                        manageLinkedObjects(temp_pg1, obj_obj1);

                                        XMLDesignObjectG obj_objG1 = obj_obj1.objg;
                                        //------------ Gestion de l autotaille pour l'autorefit des objets -------------
                                        if (actu > 0) {
                                            String defauto = obj_objG1.getParameter("AUTO_MODE");
                                            if (defauto.equals("stretch")) {
                                                // "stretch" keeps the object's designed margins to
                                                // the cell edges. A 380 px object in a 400 px cell
                                                // becomes 280 px in a 300 px cell.
                                                obj_objG1.tx = tx - (temp_tx - obj_objG1.tx);
                                                obj_objG1.ty = ty - (temp_ty - obj_objG1.ty);
                                                obj_objG1.dx = obj_objG1.dx + xspaced;
                                                obj_objG1.dy = obj_objG1.dy + v2;
                                            } else if (defauto.equals("recenter")) {
                                                // "recenter" only shrinks. Width scales by tx /
                                                // temp_tx. Text objects may grow taller so the text
                                                // still fits; other objects scale their height by
                                                // the same ratio. With temp_tx 400 and tx 300, width
                                                // 200 becomes 150 and text height 40 becomes 53.
                                                if (tx<temp_tx) {
                                                    obj_objG1.tx = obj_objG1.tx * tx / temp_tx;
                                                    if (obj_obj1.typeObjet==6) {
                                                        obj_objG1.ty = Math.max(obj_objG1.ty, obj_objG1.ty * temp_tx / tx);
                                                    } else obj_objG1.ty = obj_objG1.ty * tx / temp_tx;
                                                }

                                                // Centred horizontally in the cell, and moved down
                                                // by half of the change in cell height.
                                                obj_objG1.dx = xspaced + (tx - obj_objG1.tx) / 2;
                                                obj_objG1.dy = obj_objG1.dy + v2 + (ty - temp_ty) / 2;
                                            } else {
                                                obj_objG1.dx = obj_objG1.dx + xspaced;
                                                obj_objG1.dy = obj_objG1.dy + v2;
                                            }
                                        } else {
                                            obj_objG1.dx = obj_objG1.dx + xspaced;
                                            obj_objG1.dy = obj_objG1.dy + v2;
                                        }
                                        //---------------- Fin gestion d'autotaille de l'objet ------------
                                        obj_objG1.bddIndex = j;
                                        obj_objG1.TD = Math.min(obj_objG1.TD + temp, obj_objG1.TF > 0 ? obj_objG1.TF : Integer.MAX_VALUE);
                                        if (obj_objG1.BBActiveKey.equals("#")) obj_objG1.BBActiveKey = Integer.toString(j);
                                        temp_pg.objets.add(obj_obj1);
                                    }
                                    temp += cont.cont_incTime;
                                }
                            }
                            cont.cont_Design.pages.add(temp_pg);
                        }
                    }
                    if (TVLog.logLevel >= 2)    TVLog.i("ELDesign/rebuildContainerPages", "Total pages: "+cont.cont_Design.pages.size());
                } break;
                case 7: { // Tree View
                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Tree view container");
                    XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                    XMLDesignPage newPage = new XMLDesignPage();
                    addTVLevelObjects(newPage, currentPage, db, cont, 0, cont.cont_w & 0xffff, 0, cont.cont_w / 65536, 0);
                    newPage.visible = 0;
                    cont.cont_Design.pages.add(newPage);
                } break;
                default: { //<!-- Template ref default -->
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Default container");

                    int numer = db.getSize();

                    if (numer > 0) {
                        for (int i = 0; i < numer; i++) {
                            XMLDesignPage page = new XMLDesignPage(xmlDesign.pages.get(pageFrom));
                            page.visible = 0;
                            // Every object on the copy is bound to record i.
                            for (XMLDesignObject obj: page.objets) {
                                obj.objg.bddIndex = i;
                            }
                            cont.cont_Design.pages.add(page);

                            parseHashtags(cont.cont_Design, i, false);
                        }
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0,false);
                    }
                } break;
                case 667: { //Pie chart diagram
                    if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "Roulette container");
                    XMLDesignPage currentPage = xmlDesign.pages.get(pageFrom);
                    int numer = db.getSize();
                    int actu;
                    if (numer > 0 || cont.cont_defaultPage==0) {
                        // Each record gets an equal angle. 4 records give 90 degrees.
                        float step = (float) 360 / numer;
                        float current_pos = 0;

                        final String paramBdd = cont.getParameter("PARAMS");
                        if (paramBdd != null) {
                            final XMLDesignBDD unifiedBdd = getBDDByName(paramBdd);
                            if (unifiedBdd!=null) xmlDesign.updateBDD(paramBdd, false, false);
                        }

                        ArrayList<Integer> colors = new ArrayList<>();
                        XMLDesign Donnees1 = new XMLDesign();
                        Donnees1.bdd = cont.cont_Design.bdd;
                        XMLDesignPage newPage = new XMLDesignPage(currentPage);
                        newPage.visible = 0;
                        newPage.objets.clear();
                        for (int i = 0; i < numer; i++) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/rebuildContainerPages", "Parsing page " + i);
                            XMLDesignPage temp_pg = new XMLDesignPage(currentPage);
                            Donnees1.pages.add(temp_pg);

                            parseHashtags(Donnees1, i, false);

                            XMLDesignBDDField colorData = Donnees1.bdd.getField(i, "Color");
                            int color = 0;
                            if (colorData != null) {
                                try {
                                    if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Adding color from " + colorData.getValue());
                                    // The first character is skipped and the rest read as hex. The
                                    // cast keeps the low 32 bits, so "#FF00FF00" becomes the ARGB
                                    // int 0xFF00FF00. Unparsable values give 0.
                                    color = (int) Long.parseLong(colorData.getValue().substring(1), 16);
                                } catch (Exception ex) {
                                    color = 0;
                                }
                            }

                            colors.add(color);
                        }

                        for (actu = 0; actu < Donnees1.pages.size(); actu++) {
                            if (TVLog.logLevel >= 2)
                                TVLog.i("ELDesign/rebuildContainerPages", "Adding page " + actu);

                            XMLDesignPage temp_pg1 = Donnees1.pages.get(actu);
                            for (int i = 0; i < temp_pg1.objets.size(); i++) {
                                if (TVLog.logLevel >= 2)
                                    TVLog.i("ELDesign/rebuildContainerPages", "Adding object " + i);
                                XMLDesignObject obj_obj = temp_pg1.objets.get(i);
                                boolean isOverlay = false;
                                if (obj_obj.typeObjet == 6) {

                                    XMLDesignText text_obj = (XMLDesignText) obj_obj.objg;
                                    if (text_obj.decodedText.contains("#PIE")) {
                                        isOverlay = true;
                                        // The "#PIE" text object becomes the pie chart only on the
                                        // first record's page, keeping its uniqueID. Its copies
                                        // from the other records are dropped.
                                        if (actu == 0) {
                                            float values[] = new float[numer + 1];
                                            // Slice boundaries start half a step before -90
                                            // degrees, so the first slice is centred at the top
                                            // where the first record's objects are placed. With 4
                                            // records: -135, -45, 45, 135, 225.
                                            values[0] = -90 - step / 2;
                                            for (int v=0; v<numer; v++)
                                                values[v+1] = values[v]+step;

                                            XMLDesignPieChart pie = new XMLDesignPieChart();
                                            pie.values = values;
                                            pie.colors = colors;

                                            obj_obj.typeObjet = 8;
                                            obj_obj.objg.uniqueID = text_obj.uniqueID;
                                            obj_obj.objg = pie;
                                            obj_obj.objg.dx = 0;
                                            obj_obj.objg.dy = 0;
                                            obj_obj.objg.tx = cont.tx;
                                            obj_obj.objg.ty = cont.ty;
                                            if (TVLog.logLevel>=2) TVLog.i("ELDesign/rebuildContainerPages", "PIE CHART SIZE "+cont.tx+"x"+cont.ty); }
                                        else obj_obj = null; }
                                }
                                if (!isOverlay) {
                                    XMLDesignObjectG obj_objG = obj_obj.objg;
                                    // Rotated to match its angle: record 1 of 4 gets -90.
                                    obj_objG.rotz = (int) (-current_pos + 0.5f);

                                    double rotRad = Math.toRadians(-90 + current_pos);

                                    // Places objects on a circle whose radius is half the
                                    // container minus the object's designed dy, centred on the
                                    // object. The dy on the right of the next line is read before
                                    // it is overwritten. For a 600x600 container, dy 50, a 100x40
                                    // object and current_pos 90, this gives dx 500 and dy 280.
                                    obj_objG.dx = (int) (Math.cos(rotRad) * (cont.tx / 2.f - obj_objG.dy) + (float) cont.tx / 2.f - (float) obj_objG.tx / 2.f);
                                    obj_objG.dy = (int) (Math.sin(rotRad) * (cont.ty / 2.f - obj_objG.dy) + (float) cont.ty / 2.f - (float) obj_objG.ty / 2.f);
                                }
                                if (obj_obj != null)
                                    newPage.objets.add(obj_obj);
                            }

                            current_pos += step;
                        }

                        cont.cont_Design.pages.add(newPage);
                    } else if (cont.cont_defaultPage - 1 > 0 &&
                            cont.cont_defaultPage - 1 < xmlDesign.pages.size()) {
                        XMLDesignPage page = new XMLDesignPage(
                                xmlDesign.pages.get(cont.cont_defaultPage - 1));
                        page.visible = 0;
                        cont.cont_Design.pages.add(page);

                        parseHashtags(cont.cont_Design, 0, false);
                    }
                } break;
            }
        } else {
            // The page list was already cleared and hasChanged reset above, so the container is
            // left with no pages.
            TVLog.e("ELDesign/rebuildContainerPages", "ERROR: Container build page in design " + name + " is non existing");
            return;
        }

        if (TVLog.logLevel >= 2) TVLog.i("ELDesign/rebuildContainerPages", "Container type "+cont.cont_mode+" rebuilding done in "+(System.currentTimeMillis() - start)+" ms");
    }
}
