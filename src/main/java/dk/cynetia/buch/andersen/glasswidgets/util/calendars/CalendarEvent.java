package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import android.text.format.Time;

/**
 * One occurrence of a calendar event. An all-day event has its times in UTC with allDay set, so
 * that the fields of beginTime give the event's own day whatever the device's time zone.
 */
public class CalendarEvent {
	/** The id of the event (not of the occurrence), as used in the event URI */
	public long id;
	public String title;
	public String location;
	public Time beginTime;
	public Time endTime;
	/** Begin of this occurrence in milliseconds since the epoch */
	public long beginMillis;
	/** End of this occurrence in milliseconds since the epoch */
	public long endMillis;
}
