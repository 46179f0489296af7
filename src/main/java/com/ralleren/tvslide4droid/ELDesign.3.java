package com.ralleren.tvslide4droid;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ELDesign extends ELBase {
	/**
	 * Both formats are shared by all instances. SimpleDateFormat keeps state while parsing and
	 * formatting, so calls through them must not overlap across threads.
	 */
	private static final SimpleDateFormat dateParamFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
	private static final SimpleDateFormat durationParamFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	// Design Variables

	XMLDesign xmlDesign = null;
	private final TVScriptEngine callbackScriptEngine = new TVScriptEngine(this, true);

	// Database injection and preview mode

	private String injectedDatabaseRoot = null;
	private int previewIndex = -1;
	private String previewGUID = null;

	// Access to event booking database

	public TVScriptEngine.RoomBookingEventInfo getRBSpecificRoomEventInfo(final int bddIndex, final String roomName) {
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		// An out-of-range index or missing database returns null, the same as "no current event".
		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");

						if (start != null && end != null) {
							// An event is current when start <= now < end: a 10:00–11:00 booking
							// counts at 10:00 but no longer at 11:00. The first matching row in
							// storage order wins.
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public TVScriptEngine.RoomBookingEventInfo getRBActualEventInfo(final int bddIndex) {
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				// The room is always taken from the first user variable, not from a parameter.
				final String roomName = TVPrefs.userVariables[0];

				for (int i = 0; i < desn.getSize(); i++) {

					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");

						if (start != null && end != null) {
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							}
						}
					}
				}
			}
		}

		return null;
	}

	public int getRBActualEventIndex(final String roomName, final int bddIndex) {
		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final MyDate now = new MyDate();

				for (int i = 0; i < desn.getSize(); i++) {
					final String readnroom = desn.getValue(i, "room_name");
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: room_name = " + readnroom);
					if (roomName.equals(readnroom)) {
						final Date start = desn.getDateValue(i, "start_time");
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: start_time = " + start);
						final Date end = desn.getDateValue(i, "end_time");
						if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "getRBActualEventIndex: end_time = " + end);
						if (start != null && end != null) {
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								// Returns the row index of the current event, or -1 when there is
								// none, the index is out of range, or the database is missing.
								return i; // Return index where actual event is located
							}
						}
					}
				}
			}
		}

		return -1;
	}

	/*
	Same as getRBActualEventInfo but also includes next event. Returns event STARTING within the specified amount of minutes after the current date & time.
	*/
	public TVScriptEngine.RoomBookingEventInfo getRBNextOrActualEventInfo(final int bddIndex, final long minutesAfterNow) {
		// Minutes are converted to milliseconds for comparison with Date.getTime(): 15 minutes
		// becomes 900000 ms.
		final long millisecondsAfterNow = minutesAfterNow * 60000;
		final TVScriptEngine.RoomBookingEventInfo eventInfo;

		if (bddIndex >= 0 && bddIndex < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bddIndex).xmlDesignBDD;

			if (desn != null) {
				final Date now = new MyDate();

				// The room is always taken from the first user variable, not from a parameter.
				final String roomName = TVPrefs.userVariables[0];

				Date nextEventStart = null;
				Date nextEventEnd = null;
				String nextEventEventRowID = null;
				String nextEventApproverName = null;

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end = desn.getDateValue(i, "end_time");
						if (start != null && end != null) {
							// A current event returns at once. Otherwise only events starting
							// strictly after now and strictly less than the window away are
							// candidates. With a 15 minute window, an event exactly 15 minutes out
							// is excluded.
							if ((start.before(now) || start.equals(now)) && end.after(now)) {
								// Actual event
								final String eventRowID = desn.getValue(i, "idEvent");
								final String approverName = desn.getValue(i, "confirmed");

								eventInfo = new TVScriptEngine.RoomBookingEventInfo(start, end, eventRowID, approverName);
								return eventInfo;
							} else if (start.after(now) && start.getTime() - now.getTime() < millisecondsAfterNow) {
								// Event in the future but less than specified minutes from actual time
								if (nextEventEventRowID == null || start.before(nextEventStart)) {
									// Keep if no event yet or earlier event
									nextEventEventRowID = desn.getValue(i, "idEvent");
									nextEventApproverName = desn.getValue(i, "confirmed");
									nextEventStart = start;
									nextEventEnd = end;
								}
							}
						}
					}
				}

				// No actual event, return the next event if any
				if (nextEventEventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(nextEventStart, nextEventEnd, nextEventEventRowID, nextEventApproverName);
					return eventInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the earliest event STARTING within the specified amount of minutes after the current date & time.
	 * @param bdd_rs XMLDesignBDD index
	 * @param TimeInMinutes maximum delay in minutes before the event starts
	 * @return the next event, or null if none
	 */
	public TVScriptEngine.RoomBookingEventInfo getRBNextEventInfo(final int bdd_rs, final long TimeInMinutes) {
		// For example, 30 minutes becomes 1800000 ms. Events starting at or before now are never
		// returned.
		final long TimeInMilliseconds = TimeInMinutes * 60000;

		final TVScriptEngine.RoomBookingEventInfo cbei_CurrentRoomBookingEventInfo;

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				final Date now = new MyDate();

				final String subscribedRoomName = TVPrefs.userVariables[0];

				Date nextEventStart = null;
				Date nextEventEnd = null;
				String nextEventEventRowID = null;
				String nextEventApproverName = null;

				for (int i = 0; i < desn.getSize(); i++) {
					final String roomName = desn.getValue(i, "room_name");

					if (subscribedRoomName.equals(roomName)) {
						final Date start = desn.getDateValue(i, "start_time");
						final Date end   = desn.getDateValue(i, "end_time");
						if (start != null && end != null) {
							if (TVLog.logLevel>=2) TVLog.i("ELDesign", roomName +": " + start + " - " + end);
							// Event in the future but less than specified minutes from actual time
							if (start.after(now) && start.getTime() - now.getTime() < TimeInMilliseconds) {
								// The earliest start is kept. On equal starts the first row in
								// storage order stays.
								if (nextEventEventRowID == null || start.before(nextEventStart)) {
									// Keep if no event yet or earlier event
									nextEventEventRowID = desn.getValue(i, "idEvent");
									nextEventApproverName = desn.getValue(i, "confirmed");
									nextEventStart = start;
									nextEventEnd = end;
								}
							}
						}
					}
				}

				// If there is a next event, return its infos
				if (nextEventEventRowID != null) {
					cbei_CurrentRoomBookingEventInfo = new TVScriptEngine.RoomBookingEventInfo(nextEventStart, nextEventEnd, nextEventEventRowID, nextEventApproverName);

					return cbei_CurrentRoomBookingEventInfo;
				}
			}
		}

		return null;
	}

	/**
	 * Returns TRUE if the given room is free between date1 and date2
	 * DOESN'T TAKE INTO ACCOUNT TIME ZONES!
	 * @param desn XMLDesignBDD
	 * @param roomName target room name
	 * @param date1 Start date
	 * @param date2 End date
	 * @return True if the area is free and false if there are (at least one) event already booked
	 */
	public boolean isRBRoomFree(final XMLDesignBDD desn, final String roomName, final Date date1, final Date date2) {
		// desn must not be null. Each matching row is checked in storage order, and the first
		// overlap returns false.
		for (int i = 0; i < desn.getSize(); i++) {
			if (roomName.equals(desn.getValue(i, "room_name"))) {
				final Date start = desn.getDateValue(i, "start_time");
				final Date end = desn.getDateValue(i, "end_time");

				// Ways to have overlapping events
				if (start != null && end != null && (
						(date1.after(start) && date1.before(end)) ||
						(date2.after(start) && date2.before(end)) ||
						(date1.equals(start)) ||
						(date2.equals(start)) ||
						(start.after(date1) && start.before(date2)) ||
						(end.after(date1) && end.before(date2)))) {
					// Rows with a null start or end are ignored. A request ending exactly at an
					// event's start counts as overlapping (date2 equals start). A request starting
					// exactly at an event's end does not.
					if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "isRBroomFree: Events overlap, room not free");
					return false; // Events overlap, room not free
				}
			}
		}
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "isRBroomFree: No overlapping events found, room is free");
		return true; // No overlapping events found, room is free
	}

	/*
	Finds next 'free room' niche in agenda from given date in the format dd/mm/yyyy HH:mm and with the specified duration in format HH:mm
	*/
	public String getRBNextFreeNiche(final int bdd_rs, final String roomName, final String niche_start, final String niche_duration,
									 final String niche_time_start, final String niche_time_end) {
		Date dt_requested_date = null;

		try {
			// Start requested date/time
			dt_requested_date = dateParamFormat.parse(niche_start);
		} catch (final Exception e) {
			TVLog.w("ELDesign/getRBNextFreeNiche", "invalid start time format");
			return "";
		}

		int int_duration_in_minutes = 0;

		// Duration "01:30" yields 90 minutes. An unparsable duration returns an empty string.
		try {
			// Number of minutes between start and end times
			int_duration_in_minutes = TVUtils.getDateDiff("00:00", niche_duration, "HH:mm", "minutes");
		} catch (final Exception e) {
			TVLog.w("ELDesign/getRBNextFreeNiche", "invalid duration time format");
			return "";
		}

		// Hour ranges => The room must be free within this range
		Calendar dt_niche_time_start = null, dt_niche_time_end = null;

		try {
			// We only want the HH:mm part of this time, dd/MM/yyyy is set to 01/01/1970
			final Date date = durationParamFormat.parse(niche_time_start);
			dt_niche_time_start = MyCalendar.getInstance();
			dt_niche_time_start.setTime(date);
		} catch (final Exception e) {
			dt_niche_time_start = null;
		}

		try {
			// We only want the HH:mm part of this time, dd/MM/yyyy is set to 01/01/1970
			final Date date = durationParamFormat.parse(niche_time_end);
			// If parsing fails, dt_niche_time_end stays null and there is no upper hour bound.
			dt_niche_time_end = MyCalendar.getInstance();
			dt_niche_time_end.setTime(date);
		} catch (final Exception e) {
			// No end of hour range specified
		}

		final Calendar cal_date_niche = MyCalendar.getInstance();

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				Date dt_StartEvent, dt_EndEvent;

				// Each row is visited once in storage order, and dt_requested_date only moves
				// forward to event ends. The result therefore depends on that order.
				for (int i = 0; i < desn.getSize(); i++) {
					final String readRoom = desn.getValue(i, "room_name");

					if (roomName.equals(readRoom)) {
						dt_StartEvent = desn.getDateValue(i, "start_time");
						dt_EndEvent   = desn.getDateValue(i, "end_time");

						if (dt_StartEvent != null && dt_EndEvent != null) {
							// A requested date inside an event (start <= requested < end) is never
							// usable. The search jumps to that event's end below.
							final boolean eventCoversRequestedDate = (dt_StartEvent.equals(dt_requested_date) || dt_StartEvent.before(dt_requested_date)) && dt_EndEvent.after(dt_requested_date);

							if (!eventCoversRequestedDate) {
								// Events ending before the requested date don't matter
								if (!dt_StartEvent.after(dt_requested_date)) {
									// Reaching here with a start not after the requested date
									// means the event already ended by then, so it is skipped
									// without moving the search.
									continue;
								}

								// Check if we have enough time to fit before the event
								if (TVUtils.getDateDiff(dt_requested_date, dt_StartEvent, 1) >= int_duration_in_minutes) {
									// Check if we are in the requested hour range
									cal_date_niche.setTime(dt_requested_date);
									// Only the hour of day is compared, so minutes are ignored. A
									// niche starting at 08:30 passes a range start of 08:45
									// because 8 >= 8.
									if (dt_niche_time_start == null || cal_date_niche.get(Calendar.HOUR_OF_DAY) >= dt_niche_time_start.get(Calendar.HOUR_OF_DAY)) {
										// The niche end is the requested date plus the duration,
										// compared by hour only. A 16:30 start with 90 minutes
										// ends at 18:00, which fails a range end of 17:00. An end
										// at 17:45 would pass.
										cal_date_niche.setTime(TVUtils.incrementDateMinutes(dt_requested_date, int_duration_in_minutes));
										if (dt_niche_time_end == null || cal_date_niche.get(Calendar.HOUR_OF_DAY) <= dt_niche_time_end.get(Calendar.HOUR_OF_DAY)) {
											// Good niche found
											return dateParamFormat.format(dt_requested_date);
										}
									}
								}
							}

							// Search again from the end of this event
							dt_requested_date = dt_EndEvent;
						}
					}
				}

				// No niche found between events, return the last requested date
				return dateParamFormat.format(dt_requested_date);
			}
		}

		// An empty string is returned only for an unparsable start or duration, an out-of-range
		// index or a missing database. When no gap fits between events, the date after the last
		// covering or later event is returned, even if it lies outside the hour range.
		return "";
	}

	/**
	 * Returns the date of the next room status change (booked -> free or vice-versa)
	 *
	 * @param bdd_rs XMLDesignBDD index
	 * @param roomName room name
	 * @param dateText Starting 'from' date
	 * @param pattern 'dateText' format
	 * @return Date matching the specified pattern
	 */
	public String getRBNextStatusChange(final int bdd_rs, final String roomName, final String dateText, final String pattern) {
		final SimpleDateFormat dateParamFormat2;
		Date startDate, currentStart = null, currentEnd = null;
		String eventRowID = null;
		TVScriptEngine.RoomBookingEventInfo eventInfo = null;

		try {
			// An invalid pattern returns an empty string. The format uses the default locale,
			// unlike the English-locale formats above.
			dateParamFormat2 = new SimpleDateFormat(pattern);
		} catch (final Exception e2) {
			return "";
		}

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {

				// Read start date from dateText
				try {
					startDate = dateParamFormat2.parse(dateText);
				} catch (final Exception e) {
					// An unparsable dateText falls back to the current date and time.
					startDate = new MyDate();
				}

				for (int i = 0; i < desn.getSize(); i++) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						currentStart = desn.getDateValue(i, "start_time");
						currentEnd   = desn.getDateValue(i, "end_time");

						if (currentStart != null && currentEnd != null) {
							// Room status at date specified
							final Calendar calendar1 = Calendar.getInstance();
							calendar1.setTime(currentStart);
							final int startDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);
							calendar1.setTime(currentEnd);
							final int currentEndDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);

							// Both comparisons are strict. An event starting exactly at startDate
							// counts as neither booked nor later, and is skipped.
							if (currentStart.before(startDate) && currentEnd.after(startDate)) {
								// Room booked at startDate => status changes at event end
								eventRowID = desn.getValue(i, "idEvent");
								// The event start is replaced by its end, so eventInfo.start
								// formats as the moment the room becomes free.
								currentStart = currentEnd;
								break;
							}
							// A later event only qualifies when its start and end fall on the same
							// day of year. The first qualifying row in storage order is used, not
							// the earliest by time.
							if (currentStart.after(startDate) && startDayOfYear == currentEndDayOfYear) {
								// Room free at startDate => status changes at start of a later event within one day
								eventRowID = desn.getValue(i, "idEvent");
								break;
							}
						}
					}
				}

				if (eventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(currentStart, currentEnd, eventRowID, "");
				}
			}
		}

		if (eventInfo != null) {
			return dateParamFormat2.format(eventInfo.start);
		}

		return "";
	}

	/*
	Finds previous room status change (booked -> free or vice-versa)
	*/
	public String getRBPreviousStatusChange(final int bdd_rs, final String roomName, final String dateText, final String pattern) {
		Date startDate, currentStart = null, currentEnd = null;
		final SimpleDateFormat dateParamFormat2;
		int startDayOfYear, currentEndDayOfYear;
		String eventRowID = null;
		TVScriptEngine.RoomBookingEventInfo eventInfo = null;

		try {
			dateParamFormat2 = new SimpleDateFormat(pattern);
		} catch (final Exception e2) {
			return "";
		}
		if (TVLog.logLevel >= 2) TVLog.i("ELDesign/getRBPreviousStatusChange", roomName + " in " + bdd_rs + " format " + pattern);

		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Read start date from dateText
				try {
					startDate = dateParamFormat2.parse(dateText);
				} catch (final Exception e) {
					// An unparsable dateText falls back to the current date and time.
					startDate = new MyDate();
				}

				// Rows are scanned from last to first, mirroring getRBNextStatusChange.
				for (int i = desn.getSize() - 1; i >= 0; i--) {
					if (roomName.equals(desn.getValue(i, "room_name"))) {
						currentStart = desn.getDateValue(i, "start_time");
						currentEnd = desn.getDateValue(i, "end_time");
						if (currentStart != null && currentEnd != null) {
							// Room status at date specified
							final Calendar calendar1 = Calendar.getInstance();
							calendar1.setTime(currentStart);
							startDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);
							calendar1.setTime(currentEnd);
							currentEndDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);

							if (currentStart.before(startDate) && currentEnd.after(startDate)) {
								// Room booked at startDate => status changed at event start
								eventRowID = desn.getValue(i, "idEvent");
								// The end is replaced by the start, so eventInfo.end formats as
								// the moment the booking began.
								currentEnd = currentStart;
								break;
							}
							// An earlier event only qualifies when it ended before startDate and
							// its start and end fall on the same day of year.
							if (currentEnd.before(startDate) && startDayOfYear == currentEndDayOfYear) {
								// Room free at startDate => status changed at end of an earlier event within one day
								eventRowID = desn.getValue(i, "idEvent");
								break;
							}
						}
					}
				}

				if (eventRowID != null) {
					eventInfo = new TVScriptEngine.RoomBookingEventInfo(currentStart, currentEnd, eventRowID, "");
				}
			}
		}

		if (eventInfo != null) {
			return dateParamFormat2.format(eventInfo.end);
		}

		return "";
	}

	/*
	Get timezone UTC difference of specific room
	*/
	public int getRBTimeZoneDiff(final int bdd_rs) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Out-of-range indexes and missing databases yield 0, the same as a zero offset.
				return desn.timeZoneMinutesDiff;
			}
		}

		return 0;
	}

	/*
	Get timezone name of specific room
	*/
	public String getRBTimeZoneName(final int bdd_rs) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				// Null is returned for an out-of-range index or a missing database.
				return desn.timeZoneName;
			}
		}

		return null;
	}

	/*
	Returns TRUE if the given room is free between date1 and date2
	*/
	public boolean isRBRoomFree(final int bdd_rs, final String roomName, final String dt_beginTime, final String dt_endTime) {
		if (bdd_rs >= 0 && bdd_rs < xmlDesign.xmlBDD.size()) {
			final XMLDesignBDD desn = xmlDesign.xmlBDD.get(bdd_rs).xmlDesignBDD;

			if (desn != null) {
				final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
				Date date1 = null, date2 = null;

				// Times are adapted to the time zone of the database before parsing
				try {
					// Both times are shifted to the database's time zone before parsing with
					// dd/MM/yyyy HH:mm.
					date1 = format.parse(TVUtils.adaptBookingDateToTimeZone(dt_beginTime, desn.timeZoneMinutesDiff, desn.timeZoneName));
					date2 = format.parse(TVUtils.adaptBookingDateToTimeZone(dt_endTime, desn.timeZoneMinutesDiff, desn.timeZoneName));
				} catch (final Exception e) {
					TVLog.w("ELDesign/isRBRoomFree", "Error: " + e.toString());
					date1 = null;
					date2 = null;
				}

				if (date1 != null && date2 != null) {
					return isRBRoomFree(desn, roomName, date1, date2);
				} else {
					TVLog.w("ELDesign/isRBRoomFree", "Error parsing date");
				}
			} else {
				TVLog.w("ELDesign/isRBRoomFree", "BDD is null");
			}
		} else {
			TVLog.w("ELDesign/isRBRoomFree", "Event RS out of range");
		}
		TVLog.w("ELDesign/isRBRoomFree", "isRBroomFree: Error in function, room not free");
		// Every error path reports the room as not free, so callers cannot tell a failure from a
		// booking.
		return false;
	}

	// Extra functions

	public String getMainPageScript() {
		// The main page is the first page, and its script is held in BBParamD.
		if (xmlDesign != null && !xmlDesign.pages.isEmpty())
			return xmlDesign.pages.get(0).BBParamD;
		else
			return null;
	}

	public boolean doesMainPageScriptContain(final String s) {
		final String script = getMainPageScript();
		return script != null && script.contains(s);
	}

	public String executeMainPageScript(final String s) {
		final String script = getMainPageScript();
		// When there is no script, a fixed marker string is returned instead of null.
		return script != null ? callbackScriptEngine.executeImmediate(script, s) : "NO SCRIPT FOUND";
	}

	public void setPreview(final int previewIndex, final String previewGUID) {
		this.previewIndex = previewIndex;
		this.previewGUID = previewGUID;
	}

	public void setInjectedDatabaseRoot(final String s) {
		// A null value is ignored and keeps any previously injected root.
		if (s != null) {
			if (TVLog.logLevel >= 2) TVLog.i("ELDesign", "Injection: injecting " + s + " in design " + fileName);
			injectedDatabaseRoot = s;
		}
	}
}
