package com.ralleren.tvslide4droid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Bookings written into a calendar of the device (calendar provider; needs the calendar
 * permissions).
 */
public class TVCalendar
{
	private static final String TAG = "TVCalendar";

	/**
	 * One booking: a room (the event location), a name (its title), its start and end, and a
	 * comment (its description).
	 */
	public static class CalendarEntry
	{
		public final String room;
		public final String name;
		public final Date start;
		public final Date end;
		public final String comment;

		public CalendarEntry(String room, String name, Date start, Date end, String comment)
		{
			this.room = room;
			this.name = name;
			this.start = start;
			this.end = end;
			this.comment = comment;
		}
	}

	/**
	 * Adds the entry to the calendar of the account accountName whose id, name or display name is
	 * calendar. The last argument is the account type, used to pick the calendar when given; when
	 * it is a time zone id (the booking page passes one), it is the time zone of the event instead
	 * (the device's one otherwise). Returns the id of the new event, -1 when it could not be added.
	 */
	public static long addEvent(String accountName, String calendar, String accountTypeOrTimeZone, CalendarEntry entry)
	{
		if (entry == null || entry.start == null || entry.end == null)
			return -1;
		String timeZone = TimeZone.getDefault().getID();
		String accountType = null;
		if (accountTypeOrTimeZone != null && !accountTypeOrTimeZone.isEmpty())
		{
			if (Arrays.asList(TimeZone.getAvailableIDs()).contains(accountTypeOrTimeZone))
				timeZone = accountTypeOrTimeZone;
			else
				accountType = accountTypeOrTimeZone;
		}
		try {
			ContentResolver resolver = TVUtils.getMainContext().getContentResolver();
			long calendarId = findCalendar(resolver, accountName, accountType, calendar);
			if (calendarId < 0)
			{
				TVLog.w(TAG, "Calendar " + calendar + " of " + accountName + " not found");
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.DTSTART, entry.start.getTime());
			values.put(CalendarContract.Events.DTEND, entry.end.getTime());
			values.put(CalendarContract.Events.TITLE, entry.name);
			values.put(CalendarContract.Events.EVENT_LOCATION, entry.room);
			values.put(CalendarContract.Events.DESCRIPTION, entry.comment);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
			Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
			if (uri == null)
			{
				TVLog.w(TAG, "Event not added to calendar " + calendarId);
				return -1;
			}
			long id = Long.parseLong(uri.getLastPathSegment());
			TVLog.i(TAG, "Event " + id + " added to calendar " + calendarId + ": " + entry.name + " in " + entry.room);
			return id;
		} catch (Exception e) {
			TVLog.e(TAG, "Unable to add event: " + e.toString());
			return -1;
		}
	}

	private static long findCalendar(ContentResolver resolver, String accountName, String accountType, String calendar)
	{
		String[] projection = {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
		Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, projection,
				CalendarContract.Calendars.ACCOUNT_NAME + " = ?", new String[]{accountName != null ? accountName : ""}, null);
		if (cursor == null)
			return -1;
		try {
			while (cursor.moveToNext())
			{
				if (accountType != null && !accountType.equals(cursor.getString(3)))
					continue;
				long id = cursor.getLong(0);
				if (calendar == null || calendar.isEmpty() || calendar.equals(Long.toString(id))
						|| calendar.equals(cursor.getString(1)) || calendar.equals(cursor.getString(2)))
					return id;
			}
		} finally {
			cursor.close();
		}
		return -1;
	}
}
