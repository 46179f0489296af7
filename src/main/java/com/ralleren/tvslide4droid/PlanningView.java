/*
 * Renders a week planning as a single bitmap. A header strip labels five columns with week
 * numbers, and the middle column shows the current date and time instead. Below it are five
 * weekday rows by five week columns, starting with the previous week, and each cell lists that
 * day's events from the bound XMLDesignBDD. renderPlanning refreshes the data and loads category
 * colours into catColors from the entry at index 1 of the design's xmlBDD list. For each cell it
 * calls getDayData, fills the cell by holiday, today or past status, draws an optional attachment
 * image, and lays out a SpannableString built from EventText lines. The finished bitmap replaces
 * the field under swapSynchro and is set on the view through a blocking UI-thread runnable, and
 * only then is the previous bitmap recycled.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

class PlanningView extends AppCompatImageView {
    final ELDesign.DesignPlayer player;
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE dd/MM");
    private final SimpleDateFormat todayFormat = new SimpleDateFormat("EEEE dd/MM HH:mm");
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    public static final String TAG = "ELDesign/PlanningView";
    private final ELDesign.XMLDesignBDD bdd;
    private final int w;
    private final int h;
    private final Paint paint;
    private final TextPaint textPaint;
    private final float hSod;    // 9h/24h
    private final float hEod;    // 185/240 (18h30)
    /**
     * Category name to parsed ARGB colour, filled by initCategories. Entries are only added or
     * overwritten, never removed, so they persist across renders.
     */
    private final HashMap<String,Integer> catColors = new HashMap<>();
    /**
     * Lock guarding the bitmap field between the swap in renderPlanning, the UI-thread callback
     * that displays it, and the release in onDetachedFromWindow.
     */
    private final Object swapSynchro = new Object();
    /**
     * Bitmap currently shown by the view; it is replaced on every render and recycled on detach.
     */
    Bitmap bitmap = null;

    public PlanningView(ELDesign.DesignPlayer player, Context context, int w, int h, ELDesign.XMLDesignBDD bdd)
    {
        super(context);
        this.player = player;
        hSod = 9f / 24f;
        hEod = 185f / 240f;
        this.bdd = bdd;
        this.w = w;
        this.h = h;
        setAlpha(1f);
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new TVBaseLayout.LayoutParams(w, h));
        // Blank initial bitmap, so the view has a w by h image before the first renderPlanning.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        setImageBitmap(bitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Reads category rows only when the design has at least two database entries, using the one at
     * index 1. It refreshes that entry, then maps each row's Nom to its Couleur. Color.parseColor
     * throws IllegalArgumentException on a string it cannot parse, and that propagates out of
     * renderPlanning.
     */
    private void initCategories() {
        if (1 < player.elDesign.xmlDesign.xmlBDD.size()) {
            ELDesign.XMLDesignBDD categoriesBDD = player.elDesign.xmlDesign.xmlBDD.get(1).xmlDesignBDD;
            categoriesBDD.update(1);
            int nbCategories = categoriesBDD.getSize();
            for(int i=0; i<nbCategories; i++) {
                String catName = categoriesBDD.getValue(i, "Nom");
                String catColor = categoriesBDD.getValue(i, "Couleur");
                int color = Color.parseColor(catColor);
                if (TVLog.logLevel >= 2)
                    TVLog.i(TAG, "Adding category " + catName + " color " + catColor + " => " + Integer.toHexString(color));
                catColors.put(catName, color);
            }
        }
    }

    /**
     * Returns the row indexes of bdd whose start_time to end_time span covers the day of cal,
     * compared by year and day of year only. Scanning starts at row 0 and stops at the first row
     * missing either field or its date. Once at least one row has matched, the first row starting
     * on a later day ends the scan, so rows are expected in start order. Non-matching rows before
     * the first match never stop it.
     */
    private ArrayList<Integer> getDayData(Calendar cal) {
        ArrayList<Integer> dayData = new ArrayList<>();
        int row = 0;
        ELDesign.XMLDesignBDDField startTimeField = bdd.getField(row, "start_time");
        ELDesign.XMLDesignBDDField endTimeField = bdd.getField(row, "end_time");
        Calendar calStart = MyCalendar.getInstance();
        Calendar calEnd = MyCalendar.getInstance();
        int calYear = cal.get(Calendar.YEAR);
        int calDay = cal.get(Calendar.DAY_OF_YEAR);
        while (startTimeField != null && startTimeField.myDate != null && endTimeField != null && endTimeField.myDate != null) {
            calStart.setTime(startTimeField.myDate);
            calEnd.setTime(endTimeField.myDate);
            // An end at exactly 00:00:00 is pulled back to 23:59 of the previous day by setting
            // the minute to -1, relying on calendar leniency to roll it back. An event from Monday
            // 10:00 to Tuesday 00:00 is therefore listed on Monday only.
            if (calEnd.get(Calendar.HOUR_OF_DAY) == 0 && calEnd.get(Calendar.MINUTE) == 0 && calEnd.get(Calendar.SECOND) == 0)
                calEnd.set(Calendar.MINUTE, calEnd.get(Calendar.MINUTE) - 1);
            int eventYearStart = calStart.get(Calendar.YEAR);
            int eventDayStart = calStart.get(Calendar.DAY_OF_YEAR);
            int eventYearEnd = calEnd.get(Calendar.YEAR);
            int eventDayEnd = calEnd.get(Calendar.DAY_OF_YEAR);
            // Matches by year and day of year, so events crossing a year end are covered too.
            if ((eventYearStart < calYear || eventYearStart == calYear && eventDayStart <= calDay)
                && (eventYearEnd > calYear || eventYearEnd == calYear && eventDayEnd >= calDay)
            ) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Event for " + dayFormat.format(cal.getTime()) + ": " + bdd.getField(row, "name").getValue());
                }
                dayData.add(row);
            } else if (!dayData.isEmpty()
                    && (
                    (eventYearStart == calYear && eventDayStart > calDay)
                    || eventYearStart > calYear)
            ) {
                if (TVLog.logLevel >= 2) {
                    TVLog.i(TAG, "Break at " + dayFormat.format(cal.getTime()) + ": " + bdd.getField(row, "name").getValue() + " - " + startTimeField.myDate + " to " + endTimeField.myDate);
                }
                break;
            }

            row += 1;
            startTimeField = bdd.getField(row, "start_time");
            endTimeField = bdd.getField(row, "end_time");
        }
        return dayData;
    }

    /**
     * Lower-cases both sides and returns true as soon as value contains one of the strings. It
     * returns false when none match or no strings are given. value must not be null.
     */
    private boolean searchValuesInString(String value, String... strings) {
        boolean ret = false;
        value = value.toLowerCase();
        for(int i=0; i<strings.length; i++) {
            if (value.contains(strings[i].toLowerCase())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * True when the named field of any listed row contains any of the keys, ignoring case; an
     * empty event list or key list gives false. Keys form the outer loop, but the result is the
     * same as checking rows first.
     */
    private boolean searchEventStrings(ArrayList<Integer> eventsList, String fieldName, String... strings) {
        boolean ret = false;
        for(int i=0; i<strings.length; i++) {
            String searchKey = strings[i].toLowerCase();
            for (int j = 0; j < eventsList.size(); j++) {
                int eventRow = eventsList.get(j);
                String fieldValue = bdd.getValue(eventRow, fieldName);
                fieldValue = fieldValue.toLowerCase();
                if (fieldValue.contains(searchKey)) {
                    ret = true;
                    break;
                }
            }
            if (ret)
                break;
        }
        return ret;
    }

    /**
     * Draws the whole grid into a new off-screen bitmap and swaps it in, so the shown image is
     * never partly drawn. The call blocks until the UI thread has displayed the result.
     */
    public void renderPlanning() {
        if (TVLog.logLevel >= 2)
            TVLog.i(TAG, "Rendering planning");
        setImageAlpha(255);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bmp);
        canvas.setDrawFilter(null);
        int currentRow = 0;
        int headHeight = 80;
        int weekNumberWidth = 55;
        int w1 = 10;
        int labelHeight = 18;
        int textHeight = 14;
        // Both databases are refreshed on every render, so edits to events or categories appear at
        // the next call.
        bdd.update(currentRow);
        initCategories();
        // Five equal columns, and five rows in the height left under the 80-pixel header; for
        // example w=1920 and h=1080 give cells of 384 by 200.
        int w3 = w/5;
        int h3 = (h-headHeight) / 5;
        paint.setColorFilter(null);
        paint.setMaskFilter(null);
        paint.setXfermode(null);
        paint.setStrokeWidth(3);
        paint.setTextSize(48);
        paint.setFakeBoldText(true);
        Paint.Style defStyle = Paint.Style.FILL;
        paint.setStyle(defStyle);
        MyDate date = new MyDate();
        Calendar currentCal = MyCalendar.getInstance();
        Calendar itCal = MyCalendar.getInstance();
        currentCal.setTime(date);
        String dateStr = String.format("%02d/%02d %02d:%02d", currentCal.get(Calendar.DAY_OF_MONTH), currentCal.get(Calendar.MONTH) + 1, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE));
        int dayOfYear = currentCal.get(Calendar.DAY_OF_YEAR);
        int currentYear = currentCal.get(Calendar.YEAR);
        int currentWeek = currentCal.get(Calendar.WEEK_OF_YEAR);
        // The header counter starts one week back, matching startDate below, and rises by one per
        // column.
        int weekOfYear = currentWeek - 1;
        // Moving to Monday of this week and then back one week makes startDate the Monday of the
        // previous week, the first column of the grid.
        currentCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        currentCal.add(Calendar.WEEK_OF_YEAR, -1);
        Date startDate = currentCal.getTime();
        paint.setColor(0xFF808080);
        Paint.Style headStyle = paint.getStyle();
        for(int x=0; x<w3*5; x+=w3, weekOfYear++) {
            paint.setColor(0xFF808080);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x, 0, x+w3, headHeight, paint);
            paint.setStyle(headStyle);
            currentCal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
            // The label is read back from the calendar after setting the counter, rather than
            // formatted from the counter itself.
            String weekStr = "Semaine "+String.format("%02d", currentCal.get(Calendar.WEEK_OF_YEAR));
            // Only the column spanning the horizontal centre shows the current date and time; with
            // w=1920 that is the column from x=768 to 1152, which contains 960.
            if (x < w/2 && (x+w3 > w/2)) {
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(dateStr, x+weekNumberWidth, 55, paint);
            } else {
                paint.setColor(0xFFFFC0C0);
                canvas.drawText(weekStr, x+weekNumberWidth, 55, paint);
            }
        }
        currentCal.set(Calendar.WEEK_OF_YEAR, currentWeek);
        paint.setStyle(headStyle);
        paint.setTextSize(textHeight);
        textPaint.setTextSize(textHeight);
        int dow = 0;
        int marginLeft = 5;
        int eventStartTop = 0;
        int eventStartBottom = 0;
        int eventStopLeft = 0;
        int eventStartLeft = 0;
        // Rows are weekdays and columns are successive weeks. Each row restarts from startDate on
        // its own weekday, and the inner loop adds seven days per column.
        for(int y=headHeight; y<headHeight+h3*5; y+=h3) {
            itCal.setTime(startDate);
            // Calendar.MONDAY plus dow 0 to 4 selects Monday to Friday of the week of startDate.
            itCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY + dow);
            dow += 1;

            for (int x = 0; x < w3 * 5; x += w3) {
                // Year and day of this cell, used later to tell whether an event runs past this
                // day.
                int dateStart = itCal.get(Calendar.YEAR);
                int dayOfYearStart = itCal.get(Calendar.DAY_OF_YEAR);
                currentCal.setTime(itCal.getTime());
                currentCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                currentCal.get(Calendar.DAY_OF_YEAR);
                currentCal.setTime(itCal.getTime());
                currentCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                currentCal.get(Calendar.DAY_OF_YEAR);
                // Clip to the cell so the image and text stay inside it; the clip is restored
                // after the cell is drawn.
                canvas.save();
                canvas.clipRect(x, y, x + w3, y + h3);
                ArrayList<Integer> dayData = getDayData(itCal);
                paint.setStyle(Paint.Style.FILL);
                // Fill priority: holiday keywords in an event name, then today, then earlier
                // days. Later days stay transparent.
                if (searchEventStrings(dayData, "name", "FERIE", "férié", "pont", "noël")) {
                    paint.setColor(0x80802020);
                    canvas.drawRect(x, y, x + w3, y + h3, paint);
                } else if (itCal.get(Calendar.YEAR) == currentYear && itCal.get(Calendar.DAY_OF_YEAR) == dayOfYear) {
                    paint.setColor(0xC0202040);
                    canvas.drawRect(x, y, x + w3, y + h3, paint);
                    // Today's cell bounds are kept for the highlight frame drawn after the grid.
                    eventStartLeft = x;
                    eventStartTop = y;
                    eventStopLeft = x + w3;
                    eventStartBottom = y + h3;
                } else if (itCal.get(Calendar.YEAR) < currentYear
                        || itCal.get(Calendar.YEAR) == currentYear && itCal.get(Calendar.DAY_OF_YEAR) < dayOfYear) {
                    paint.setColor(0x40000000);
                    canvas.drawRect(x, y, x + w3, y + h3, paint);
                }
                // Grey frame drawn over the fill on every cell.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF808080);
                canvas.drawRect(x, y, x + w3, y + h3, paint);
                paint.setStyle(headStyle);
                Calendar calStart = MyCalendar.getInstance();
                Calendar calEnd = MyCalendar.getInstance();
                SpannableString eventsStr = new SpannableString("");
                // "Split" n events with same title in one line
                ArrayList<EventText> texts = new ArrayList<>();
                for(int j=0; j<dayData.size(); j++) {
                    int i = dayData.get(j);
                    String catsStr = bdd.getValue(i, "categories");
                    Integer catColor;
                    // Category names are split on commas and looked up exactly, without trimming
                    // spaces, and names with no loaded colour get grey. catColors here is a local
                    // array shadowing the map field, which is why the lookup uses this.catColors.
                    String[] cats = catsStr.split(",");
                    Integer[] catColors = new Integer[cats.length];
                    for(int k=0; k<cats.length; k++) {
                        catColor = this.catColors.get(cats[k]);
                        if (catColor != null) {
                            catColors[k] = catColor;
                        } else {
                            catColors[k] = 0xFF808080;
                        }
                    }
                    // Default translucent black line background; it turns red below for absence
                    // keywords.
                    int currentColor = 0x40000000;
                    boolean condition, parsable;
                    String eventName = bdd.getValue(i, "name");
                    String eventLoc = bdd.getValue(i, "location");
                    String eventCategory;
                    ELDesign.XMLDesignBDDField startTimeField = bdd.getField(i, "start_time");
                    ELDesign.XMLDesignBDDField endTimeField = bdd.getField(i, "end_time");
                    ELDesign.XMLDesignBDDField descrField = bdd.getField(i, "description");
                    ELDesign.XMLDesignBDDField attachField1;
                    String attachFileName;
                    // An attachment image is used when the row has no description field or its
                    // description contains the #USEPLANNINGIMAGE marker. It also needs attachment1
                    // to be non-empty and, after parsing, to name an image file.
                    if (descrField == null || descrField.getValue().contains("#USEPLANNINGIMAGE")) {
                        attachField1 = bdd.getField(i, "attachment1");
                        if (attachField1 != null && !attachField1.getValue().isEmpty()) {
                            attachFileName = attachField1.getValue();
                            attachFileName = TVStringParser.staticParseString(attachFileName, 0, 0, 0, player.elDesign.parserParams);
                            if (TVUtils.isImageFile(attachFileName)) {
                                // This local bitmap shadows the field of the same name.
                                Bitmap bitmap = TVUtils.downloadBitmap(attachFileName, 8192, player.elDesign.xmlDesign.bdd.fileCache, null);
                                if (bitmap != null) {
                                    // Drawn only when both sides exceed half the cell. It is
                                    // darkened by scaling each RGB channel by 0x60/0xFF, stretched
                                    // into the cell inset by one to two pixels, and recycled
                                    // either way. With several images on one day, each later image
                                    // is drawn over the earlier ones.
                                    if (bitmap.getWidth() > w3/2 && bitmap.getHeight() > h3/2) {
                                        paint.setColorFilter(new LightingColorFilter(0x60606060, 0x00000000));
                                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(x + 1, y + 1, x + w3 - 2, y + h3 - 2), paint);
                                        paint.setColorFilter(null);
                                        bitmap.recycle();
                                    } else {
                                        bitmap.recycle();
                                    }
                                }
                            }
                        }
                    }
                    calStart.setTime(startTimeField.myDate);
                    calEnd.setTime(endTimeField.myDate);
                    // Times are packed as hour*100 + minute, so 18:30 is 1830 and 09:00 is 900.
                    int startHour = calStart.get(Calendar.HOUR_OF_DAY) * 100 + calStart.get(Calendar.MINUTE);
                    int endHour = calEnd.get(Calendar.HOUR_OF_DAY) * 100 + calEnd.get(Calendar.MINUTE);
                    int dayStart = calStart.get(Calendar.DAY_OF_YEAR);
                    int dayEnd = calEnd.get(Calendar.DAY_OF_YEAR);
                    int yearStart = calStart.get(Calendar.YEAR);
                    int yearEnd = calEnd.get(Calendar.YEAR);
                    // Event goes on after the end of the displayed day
                    condition = yearEnd > dateStart || dayEnd > dayOfYearStart || endHour >= 1830;
                    // Event began before the start of the displayed day
                    boolean multiDayEvent = yearStart < dateStart || dayStart < dayOfYearStart || startHour <= 900;
                    // Both true means the event covers the displayed day, for example 08:30 to
                    // 18:45 on that day, or a start on an earlier day with an end on a later one.
                    // Such an event is labelled Journée and flagged all-day; otherwise the label
                    // is the two raw field values joined by a dash.
                    if (multiDayEvent && condition) {
                        eventCategory = "Journée";
                        parsable = true;
                    } else {
                        eventCategory = startTimeField.myValue + "-" + endTimeField.myValue;
                        parsable = false;
                    }
                    // condition is reused here to mark absence keywords, found in the name and
                    // location joined without a separator. A match gives a red background and,
                    // through isHolidays, opposite alignment.
                    condition = searchValuesInString(eventName + eventLoc, "absent", "congés", "congé", "perso", "plus tôt", "plus tard", "retard", "CONGES");
                    if (condition) {
                        currentColor = 0x40FF0000;
                    }
                    String eventDescr = eventCategory + ": " + eventName + (eventLoc.isEmpty() ? "" : " - " + eventLoc);
                    // Text over 90 characters is cut to 90, then back to its last space, and given
                    // an ellipsis; a space at index 85 leaves 85 characters plus the dots. With no
                    // space after index 0, the plain 90-character cut stays.
                    if (eventDescr.length() > 90) {
                        eventDescr = eventDescr.substring(0, 90);
                        int i1 = eventDescr.lastIndexOf(' ');
                        if (i1 > 0) {
                            eventDescr = eventDescr.substring(0, i1) + "...";
                        }
                    }
                    // A row whose text equals the previous line is merged into it, adding only its
                    // first category colour, so duplicates show as one multicoloured line.
                    if (texts.size() > 0 && texts.get(texts.size()-1).text.equals(eventDescr)) {
                        texts.get(texts.size()-1).addColor(catColors[0]);
                    } else {
                        texts.add(new EventText(eventDescr, currentColor, catColors[0], condition, parsable));
                    }
                    // Further categories add colours to the last line. This loop reuses i, the row
                    // index, which is not read again in this pass.
                    for(i=1; i<cats.length; i++) {
                        texts.get(texts.size()-1).addColor(catColors[i]);
                    }
                }
                // Each line gets a background span, then either one foreground colour or a
                // per-character colour from TVUtils.getMedianColor, given the position and the
                // colour list.
                for(int t=0; t<texts.size(); t++) {
                    EventText et = texts.get(t);
                    SpannableString eventStr = new SpannableString(et.text + "\n");
                    int nbFgColors = et.fgColor.length;
                    eventStr.setSpan(new BackgroundColorSpan(et.bgColor), 0, eventStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (nbFgColors == 1) {
                        eventStr.setSpan(new ForegroundColorSpan(et.fgColor[0]), 0, eventStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        for (int i = 0; i < eventStr.length(); i++) {
                            int catColor = TVUtils.getMedianColor(i, eventStr.length(), et.fgColor);
                            ForegroundColorSpan fgSpan = new ForegroundColorSpan(catColor);
                            eventStr.setSpan(fgSpan, i, i + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if (et.isHolidays) {
                        eventStr.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, eventStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // All-day lines are prepended and the others appended, so for lines A timed, B
                    // all-day, C timed and D all-day the cell shows D, B, A, C.
                    if (et.isAllDay) {
                        eventStr = new SpannableString(TextUtils.concat(eventStr, eventsStr));
                    } else {
                        eventStr = new SpannableString(TextUtils.concat(eventsStr, eventStr));
                    }
                    eventsStr = eventStr;
                }

                paint.setFakeBoldText(true);
                paint.setUnderlineText(true);
                paint.setColor(0xFFC0C0C0);
                float left = x + marginLeft;
                canvas.drawText(dayFormat.format(itCal.getTime()), left, y + labelHeight, paint);
                paint.setFakeBoldText(false);
                paint.setUnderlineText(false);
                int top = y + labelHeight + 4;
                // The text area is the cell width less a 10-pixel right margin, and the height
                // below the label.
                TVUtils.drawTextInCanvas(canvas, eventsStr, left, top, w3-w1, h3-labelHeight-4, textPaint);
                canvas.restore();
                // Advance to the same weekday next week, relying on calendar leniency to roll the
                // day of year past the year end.
                itCal.set(Calendar.DAY_OF_YEAR, itCal.get(Calendar.DAY_OF_YEAR) + 7);
            }
        }
        // Cells start at y of at least 80, so a top above zero means today lay in the grid. On a
        // weekend, or outside the five weeks, no frame is drawn.
        if (eventStartTop > 0) {
            Paint.Style oldStyle = paint.getStyle();
            float oldPenWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFFFF80);
            canvas.drawRect(eventStartLeft+1, eventStartTop, eventStopLeft, eventStartBottom, paint);
            paint.setStyle(oldStyle);
            paint.setStrokeWidth(oldPenWidth);
        }

        Bitmap oldbmp;
        // Swap under the lock, so the UI callback and onDetachedFromWindow each read the field
        // consistently, as either the old or the new bitmap.
        synchronized (swapSynchro) {
            oldbmp = bitmap;
            bitmap = bmp;
        }
        BlockingOnUIRunnableListener listener = new BlockingOnUIRunnableListener() {
            @Override
            public void onRunOnUIThread() {
                synchronized (swapSynchro) {
                    PlanningView.this.setImageBitmap(bitmap);
                }
                PlanningView.this.invalidate();
            }
        };
        // Waits for the UI thread to display the new bitmap, so the old one is recycled only once
        // the view no longer uses it.
        BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(TVPrefs.mainActivity, listener);
        runnable.startOnUiAndWait();
        if (oldbmp != null) {
            oldbmp.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (swapSynchro) {
            setImageBitmap(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * One text line of a day cell. It holds a background colour and a growing list of foreground
     * colours, one per category including merged duplicates, plus flags choosing opposite
     * alignment and top placement.
     */
    class EventText {
        final String text;
        final int bgColor;
        int[] fgColor = new int[0];
        final boolean isHolidays;
        final boolean isAllDay;
        public EventText(String text, int bgColor,int fgColor, boolean isHolidays, boolean isAllDay) {
            this.text = text;
            addColor(fgColor);
            this.bgColor = bgColor;
            this.isHolidays = isHolidays;
            this.isAllDay = isAllDay;
        }
        /**
         * Copies into an array one longer and appends the colour, keeping insertion order; each
         * call costs time linear in the current count.
         */
        public void addColor(int fgColor) {
            int[] tmp = new int[this.fgColor.length+1];
            int i;
            for(i=0; i<this.fgColor.length; i++)
                tmp[i] = this.fgColor[i];
            tmp[i] = fgColor;
            this.fgColor = tmp;
        }
    }
}
