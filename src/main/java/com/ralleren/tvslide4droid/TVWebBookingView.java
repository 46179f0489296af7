/*
 * Shows a booking web form whose JavaScript calls the bridge object to add a calendar event or to
 * cancel. doIt checks the fields, parses the date and times with page-supplied patterns, and on
 * success passes a TVCalendar.CalendarEntry to TVCalendar.addEvent, then gives focus back to the
 * main layout and ends the page. cancelIt only ends the page. Every bridge call returns an empty
 * string, so feedback to the user comes from alert dialogs.
 */
package com.ralleren.tvslide4droid;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TVWebBookingView extends TVWebView {

    private static final String TAG = "TVWebBookingView";
    static final String empty = "";

    public TVWebBookingView(Context context) {
        this(context, null, null);
    }

    public TVWebBookingView(Context context, TVPlayList list, ELWebPage webPage) {
        super(context, list, webPage);

        // Exposes MyBridge to page scripts under the name "bridge".
        this.addJavascriptInterface(new MyBridge(context), "bridge");
    }

    @Override
    public void init() {
        super.init();

        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // With zoom off and the wide viewport disabled, the form is laid out at the view's own
        // width.
        settings.setUseWideViewPort(false);
    }

    class MyBridge {

        public MyBridge(Context context) {
        }

        @JavascriptInterface
        public String doIt(String room, String name, String date, String start, String end,
                           String comment, String datePattern, String timePattern, String calName,
                           String acctName, String timeZone) {

            TVLog.i(TAG, "Room: " + room + " Name: " + name + " Date: " + date +
                                         " Start: " + start + " End: " + end + " Comment: " + comment);

            // Only these six inputs are checked for emptiness; the pattern, calendar, account and
            // time-zone arguments are used as given.
            if (room.equals(empty) || name.equals(empty) || date.equals(empty) || start.equals(empty) ||
                    end.equals(empty) || comment.equals(empty)) {

                TVUtils.alertDialog("Booking Formular", "All fields must be filled.", false);

                return empty;
            }

            // The two patterns are joined by a space to match the date + " " + time strings below;
            // the English locale makes month and day names parse the same whatever the device
            // locale.
            final SimpleDateFormat sdf = new SimpleDateFormat(datePattern + " " + timePattern, Locale.ENGLISH);

            Date sd;
            Date ed;
            try {
                sd = sdf.parse(date + " " + start);
                ed = sdf.parse(date + " " + end);
            } catch (Exception e) {
                TVLog.i(TAG, "Could not parse date/time: " + e.getMessage());
                TVUtils.alertDialog("Booking Formular", "Date or time has an invalid format.", false);
                return empty;
            }

            // Only a start after the end is rejected, for example start 10:00 with end 09:30;
            // equal start and end times pass.
            if (sd.after(ed)) {
                TVLog.i(TAG, "Start time: " + sd.toString() + " - End Time: " + ed.toString());
                TVUtils.alertDialog("Booking Formular", "End time must be after Start time.", false);
                return empty;
            }

            TVCalendar.CalendarEntry calEntry =
                    new TVCalendar.CalendarEntry(room, name, sd, ed, comment);

            // A negative result from addEvent leaves the form open without a dialog.
            if (TVCalendar.addEvent(acctName, calName, timeZone, calEntry) >= 0) {

                // Bridge methods run off the UI thread, so the focus change is posted to the
                // view's thread.
                TVWebBookingView.this.post(new Runnable() {

                    @Override
                    public void run() {

                        TVPrefs.mainActivity.baseLayout.requestFocus();
                    }
                });

                if (list != null) {

                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {

                            list.pageEndCallback();
                        }
                    };

                    // The page end runs on its own thread, so the bridge call returns without
                    // waiting for it.
                    new Thread(runnable).start();
                }
            }

            return empty;
        }

        @JavascriptInterface
        public String cancelIt() {

            if (list != null) {

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        list.pageEndCallback();
                    }
                };

                new Thread(runnable).start();
            }

            return empty;
        }
    }

}
